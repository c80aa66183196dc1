/*
 * Shows one child's SMS report for a single day as a list: a header row with the day's SMS count
 * and a button that opens usage stats for the child's SMS app, then one row per ranking entry with
 * a name, a number and a horizontal bar. The static factory fills the fields before any view
 * exists. onCreateView then derives the maximum bar width from the display and installs an adapter
 * whose rows read those fields, scaling bars against entry 0 and setting card margins by each
 * row's place in the list.
 */
package app.reporting;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

import app.account.Account;
import app.apps.AppUsageRanking;
import app.apps.ChildRules;
import app.device.App;
import app.dialog.ChildNavigator;
import app.fragment.AppSettingsFragment;
import app.usage.ReportDay;

public class ReportingDetailFragment extends AppSettingsFragment {

    private ChildRules child;
    private ReportDay day;
    private AppUsageRanking usageData;
    /**
     * Maximum bar width in pixels, assigned in onCreateView before the adapter is attached;
     * applyBarWidth reads it, so it is 0 until then.
     */
    private int itemWidth;

    /**
     * Assigns every field that onCreateView and the adapter read; usageData is whatever setDay
     * returns after binding the child's SMS ranking to the day.
     */
    public static ReportingDetailFragment create(ChildRules child, ReportDay day, Account account) {
        ReportingDetailFragment fragment = new ReportingDetailFragment();
        fragment.child = child;
        fragment.day = day;
        fragment.settings = account;
        fragment.usageData = child.getSmsRanking().setDay(day);
        return fragment;
    }

    /**
     * Entry 0 is the reference and gets the full itemWidth, while other bars are proportional to
     * it. For example, with itemWidth 600, entry 0 at 120 and this entry at 30, the width is
     * 30*600/120 = 150 px.
     */
    private void applyBarWidth(View view, int position) {
        int appUsage = usageData.getAppTime(position);
        int highestUsage = usageData.getAppTime(0);
        if (position == 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
        }
        else {
            // Multiplying before dividing keeps integer precision, and a zero reference time falls
            // back to 4 px instead of dividing by zero.
            int percentageWidth = (highestUsage == 0) ? 4 : ((appUsage * itemWidth) / highestUsage);
            // Enforces a 4 px minimum, so an entry whose computed width is 0 still shows a sliver.
            percentageWidth = (percentageWidth >= 4) ? percentageWidth : 4;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(percentageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
        }
    }

    /**
     * A lone entry gets both top and bottom margins, the last entry only a bottom margin, the
     * first only a top margin, and middle entries none. Every branch sets both margins because
     * rows are recycled and would otherwise keep the margins of an earlier position.
     */
    private void applyItemMargins(View view, int position) {
        if (position == 0 && usageData.getEntryCount() == 1) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = view.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = view.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            view.requestLayout();
        }
        else if ((position + 1) == usageData.getEntryCount()) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = view.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = 0;
            view.requestLayout();
        }
        else if (position == 0) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = view.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = 0;
            view.requestLayout();
        }
        else {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin = 0;
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = 0;
            view.requestLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears whatever the container already holds before this layout is inflated into it.
        if (container != null) {
            container.removeAllViews();
        }

        View view = inflater.inflate(R.layout.fragment_reporting_service_detail, container, false);

        if (getActionBarCompat() != null) {
            setTitle("SMS");
            bindAppIcon(child);
        }

        // Compute item width
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // Screen width minus the reporting_item_width_taken dimension; for example, 1080 px minus
        // 300 px leaves 780 px for entry 0's bar.
        itemWidth = width - getResources().getDimensionPixelSize(R.dimen.reporting_item_width_taken);

        // Connect the adapter
        ((ListView) view.findViewById(R.id.reporting_listView)).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The extra row is the header, so an empty ranking still shows the header alone.
                return usageData.getEntryCount() + 1;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public int getItemViewType(int position) {
                // Separate view types keep a recycled header from being passed back as convertView
                // for an entry row.
                return (position == 0) ? 0 : 1;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (position == 0) {

                    View headerView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_reporting_sms_header, parent, false);

                    TextView usageDuration = headerView.findViewById(R.id.list_item_reporting_sms_usage_textView);
                    // A count of 5, for example, is shown as "5sms".
                    usageDuration.setText(child.getSmsCount(day) + "sms");

                    Button button = headerView.findViewById(R.id.list_item_reporting_sms_button);
                    button.setOnClickListener((View v) -> showSmsDetails(v));

                    return headerView;

                } else {

                    View view = convertView;
                    if (view == null) {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_reporting_most_active, parent, false);
                    }


                    // The header occupies position 0, so list positions are offset by one from
                    // ranking indices: position 1 shows entry 0.
                    View container = view.findViewById(R.id.elevated_layout);
                    applyItemMargins(container, position - 1);

                    ((ImageView) view.findViewById(R.id.list_item_reporting_most_active_icon)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_contact_default));
                    ((TextView) view.findViewById(R.id.list_item_reporting_most_active_title)).setText(usageData.getAppName(position - 1));
                    ((TextView) view.findViewById(R.id.list_item_reporting_most_active_usage)).setText(String.valueOf(usageData.getAppTime(position - 1)));

                    View barView = view.findViewById(R.id.list_item_reporting_bar_view);
                    applyBarWidth(barView, position - 1);

                    return view;
                }
            }

            private void showSmsDetails(View v) {
                App smsApp = child.findSmsApp();
                // Without an SMS app there is nothing to open, so the click does nothing.
                if (smsApp == null) {
                    return;
                }

                new ChildNavigator(getContext(), child, settings).openUsageStats(getFragmentManager(), smsApp);
            }
        });

        return view;
    }
}
