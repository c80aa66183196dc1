package chartdata;

/**
 * Told when a day of WeeklyUsageCombinedChart is selected, and when the selection goes.
 */
public interface ChartListener {

    void onDaySelected(int day);

    void onSelectionCleared();
}
