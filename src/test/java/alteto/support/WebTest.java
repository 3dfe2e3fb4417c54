/*
 * Checks the web resource against the core in three cases. In the first, a page given as inline
 * HTML gets the bridge script in its head, finishes, draws, reports ready and serves fetches. It
 * then passes on an impression from its JavaScript bridge and a link navigation as a click, and is
 * released. In the second, a target URL that errs reports an error rather than loaded. In the
 * third, a resource built directly leaves no task on the main looper once destroyed. Each test
 * finds the web view by walking the activity's decor view and drives it through Robolectric's
 * WebView shadow.
 */
package alteto.support;

import static alteto.support.NativeSide.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import alteto.AltetoSDK;
import alteto.ShadowAltetoSDK;
import alteto.support.webview.WebResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /** The web view that the resource added to the activity's window. */
    private static WebView webView(View view) {
        // Depth-first search that returns the first WebView in the tree, or null when the tree
        // holds none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView webView = webView(((ViewGroup) view).getChildAt(i));
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }

    @Test
    public void pageLoadsRendersAndReportsItsImpressionAndClick() throws Exception {
        Activity activity = NativeSide.start();
        // The bridge script is set before the load, and the assertion below shows it lands as a
        // script tag right after <head>.
        bind_Web.setAltetoBridgeJs("window.bridged = true;");
        // Resource 51 has no URL and gets inline HTML instead. It uses a 32x16 texture drawn from
        // a 320x160 page, followed by the handles under which the core's callbacks are recorded.
        bind_Web.load(51, null, "<html><head><title>Ad</title></head><body>Play now</body></html>", 0, 32, 16, 320, 160,
                AltetoSDK.TextureFormat.Rgba8888, "loaded", "ready", "impression", "click", "destroyed", "warning", "error");
        WebView webView = webView(activity.getWindow().getDecorView());
        assertEquals("<html><head><script type=\"text/javascript\">window.bridged = true;</script><title>Ad</title></head><body>Play now</body></html>",
                shadowOf(webView).getLastLoadDataWithBaseURL().data);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView does not finish pages by itself, so the test calls the client's
        // callback for the resource to report loaded.
        client.onPageFinished(webView, "about:blank");
        await("loaded");
        // The host's renderer draws a frame, which the page paints into its bitmap
        webView.draw(new Canvas(Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888)));
        // The ready record carries the 32x16 texture size, not the 320x160 size the page is drawn
        // at.
        assertEquals(List.of(AltetoSDK.TextureFormat.Rgba8888, 32, 16), await("ready"));
        // A fetch into too small a buffer gives the bitmap back for the next one
        assertFalse(AltetoSDK.fetchBitmapBuffer(51, ByteBuffer.allocateDirect(16)));
        // 32 * 16 * 4 = 2048 bytes holds one RGBA frame, so this fetch copies.
        assertTrue(AltetoSDK.fetchBitmapBuffer(51, ByteBuffer.allocateDirect(32 * 16 * 4)));

        // The page's script calls the bridge from its own thread
        Object bridge = shadowOf(webView).getJavascriptInterface("AltetoNativeBridgeAndroid");
        // The bridge is known here only as an Object, so its impression method is looked up by
        // name and made accessible before it is invoked.
        Method impression = bridge.getClass().getMethod("impression", String.class);
        impression.setAccessible(true);
        impression.invoke(bridge, "{\"id\":\"imp-1\"}");
        // The JSON string reaches the core unchanged, as the only value in the impression record.
        assertEquals(List.of("{\"id\":\"imp-1\"}"), await("impression"));

        bind_Web.click(51, 0.5, 0.5);
        // After the click at the centre, the client claims the navigation by returning true, so
        // the web view does not open the page itself. The URL is then recorded as the click.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://ads.example/landing"));
        assertEquals(List.of("https://ads.example/landing"), await("click"));

        bind_Web.release(51, "released");
        // The record [1, null] means released 1 with no error.
        assertEquals(Arrays.asList(1, null), await("released"));
    }

    @Test
    public void aTargetUrlThatFailsEndsTheLoad() {
        Activity activity = NativeSide.start();
        // Resource 52 loads a target URL instead of HTML, and uses an RGB 565 texture.
        bind_Web.load(52, "https://ads.example/banner.html", null, 1, 32, 16, 320, 160,
                AltetoSDK.TextureFormat.Rgb565, "loaded", "ready", "impression", "click", "destroyed", "warning", "error");
        WebView webView = webView(activity.getWindow().getDecorView());
        assertEquals("https://ads.example/banner.html", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://ads.example/banner.html");
        // onPageFinished still follows the error, as it does in a WebView, and it must not count
        // as a successful load.
        client.onPageFinished(webView, "https://ads.example/banner.html");
        // The error record holds the message with the failed URL, followed by 1 as its kind.
        assertEquals(List.of("Failed to load target url: https://ads.example/banner.html", 1), await("error"));
        // This reads the records at once, right after the error has arrived, to check that no
        // loaded record was made.
        assertTrue(ShadowAltetoSDK.received("loaded").isEmpty());
    }

    @Test
    public void aPageLoadsWithoutABitmapAndItsDrawTimerEndsAtDestroy() {
        Activity activity = NativeSide.start();
        // Built directly rather than through the binding, so no handles or core callbacks take
        // part.
        WebResource web = new WebResource(53, activity, false, 32, 16, 0.05);
        web.loadContent("<html><body>Play now</body></html>", 320, 160, null);
        assertEquals("<html><body>Play now</body></html>",
                shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data);

        web.destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Idling one second runs anything already due. A next scheduled time of zero then means
        // the main looper has no task left, so nothing rescheduled itself after destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
