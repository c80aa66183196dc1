package com.garvivel.remote.parental;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import app.account.Account;
import app.styleable.BaseHomeActivity;
import backend.BackendStub;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test rule: runs the app as a user does, from the launcher intent against the backend stand-in
 * on localhost:18080. Background tasks run in place, so idle() settles every request and callback.
 */
public final class AppDriver extends ExternalResource {

    public static final String EMAIL = "parent@example.test";
    public static final String PASSWORD = "Secret123";

    public BackendStub backend;
    public ActivityController<RemoteMainActivity> controller;
    public RemoteMainActivity activity;

    /** Before each test: starts the stand-in and the launcher activity of a fresh installation. */
    @Override
    protected void before() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        backend = BackendStub.start(18080, Paths.get("stubs/backend/seed.json"));
        launch();
    }

    /** Starts the launcher activity again (a new process keeps only the saved preferences). */
    public void launch() {
        launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Starts the activity from this intent (a push, a link), on the same saved preferences. */
    public void launch(Intent intent) {
        controller = Robolectric.buildActivity(RemoteMainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** After each test: stops the stand-in. */
    @Override
    protected void after() {
        backend.stop();
    }

    /** Runs every posted message, animation frame and delayed step until the app is quiet. */
    public void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    /** "I am a parent" on the landing page, then the tutorial's last page (sign up or connect). */
    public void tutorialPage3() {
        click(R.id.fragment_landing_parent_button);
        this.<ViewPager>view(R.id.view_pager).setCurrentItem(2);
        idle();
    }

    /** Landing, tutorial and login with the seeded account, up to the family screen. */
    public void signIn() {
        tutorialPage3();
        click(R.id.btn_connect_now);
        type(R.id.email_editText, EMAIL);
        type(R.id.password_editText, PASSWORD);
        click(R.id.login_button);
    }

    /**
     * Signs in, then (the licence check stays in force at the stand-in) puts the account into a
     * valid plan in-process and closes the expiry prompt that the login showed.
     */
    public void signInWithValidPlan() {
        signIn();
        account().setPremium(true);
        dismissDialogs();
    }

    public Account account() {
        try {
            Field field = BaseHomeActivity.class.getDeclaredField("session");
            field.setAccessible(true);
            return (Account) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The fragment shown in the activity's container. */
    public Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    public <T extends Fragment> T screen(Class<T> type) {
        Fragment f = screen();
        assertTrue("on " + f, type.isInstance(f));
        return type.cast(f);
    }

    /** Showing dialog fragments, outermost first. */
    public List<DialogFragment> dialogs() {
        List<DialogFragment> out = new ArrayList<>();
        collectDialogs(activity.getSupportFragmentManager(), out);
        return out;
    }

    public <T extends DialogFragment> T dialog(Class<T> type) {
        for (DialogFragment d : dialogs()) {
            if (type.isInstance(d)) {
                return type.cast(d);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " among " + dialogs());
    }

    public void dismissDialogs() {
        for (DialogFragment d : dialogs()) {
            d.dismissAllowingStateLoss();
        }
        idle();
    }

    private static void collectDialogs(FragmentManager fm, List<DialogFragment> out) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                out.add((DialogFragment) f);
            }
            if (f.isAdded()) {
                collectDialogs(f.getChildFragmentManager(), out);
            }
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (DialogFragment d : dialogs()) {
            Dialog dialog = d.getDialog();
            roots.add(0, dialog.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** Every text shown, dialogs first. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    public boolean shows(String text) {
        for (String t : texts()) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown view with this id, in a dialog first, else on the screen. */
    public <T extends View> T view(int id) {
        for (View root : roots()) {
            View v = find(root, id);
            if (v != null) {
                @SuppressWarnings("unchecked") T t = (T) v;
                return t;
            }
        }
        throw new AssertionError("no shown view " + activity.getResources().getResourceEntryName(id)
                + "; shown: " + texts());
    }

    private static View find(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void click(int id) {
        click((View) view(id));
    }

    /** Taps the shown text, or its nearest clickable parent. */
    public void clickText(String text) {
        View v = null;
        for (View root : roots()) {
            if (v == null) {
                v = findText(root, text);
            }
        }
        assertNotNull("no shown text '" + text + "'; shown: " + texts(), v);
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        click(v);
    }

    public void click(View v) {
        assertTrue("not enabled: " + v, v.isEnabled());
        v.performClick();
        idle();
    }

    public void type(int id, String text) {
        EditText edit = view(id);
        edit.setText(text);
        idle();
    }

    public void back() {
        activity.onBackPressed();
        idle();
    }

    /** What the stand-in answers to GET path (after /remote/api/v2/) for the signed-in account. */
    public String get(String path) throws Exception {
        return call("GET", path, null);
    }

    public String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://localhost:18080/remote/api/v2/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Xov1 " + account().getAuthToken());
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /** The number of the outermost popup shown (PopupDialogFragment.newInstance's type), or 0. */
    public int popup() {
        for (DialogFragment d : dialogs()) {
            if (d instanceof app.dialog2.PopupDialogFragment) {
                try {
                    Field type = d.getClass().getDeclaredField("dialogType");
                    type.setAccessible(true);
                    return type.getInt(d);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return 0;
    }

    /** The intent the app last started (share chooser, browser, alarm), or null. */
    public Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The user leaves the app, then something (a link, a notification) starts it again with this intent. */
    public void open(Intent intent) {
        controller.pause().stop();
        launch(intent);
    }

    /** The shown activity receives this intent (paused, onNewIntent, resumed), as a singleTop activity does. */
    public void deliver(Intent intent) {
        controller.pause().newIntent(intent).resume();
        idle();
    }

    /** The push client starts the app's messaging service with this intent (a new token or a message). */
    public void pushEvent(Intent intent) {
        Robolectric.buildService(com.garvivel.remote.parental.service.RemoteMessagingService.class, intent)
                .create().startCommand(0, 1);
        idle();
    }

    /** Opens the side menu, taps the entry, and lets the menu close (its slide does not run here). */
    public void drawer(int id) {
        androidx.drawerlayout.widget.DrawerLayout menu = view(R.id.drawer_layout);
        menu.openDrawer(android.view.Gravity.LEFT, false);
        idle();
        click(id);
        menu.closeDrawer(android.view.Gravity.LEFT, false);
        idle();
    }

    /** The app leaves for another app (share sheet, store, browser) and comes back. */
    public void leaveAndReturn() {
        controller.pause().stop().restart().start().resume();
        idle();
    }

    /** The URL the shown web page was asked to load. */
    public String webUrl() {
        return shadowOf((android.webkit.WebView) view(R.id.sfr_register_webView)).getLastLoadedUrl();
    }

    /** The app's saved settings, to set up an installation as a user of some days' standing has it. */
    public static android.content.SharedPreferences.Editor savedSettings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("appSettings", 0).edit();
    }

    /** What the stand-in holds for the account with this e-mail. */
    public org.json.JSONObject held(String email) throws Exception {
        Field field = BackendStub.class.getDeclaredField("accounts");
        field.setAccessible(true);
        org.json.JSONArray accounts = (org.json.JSONArray) field.get(backend);
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equals(email)) {
                return accounts.getJSONObject(i);
            }
        }
        throw new AssertionError("the stand-in holds no account " + email);
    }

    /** The shown row of the shown list (AdapterView) that shows this text. */
    public View row(int listId, String text) {
        android.widget.AdapterView<?> list = view(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row '" + text + "'; shown: " + texts());
    }

    /** Taps the row of the shown list that shows this text, as a finger tap does. */
    public void clickRow(int listId, String text) {
        android.widget.AdapterView<?> list = view(listId);
        View row = row(listId, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Scrolls the shown list to its last row. */
    public void scrollToEnd(int listId) {
        android.widget.AdapterView<?> list = view(listId);
        list.setSelection(list.getCount() - 1);
        idle();
    }

    /** The first shown view of this class, in a dialog first, else on the screen. */
    public <T extends View> T view(Class<T> type) {
        List<View> queue = roots();
        while (!queue.isEmpty()) {
            View v = queue.remove(0);
            if (!v.isShown()) {
                continue;
            }
            if (type.isInstance(v)) {
                return type.cast(v);
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                queue.add(((ViewGroup) v).getChildAt(i));
            }
        }
        throw new AssertionError("no shown " + type.getSimpleName() + "; shown: " + texts());
    }

    /** Pulls the shown SwipeRefreshLayout down, as the finger's gesture does, and lets it refresh. */
    public void pullToRefresh(int id) {
        try {
            Field field = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            field.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) field.get(view(id))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Every shown text inside this view. */
    public List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    /** Signs in with a valid plan and opens this child's usage reports from the dashboard's chart title. */
    public void openReports(String child) {
        signInWithValidPlan();
        clickText(child);
        click(R.id.chart_uses_title_usage);
    }
}
