/*
 * Fills the section header above the today chart with a title and today's date as secondary text,
 * and hides the icon and the switch.
 */
package app.schedule.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.family.header.FontCache;
import app.text.DateTimeUtils;

import com.garvivel.percent.WidthBasedPercentRelativeLayout;
import com.garvivel.remote.parental.R;

import java.util.Date;

public class TodayHeaderBinder {

    private Context context;


    public TodayHeaderBinder(Context context) {
        this.context = context;
    }


    public View bindTodayView(View todayHeaderView) {

        ImageView iconImageView = todayHeaderView.findViewById(R.id.icon_imageView);
        // GONE removes the icon from the layout, not only from view.
        iconImageView.setVisibility(View.GONE);

        TextView textView = todayHeaderView.findViewById(R.id.textView);
        textView.setText(context.getString(R.string.reporting_charts_today));

        TextView secondaryTextView = todayHeaderView.findViewById(R.id.secondary_textView);
        // The date is taken when the view is bound, so a row rebound after midnight shows the new
        // day.
        secondaryTextView.setText(DateTimeUtils.formatWeekdayDayMonth(new Date()));
        // Colour and typeface are taken from the view's own context rather than the stored one.
        secondaryTextView.setTextColor(ContextCompat.getColor(todayHeaderView.getContext(), R.color.remote_primary_alternative));
        secondaryTextView.setTypeface(FontCache.loadTypeface(todayHeaderView.getContext(), "Bold"));


        WidthBasedPercentRelativeLayout headerContainerLayout
                = todayHeaderView.findViewById(R.id.list_item_section_header_container);
        WidthBasedPercentRelativeLayout.WidthBasedRelativeLayoutParams params
                = (WidthBasedPercentRelativeLayout.WidthBasedRelativeLayoutParams) headerContainerLayout.getLayoutParams();
        // spacer_1 gives this header a different top margin from the other headers, which use
        // spacer_0.
        params.getPercentLayoutInfo().topMarginPercent = context.getResources().getFraction(R.fraction.spacer_1, 1, 0);

        SwitchCompat switchCompat = todayHeaderView.findViewById(R.id.switchCompat);
        // No switch here. GONE removes any switch a reused header had shown.
        switchCompat.setVisibility(View.GONE);


        return todayHeaderView;
    }

}
