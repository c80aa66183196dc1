package app.schedule.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.device.App;
import app.device.CategoryApp;
import app.quota.Quota;
import app.text.DateTimeUtils;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.view.EightColumnsSpinnerLayout;

import java.util.ArrayList;
import java.util.List;

import spinner.SpinnerCell;

/**
 * Binds the daily limits row of the week grid: columns 1 to 7 each hold a spinner with that day's
 * quota in minutes, 0 meaning no quota. Without a RulesListener the row only shows the quotas.
 */
public class SpinnerRowHolder {

    /**
     * Told after a quota was changed from the row.
     */
    public interface RulesListener {
        void onRulesChanged();
    }

    /**
     * Told when a quota is set below the one the coach would suggest for that day.
     */
    public interface CoachSuggestionListener {
        void showCoachSuggestion();
    }

    // Quotas offered: none, then every quarter of an hour up to a whole day.
    private static final int STEP_MINUTES = 15;
    private static final int MAX_MINUTES = 24 * 60;

    private Context context;
    private App app;
    private int selectedDay;
    private RulesListener rulesListener;
    private CoachSuggestionListener coachSuggestionListener;
    private boolean enabled;

    public SpinnerRowHolder(Context context, App app, int day, RulesListener rulesListener) {
        this.context = context;
        this.app = app;
        this.selectedDay = day;
        this.rulesListener = rulesListener;

        // As in the quota header, a category with an active restriction keeps its apps' quotas
        // inactive.
        if (app instanceof CategoryApp) {
            enabled = !((CategoryApp) app).getCategory().hasActiveRestriction() && app.isQuotaEnabled();
        } else {
            enabled = app.isQuotaEnabled();
        }
        enabled = enabled && rulesListener != null;
    }

    /**
     * Returns this so it can be chained before bindView.
     */
    public SpinnerRowHolder setCoachSuggestionListener(CoachSuggestionListener listener) {
        this.coachSuggestionListener = listener;
        return this;
    }

    public View bindView(View spinnerRowView) {
        EightColumnsSpinnerLayout spinnerLayout
                = spinnerRowView.findViewById(R.id.eight_columns_Layout);
        SpinnerCell[] cells = spinnerLayout.getSpinners();

        // Column 0 is the label column, which this row leaves empty.
        cells[0].setVisibility(View.INVISIBLE);
        cells[0].setOnItemSelectedListener(null);

        for (int column = 1; column < cells.length; column++) {
            bindCell(spinnerLayout, cells[column], column);
        }

        return spinnerRowView;
    }

    private void bindCell(EightColumnsSpinnerLayout spinnerLayout, SpinnerCell cell, int column) {
        // Day 7 (Sunday) is stored at index 0, as in the other rows.
        final int index = column == 7 ? 0 : column;
        final Quota quota = app.getQuotas().get(index);
        final List<Integer> values = buildValues(quota.getMinutes());
        final boolean highlighted = column == selectedDay;

        // The listener goes before the new adapter, so a recycled cell does not report the
        // selection of the adapter it had before.
        cell.setOnItemSelectedListener(null);
        cell.setAdapter(new QuotaAdapter(spinnerLayout, values, highlighted));
        cell.setSelection(values.indexOf(quota.getMinutes()), false);
        cell.setEnabled(enabled);
        cell.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onQuotaSelected(index, values.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The selection is also reported when the spinner first lays out, with the value it already
     * holds, which changes nothing.
     */
    private void onQuotaSelected(int index, int minutes) {
        Quota quota = app.getQuotas().get(index);
        if (quota.getMinutes() == minutes) {
            return;
        }
        quota.setMinutes(minutes);
        app.setFlagged(true);

        // daysUsed counts the days that have a quota.
        int daysUsed = 0;
        for (Quota q : app.getQuotas()) {
            if (q.getMinutes() > 0) {
                daysUsed++;
            }
        }
        app.setQuotaDays(daysUsed);

        rulesListener.onRulesChanged();

        if (coachSuggestionListener != null && minutes > 0
                && minutes < app.buildQuotas().get(index).getMinutes()) {
            coachSuggestionListener.showCoachSuggestion();
        }
    }

    /**
     * The steps from 0 to a whole day, plus the current quota where it is not on a step.
     */
    private static List<Integer> buildValues(int current) {
        List<Integer> values = new ArrayList<>();
        for (int minutes = 0; minutes <= MAX_MINUTES; minutes += STEP_MINUTES) {
            if (current > minutes - STEP_MINUTES && current < minutes) {
                values.add(current);
            }
            values.add(minutes);
        }
        if (current > MAX_MINUTES) {
            values.add(current);
        }
        return values;
    }

    /**
     * Shows each quota as a short duration; "--" stands for no quota.
     */
    private class QuotaAdapter extends BaseAdapter {

        private final EightColumnsSpinnerLayout spinnerLayout;
        private final List<Integer> values;
        private final boolean highlighted;

        QuotaAdapter(EightColumnsSpinnerLayout spinnerLayout, List<Integer> values, boolean highlighted) {
            this.spinnerLayout = spinnerLayout;
            this.values = values;
            this.highlighted = highlighted;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cell face: in the header colour while the quota can be changed, else inactive.
            TextView label = convertView instanceof TextView
                    ? (TextView) convertView : spinnerLayout.createLabel(enabled);
            label.setText(DateTimeUtils.formatDurationShort(values.get(position)));
            if (enabled && highlighted) {
                label.setTextColor(ContextCompat.getColor(context, R.color.remote_primary_alternative));
            }
            return label;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView label = convertView instanceof TextView
                    ? (TextView) convertView : spinnerLayout.createLabel(true);
            label.setText(DateTimeUtils.formatDurationShort(values.get(position)));
            label.setMinHeight(context.getResources().getDimensionPixelSize(R.dimen.icon_medium));
            return label;
        }
    }
}
