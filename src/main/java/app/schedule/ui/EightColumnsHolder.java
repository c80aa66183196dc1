package app.schedule.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.view.EightColumnsTextLayout;

/**
 * Binds the column header row of the week grid: an empty label column, then the days 1 (Monday)
 * to 7 (Sunday) with the selected day highlighted. The row takes no clicks.
 */
public class EightColumnsHolder {

    private Context context;
    private int selectedDay;

    public EightColumnsHolder(Context context, int day) {
        this.context = context;
        this.selectedDay = day;
    }

    public View bindView(View eightColumnsView) {
        EightColumnsTextLayout eightColumnsTextLayout
                = eightColumnsView.findViewById(R.id.eight_columns_Layout);
        eightColumnsTextLayout.setTextInAllColumns(
                "",
                context.getText(R.string.day1),
                context.getText(R.string.day2),
                context.getText(R.string.day3),
                context.getText(R.string.day4),
                context.getText(R.string.day5),
                context.getText(R.string.day6),
                context.getText(R.string.day7)
        );
        eightColumnsTextLayout.setTextColorInAllColumns(R.color.remote_secondary);
        eightColumnsTextLayout.setBackgroundColorInAllColumns(R.color.remote_transparent);

        // The row layout is shared with the day and hour rows, so a recycled view may still carry
        // their click listeners.
        TextView[] columns = eightColumnsTextLayout.getTextViews();
        for (TextView column : columns) {
            column.setOnClickListener(null);
            column.setClickable(false);
        }
        // selectedDay indexes the columns directly, so it must lie within 1 and 7.
        columns[selectedDay].setTextColor(ContextCompat.getColor(context, R.color.remote_primary_alternative));

        return eightColumnsView;
    }
}
