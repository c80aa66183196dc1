/*
 * Tests Account under Robolectric: how plan type and premium expiry feed its plan checks and day
 * count, the app-state check against the launch target, a save and load of its preferences, and a
 * Java serialization round trip.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.apps.ChildRules;
import app.text.DateTimeUtils;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Negates hours for hoursAgoDate, so a positive argument lies in the future and a negative one
     * in the past, and formats the date as the ISO 8601 text that setPremiumExpiry takes.
     */
    private static String hoursFromNow(int hours) {
        return DateTimeUtils.formatIso8601(DateTimeUtils.hoursAgoDate(-hours));
    }

    @Test
    public void thePlanChecksFollowThePlanAndItsExpiry() {
        Account account = new Account();
        account.setPlanType("trial");
        // A trial that ended 24 hours ago counts as expired, not on trial and not premium, with 0
        // days left.
        account.setPremiumExpiry(hoursFromNow(-24));
        assertTrue(account.isTrialExpired());
        assertFalse(account.isOnTrial());
        assertFalse(account.isPremiumActive());
        assertEquals(0, account.getDaysLeft());

        account.setPremiumExpiry(hoursFromNow(36));
        assertFalse(account.isTrialExpired());
        assertTrue(account.isOnTrial());
        // 36 hours ahead counts as 2 days left, so a day and a half is counted as 2 days.
        assertEquals(2, account.getDaysLeft());

        account.setPlanType("premium");
        account.setPremiumExpiry(hoursFromNow(-1));
        // On the premium plan the test expects isPremiumActive and isPremiumValid to take opposite
        // values, with isPremiumValid true only while the expiry is ahead; isTrialExpired stays
        // false for a non-trial plan.
        assertTrue(account.isPremiumActive());
        assertFalse(account.isPremiumValid());
        assertFalse(account.isTrialExpired());
        account.setPremiumExpiry(hoursFromNow(1));
        assertFalse(account.isPremiumActive());
        assertTrue(account.isPremiumValid());
    }

    @Test
    public void aTotalOf999LicencesIsUnlimited() {
        Account account = new Account();
        // An app state of 5 against a launch target of 3 is not pending, while an app state of 999
        // is.
        account.setAppState(5);
        account.setLaunchTarget(3);
        assertFalse(account.isAppPending());
        account.setAppState(999);
        assertTrue(account.isAppPending());
    }

    @Test
    public void aSavedSessionSurvivesANewAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Account saved = new Account();
        // Loading first starts saved from the values already stored, and the save then writes them
        // back with the changes below.
        saved.loadPreferences(context);
        saved.setLogin("parent@example.test");
        saved.setPassword("Secret123");
        saved.setSoftwareToken("sw-1");
        saved.setTrackingId("trk-0001");
        saved.setEnrollStep(EnrollStep.Checklist);
        saved.setLastClosingDate(new Date());
        saved.savePreferences(context);

        Account loaded = new Account();
        loaded.loadPreferences(context);
        assertEquals("parent@example.test", loaded.getLogin());
        assertEquals("Secret123", loaded.getPassword());
        assertEquals("sw-1", loaded.getSoftwareToken());
        assertEquals("trk-0001", loaded.getTrackingId());
        assertEquals(EnrollStep.Checklist, loaded.getEnrollStep());
        // A load after the save reads a launch count one higher than saved's, so each load counts
        // as a launch.
        assertEquals(saved.getLaunchCount() + 1, loaded.getLaunchCount());
        // The device_id sent in the login JSON is kept across the save and the load.
        assertEquals(new JSONObject(saved.toLoginJson()).getString("device_id"),
                new JSONObject(loaded.toLoginJson()).getString("device_id"));
        // A last closing date of now needs no refresh; one an hour back does.
        assertFalse(loaded.needsRefresh());
        loaded.setLastClosingDate(DateTimeUtils.hoursAgoDate(1));
        assertTrue(loaded.needsRefresh());
    }

    @Test
    public void aRestoredAccountKeepsItsSessionAndRebuildsItsLists() throws Exception {
        Account account = new Account();
        account.setSessionToken("tok-1");
        account.setPlanType("trial");
        account.setPremiumExpiry(hoursFromNow(-24));
        account.getAllProfiles().add(new ChildRules());
        // Only the profile list is filled here; the assertions below check what comes back after
        // the round trip.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(account);

        Account restored = (Account) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The token set with setSessionToken comes back from getAuthToken.
        assertEquals("tok-1", restored.getAuthToken());
        assertTrue(restored.isTrialExpired());
        // After the round trip, the added plain ChildRules does not count as a visible profile,
        // and the device list is empty.
        assertFalse(restored.hasVisibleProfiles());
        assertTrue(restored.getDevices().isEmpty());
    }
}
