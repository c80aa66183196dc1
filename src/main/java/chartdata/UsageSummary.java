package chartdata;

import android.graphics.Typeface;

/**
 * What TodayUsageHorizontalBarChart draws: the time used against the time allowed, both in
 * seconds. The used part of the bar is kept between the min and max ratios of its length, so
 * both parts stay readable.
 */
public interface UsageSummary {

    int getTotal();

    int getUsed();

    float getMinRatio();

    float getMaxRatio();

    int getStartColor();

    int getEndColor();

    int getValueTextColor();

    Typeface getValueTypeface();

    String formatDuration(int seconds);
}
