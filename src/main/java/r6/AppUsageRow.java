package r6;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.CategoryApp;
import app.text.DateTimeUtils;
import app.usage.ReportDay;

import com.garvivel.remote.parental.R;

/**
 * One app or category row of a usage report: its name, its usage for the period and a bar whose
 * length is that usage against the highest usage of the list. The caller loads the icon into
 * list_item_reporting_app_progress_imageView.
 */
public class AppUsageRow {

    private CategoryApp app;
    private int highestUsage;
    private ReportDay timeFilter;
    private Context context;

    public AppUsageRow(CategoryApp app, int highestUsage, ReportDay timeFilter, Context context) {
        this.app = app;
        this.highestUsage = highestUsage;
        this.timeFilter = timeFilter;
        this.context = context;
    }

    public View buildView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_reporting_category, parent, false);
        }

        // The chevron belongs to the activity log's day rows only.
        convertView.findViewById(R.id.list_item_reporting_category_icon).setVisibility(View.GONE);

        ((TextView) convertView.findViewById(R.id.list_item_reporting_category_title)).setText(app.getName());

        // Usage is in seconds.
        int usage = app.getUsageOn(timeFilter);
        TextView usageView = convertView.findViewById(R.id.list_item_reporting_category_usage);
        usageView.setVisibility(View.VISIBLE);
        usageView.setText(DateTimeUtils.formatDurationSeconds(usage));

        // The bar takes usage / highestUsage of its container; with no usage at all it is empty.
        LinearLayout barContainer = convertView.findViewById(R.id.list_item_reporting_bar_container);
        barContainer.setVisibility(View.VISIBLE);
        barContainer.setWeightSum(highestUsage > 0 ? highestUsage : 1);
        View barView = convertView.findViewById(R.id.list_item_reporting_bar_view);
        barView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                highestUsage > 0 ? Math.min(usage, highestUsage) : 0));

        return convertView;
    }
}
