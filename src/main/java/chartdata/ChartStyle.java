package chartdata;

import android.graphics.Typeface;

/**
 * What HourlyUsageBarChart draws: twelve two-hour intervals of one day, usage in seconds.
 */
public interface ChartStyle {

    int getUsage(int interval);

    int getBarColor();

    int getAxisColor();

    int getAxisTextColor();

    Typeface getAxisTypeface();

    String getHourLabel(int interval);
}
