/*
 * Launches a fresh installation through the AppDriver rule, which starts the backend stub and the
 * launcher activity before the test body runs, then inspects the first screen. The test checks
 * that the launch intent names RemoteMainActivity and prints every shown text. It also writes the
 * window's drawing to a PNG under target and requires the app name among more than one text.
 * Native graphics mode and the fixed screen qualifiers make the saved picture a real rendering at
 * one size.
 */
package com.garvivel.remote.parental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the backend stand-in starts, the launcher activity of a fresh installation is started
 * through the manifest's launcher intent, and what the first screen shows is printed and saved as
 * target/screenshots/first_screen.png. README: mvn -B test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    /**
     * before() runs ahead of each test, so the activity is already set up and idled when the test
     * starts, and after() stops the stub.
     */
    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void firstScreenShowsTheLandingPage() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(RemoteMainActivity.class.getName(), launch.getComponent().getClassName());

        List<String> texts = app.texts();
        System.out.println("First screen (" + app.activity.getClass().getSimpleName() + "):");
        for (String text : texts) {
            System.out.println("  " + text);
        }
        File png = screenshot(app.activity.getWindow().getDecorView(), new File("target/screenshots/first_screen.png"));
        System.out.println("Screenshot: " + png.getPath());

        assertTrue(texts.toString(), texts.contains(app.activity.getString(R.string.app_name)));
        assertTrue(texts.toString(), texts.size() > 1);
    }

    /**
     * Draws the laid-out view into an ARGB bitmap of its own size, which for a full window on a
     * 360x640 dp xhdpi screen (factor 2) is 720 by 1280 pixels. A zero width or height would make
     * createBitmap throw.
     */
    private static File screenshot(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file stream cannot create missing folders, so they are made first.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
