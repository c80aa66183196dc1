/*
 * Drives the family's child list and a child's photo flow after a signed-in start. The list test
 * reads each row's pending-request count and checks that tapping a name moves the family pager.
 * The photo tests play both sides of Android's result flow. grantLastRequest answers the runtime
 * permission prompt, receiveResult hands back the gallery or camera result, and cropAndReturn runs
 * the uCrop activity the app launched and feeds its result back. The kids space tests check that
 * the dashboard button opens the store page, or the kids app itself once the package manager lists
 * its launcher activity.
 */
package app.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import app.apps.ChildRules;
import com.garvivel.remote.parental.AppDriver;
import com.garvivel.remote.parental.R;
import com.yalantis.ucrop.UCropActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J12 the child list, J13 a child's photo and J38 the kids space page. */
@RunWith(RobolectricTestRunner.class)
public class ChildListJobTest {
    @Rule
    public final AppDriver app = new AppDriver();

    @Before
    public void setUp() throws Exception {
        app.signInWithValidPlan();
    }

    @Test
    public void listShowsPendingRequestsAndOpensTheChildsPage() {
        // Lena and Tom each have one pending request at the stand-in; Jules has no device.
        ListView list = app.view(R.id.child_listView);
        // The first two rows show a count of one; a row with no requests shows an empty label, not
        // "0".
        assertEquals("1", count(list, 0));
        assertEquals("1", count(list, 1));
        assertEquals("", count(list, 2));
        app.clickText("Tom");
        // Tom is the third child, so his page sits at index 2 of the family pager.
        assertEquals(2, app.<ViewPager>view(R.id.my_family_pager).getCurrentItem());
    }

