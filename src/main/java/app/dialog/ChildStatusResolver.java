/*
 * Picks the coaching message for a child by walking a small state machine. populateStatus fills
 * statusMap so that each state name maps either to another state name, stored as a String, or to a
 * value built by the CoachMessageBuilder. resolveStatus starts at the iOS-only state or the
 * Android state and follows String values until it reaches a non-String, which it casts to
 * CoachMessageBuilder. Pending actions registered through addPendingAction are grouped by state
 * name. Only the list under ChildUsageIsOverlimitMoreThan48h is read, and it goes to the builder
 * for that message.
 */
package app.dialog;

import app.fragment.AppSettingsFragment;

import app.text.DateTimeUtils;

import app.date.DateCalculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.account.Account;

import app.apps.ChildRules;

import app.coach2.CoachMessageBuilder;

public class ChildStatusResolver extends UsageStatusBase {


    /**
     * State names serve both as keys in statusMap and as the String values that point from one
     * state to the next. Their text must match the literals returned by resolveOverlimitStatus in
     * UsageStatusBase, or the walk ends at a missing key.
     */
    private static final String ChildDoesntHaveStatisticsAccess = "ChildDoesntHaveStatisticsAccess";
    private static final String ChildHasStatisticsAccess = "ChildHasStatisticsAccess";
    private static final String ChildCoachedForLessThan48h = "ChildCoachedForLessThan48h";
    private static final String ChildCoachedForMoreThan48h = "ChildCoachedForMoreThan48h";
    private static final String ChildDoesntHaveUsage = "ChildDoesntHaveUsage";
    private static final String ChildDoesntHaveUsageButDeviceSync = "ChildDoesntHaveUsageButDeviceSync";
    private static final String ChildHasUsage = "ChildHasUsage";
    private static final String ChildUsageIsOk = "ChildUsageIsOk";
    private static final String ChildHasDigitalCoachUpdate = "ChildHasDigitalCoachUpdate";
    private static final String ChildHasFairUsage = "ChildHasFairUsage";
    private static final String ChildHasFairUsageButNotUsedRecently = "ChildHasFairUsageButNotUsedRecently";
    private static final String ChildUsageIsOverlimit = "ChildUsageIsOverlimit";
    private static final String ChildUsageIsOverlimitOnPCMac = "ChildUsageIsOverlimitOnPCMac";
    private static final String ChildUsageIsOverlimitMoreThan48h = "ChildUsageIsOverlimitMoreThan48h";
    private static final String ChildUsageIsOverlimitLessThan48h = "ChildUsageIsOverlimitLessThan48h";
    private static final String ChildUsageIsOverlimitMoreThan48hQuotaSet = "ChildUsageIsOverlimitMoreThan48hQuotaSet";
    private static final String ChildUsageIsOverlimitDayAfterCoachingInDC = "ChildUsageIsOverlimitDayAfterCoachingInDC";
    private static final String ChildOnlyHasIOSDevices = "ChildOnlyHasIOSDevices";
    private static final String ChildHasAndroidDevices = "ChildHasAndroidDevices";

    private CoachMessageBuilder messageBuilder;
    /**
     * Every key is put again on each resolveStatus call, so entries left from a previous child are
     * overwritten.
     */
    private Map<String, Object> statusMap = new HashMap<String, Object>();
    /**
     * Keyed by state name. The lists only grow, because nothing in this class removes from them.
     */
    private Map<String, List<Runnable>> pendingActions = new HashMap<String, List<Runnable>>();
    private Account settings;

    public ChildStatusResolver(Account settings, AppSettingsFragment fragment) {
        this.settings = settings;
        this.messageBuilder = new CoachMessageBuilder(fragment, settings);
    }

