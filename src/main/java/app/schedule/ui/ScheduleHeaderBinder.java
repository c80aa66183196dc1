/*
 * Fills a section header with the schedule icon, a title and an on/off switch that shows whether
 * time ranges are enabled. The checked state is computed once in the constructor, and
 * bindScheduleView applies it along with the caller's listener.
 */
package app.schedule.ui;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.device.App;
import app.device.CategoryApp;

import com.garvivel.percent.WidthBasedPercentRelativeLayout;
import com.garvivel.remote.parental.R;

public class ScheduleHeaderBinder {

    private Context context;
    private App app;
    private CompoundButton.OnCheckedChangeListener listener;
    /**
     * Computed once from isTimeRangesEnabled, using the same rule TimeslotGridBinder uses to
     * decide whether grid cells react to taps.
     */
    private boolean checked;


    public ScheduleHeaderBinder(Context context, App app, CompoundButton.OnCheckedChangeListener listener) {
        this.context = context;
        this.app = app;
        this.listener = listener;

        // A category whose restriction is active always shows the switch off.
        if (app instanceof CategoryApp) {
            checked = !((CategoryApp) app).getCategory().hasActiveRestriction() && app.isTimeRangesEnabled();
        } else {
            checked = app.isTimeRangesEnabled();
        }

    }


    public View bindScheduleView(View scheduleHeaderView) {

        WidthBasedPercentRelativeLayout headerContainerLayout
                = scheduleHeaderView.findViewById(R.id.list_item_section_header_container);
        WidthBasedPercentRelativeLayout.WidthBasedRelativeLayoutParams params
                = (WidthBasedPercentRelativeLayout.WidthBasedRelativeLayoutParams) headerContainerLayout.getLayoutParams();
        // Top margin comes from spacer_0 read with base 1, the same as in the quota header.
        params.getPercentLayoutInfo().topMarginPercent = context.getResources().getFraction(R.fraction.spacer_0, 1, 0);

        ImageView iconImageView = scheduleHeaderView.findViewById(R.id.icon_imageView);
        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sub_time_schedules));

        TextView textView = scheduleHeaderView.findViewById(R.id.textView);
        textView.setText(context.getString(R.string.schedule_header_title));

        TextView secondaryTextView = scheduleHeaderView.findViewById(R.id.secondary_textView);
        // Cleared because a reused header view may still show text from an earlier bind.
        secondaryTextView.setText("");


        SwitchCompat switchCompat = scheduleHeaderView.findViewById(R.id.switchCompat);
        // Unlike the quota header, the switch is shown even when listener is null. It can then be
        // flipped without anything being reported.
        switchCompat.setVisibility(View.VISIBLE);
        switchCompat.setChecked(checked);
        // The checked state is set before the listener is attached, so the initial state is not
        // reported to this listener.
        switchCompat.setOnCheckedChangeListener(listener);

        return scheduleHeaderView;
    }

}
