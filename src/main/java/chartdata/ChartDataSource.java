package chartdata;

import android.graphics.Typeface;

/**
 * What WeeklyUsageCombinedChart draws for the seven days of a week, day 0 being the first chart
 * column. Usage and the line are in seconds; the limit is in minutes.
 */
public interface ChartDataSource {

    int getUsage(int day);

    int getLimit(int day);

    int getLineValue(int day);

    int getBarColor();

    int getLimitColor();

    int getLineColor();

    int getHighlightColor();

    int getAxisColor();

    int getAxisTextColor();

    Typeface getAxisTypeface();

    String getDayLabel(int day);

    String formatAxisValue(int value);
}
