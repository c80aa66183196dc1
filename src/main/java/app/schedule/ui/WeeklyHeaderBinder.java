/*
 * Fills a plain section header with the weekly uses title, and gives it no icon, no secondary text
 * and no switch.
 */
package app.schedule.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garvivel.percent.WidthBasedPercentRelativeLayout;
import com.garvivel.remote.parental.R;

public class WeeklyHeaderBinder {

    private Context context;


    public WeeklyHeaderBinder(Context context) {
        this.context = context;
    }

    public View bindWeeklyView(View weeklyHeaderView) {

        WidthBasedPercentRelativeLayout headerContainerLayout
                = weeklyHeaderView.findViewById(R.id.list_item_section_header_container);
        WidthBasedPercentRelativeLayout.WidthBasedRelativeLayoutParams params
                = (WidthBasedPercentRelativeLayout.WidthBasedRelativeLayoutParams) headerContainerLayout.getLayoutParams();
        // Top margin comes from spacer_0 read with base 1, the same as in the quota and schedule
        // headers.
        params.getPercentLayoutInfo().topMarginPercent = context.getResources().getFraction(R.fraction.spacer_0, 1, 0);

        ImageView iconImageView = weeklyHeaderView.findViewById(R.id.icon_imageView);
        iconImageView.setVisibility(View.GONE);

        TextView textView = weeklyHeaderView.findViewById(R.id.textView);
        textView.setText(context.getString(R.string.reporting_charts_weekly_uses));

        TextView secondaryTextView = weeklyHeaderView.findViewById(R.id.secondary_textView);
        // Cleared because a reused header view may still show a date or other text from an earlier
        // bind.
        secondaryTextView.setText("");

        SwitchCompat switchCompat = weeklyHeaderView.findViewById(R.id.switchCompat);
        // GONE removes the switch from the layout, whereas the quota header only makes it
        // invisible.
        switchCompat.setVisibility(View.GONE);

        return weeklyHeaderView;
    }

}
