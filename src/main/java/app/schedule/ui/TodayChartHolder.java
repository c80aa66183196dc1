package app.schedule.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.device.App;
import app.family.header.FontCache;
import app.text.DateTimeUtils;

import chartdata.UsageSummary;

import com.garvivel.charts.TodayUsageHorizontalBarChart;
import com.garvivel.remote.parental.R;

/**
 * Binds today's usage bar: the time used today against today's quota, or alone when quotas are
 * off.
 */
public class TodayChartHolder {

    private Context context;
    private App app;
    /**
     * Sunday is 0 and Saturday is 6, the index of today in the app's usage and quotas.
     */
    private int dayOfWeek;

    public TodayChartHolder(Context context, App app, int dayOfWeek) {
        this.context = context;
        this.app = app;
        this.dayOfWeek = dayOfWeek;
    }

    public View bindView(View todayChartView) {
        TodayUsageHorizontalBarChart usageChart
                = todayChartView.findViewById(R.id.today_usage_chart);

        usageChart.setUsageSummary(new UsageSummary() {
            @Override
            public int getTotal() {
                // Quotas are in minutes, usage in seconds.
                return app.isQuotaEnabled() ? app.getQuotas().get(dayOfWeek).getMinutes() * 60 : 0;
            }

            @Override
            public int getUsed() {
                return app.getUsage()[dayOfWeek];
            }

            @Override
            public float getMinRatio() {
                // Keeps a fifth of the bar for each part, enough for its duration label.
                return 0.2f;
            }

            @Override
            public float getMaxRatio() {
                return 0.8f;
            }

            @Override
            public int getStartColor() {
                return ContextCompat.getColor(context, R.color.remote_charts_usage);
            }

            @Override
            public int getEndColor() {
                return ContextCompat.getColor(context, R.color.remote_charts_usage_selected);
            }

            @Override
            public int getValueTextColor() {
                return ContextCompat.getColor(context, android.R.color.white);
            }

            @Override
            public Typeface getValueTypeface() {
                return FontCache.loadTypeface(context, "Bold");
            }

            @Override
            public String formatDuration(int seconds) {
                return DateTimeUtils.formatDurationSeconds(seconds);
            }
        });

        return todayChartView;
    }
}
