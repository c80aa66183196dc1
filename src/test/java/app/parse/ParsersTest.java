/*
 * Feeds each parser and loader JSON shaped like the backend's responses, written with single
 * quotes, and checks what ends up in Account and ChildRules. AsyncTask work runs inline because of
 * @Before, and each test drains the main looper before asserting so posted results and listener
 * calls are in place. Timestamps from at() and stats arrays from week() are built relative to the
 * current day, so the today, yesterday and this-week buckets hold the same values whenever the
 * tests run. withApps parses the shared APPS fixture into a new ChildRules for the tests that need
 * apps.
 */
package app.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.account.Account;
import app.apps.ActivityCategory;
import app.apps.ChildRules;
import app.device.App;
import app.device.AppCategory;
import app.device.ChildProfile;
import app.device.Device;
import app.device.Platform;
import app.event.AppEvent;
import app.usage.ReportDay;

/** The parsers on JSON shaped like what the backend stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * Apps for three platforms. Android has a phone service, one games category of two apps, and
     * one uncategorized app; desktop has one app; iOS apps are grouped under age-rating names, one
     * app under 9+ and one under 12+.
     */
    private static final String APPS = "{'android':{"
            + "'phone':{'id':'svc.phone','name':'phone','blocked':false,'quotas_enabled':false,'time_ranges_enabled':false},"
            + "'categories':[{'id':'cat-games','name':'Games','category':'games','icon':null,'blocked':false,"
            + "'quotas_enabled':false,'time_ranges_enabled':false,'apps':["
            + "{'id':'com.example.blockcraft','name':'Block Craft','icon':null,'blocked':false,'quotas_enabled':true,"
            + "'quotas':[90,0,45,60,45,60,90],'time_ranges_enabled':true,"
            + "'time_ranges':[0,8,13,11,13,11,13,11,13,11,13,11,13,11,13,3]},"
            + "{'id':'com.example.puzzle','name':'Puzzle Garden','icon':'','blocked':true,'quotas_enabled':false,"
            + "'time_ranges_enabled':false}]}],"
            + "'uncategorized':[{'id':'com.example.calculator','name':'Calculator','icon':'','blocked':false,"
            + "'quotas_enabled':false,'time_ranges_enabled':false}]},"
            + "'desktop':{'apps':[{'id':'win.blockcraft','name':'Block Craft (PC)','icon':'','blocked':false,"
            + "'quotas_enabled':false,'time_ranges_enabled':false}]},"
            + "'ios':{'categories':[{'name':'9+','apps':[{'id':'com.example.ios.racer','name':'Kart Racer','icon':''}]},"
            + "{'name':'12+','apps':[{'id':'com.example.ios.chat','name':'Teen Chat','icon':''}]}]}}";
    /**
     * Three contacts keyed by their number in international form. The second has an empty name and
     * is blocked.
     */
    private static final String NUMBERS = "[{'id':'+33612345678','number':'+33 6 12 34 56 78','name':'Mum','blocked':false},"
            + "{'id':'+33899000000','number':'+33 8 99 00 00 00','name':'','blocked':true},"
            + "{'id':'+33698765432','number':'+33 6 98 76 54 32','name':'Best friend','blocked':false}]";

    /**
     * A new Account is made for each test instance and shared by every parser call in that test.
     */
    private final Account account = new Account();

    @Before
    public void runTasksAtOnce() {
        // Background work now runs on the calling thread, but results are still posted to the
        // paused main looper, which is why the tests call idleMainLooper before reading them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A timestamp as the stand-in writes it, daysAgo days before today at hour:minute. */
    private static String at(int daysAgo, int hour, int minute) {
        // Uses the default time zone, and the XXX pattern writes its offset, so parsers see local
        // times. Seconds keep their current value. A negative daysAgo gives a future day: at(-1,
        // 12, 0) is noon tomorrow. Times just after midnight, such as at(0, 0, 5), are always
        // already past, whenever the test runs.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return "'" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(c.getTime()) + "'";
    }

    /** A stats array (index = weekday, 0 = Sunday) from the values of today, yesterday, ... */
    private static String week(int... byDaysAgo) {
        int[] week = new int[7];
        for (int i = 0; i < byDaysAgo.length; i++) {
            // ReportDay.getDays() is taken as running from today backwards, and each value goes to
            // that day's weekday slot; unfilled slots stay 0. If today is Wednesday (index 3),
            // week(3000, 5400) puts 3000 at index 3 and 5400 at index 2, giving [0, 0, 5400, 3000,
            // 0, 0, 0].
            week[ReportDay.getDays().get(i).getIndex()] = byDaysAgo[i];
        }
        return Arrays.toString(week);
    }

    private ChildRules withApps() {
        ChildRules child = new ChildRules();
        // Set before loading, because the assertions later find the 9+ iOS app allowed and the 12+
        // one blocked under this rating.
        child.setStoreRating("9+");
        AppListLoader loader = new AppListLoader();
        loader.setListener(() -> { });
        loader.load(APPS, child, account, RuntimeEnvironment.getApplication());
        // Delivers the loader's posted result, so child is filled before it is returned.
        ShadowLooper.idleMainLooper();
        return child;
    }

    @Test
    public void profilesBecomeTheAccountsChildren() throws Exception {
        new ProfileParser().parseProfiles("[{'id':'p-lena','name':'Lena','birth_date':'2011-03-05','gender':'female',"
                + "'webfilter_mode':'teenager','ios_store_rating':'12+','timezone':'Europe/Paris','account_type':'normal',"
                + "'dinnertime':null,'tag':0,'message':null,'freetime':null,'notifications':1,'screentime':3300},"
                + "{'id':'p-pc','name':'Family PC','webfilter_mode':'disabled','timezone':'Europe/Paris','account_type':'shared',"
                + "'dinnertime':" + at(-1, 12, 0) + ",'tag':1,'message':'Bed time','freetime':null}]", account);

        assertEquals(2, account.getChildProfiles().size());
        ChildRules lena = account.findProfileById("p-lena");
        assertFalse(lena.isShared());
        // The profile is serialized and parsed back, to check that fields are written under the
        // backend's names and formats.
        JSONObject sent = new JSONObject(lena.toJson());
        assertEquals("2011-03-05", sent.getString("birth_date"));
        assertEquals("female", sent.getString("gender"));
        assertEquals("teenager", sent.getString("webfilter_mode"));
        // With 12+ as the store rating, 12+ itself is allowed and the higher 17+ is not.
        assertTrue(lena.isRatingAllowed("12+"));
        assertFalse(lena.isRatingAllowed("17+"));
        ChildRules pc = account.findProfileById("p-pc");
        assertTrue(pc.isShared());
        // The second profile is shared and has a dinnertime tomorrow at noon with tag 1. It is
        // expected to give a Sleep schedule, and the future time an upcoming deadline on the
        // account.
        assertEquals(ActivityCategory.Sleep, pc.getScheduleType());
        assertTrue(account.hasUpcomingDeadline());
    }

    @Test
    public void devicesAreLinkedToTheirLicences() throws Exception {
        // lic-1 was activated 40 days ago and seen today just after midnight; lic-3 is a kids
        // licence last seen four days ago.
        account.setDevices(new DeviceMapParser().parseDeviceMap(new JSONArray("["
                + "{'id':'lic-1','role':'family','activation_date':" + at(40, 10, 0) + ",'last_seen_date':" + at(0, 0, 5) + "},"
                + "{'id':'lic-3','role':'kids','activation_date':" + at(12, 9, 15) + ",'last_seen_date':" + at(4, 8, 0) + "}]")));
        ChildRules lena = new ChildRules();
        // The second device points to lic-9, which the account does not have, and the assertions
        // show it is left out of the child's devices.
        new DeviceParser().parseDevices(new JSONArray("["
                + "{'id':'dev-lena-phone','name':\"Lena's phone\",'type':'phone','os':'android','license':'lic-1'},"
                + "{'id':'dev-gone','name':'Old PC','type':'computer','os':'windows','license':'lic-9'}]"), account, lena);

        assertEquals(1, lena.getDeviceList().size());
        Device phone = lena.getDeviceList().get(0);
        // assertSame requires the licence to be linked to the very Device object in the child's
        // list, not an equal one.
        assertSame(phone, account.getDevices().get("lic-1").getDevice());
        assertEquals("dev-lena-phone", phone.getId());
        assertEquals("Lena's phone", phone.getLabel());
        assertTrue(account.getDevices().get("lic-3").isKids());
        assertEquals(account.getDevices().get("lic-1").getEnd(), lena.getEffectiveDate());
        // With lic-1 seen today and activated 40 days ago, the phone counts as in an active
        // session and the child as coached for over 48 hours.
        assertTrue(phone.isSessionActive());
        assertTrue(lena.isCoachedForMoreThan48h());
        assertFalse(lena.allComputers());
        assertFalse(lena.isIosOnly());
    }

    @Test
    public void appListFillsTheCategoriesWithTheirRules() throws Exception {
        ChildRules child = withApps();

        // Three Android categories: the one holding the phone service first, games second, and a
        // third for the uncategorized app.
        List<AppCategory> android = child.getCategoriesByPlatform().get(Platform.Android);
        assertEquals(3, android.size());
        assertSame(child.findPhoneApp(), android.get(0).getApps().get(0));
        assertSame(android.get(1), child.findApp("cat-games"));
        // The phone service is reached only through findPhoneApp; findApp does not return it by
        // its id.
        assertNull(child.findApp("svc.phone"));
        assertEquals(1, child.getCategoriesByPlatform().get(Platform.Windows).size());
        App craft = child.findApp("com.example.blockcraft");
        assertEquals(6, craft.getQuotaDays());
        assertEquals(91, craft.getAllowedSlots());
        JSONObject sent = craft.toJson();
        // toJson writes the quotas and time ranges back exactly as they were read.
        assertEquals("[90,0,45,60,45,60,90]", sent.getJSONArray("quotas").toString());
        assertEquals("[0,8,13,11,13,11,13,11,13,11,13,11,13,11,13,3]", sent.getJSONArray("time_ranges").toString());
        assertFalse(child.findApp("com.example.ios.racer").isBlocked());
        assertTrue(child.findApp("com.example.ios.chat").isBlocked());
        assertEquals(3, child.countBlockedItems());
    }

    @Test
    public void statsFillUsageAndCollectTheAppsOverTheirLimit() throws Exception {
        ChildRules child = withApps();
        // Usage is keyed by app or category id, and svc.phone and gone.app are included as well.
        // Today's slot is not taken from these arrays: the 3000 for today reads back as 0. The
        // Android weekly total is therefore 5400 + 1700 + 1000 = 8100, from yesterday and two days
        // ago only; the category's own figures and gone.app add nothing to it.
        new UsageParser().applyUsageAll(new JSONObject("{"
                + "'com.example.blockcraft':{'usage':" + week(3000, 5400) + ",'average':" + week(0, 2700) + ",'reference':'gender'},"
                + "'cat-games':{'usage':" + week(3000, 5400) + ",'average':" + week(0, 2700) + ",'reference':'none'},"
                + "'com.example.calculator':{'usage':" + week(0, 1700, 1000) + ",'average':" + week(0, 2000, 600) + ",'reference':'age'},"
                + "'svc.phone':{'usage':" + week() + ",'average':" + week() + ",'reference':'none'},"
                + "'gone.app':{'usage':" + week(0, 9000) + ",'average':" + week() + ",'reference':'none'}}"), child);

        App craft = child.findApp("com.example.blockcraft");
        assertEquals(5400, craft.getUsageOn(ReportDay.Yesterday));
        assertEquals(0, craft.getUsageOn(ReportDay.Today));
        // The blockcraft app and its category, each at twice their yesterday average, are the only
        // two entries over the limit; the calculator is not among them.
        assertEquals(2, child.getOverLimitApps().size());
        assertTrue(child.getOverLimitApps().contains(craft));
        assertTrue(child.getOverLimitApps().contains(child.findApp("cat-games")));
        assertEquals(5400 + 1700 + 1000, (int) child.getUsageByPlatform(ReportDay.ThisWeek).get(Platform.Android));
    }

    @Test
    public void theBarScaleFollowsTheUsageOfTheLatestStats() throws Exception {
        ChildRules child = withApps();
        // The scale is built and read once before the new stats arrive. After the second parse and
        // rebuild, the maximum has to show the new 9000, not a value kept from the first read.
        child.buildUsageIndex();
        child.getMaxUsage(Platform.Android, ReportDay.Yesterday);
        new UsageParser().applyUsageAll(new JSONObject("{'com.example.calculator':{'usage':" + week(0, 9000)
                + ",'average':" + week(0, 600) + ",'reference':'none'}}"), child);
        child.buildUsageIndex();
        assertEquals(9000, child.getMaxUsage(Platform.Android, ReportDay.Yesterday));
    }

    @Test
    public void appReportsCountTodayAndMergeOverlappingPcSessions() {
        ChildRules child = withApps();
        UsageLoader loader = new UsageLoader();
        loader.setListener(loaded -> { });
        // Today's Android usage is 2400 from the blockcraft app plus 600 from com.example.new,
        // which is not in the app list, giving 3000. Today's entries sit just after midnight so
        // they never lie in the future.
        loader.load("[{'id':'com.example.blockcraft','name':'Block Craft','os_family':'android','category':'Games','icon':null,"
                + "'reports':[{'date':" + at(0, 0, 1) + ",'duration':2400},{'date':" + at(1, 19, 30) + ",'duration':1800}]},"
                + "{'id':'win.blockcraft','name':'Block Craft (PC)','os_family':'windows','category':'All','icon':'',"
                + "'reports':[{'date':" + at(1, 20, 0) + ",'duration':1800},{'date':" + at(1, 20, 20) + ",'duration':1800},"
                + "{'date':" + at(1, 21, 0) + ",'duration':600},{'date':" + at(1, 19, 0) + ",'duration':9000},"
                + "{'date':" + at(2, 20, 0) + ",'duration':1800},{'date':" + at(2, 21, 0) + ",'duration':600},"
                + "{'date':" + at(2, 20, 20) + ",'duration':3600}]},"
                + "{'id':'com.example.new','name':'New Game','os_family':'android','category':'Games','icon':null,"
                + "'reports':[{'date':" + at(0, 0, 2) + ",'duration':600}]}]", child, true, account);
        ShadowLooper.idleMainLooper();

        App craft = child.findApp("com.example.blockcraft");
        assertEquals(2400, craft.getUsageOn(ReportDay.Today));
        assertEquals(3000, (int) child.getUsageByPlatform(ReportDay.Today).get(Platform.Android));
        // 19:00-21:30 covers 20:00-20:50 and 21:00-21:10; 20:20-21:20 takes in 20:00-20:30 and covers 21:00-21:10
        assertEquals(1800 + 9000, java.util.Arrays.stream(child.getHourlyCounts(ReportDay.Yesterday)).sum());
        // Two days ago, 20:00-20:30 and 20:20-21:20 overlap into 20:00-21:20, which also covers
        // 21:00-21:10: 80 minutes, so 4800 seconds.
        assertEquals(4800, java.util.Arrays.stream(child.getHourlyCounts(ReportDay.DaysAgo2)).sum());
        // The windows sessions count in yesterday's hourly chart but not in its per-platform
        // totals.
        assertFalse(child.getUsageByPlatform(ReportDay.Yesterday).containsKey(Platform.Windows));
        assertSame(craft, child.getUsageEntries(Platform.Android, ReportDay.Today).get(0));
        // One event for each report entry: 2 + 7 + 1 = 10.
        assertEquals(10, child.getAppEvents().size());
    }

    @Test
    public void requestsAreAddedWithThePendingCount() {
        ChildRules child = withApps();
        EventLoader loader = new EventLoader();
        List<ChildRules> loaded = new ArrayList<>();
        loader.setListener(loaded::add);
        // req-9 refers to gone.app, which is not in the app list, so three of the four requests
        // are kept and only req-1 is pending.
        loader.loadEvents("[{'id':'req-1','application':'com.example.blockcraft','date':" + at(0, 0, 30) + ",'status':'pending',"
                + "'duration':30,'messages':[{'text':'Can I finish my level?','from':'child','date':" + at(0, 0, 30) + "}]},"
                + "{'id':'req-2','application':'com.example.calculator','date':" + at(1, 18, 0) + ",'status':'accepted','duration':20,"
                + "'messages':[{'text':'One more','from':'child','date':" + at(1, 18, 0) + "},"
                + "{'text':'OK, just one','from':'parent','date':" + at(1, 18, 3) + "}]},"
                + "{'id':'req-9','application':'gone.app','date':" + at(1, 9, 0) + ",'status':'pending','duration':5,'messages':[]},"
                + "{'id':'req-3','application':'com.example.puzzle','date':" + at(2, 21, 10) + ",'status':'denied','duration':60,"
                + "'messages':[]}]", child, account);
        ShadowLooper.idleMainLooper();

        // The listener receives the same ChildRules that was passed in.
        assertSame(child, loaded.get(0));
        assertEquals(1, child.getPendingRequests());
        List<AppEvent> requests = new ArrayList<>(child.getRequests());
        assertEquals(3, requests.size());
        assertEquals("req-1", requests.get(0).getRequestId());
        assertEquals(1, requests.get(1).getState());
        assertEquals("One more", requests.get(1).getChildRequest().getText());
        assertEquals("OK, just one", requests.get(1).getResponse().getText());
        // Accepted reads back as state 1 and denied as -1. The accepted request keeps the child's
        // message as the request and the parent's as the response.
        assertEquals(-1, requests.get(2).getState());
    }

    @Test
    public void callsAndMessagesAreFiledPerDayAndContact() {
        ChildRules child = new ChildRules();
        ContactLoader contacts = new ContactLoader();
        contacts.setListener(loaded -> { });
        contacts.loadContacts(NUMBERS, child, account);
        DurationReportLoader calls = new DurationReportLoader();
        calls.setListener(loaded -> { });
        // Durations are in seconds and are read as whole minutes: 240 s today gives 4, and the
        // week's 240 + 620 + 95 gives 15. In the weekly ranking, the 620 s contact comes first,
        // and the other contact's 240 + 95 = 335 s comes second as 5 minutes.
        calls.loadDurationReports("[{'number':'+33612345678','date':" + at(0, 0, 10) + ",'duration':240,'incoming':true},"
                + "{'number':'+33698765432','date':" + at(1, 18, 40) + ",'duration':620,'incoming':false},"
                + "{'number':'+33612345678','date':" + at(3, 12, 10) + ",'duration':95,'incoming':false}]", child, true, account);
        // Two messages today with one contact, one yesterday from a number with no contact, one
        // two days ago and one eight days ago. The week therefore counts four, and yesterday's
        // ranking shows the bare number.
        String sms = "[{'number':'+33698765432','date':" + at(0, 0, 20) + ",'incoming':true},"
                + "{'number':'+33698765432','date':" + at(0, 0, 25) + ",'incoming':false},"
                + "{'number':'+33700000000','date':" + at(1, 8, 0) + ",'incoming':true},"
                + "{'number':'+33612345678','date':" + at(2, 8, 2) + ",'incoming':true},"
                + "{'number':'+33612345678','date':" + at(8, 8, 2) + ",'incoming':true}]";
        ReportLoader messages = new ReportLoader();
        messages.setListener(loaded -> { });
        messages.loadReports(sms, child, true, account);
        ChildRules older = new ChildRules();
        ReportLoader olderMessages = new ReportLoader();
        olderMessages.setListener(loaded -> { });
        // Loaded with false, the same messages count nothing for today, while the one from two
        // days ago still counts under DaysAgo2.
        olderMessages.loadReports(sms, older, false, account);
        ShadowLooper.idleMainLooper();

        List<String> names = new ArrayList<>();
        for (ChildProfile contact : child.getSortedContacts()) {
            names.add(contact.getName());
        }
        // Contacts sort by name, so the nameless contact comes first.
        assertEquals(Arrays.asList("", "Best friend", "Mum"), names);
        assertTrue(child.findContact("+33899000000").isBlocked());
        assertEquals(1, child.countBlockedContacts());
        assertEquals(4, child.getCallMinutes(ReportDay.Today));
        assertEquals(15, child.getCallMinutes(ReportDay.ThisWeek));
        assertEquals("Best friend", child.getCallRanking().setDay(ReportDay.ThisWeek).getAppName(0));
        assertEquals(5, child.getCallRanking().getAppTime(1));
        assertEquals(2, child.getSmsCount(ReportDay.Today));
        assertEquals(4, child.getSmsCount(ReportDay.ThisWeek));
        assertEquals("+33700000000", child.getSmsRanking().setDay(ReportDay.Yesterday).getAppName(0));
        assertEquals(3, child.getEventsFor(Platform.Android, 0).size());
        assertEquals(0, older.getSmsCount(ReportDay.Today));
        assertEquals(1, older.getSmsCount(ReportDay.DaysAgo2));
    }

    @Test
    public void aBrokenEntryKeepsWhatWasReadAndStillCallsBack() {
        ChildRules child = withApps();
        List<String> called = new ArrayList<>();
        EventLoader events = new EventLoader();
        events.setListener(loaded -> called.add("events"));
        events.loadEvents("[{'id':'req-1','application':'com.example.blockcraft','date':" + at(0, 0, 30) + ",'status':'pending',"
                + "'duration':30,'messages':[]},{'id':'req-2'},{'id':'req-3','application':'com.example.puzzle','date':"
                + at(0, 0, 40) + ",'status':'pending','duration':30,'messages':[]}]", child, account);
        ContactLoader contacts = new ContactLoader();
        contacts.setListener(loaded -> called.add("contacts"));
        contacts.loadContacts("[{'id':'+33612345678','number':'+33 6 12 34 56 78','name':'Mum','blocked':false},{'id':'+1'}]",
                child, account);
        DurationReportLoader calls = new DurationReportLoader();
        calls.setListener(loaded -> called.add("calls"));
        calls.loadDurationReports("[{'number':'+33612345678','date':" + at(0, 0, 10) + ",'duration':240,'incoming':true},"
                + "{'number':'+1'}]", child, true, account);
        ReportLoader messages = new ReportLoader();
        messages.setListener(loaded -> called.add("messages"));
        messages.loadReports("[{'number':'+33612345678','date':" + at(0, 0, 20) + ",'incoming':true},{'number':'+1'}]",
                child, true, account);
        AppListLoader apps = new AppListLoader();
        apps.setListener(new AppListLoader.LoadListener() {
            @Override
            public void onLoaded() {
                called.add("apps");
            }

            @Override
            public void onFailed() {
                called.add("apps failed");
            }
        });
        // A category with only an id makes the app loader call onFailed instead of onLoaded.
        apps.load("{'android':{'categories':[{'id':'cat-games'}]}}", new ChildRules(), account, RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();

        // Listeners are recorded in the order the loads were started, after the single looper
        // drain.
        assertEquals(Arrays.asList("events", "contacts", "calls", "messages", "apps failed"), called);
        assertEquals(1, child.getRequests().size());
        assertEquals(1, child.getPendingRequests());
        assertEquals(1, child.getSortedContacts().size());
        assertEquals(4, child.getCallMinutes(ReportDay.Today));
        assertEquals(1, child.getSmsCount(ReportDay.Today));
    }
}