    /**
     * Every entry is rebuilt on each call, including the messageBuilder calls for branches that will
     * not be reached. Example: Android devices, statistics access, coached over 48h, usage, no
     * overlimit rules, no coach update, and used today gives HasAndroidDevices →
     * HasStatisticsAccess → CoachedForMoreThan48h → HasUsage → UsageIsOk → HasFairUsage →
     * childFairUsage.
     */
    private void populateStatus(ChildRules child) {
        statusMap.put(ChildOnlyHasIOSDevices, messageBuilder.childOnlyIosDevices(child));
        // Statistics access is read from the account settings, not from the child.
        statusMap.put(ChildHasAndroidDevices, settings.isCollectStats() ? ChildHasStatisticsAccess : ChildDoesntHaveStatisticsAccess);
        statusMap.put(ChildHasStatisticsAccess, child.isCoachedForMoreThan48h() ? ChildCoachedForMoreThan48h : ChildCoachedForLessThan48h);
        statusMap.put(ChildDoesntHaveStatisticsAccess, messageBuilder.childNoStatsAccess(child));
        statusMap.put(ChildCoachedForLessThan48h, messageBuilder.childCoached(child));
        statusMap.put(ChildCoachedForMoreThan48h, child.hasUsage() ? ChildHasUsage : ChildDoesntHaveUsage);
        // A child with no usage whose effective date falls within the last seven days goes on to
        // the device-sync state. Older children get the plain no-usage message.
        statusMap.put(ChildDoesntHaveUsage, child.getEffectiveDate().after(DateTimeUtils.daysAgoDate(7)) ? ChildDoesntHaveUsageButDeviceSync : messageBuilder.childNoUsage(child));
        statusMap.put(ChildDoesntHaveUsageButDeviceSync, messageBuilder.childNoUsageButDeviceSync(child));
        statusMap.put(ChildHasUsage, child.getOverLimitApps().isEmpty() ? ChildUsageIsOk : ChildUsageIsOverlimit);
        statusMap.put(ChildUsageIsOk, child.hasDigitalCoachUpdate() ? ChildHasDigitalCoachUpdate : ChildHasFairUsage);
        statusMap.put(ChildHasDigitalCoachUpdate, messageBuilder.childDigitalCoachUpdate(child));
        // The fair-usage message is chosen only when the last report came after the start of
        // today. A null report date, or one before midnight, leads to the not-used-recently state.
        statusMap.put(ChildHasFairUsage, child.getLastReportDate() != null && child.getLastReportDate().after(DateCalculator.getInstance().getCurrentTime().getStartOfDay()) ? messageBuilder.childFairUsage(child) : ChildHasFairUsageButNotUsedRecently);
        statusMap.put(ChildHasFairUsageButNotUsedRecently, messageBuilder.childFairUsageNotUsedRecently(child));
        // resolveOverlimitStatus returns a state name, or null when no main over-limit app is
        // found. Null is not a String, so the walk stops there and resolveStatus returns null.
        // Example: for an over-limit app on the Windows platform, the walk goes UsageIsOverlimit,
        // then UsageIsOverlimitOnPCMac, then childOverlimitPcMac.
        statusMap.put(ChildUsageIsOverlimit, resolveOverlimitStatus(child));
        statusMap.put(ChildUsageIsOverlimitOnPCMac, messageBuilder.childOverlimitPcMac(child));
        // Receives null when no action was ever registered under this state name.
        statusMap.put(ChildUsageIsOverlimitMoreThan48h, messageBuilder.childOverlimitMoreThan48h(child, pendingActions.get(ChildUsageIsOverlimitMoreThan48h)));
        statusMap.put(ChildUsageIsOverlimitMoreThan48hQuotaSet, messageBuilder.childOverlimitQuotaSet(child));
        statusMap.put(ChildUsageIsOverlimitLessThan48h, messageBuilder.childOverlimitLessThan48h(child));
        statusMap.put(ChildUsageIsOverlimitDayAfterCoachingInDC, messageBuilder.appOverusedDecreased(child));
    }

    /**
     * The list is created on the first use of a name. Adding the same Runnable twice stores it
     * twice.
     */
    public void addPendingAction(Runnable runnable, String pendingAction) {
        if (!pendingActions.containsKey(pendingAction)) {
            pendingActions.put(pendingAction, new ArrayList<Runnable>());
        }
        pendingActions.get(pendingAction).add(runnable);
    }


    public CoachMessageBuilder resolveStatus(ChildRules child) {
        populateStatus(child);
        Object coachStatus = child.isIosOnly() ? statusMap.get(ChildOnlyHasIOSDevices) : statusMap.get(ChildHasAndroidDevices);
        // String values are keys of the next state; follow them until a message builder is reached
        while (coachStatus instanceof String) {
            // A value naming a key that is absent gives null from get, which also ends the loop.
            coachStatus = statusMap.get((String) coachStatus);
        }
        return (CoachMessageBuilder) coachStatus;
    }
}
