/*
 * Caches the user agent in a static field and always delivers it through a UI-thread post.
 */
package alteto.support;

import android.webkit.WebSettings;

import alteto.bind.Support;

public class UserAgent {
    private static String sUserAgent = null;

    /** Passes the user agent on the UI thread */
    public static void requestUserAgent(final Support.Func1<String, Void> callback) {
        if (sUserAgent != null) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.run(sUserAgent);
                }
            });
        } else {
            try {
                // Fallback taken from the system property; it is kept if the WebView query below
                // throws.
                sUserAgent = System.getProperty("http.agent");
            } catch (Exception e) {}
            Support.getUIThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Called on the UI thread; its result replaces the fallback and is cached
                        // for later calls.
                        sUserAgent = WebSettings.getDefaultUserAgent(Support.getContext());
                    } catch (Exception e) {
                    }
                    callback.run(sUserAgent);
                }
            });
        }
    }
}
