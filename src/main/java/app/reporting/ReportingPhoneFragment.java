/*
 * Shows one day's phone-call ranking for a child as a list: a header row with the total call time
 * and two buttons, then one row per ranked entry with its name, duration and a bar sized against
 * the top entry. create() fills the fields before the view is built. onCreateView then derives
 * itemWidth from the screen width, which applyBarWidth reads for every row. The adapter shifts
 * list positions down by one for the header before calling applyMargins and applyBarWidth.
 */
package app.reporting;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garvivel.remote.parental.R;

import app.usage.ReportDay;

import app.fragment.AppSettingsFragment;

import app.apps.AppUsageRanking;
import app.apps.ChildRules;

import app.account.Account;
import app.device.App;
import app.dialog.ChildNavigator;
import app.dialog.ContactListController;
import app.text.DateTimeUtils;

public class ReportingPhoneFragment extends AppSettingsFragment {

    private ChildRules child;
    private ReportDay day;
    private int itemWidth;
    private AppUsageRanking reportData;

    /**
     * Fields are assigned directly on the new instance; reportData is whatever setDay(day) returns
     * on the child's call ranking.
     */
    public static ReportingPhoneFragment create(ChildRules child, ReportDay day, Account settings) {
        ReportingPhoneFragment fragment = new ReportingPhoneFragment();
        fragment.reportData = child.getCallRanking().setDay(day);
        fragment.child = child;
        fragment.day = day;
        fragment.settings = settings;
        return fragment;
    }

    // Bars are scaled against the first entry, with a minimum width of 4 px.
    private void applyBarWidth(View barView, int index) {
        // Entry 0 always gets the full itemWidth and the rest scale linearly, multiplying before
        // dividing so integer division keeps precision. With itemWidth 600 and reference 120,
        // value 30 gives 600*30/120 = 150 px, and value 0 gives 0, raised to 4. A zero reference
        // takes the 4 px branch and skips the division.
        int value = reportData.getAppTime(index);
        int reference = reportData.getAppTime(0);
        if (index == 0) {
            barView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            int proportionalWidth = (reference == 0) ? 4 : itemWidth * value / reference;
            if (proportionalWidth < 4) {
                proportionalWidth = 4;
            }
            barView.setLayoutParams(new LinearLayout.LayoutParams(proportionalWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }


    /**
     * Only the outer edges of the list get the elevation margin. With three entries, index 0 gets
     * a top margin, 1 gets none and 2 gets a bottom margin, while a single entry gets both. Every
     * branch sets both margins because recycled rows keep margins from their previous position.
     */
    private void applyMargins(View container, int index) {
        if (index == 0 && reportData.getEntryCount() == 1) {
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).bottomMargin = container.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin = container.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            container.requestLayout();
        } else if (index + 1 == reportData.getEntryCount()) {
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).bottomMargin = container.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin = 0;
            container.requestLayout();
        } else if (index == 0) {
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin = container.getResources().getDimensionPixelSize(R.dimen.elevation_2dp);
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).bottomMargin = 0;
            container.requestLayout();
        } else {
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).bottomMargin = 0;
            ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin = 0;
            container.requestLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clears any views already in the container before this fragment's layout is inflated.
        if (container != null) {
            container.removeAllViews();
        }
        View rootView = inflater.inflate(R.layout.fragment_reporting_service_detail, container, false);
        // Title and icon are only set when an action bar is present.
        if (getActionBarCompat() != null) {
            setTitle(getString(R.string.service_phone));
            bindAppIcon(child);
        }
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Bar space is the screen width minus the reserved dimension. It must be set before the
        // adapter draws rows, since applyBarWidth reads it.
        itemWidth = screenSize.x - getResources().getDimensionPixelSize(R.dimen.reporting_item_width_taken);
        ListView listView = rootView.findViewById(R.id.reporting_listView);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // One extra row for the header at position 0; an empty ranking still shows the
                // header.
                return reportData.getEntryCount() + 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                // Two view types keep the list from handing a header view to a ranking row or the
                // reverse.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 0 : 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (position == 0) {
                    // The header ignores convertView and is inflated fresh on every call.
                    View headerView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_reporting_phone_header, parent, false);
                    ((TextView) headerView.findViewById(R.id.list_item_reporting_phone_usage_textView)).setText(DateTimeUtils.formatDurationShort(child.getCallMinutes(day)));
                    headerView.findViewById(R.id.list_item_reporting_phone_rule_button).setOnClickListener(this::openUsageStats);
                    headerView.findViewById(R.id.list_item_reporting_phone_contact_button).setOnClickListener(this::openContacts);
                    return headerView;
                } else {
                    // Reused rows still carry the previous row's margins and bar width, so both
                    // helpers below reset them on every bind.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_reporting_most_active, parent, false);
                    }
                    View container = convertView.findViewById(R.id.elevated_layout);
                    // position - 1 maps the list position to the ranking index past the header.
                    applyMargins(container, position - 1);
                    ((ImageView) convertView.findViewById(R.id.list_item_reporting_most_active_icon)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_contact_default));
                    ((TextView) convertView.findViewById(R.id.list_item_reporting_most_active_title)).setText(reportData.getAppName(position - 1));
                    ((TextView) convertView.findViewById(R.id.list_item_reporting_most_active_usage)).setText(DateTimeUtils.formatDurationShort(reportData.getAppTime(position - 1)));
                    View barView = convertView.findViewById(R.id.list_item_reporting_bar_view);
                    applyBarWidth(barView, position - 1);
                    return convertView;
                }
            }

            private void openUsageStats(View view) {
                App app = child.findPhoneApp();
                // Does nothing when the child has no app.
                if (app == null) {
                    return;
                }
                // Uses the fragment's own fragment manager to open the usage-stats screen for the
                // phone app.
                new ChildNavigator(getContext(), child, settings).openUsageStats(getFragmentManager(), app);
            }

            private void openContacts(View view) {
                // Opens the child's contact list with the same child and settings this fragment
                // holds.
                new ContactListController(getContext(), child, settings).openContactList(getFragmentManager());
            }
        });
        return rootView;
    }
}
