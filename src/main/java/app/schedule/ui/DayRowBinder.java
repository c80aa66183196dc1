/*
 * Binds the row of day headers above the weekly time grid and turns a tap on a day column into a
 * toggle of all 24 of that day's slots. bindView labels the columns, highlights selectedDay and
 * gives columns 1 to 7 a click listener. onDayClicked then flips the slots in the App, marks it
 * flagged and tells the OnSlotsChangedListener so the grid can be redrawn.
 */
package app.schedule.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.device.App;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.view.EightColumnsTextLayout;

public class DayRowBinder {
    private Context context;
    private App app;
    private TextView[] dayViews;
    /**
     * Column index that is highlighted in bindView. It indexes the layout's text views directly,
     * so it must be a valid column.
     */
    private int selectedDay;
    private OnSlotsChangedListener changeListener;

    public DayRowBinder(Context context, App app, int day,
                        OnSlotsChangedListener onSlotsChangedListener) {
        this.context = context;
        this.app = app;
        this.selectedDay = day;
        changeListener = onSlotsChangedListener;
    }


    public View bindView(View dayRowView) {
        EightColumnsTextLayout eightColumnsTextLayout
                = dayRowView.findViewById(R.id.eight_columns_Layout);
        eightColumnsTextLayout.setTextInAllColumns(
                context.getText(R.string.day0),
                context.getText(R.string.day1),
                context.getText(R.string.day2),
                context.getText(R.string.day3),
                context.getText(R.string.day4),
                context.getText(R.string.day5),
                context.getText(R.string.day6),
                context.getText(R.string.day7)
        );
        // Every column gets the secondary colour first, so the highlight of selectedDay on the
        // next line is not overwritten.
        eightColumnsTextLayout.setTextColorInAllColumns(R.color.remote_secondary);
        eightColumnsTextLayout.getTextViews()[selectedDay].setTextColor(ContextCompat.getColor(context, R.color.remote_primary_alternative));
        eightColumnsTextLayout.setBackgroundColorInAllColumns(R.color.remote_transparent);

        dayViews = eightColumnsTextLayout.getTextViews();
        // Column 0 gets no click action, and any listener a reused view kept there is removed.
        dayViews[0].setOnClickListener(null);

        for (int i = 1; i < dayViews.length; ++i) {
            dayViews[i].setOnClickListener(createDayClickListener(i));
        }

        return dayRowView;
    }

    private View.OnClickListener createDayClickListener(final int day) {
        return view -> onDayClicked(day, view);
    }

    private void onDayClicked(int day, View view) {
        // Column 7 maps to block 0 of the slot array, so column 3 toggles slots 72 to 95 and
        // column 7 toggles 0 to 23. Each slot is inverted on its own, so a day that is partly set
        // stays mixed.
        day = day == 7 ? 0 : day;

        int i = day * 24;
        int slotTarget = day * 24 + 24;

        // Taps do nothing while time ranges are off. The listener is told only after the App has
        // changed.
        if (app.isTimeRangesEnabled()) {
            while (i < slotTarget) {
                app.toggleSlot(i);
                i++;
            }

            app.setFlagged(true);

            if (changeListener != null) {
                changeListener.onSlotsChanged();
            }
        }
    }
}
