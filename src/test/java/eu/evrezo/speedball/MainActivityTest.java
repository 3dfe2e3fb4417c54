/*
 * Runs MainActivity through its full start and then destroys it. It then reads Robolectric's
 * captured log to check that the core's init reached the app's handlers in order: ready first,
 * then the version string.
 */
package eu.evrezo.speedball;

import static org.junit.Assert.assertEquals;

import alteto.ShadowAltetoSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The start: Android launches MainActivity, which binds, initializes and starts the SDK. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startReachesTheHandlersThroughTheCore() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.destroy();

        List<String> messages = new ArrayList<>();
        // Only entries under the ALTETO tag are collected, so these two messages must be the only
        // ones logged under that tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ALTETO")) {
            messages.add(item.msg);
        }
        assertEquals(List.of("SDK ready", "SDK version: " + ShadowAltetoSDK.SDK_VERSION), messages);
        // The package name shows that the launched activity runs as the app under test.
        assertEquals("eu.evrezo.speedball", controller.get().getPackageName());
    }
}
