package app.parse;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Account;
import app.apps.ChildRules;
import app.date.DateCalculator;
import app.device.App;
import app.device.AppCategory;
import app.device.CategoryApp;
import app.device.Platform;
import app.usage.ReportDay;
import reports.ReportingLogEntry;
import app.text.DateTimeUtils;

/**
 * Parses usage reports into the given ChildRules on a background task, filling per-period
 * counters, hourly slots, events and the latest report date.
 */
public class UsageLoader
{
  private ChildRules profile;
  /**
   * Holds Windows sessions per period, kept sorted and merged so overlapping reports are counted
   * once in the hourly slots.
   */
  private Map<ReportDay, List<UsageSession>> sessionsByPeriod = new HashMap<ReportDay, List<UsageSession>>();
  private UsageListener listener;
  private String json;

  public UsageLoader()
  {
  }

  /**
   * A usage interval whose seconds is kept equal to end minus start, in whole seconds.
   */
  private class UsageSession
  {
    private int seconds;
    private Date start;
    private Date end;

    UsageSession(ReportingLogEntry entry)
    {
      start = entry.getDate();
      seconds = entry.getDuration();
      // The end is start plus the duration converted to milliseconds.
      end = new DateCalculator(start).add(seconds * 1000, 1).toDate();
    }

    ReportingLogEntry toUsageEntry()
    {
      return new ReportingLogEntry(seconds, start);
    }

    void extendEnd(Date end)
    {
      this.end = end;
      seconds = (int) ((this.end.getTime() - this.start.getTime()) / 1000L);
    }

    void extendStart(Date start)
    {
      this.start = start;
      seconds = (int) ((this.end.getTime() - this.start.getTime()) / 1000L);
    }
  }

  // Spreads the entry's duration over two-hour slots of the day.
  private void addToHourBuckets(ReportingLogEntry entry, int[] buckets)
  {
    // buckets hold twelve slots of 7200 seconds, read in the default Calendar time zone, and time
    // past midnight is dropped. Example: a 01:30 start (5400 s) lasting 3600 s ends at 9000 s, so
    // slot 0 gets 1800 and slot 1 gets 1800.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(entry.getDate());

    int startSeconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
      calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);

    int endSeconds = startSeconds + entry.getDuration();

    int startBucket = startSeconds / 7200;
    int endBucket = endSeconds / 7200;
    if (startBucket > 11) {
      return;
    }

