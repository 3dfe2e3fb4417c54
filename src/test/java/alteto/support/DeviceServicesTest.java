/*
 * Tests the device services that answer the native core: OS, bundle id, advertising id, storage
 * folders, GDPR consent, device model, user agent, mobile connection, SDK version and opening
 * links. Most tests use NativeSide.start and await. The first drives the queue by hand: a request
 * made off the main thread stays queued until update runs it or the native thread started by
 * createThread drains it. Preferences are written with commit before a request, so the next read
 * sees them.
 */
package alteto.support;

import static alteto.support.NativeSide.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import alteto.AltetoSDK;
import alteto.ShadowAltetoSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {
    @Test
    public void resultsWaitForTheNativeThreadOrUpdate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AltetoSDK.bind(activity);

        // From the core's thread: the service runs on the UI thread, its result waits for update
        Thread core = new Thread(() -> bind_Native.requestOperatingSystem("os"));
        core.start();
        core.join();
        // Runs the work posted to the UI thread; its result then sits in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing may reach the core before update drains the queue.
        assertTrue(ShadowAltetoSDK.received("os").isEmpty());
        AltetoSDK.update(0.016);
        assertEquals(List.of("Android " + Build.VERSION.RELEASE), ShadowAltetoSDK.received("os").get(0));

        // With the native thread running, its loop drains the queue
        AltetoSDK.createThread();
        bind_Native.requestBundleId("bundle");
        assertEquals(List.of("eu.evrezo.speedball"), await("bundle"));
        // Stops the native thread started above, so it does not outlive the test.
        AltetoSDK.dispose();
    }

    @Test
    public void advertisingIdStaysTheSameAndTellsLimitedTracking() {
        Activity activity = NativeSide.start();
        bind_AdvertisingId.requestAdvertisingId("first");
        List<Object> first = await("first");
        // UUID.fromString throws unless the id is a well-formed UUID, which is the check here.
        UUID.fromString((String) first.get(0));
        assertEquals(Arrays.asList(3, null), first.subList(1, 3));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("limit_ad_tracking", true).commit();
        bind_AdvertisingId.requestAdvertisingId("second");
        // Turning on limit_ad_tracking changes the second value from 3 to 2 but keeps the same id.
        assertEquals(Arrays.asList(first.get(0), 2, null), await("second"));
    }

    @Test
    public void deviceInfoReachesTheCore() {
        Activity activity = NativeSide.start();
        bind_Native.requestStorageDirectories("dirs");
        // The files folder comes first, then the cache folder.
        assertEquals(List.of(activity.getFilesDir().getAbsolutePath(), activity.getCacheDir().getAbsolutePath()), await("dirs"));

        bind_Native.requestGdprConsentString("no consent");
        // The cast makes a one-element list holding null rather than an empty Object[] argument.
        assertEquals(Arrays.asList((Object) null), await("no consent"));
        // Consent is read from the default shared preferences under the IAB TCF key.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "CPXxRfAPXxRfA").commit();
        bind_Native.requestGdprConsentString("consent");
        assertEquals(List.of("CPXxRfAPXxRfA"), await("consent"));

        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("galaxy s9");
        bind_Native.requestDeviceModel("model");
        // Each word is capitalized and the manufacturer put in front of the model.
        assertEquals(List.of("Samsung Galaxy S9"), await("model"));
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Google pixel 8");
        bind_Native.requestDeviceModel("prefixed model");
        // A model that already starts with its manufacturer does not get it a second time.
        assertEquals(List.of("Google Pixel 8"), await("prefixed model"));

        bind_UserAgent.requestUserAgent("agent");
        // Only that some agent text comes back is checked.
        assertNotNull(await("agent").get(0));
    }

    @Test
    public void mobileConnectionIsCheckedAgainEveryFewSeconds() {
        Activity activity = NativeSide.start();
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        connect(connectivityManager, NetworkCapabilities.TRANSPORT_WIFI);
        bind_Native.detectMobileConnection("mobile");
        assertEquals(List.of(0), await("mobile"));

        // Switches the active network to cellular after the first report of 0.
        connect(connectivityManager, NetworkCapabilities.TRANSPORT_CELLULAR);
        // After 2490 ms of looper time, the second report must already show the cellular
        // connection.
        ShadowLooper.idleMainLooper(2490, TimeUnit.MILLISECONDS);
        assertEquals(List.of(1), await("mobile", 2).get(1));
    }

    /**
     * Replaces the active network's capabilities with ones holding only the given transport.
     */
    private static void connect(ConnectivityManager connectivityManager, int transport) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    @Test
    public void sdkVersionIsReadOnTheUIThreadAndLinksOpen() throws Exception {
        Activity activity = NativeSide.start();
        bind_Native.setAltetoSdkVersion("2.1.0");
        FutureTask<String> read = new FutureTask<>(bind_Native::getALTETO_SDK_VERSION);
        new Thread(read).start();
        // The getter runs on another thread and waits for the UI thread, so the main looper is
        // idled until the read finishes.
        while (!read.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("2.1.0", read.get());
        bind_Native.setALTETO_SDK_VERSION("2.2.0");
        // Called on the test thread, which is Robolectric's main thread, so no idling is needed.
        assertEquals("2.2.0", bind_Native.getALTETO_SDK_VERSION());

        bind_Native.openUrl("https://ads.example/landing");
        // The link is expected as a started ACTION_VIEW intent carrying the url as its data.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://ads.example/landing", intent.getDataString());
    }
}
