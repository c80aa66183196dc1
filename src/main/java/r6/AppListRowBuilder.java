package r6;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.account.Account;
import app.device.AppCategory;
import app.dialog.ChildNavigator;
import app.text.DateTimeUtils;
import app.usage.ReportDay;

import com.garvivel.remote.parental.R;

/**
 * The header of one category's app list: the category with its usage for the period. Its chevron
 * goes back to all categories; the rest of the row opens the category's own rules.
 */
public class AppListRowBuilder {

    public interface AppSelectListener {
        /**
         * categoryIdentifier is the key of the category to list, or null for all categories.
         */
        void onCategorySelected(String categoryIdentifier);
    }

    private AppCategory category;
    private ReportDay timeFilter;
    private Context context;
    private Account account;
    private FragmentManager fragmentManager;
    private AppSelectListener listener;

    public AppListRowBuilder(AppCategory category, ReportDay timeFilter, Context context, Account account,
                             FragmentManager fragmentManager) {
        this.category = category;
        this.timeFilter = timeFilter;
        this.context = context;
        this.account = account;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Returns this so it can be chained before build.
     */
    public AppListRowBuilder setListener(AppSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public View build(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_reporting_category, parent, false);
        }

        ImageView backIcon = convertView.findViewById(R.id.list_item_reporting_category_icon);
        backIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.chevron_green_selected));
        backIcon.setOnClickListener(v -> listener.onCategorySelected(null));

        ((ImageView) convertView.findViewById(R.id.list_item_reporting_app_progress_imageView))
                .setImageDrawable(category.getIcon(context));
        ((TextView) convertView.findViewById(R.id.list_item_reporting_category_title)).setText(category.getName());
        ((TextView) convertView.findViewById(R.id.list_item_reporting_category_usage))
                .setText(DateTimeUtils.formatDurationSeconds(category.getUsageOn(timeFilter)));
        convertView.findViewById(R.id.list_item_reporting_bar_container).setVisibility(View.GONE);

        convertView.setOnClickListener(v -> new ChildNavigator(context, category.getOwner(), account)
                .openUsageStats(fragmentManager, category));

        return convertView;
    }
}
