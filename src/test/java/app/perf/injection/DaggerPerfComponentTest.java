/*
 * Checks that the generated Dagger graph builds a PerfMonitor from an AppPerfModule, hands back
 * one instance, and refuses to build without the module. Firebase is initialised under Robolectric
 * with minimal options. The installations API is a dynamic proxy whose every method returns null,
 * so no real service is reached.
 */
package app.perf.injection;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.installations.FirebaseInstallationsApi;

import java.lang.reflect.Proxy;

import app.perf.di.AppPerfModule;
import app.perf.init.PerfInitializer;
import app.perf.init.PerfMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaggerPerfComponentTest {

    @Test
    public void graphBuildsOneMonitorFromTheModule() {
        FirebaseApp app = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(),
                new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("p").build());
        FirebaseInstallationsApi installations = (FirebaseInstallationsApi) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {FirebaseInstallationsApi.class}, (proxy, method, args) -> null);

        PerfComponent component = DaggerPerfComponent.builder()
                .module(new AppPerfModule(app, installations, () -> null, () -> null))
                .build();
        PerfInitializer initializer = component.getPerfInitializer();

        assertTrue(initializer instanceof PerfMonitor);
        assertTrue(((PerfMonitor) initializer).isPerformanceCollectionEnabled());
        // A second call returns the same object, so the initializer is held once per component.
        assertSame(initializer, component.getPerfInitializer());
    }

    @Test
    public void moduleIsRequired() {
        try {
            // Building without a module must throw IllegalStateException; fail() catches the case
            // where build succeeds.
            DaggerPerfComponent.builder().build();
            fail();
        } catch (IllegalStateException expected) {
            // no module, no graph
        }
    }
}
