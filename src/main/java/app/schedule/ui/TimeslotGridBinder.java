/*
 * Binds one hour row of the weekly time grid: column 0 shows the hour label and columns 1 to 7
 * show that hour's slot for each day. Each cell finds its slot through slotFromDay and is painted
 * on or off, active or inactive, with a bordered drawable for the cell at dayOfWeek when this row
 * is hourBlock. Taps on a cell or on the label go through toggleSlot, which changes the App, marks
 * it flagged and repaints the cell. enabled is fixed in the constructor and gates every tap.
 */
package app.schedule.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.device.App;
import app.device.CategoryApp;

import com.garvivel.remote.parental.R;
import com.garvivel.remote.parental.view.EightColumnsTextLayout;

public class TimeslotGridBinder {
    private Context context;
    private App app;
    private CharSequence label;
    /**
     * Day column of the highlighted cell. It is matched against columns 1 to 7 and against
     * dayFromSlot.
     */
    private int dayOfWeek;
    /**
     * Index of the row that holds the highlighted cell. This row highlights only when it equals
     * hourIndex.
     */
    private int hourBlock;
    private int hourIndex;
    private boolean enabled;
    private TextView[] timeslotViews;


    public TimeslotGridBinder(Context context, App app, CharSequence label, int dayOfWeek,
                              int hourBlock, int hourIndex) {
        this.context = context;
        this.app = app;
        this.label = label;
        this.hourIndex = hourIndex;

        // An active category restriction makes the grid inactive: it uses inactive colours and
        // ignores taps.
        if (app instanceof CategoryApp) {
            enabled = !((CategoryApp) app).getCategory().hasActiveRestriction() && app.isTimeRangesEnabled();
        } else {
            enabled = app.isTimeRangesEnabled();
        }

        this.dayOfWeek = dayOfWeek;
        this.hourBlock = hourBlock;
    }

    public View bindView(View timeSlotView) {
        EightColumnsTextLayout eightColumnsTextLayout
                = timeSlotView.findViewById(R.id.eight_columns_Layout);
        eightColumnsTextLayout.setTextInAllColumns(
                label, "", "", "", "", "", "", ""
        );

        eightColumnsTextLayout.setTextColorInAllColumns(R.color.remote_secondary);

        timeslotViews = eightColumnsTextLayout.getTextViews();
        timeslotViews[0].setOnClickListener(createRowClickListener());

        for (int i = 1; i < timeslotViews.length; i++) {

            timeslotViews[i].setOnClickListener(createSlotClickListener(i));

            if (i == dayOfWeek && hourIndex == hourBlock) {
                applyBackground(timeslotViews[i], app.getTimeRanges()[slotFromDay(i)]);
                // The label of the row that holds the highlighted cell is recoloured too.
                timeslotViews[0].setTextColor(ContextCompat.getColor(context, R.color.remote_primary_alternative));
            } else {
                applyBackgroundColor(timeslotViews[i], app.getTimeRanges()[slotFromDay(i)]);
            }

        }

        return timeSlotView;
    }

    private View.OnClickListener createSlotClickListener(final int day) {
        return view -> onSlotClicked(day, view);
    }

    private View.OnClickListener createRowClickListener() {
        return this::onRowClicked;
    }

    /**
     * Reverses the block part of slotFromDay: slot 57 gives 2, and any slot from 0 to 23 gives 7.
     */
    private int dayFromSlot(int i) {
        i = i / 24;

        return i == 0 ? 7 : i;
    }

    // Slots are stored 24 per day, with day 7 in the first block.
    private int slotFromDay(int day) {
        day = day == 7 ? 0 : day;

        // Block 0 covers offsets 0 to 6 of a day (see toggleSlot), so later rows skip six. Day 2
        // with hourIndex 3 gives 48 + 3 + 6 = 57.
        return day * 24 + hourIndex + (hourIndex == 0 ? 0 : 6);
    }

    private void toggleSlot(View view, int slot) {
        app.setFlagged(true);
        app.toggleSlot(slot);

        // A cell repainted after a toggle keeps its border only if it is the highlighted cell.
        if (dayFromSlot(slot) == dayOfWeek && hourIndex == hourBlock) {
            applyBackground(view, app.getTimeRanges()[slot]);
        } else {
            applyBackgroundColor(view, app.getTimeRanges()[slot]);
        }

        // The first slot of a day carries the following six slots along with it.
        if (slot % 24 == 0) {
            // Each of the slots +1 to +6 is set to match the new value rather than inverted. After
            // a tap on hourIndex 0 of day 2 (slot 48), slots 49 to 54 all match slot 48.
            for (int i = 1; i < 7; i++) {
                if (app.getTimeRanges()[slot + i] != app.getTimeRanges()[slot]) {
                    app.toggleSlot(slot + i);
                }
            }
        }

    }

    /**
     * Plain colours for cells that are not highlighted. The four cases combine the slot value with
     * enabled.
     */
    private void applyBackgroundColor(View view, boolean slot) {
        if (slot && enabled) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.remote_timeslot_on));
        } else if (enabled) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.remote_timeslot_off));
        } else if (slot) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.remote_timeslot_on_inactive));
        } else {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.remote_timeslot_off_inactive));
        }
    }

    /**
     * Same four cases as applyBackgroundColor, but with bordered drawables for the highlighted
     * cell.
     */
    private void applyBackground(View view, boolean slot) {
        if (slot && enabled) {
            view.setBackground(ContextCompat.getDrawable(context, R.drawable.background_timeslot_on_with_border));
        } else if (enabled) {
            view.setBackground(ContextCompat.getDrawable(context, R.drawable.background_timeslot_off_with_border));
        } else if (slot) {
            view.setBackground(ContextCompat.getDrawable(context, R.drawable.background_timeslot_on_inactive_with_border));
        } else {
            view.setBackground(ContextCompat.getDrawable(context, R.drawable.background_timeslot_off_inactive_with_border));
        }
    }

    private void onSlotClicked(int day, View view) {
        // Taps on a disabled grid change nothing and flag nothing.
        if (enabled) {
            toggleSlot(view, slotFromDay(day));
        }
    }

    /**
     * Toggles this row's slot in every day, inverting each cell on its own. Day 7 is block 0, so
     * it goes first. For hourIndex 2 the slots are 8, 32, 56 and so on up to 152.
     */
    private void onRowClicked(View view) {
        if (enabled) {
            int i = hourIndex;
            i = i == 0 ? i : i + 6;

            // Block 0 belongs to column 7, so that view is painted first. With hourIndex 0, every
            // call hits slot % 24 == 0 and also brings along the six slots after it.
            toggleSlot(timeslotViews[7], i);

            for (int j = 1; j < 7; j++) {
                // The += runs before the call, so column j receives block j.
                toggleSlot(timeslotViews[j], i += 24);
            }
        }
    }
}