    if (startBucket == endBucket) {
      buckets[startBucket] += entry.getDuration();
    } else {
      // This is the part of the entry that falls in the last slot it reaches.
      int endBucketSeconds = endSeconds - endBucket * 7200;

      buckets[startBucket] += (startBucket + 1) * 7200 - startSeconds;
      if (endBucket - startBucket > 1) {
        for (int i = startBucket + 1; i < endBucket; i++) {
          if (i < buckets.length) {
            buckets[i] += 7200;
          }
        }
      }

      if (endBucket < 12) {
        buckets[endBucket] += endBucketSeconds;
      }
    }
  }

  /**
   * Spreads each period's merged Windows sessions over the hourly slots. The totals are not added
   * here: past days come from the stats (CategoryApp.recalculate) and Today from parseReport.
   */
  private void flushTotals()
  {
    Set<ReportDay> periods = sessionsByPeriod.keySet();
    for (ReportDay period : periods) {
      List<UsageSession> sessions = sessionsByPeriod.get(period);

      for (UsageSession session : sessions) {
        addToHourBuckets(session.toUsageEntry(), profile.getHourlyCounts(period));
      }
    }
  }

  /**
   * Builds an app the profile does not know yet, and returns null when the profile has no categories
   * for its platform. If no category name matches, the category stays null and parseReport later
   * skips its reports.
   */
  private CategoryApp parseAppEntry(JSONObject json, ChildRules profile) throws JSONException
  {
    CategoryApp app = new CategoryApp();
    app.setLabel(json.getString("name"));
    app.setPackageName(json.getString("id"));
    app.setPlatformByName(json.getString("os_family"));
    String categoryName = json.getString("category");
    List<AppCategory> categories = profile.getCategoriesByPlatform().get(app.getPlatform());
    if (categories == null) {
      return null;
    }

    for (AppCategory category : categories) {
      if (category.getName().contentEquals(categoryName)) {
        app.setCategory(category);
        category.getApps().add(app);
        break;
      }
    }

    app.setOwner(profile);
    app.disable();
    // Uses the id as the label when getName() is empty.
    if (TextUtils.isEmpty(app.getName())) {
      app.setLabel(json.getString("id"));
    }

    app.setIconUrl(!json.isNull("icon") ? json.getString("icon") : "");

    return app;
  }

  /**
   * Records one report. Without full, Today and Yesterday entries are skipped, and so are reports
   * of a CategoryApp with no category.
   */
  private void parseReport(JSONObject reportJson, ChildRules profile, App app, boolean full) throws JSONException
  {
    final String date = reportJson.getString("date");
    final int duration = reportJson.getInt("duration");

    ReportingLogEntry entry = new ReportingLogEntry(duration, date, app, profile);
    ReportDay period = ReportDay.fromDate(entry.getDate());
    if (!full && (period == ReportDay.Today || period == ReportDay.Yesterday)) {
      return;
    }
    if (app instanceof CategoryApp && ((CategoryApp) app).getCategory() == null) {
      return;
    }

    profile.recordStart(entry.getDate(), period);
    profile.recordEnd(entry.getDate(), period);

    // lastReportDate ends up as the latest report date seen.
    if (entry.getDate().after(profile.getLastReportDate())) {
      profile.setLastReportDate(entry.getDate());
    }

    profile.addEvent(entry);
    // Windows entries go through session merging so overlaps are counted once, while other
    // platforms go straight into the hourly slots.
    if (app.getPlatform() == Platform.Windows) {
      mergeSession(entry, period);
    } else {
      addToHourBuckets(entry, this.profile.getHourlyCounts(period));
    }

    // Counters and per-app and per-category daily usage are added here only for Today entries.
    if (period == ReportDay.Today) {
      profile.addTotalUsage(period, duration);
      profile.addUsage(period, app.getPlatform(), duration);
      profile.addUsage(ReportDay.ThisWeek, app.getPlatform(), duration);
      if (app instanceof CategoryApp) {
        app.addDailyUsage(duration, period);
        ((CategoryApp) app).getCategory().addDailyUsage(duration, period);
        app.addDailyUsage(duration, ReportDay.ThisWeek);
        ((CategoryApp) app).getCategory().addDailyUsage(duration, ReportDay.ThisWeek);
      }
    }
  }

  /**
   * Parses every app's reports, then totals the merged Windows sessions, then builds the usage
   * index. flushTotals must run after all reports so that the sessions are complete.
   */
  private void parseUsage(ChildRules profile, boolean full, JSONArray reports) throws JSONException
  {
    if (full) {
      // A full load resets lastReportDate to seven days ago, and parseReport then raises it to the
      // latest report date.
      profile.setLastReportDate(DateTimeUtils.daysAgoDate(7));
    }
    final int length = reports.length();

    for (int i = 0; i < length; i++) {
      JSONObject reportJson = reports.getJSONObject(i);
      final App app;
      {
        App knownApp = profile.findApp(reportJson.getString("id"));
        if (knownApp == null) {
          // An unknown app with an empty name is skipped.
          if (reportJson.getString("name").contentEquals("")) {
            continue;
          }

          app = parseAppEntry(reportJson, profile);
          if (app == null) {
            continue;
          }
        } else {
          app = knownApp;
        }
      }

      JSONArray reportsData = reportJson.getJSONArray("reports");
      final int reportCount = reportsData.length();
      for (int j = 0; j < reportCount; j++) {
        parseReport(reportsData.getJSONObject(j), profile, app, full);
      }
    }

    flushTotals();

    profile.buildUsageIndex();
  }

  /**
   * Inserts a Windows session into the period's list, keeping the list ordered by start and free
   * of overlaps. A contained session is dropped, a disjoint one is inserted in place, and an
   * overlapping one is merged by extending a neighbour and removing the sessions it covers.
   * Example: with 10:00–10:30 stored, 10:20–10:45 turns that entry into 10:00–10:45.
   */
  private void mergeSession(ReportingLogEntry entry, ReportDay period)
  {
    if (sessionsByPeriod.get(period) == null) {
      sessionsByPeriod.put(period, new ArrayList<UsageSession>());
    }

    List<UsageSession> targetSessions = sessionsByPeriod.get(period);
    UsageSession targetEntry = new UsageSession(entry);
    if (targetSessions.isEmpty()) {
      targetSessions.add(targetEntry);
      return;
    }

    int size = targetSessions.size();
    for (int i = 0; i < size; i++) {
      final boolean lastElement = (i == size - 1);
      final UsageSession current = targetSessions.get(i);
      if ((targetEntry.start.after(current.start) || targetEntry.start.equals(current.start))
        && (targetEntry.end.before(current.end) || targetEntry.end.equals(current.end))) {
        // New session fully contained.

        break;
      } else if (targetEntry.end.before(current.start)) {
        // New session ends before the current one.

        targetSessions.add(i, targetEntry);
        return;
      } else if (targetEntry.start.after(current.end)) {
        if (!lastElement) {
          // New session starts after current and is not the last in the chain.

          continue;
        }

        // New session starts after the last one.

        targetSessions.add(targetEntry);
        return;
      } else if (targetEntry.start.before(current.start) || targetEntry.start.equals(current.start)) {
        if (targetEntry.end.before(current.end)) {
          // New session starts before current but ends inside.

          current.extendStart(targetEntry.start);
          return;
        }
        if (!lastElement && !targetEntry.end.before(targetSessions.get(i + 1).start)) {
          if (targetEntry.end.after(targetSessions.get(i + 1).start)) {
            // New session ends inside or after the currentSize one - must merge.

            List<Integer> removeIndexes = new ArrayList<Integer>();

            int currentSize = i + 1;
            // Stops before the last index, so the get below stays in range.
            while (currentSize < size - 1 && targetEntry.end.after(targetSessions.get(currentSize).end)) {
              // Collect the following sessions that the new one fully covers.

              removeIndexes.add(currentSize);
              currentSize++;
            }

            if (targetSessions.get(currentSize).start.before(targetEntry.end)
              && (targetSessions.get(currentSize).end.after(targetEntry.end)
              || targetSessions.get(currentSize).end.equals(targetEntry.end))) {
              targetSessions.get(currentSize).extendStart(targetEntry.start);
              // Removing from the highest index down keeps the remaining collected indexes valid.
              // All of them are above i, so i is removed last.
              for (int k = removeIndexes.size() - 1; k >= 0; k--) {
                targetSessions.remove(removeIndexes.get(k).intValue());
              }
              targetSessions.remove(i);

              return;
            } else {
              // The loop stops short of the last session, which the new one may cover too.
              if (targetEntry.end.after(targetSessions.get(currentSize).end)) {
                removeIndexes.add(currentSize);
              }
              targetSessions.get(i).extendStart(targetEntry.start);
              targetSessions.get(i).extendEnd(targetEntry.end);
              for (int k = removeIndexes.size() - 1; k >= 0; k--) {
                targetSessions.remove(removeIndexes.get(k).intValue());
              }

              return;
            }
          } else {
            continue;
          }
        }

        // New session starts before current and ends after - extend both.

        current.extendStart(targetEntry.start);
        current.extendEnd(targetEntry.end);

        return;
      } else if (targetEntry.end.after(current.end)) {
        if (lastElement || targetEntry.end.before(targetSessions.get(i + 1).start)) {
          // New session begins inside the current and ends after it, but there is no new one after it.

          current.extendEnd(targetEntry.end);
          return;
        }
        if (!targetEntry.end.after(targetSessions.get(i + 1).start)
          && !targetEntry.end.equals(targetSessions.get(i + 1).start)) {
          continue;
        }

        // New session begins inside the current and ends inside or after the currentSize one.

        List<Integer> removeIndexes = new ArrayList<Integer>();

        int currentSize = i + 1;
        while (currentSize < size - 1
          && (targetEntry.end.after(targetSessions.get(currentSize).end)
          || targetEntry.end.equals(targetSessions.get(currentSize).end))) {
          // Collect the following sessions that the new one fully covers.

          removeIndexes.add(currentSize);
          currentSize++;
        }

        if (targetSessions.get(currentSize).start.before(targetEntry.end)
          && (targetSessions.get(currentSize).end.after(targetEntry.end)
          || targetSessions.get(currentSize).end.equals(targetEntry.end))) {
          // The currentSize session absorbs the current one's start, and the current one is removed.
          targetSessions.get(currentSize).extendStart(current.start);
          for (int k = removeIndexes.size() - 1; k >= 0; k--) {
            targetSessions.remove(removeIndexes.get(k).intValue());
          }
          targetSessions.remove(i);

          return;
        } else {
          // As above, the last session may be covered as well.
          if (targetEntry.end.after(targetSessions.get(currentSize).end)) {
            removeIndexes.add(currentSize);
          }
          current.extendEnd(targetEntry.end);
          for (int k = removeIndexes.size() - 1; k >= 0; k--) {
            targetSessions.remove(removeIndexes.get(k).intValue());
          }

          return;
        }
      }
    }
  }

  /**
   * Follows the same lifecycle as AppListLoader.load. The listener must be set before parsing
   * ends, and a JSONException leaves the profile partly filled while the listener is still called.
   */
  public void load(final String json, final ChildRules profile, final boolean full, final Account account)
  {
    this.json = json;
    this.profile = profile;

    final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params)
      {
        try {
          final JSONArray reports = new JSONArray(UsageLoader.this.json);
          parseUsage(UsageLoader.this.profile, full, reports);
        } catch (JSONException e) {
          // The reports read so far are kept.
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        listener.onLoaded(UsageLoader.this.profile);
      }
    };
    account.setStatsTask(task);

    task.execute();
  }

  public void setListener(UsageListener listener)
  {
    this.listener = listener;
  }

  public interface UsageListener {
    void onLoaded(ChildRules childRules);
  }
}
