/*
 * Fills a section header with the time-quota icon, a title and an on/off switch that shows whether
 * quotas are enabled. The checked state is worked out once in the constructor, and bindQuotaView
 * applies it together with the caller's listener.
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

public class QuotaHeaderBinder {

    private Context context;
    private App app;
    private CompoundButton.OnCheckedChangeListener listener;
    /**
     * Fixed at construction, so a later change to the App shows only once a new binder is made.
     */
    private boolean checked;


    public QuotaHeaderBinder(Context context, App app, CompoundButton.OnCheckedChangeListener listener) {
        this.context = context;
        this.app = app;
        this.listener = listener;

        // A category whose restriction is active always shows the switch off, whatever
        // isQuotaEnabled returns.
        if (app instanceof CategoryApp) {
            checked = !((CategoryApp) app).getCategory().hasActiveRestriction() && app.isQuotaEnabled();
        } else {
            checked = app.isQuotaEnabled();
        }

    }


    public View bindQuotaView(View quotaHeaderView) {

        WidthBasedPercentRelativeLayout headerContainerLayout
                = quotaHeaderView.findViewById(R.id.list_item_section_header_container);
        WidthBasedPercentRelativeLayout.WidthBasedRelativeLayoutParams params
                = (WidthBasedPercentRelativeLayout.WidthBasedRelativeLayoutParams) headerContainerLayout.getLayoutParams();
        // With base 1, getFraction returns the resource's fraction unchanged, and that value
        // becomes the header's top margin percent.
        params.getPercentLayoutInfo().topMarginPercent = context.getResources().getFraction(R.fraction.spacer_0, 1, 0);

        ImageView iconImageView = quotaHeaderView.findViewById(R.id.icon_imageView);
        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sub_time_quotas));

        TextView textView = quotaHeaderView.findViewById(R.id.textView);
        textView.setText(context.getString(R.string.quota_header_title));

        TextView secondaryTextView = quotaHeaderView.findViewById(R.id.secondary_textView);
        // Set to empty explicitly because a reused header view may still hold text from an earlier
        // bind.
        secondaryTextView.setText("");


        SwitchCompat switchCompat = quotaHeaderView.findViewById(R.id.switchCompat);
        // Without a listener the switch is hidden, and INVISIBLE rather than GONE keeps its space
        // in the layout.
        switchCompat.setVisibility(listener == null ? View.INVISIBLE : View.VISIBLE);
        switchCompat.setChecked(checked);
        // The state is applied before the listener is attached, so the initial setChecked above is
        // not reported to the new listener.
        switchCompat.setOnCheckedChangeListener(listener);

        return quotaHeaderView;
    }

}
