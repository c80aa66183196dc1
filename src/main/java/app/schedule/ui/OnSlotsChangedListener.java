/*
 * Callback that DayRowBinder fires after a day's slots are toggled.
 */
package app.schedule.ui;

public interface OnSlotsChangedListener {
    void onSlotsChanged();
}
