package r6;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.apps.ChildRules;
import app.device.AppCategory;
import app.device.Platform;
import app.text.DateTimeUtils;
import app.usage.ReportDay;

import com.garvivel.remote.parental.R;

import java.util.List;

/**
 * The header of a platform's usage report: one entry per category with its usage for the period,
 * which opens that category's app list, and on Android the buttons to the phone call and SMS
 * reports.
 */
public class SummaryRowBuilder {

    public interface CategorySelectListener {
        /**
         * categoryIdentifier is the key of the chosen category.
         */
        void onCategorySelected(String categoryIdentifier);

        /**
         * Opens the phone call report.
         */
        void onCallsSelected();

        /**
         * Opens the SMS report.
         */
        void onSmsSelected();
    }

    private ChildRules reportingData;
    private Platform platform;
    private ReportDay timeFilter;
    private Context context;
    private CategorySelectListener listener;

    public SummaryRowBuilder(ChildRules reportingData, Platform platform, ReportDay timeFilter, Context context) {
        this.reportingData = reportingData;
        this.platform = platform;
        this.timeFilter = timeFilter;
        this.context = context;
    }

    /**
     * Returns this so it can be chained before build.
     */
    public SummaryRowBuilder setListener(CategorySelectListener listener) {
        this.listener = listener;
        return this;
    }

    public View build(View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_reporting_summary, parent, false);
        }

        LinearLayout categoriesContainer = convertView.findViewById(R.id.reporting_summary_categories_container);
        categoriesContainer.removeAllViews();
        List<AppCategory> categories = reportingData.getCategoriesByPlatform().get(platform);
        if (categories != null) {
            // Bars are scaled against the most used category.
            int highestUsage = 0;
            for (AppCategory category : categories) {
                highestUsage = Math.max(highestUsage, category.getUsageOn(timeFilter));
            }
            for (AppCategory category : categories) {
                categoriesContainer.addView(buildCategoryEntry(inflater, categoriesContainer, category, highestUsage));
            }
        }

        // The phone and SMS services belong to the Android group.
        View callsButton = convertView.findViewById(R.id.reporting_summary_calls_button);
        callsButton.setVisibility(platform == Platform.Android && reportingData.findPhoneApp() != null
                ? View.VISIBLE : View.GONE);
        callsButton.setOnClickListener(v -> listener.onCallsSelected());

        View smsButton = convertView.findViewById(R.id.reporting_summary_sms_button);
        smsButton.setVisibility(platform == Platform.Android && reportingData.findSmsApp() != null
                ? View.VISIBLE : View.GONE);
        smsButton.setOnClickListener(v -> listener.onSmsSelected());

        return convertView;
    }

    private View buildCategoryEntry(LayoutInflater inflater, ViewGroup parent, AppCategory category, int highestUsage) {
        View entry = inflater.inflate(R.layout.list_item_reporting_category, parent, false);

        ((ImageView) entry.findViewById(R.id.list_item_reporting_category_icon))
                .setImageDrawable(ContextCompat.getDrawable(context, R.drawable.chevron_green_default));
        ((ImageView) entry.findViewById(R.id.list_item_reporting_app_progress_imageView))
                .setImageDrawable(category.getIcon(context));
        ((TextView) entry.findViewById(R.id.list_item_reporting_category_title)).setText(category.getName());

        int usage = category.getUsageOn(timeFilter);
        ((TextView) entry.findViewById(R.id.list_item_reporting_category_usage))
                .setText(DateTimeUtils.formatDurationSeconds(usage));

        LinearLayout barContainer = entry.findViewById(R.id.list_item_reporting_bar_container);
        barContainer.setWeightSum(highestUsage > 0 ? highestUsage : 1);
        entry.findViewById(R.id.list_item_reporting_bar_view).setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, highestUsage > 0 ? usage : 0));

        // The phone and SMS category is not listed under a key (its services have the Calls and
        // SMS buttons), so only a category found by its key opens its app list.
        if (reportingData.findCategory(category.getKey(), platform) == category) {
            entry.setOnClickListener(v -> listener.onCategorySelected(category.getKey()));
        }
        return entry;
    }
}