    private static String count(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.child_list_item_requestCount_textView)).getText().toString();
    }

    /** The user grants the permission the app just asked for; the answer comes back as Android sends it. */
    private void grantLastRequest() throws Exception {
        // Only the most recent request is answered, so each call must follow exactly the click
        // that raised a prompt.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        shadowOf(app.activity).grantPermissions(request.requestedPermissions);
        // The extras mirror what the framework puts in a permission answer; the results array
        // holds one entry, matching a request for a single permission.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED});
        // dispatchActivityResult is not public in Activity, so it is reached by reflection; the
        // "@android:requestPermissions:" who-string routes the answer to the permission callback
        // rather than to onActivityResult.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(app.activity, "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer, "granted");
        // Runs what the app posts after the grant, such as starting the chooser or writing the
        // file.
        app.idle();
    }

    @Test
    public void galleryPhotoIsCroppedSquareKeptAndShownInTheList() throws Exception {
        ChildRules lena = app.account().getChildProfiles().get(0);
        // A 300×200 PNG; being wider than tall, it shows later that the crop made the kept picture
        // square.
        File picked = new File(app.activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        app.click(R.id.list_item_child_icon_add_picture_container);
        app.click(R.id.dialog_image_selection_button1);
        grantLastRequest();
        // The gallery choice is started for a result, wrapped in ACTION_CHOOSER.
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The picked file's URI comes back as the result's data.
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        app.idle();

        // The crop returns the square; the app then asks to write and keeps it.
        cropAndReturn();
        grantLastRequest();

        // The picture is kept in the app's private "childPictures" directory under the profile's
        // own file name.
        File kept = new File(app.activity.getDir("childPictures", 0), lena.getPictureFileName());
        assertTrue(kept.exists());
        Bitmap shown = android.graphics.BitmapFactory.decodeFile(kept.getPath());
        // Equal sides show the 300×200 input went through the square crop.
        assertEquals(shown.getWidth(), shown.getHeight());
        assertTrue(lena.hasPicture());
        // Once the child has a picture, the add-picture overlay on the list row is hidden.
        assertEquals(View.INVISIBLE, app.view(R.id.child_list_item_picture_imageView).getRootView()
                .findViewById(R.id.list_item_child_icon_add_picture_container).getVisibility());
    }

    @Test
    public void cameraPhotoGoesThroughTheProviderCropAndIsKept() throws Exception {
        app.click(R.id.list_item_child_icon_add_picture_container);
        app.click(R.id.dialog_image_selection_button2);
        // The camera choice raises two permission prompts in a row, each answered in turn before
        // the camera starts.
        grantLastRequest();
        grantLastRequest();
        Intent camera = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The app passes a content URI from its own file provider as EXTRA_OUTPUT for the camera
        // to write into.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        // The camera app writes the photo through the app's file provider.
        try (OutputStream out = app.activity.getContentResolver().openOutputStream(photo)) {
            // The test writes a 120×160 JPEG through the content resolver, as a camera app would.
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A camera result carries no data intent, so the app has to read the photo from the URI it
        // gave.
        shadowOf(app.activity).receiveResult(camera, Activity.RESULT_OK, null);
        app.idle();
        cropAndReturn();
        assertTrue(app.account().getChildProfiles().get(0).hasPicture());
    }

    @Test
    public void pickerAndCropFailuresShowTheirToasts() throws Exception {
        app.click(R.id.list_item_child_icon_add_picture_container);
        app.click(R.id.dialog_image_selection_button1);
        grantLastRequest();
        Intent chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // A result with no data URI: the app cannot find the image and shows its toast.
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        app.idle();
        assertEquals(app.activity.getString(R.string.toast_cannot_retrieve_selected_image), ShadowToast.getTextOfLatestToast());
        app.click(R.id.list_item_child_icon_add_picture_container);
        app.click(R.id.dialog_image_selection_button1);
        // No grant here: the permission was already granted in the first round, so the chooser
        // starts at once.
        chooser = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // An image that cannot be read: the crop screen (stand-in) answers with its error result.
        shadowOf(app.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/none.png")));
        app.idle();
        Intent crop = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // setup() runs the crop activity up to resume, so it reads its intent and sets a result
        // without further steps.
        ActivityController<UCropActivity> cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup();
        shadowOf(app.activity).receiveResult(crop, shadowOf(cropper.get()).getResultCode(),
                shadowOf(cropper.get()).getResultIntent());
        app.idle();
        assertEquals(app.activity.getString(R.string.dialog_error_generic_text1), ShadowToast.getTextOfLatestToast());
        // Neither failure leaves a picture on the child.
        assertFalse(app.account().getChildProfiles().get(0).hasPicture());
    }

    /** The crop screen (stand-in) the app started: "Done" is tapped and its result handed back. */
    private void cropAndReturn() {
        // Walks the crop screen's views breadth first and clicks any TextView whose text is
        // exactly "Done"; a different label would leave the result unset.
        Intent crop = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        ActivityController<UCropActivity> cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup();
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(cropper.get().getWindow().getDecorView());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (v instanceof TextView && "Done".contentEquals(((TextView) v).getText())) {
                v.performClick();
            }
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) v).getChildAt(i));
                }
            }
        }
        // The result code and intent the crop activity set are handed back as Android would
        // deliver them.
        shadowOf(app.activity).receiveResult(crop, shadowOf(cropper.get()).getResultCode(),
                shadowOf(cropper.get()).getResultIntent());
        app.idle();
    }

    @Test
    public void kidsSpaceRowOpensThePageThatSendsToTheStore() {
        // The kids space row, at position 6, is scrolled into view so clickText can find it.
        app.<ListView>view(R.id.child_listView).setSelection(6);
        app.idle();
        app.clickText(app.activity.getString(R.string.kids_space));
        ViewPager pager = app.view(R.id.my_family_pager);
        // The kids space page is the pager's eighth page, at index 7.
        assertEquals(7, pager.getCurrentItem());
        assertTrue(app.shows(app.activity.getString(R.string.kids_space)));
        app.click(R.id.dashboard_kids_button);
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // With no kids app installed, the button opens an ACTION_VIEW link whose address ends with
        // the kids package id.
        assertTrue(store.getDataString().endsWith("id=" + app.activity.getString(R.string.kids_package_id)));
    }

    @Test
    public void installedKidsAppIsOpenedWithTheParentsPassword() {
        String kids = app.activity.getString(R.string.kids_package_id);
        ComponentName main = new ComponentName(kids, kids + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering a launcher activity for the kids package makes the package manager report
        // the app as installed.
        shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        app.<ListView>view(R.id.child_listView).setSelection(6);
        app.idle();
        app.clickText(app.activity.getString(R.string.kids_space));
        app.click(R.id.dashboard_kids_button);
        Intent open = shadowOf(app.activity).getNextStartedActivity();
        // The app opens the kids app's SettingsActivity, not its launcher entry, and passes the
        // parent's password as an extra.
        assertEquals(kids + ".SettingsActivity", open.getComponent().getClassName());
        assertEquals(AppDriver.PASSWORD, open.getStringExtra("password"));
    }
}
