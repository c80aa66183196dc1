/*
 * Sorts a child's main over-limit app into one of the state names that ChildStatusResolver walks,
 * or returns null when no main over-limit app is found.
 */
package app.dialog;

import app.device.App;
import app.device.Platform;

import app.usage.ReportDay;

import app.apps.ChildRules;

public abstract class UsageStatusBase {

    /**
     * selectMainOverLimitApp is called twice, once for the null test and once for use.
     */
    Object resolveOverlimitStatus(ChildRules child) {
        if (child.selectMainOverLimitApp() == null) {
            return null;
        }
        App appInfo = child.selectMainOverLimitApp();
        // A Windows app takes the PC/Mac state before any other check.
        if (appInfo.getPlatform() == Platform.Windows) {
            return "ChildUsageIsOverlimitOnPCMac";
        }
        // A repeatedly over-limit app that is newly added gets the quota-set state first.
        // Otherwise, an enabled quota with more than 0 quota days sends the walk back to the
        // fair-usage state, and anything else gets the over-48h state.
        if (appInfo.isRepeatedlyOverLimit()) {
            if (appInfo.isNewlyAdded()) {
                return "ChildUsageIsOverlimitMoreThan48hQuotaSet";
            }
            if (appInfo.isQuotaEnabled() && appInfo.getQuotaDays() > 0) {
                return "ChildHasFairUsage";
            }
            return "ChildUsageIsOverlimitMoreThan48h";
        }
        // An app within its limit yesterday that has exceeded it on some days gets the
        // day-after-coaching state. The rest fall to the under-48h state.
        if (appInfo.isWithinLimitOn(ReportDay.Yesterday) && appInfo.hasExceededLimitOnDays()) {
            return "ChildUsageIsOverlimitDayAfterCoachingInDC";
        }
        return "ChildUsageIsOverlimitLessThan48h";
    }
}
