/*
 * An app that belongs to an AppCategory, with a flag for whether it is included, and that rolls
 * its usage into its category when that category is the catch-all one.
 */
package app.device;

import app.usage.ReportDay;

public class CategoryApp extends App {
    private AppCategory category;
    private boolean included = false;

    public CategoryApp() {
        super();
    }

    @Override
    public void recalculate() {
        // Only apps in the "other" category pass their usage on to the category and the owner; the
        // rest keep it in their own daily map. The category must be set, and the owner too for
        // "other" apps.
        final boolean isOther = getCategory().getKey().contentEquals("other");

        int sum = 0;

        for (ReportDay day : ReportDay.getDays()) {
            if (day == ReportDay.Today) {
                continue;
            }

            int daily = usage[day.getIndex()];
            sum += daily;

            this.addDailyUsage(daily, day);

            if (isOther) {
                getCategory().addDailyUsage(daily, day);

                getOwner().addUsage(day, getPlatform(), daily);
                getOwner().addTotalUsage(day, daily);
            }
        }

        ReportDay week = ReportDay.ThisWeek;
        this.addDailyUsage(sum, week);

        // Add the usage to the category total usage.
        if (isOther) {
            getCategory().addDailyUsage(sum, week);
            getOwner().addUsage(week, getPlatform(), sum);
        }
    }

    public boolean isIncluded() {
        return included;
    }

    public CategoryApp setCategory(AppCategory category) {
        this.category = category;
        return this;
    }

    public AppCategory getCategory() {
        return category;
    }

    public CategoryApp setIncluded(boolean value) {
        this.included = value;
        return this;
    }
}
