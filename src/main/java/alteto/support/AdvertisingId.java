/*
 * Looks up the advertising ID on a one-shot background thread and hands the outcome back on the UI
 * thread. The worker's result, its error path and a 15 s timeout each post a task that claims a
 * shared AtomicBoolean. Only the first to claim it calls the callback, so the callback fires
 * exactly once.
 */
package alteto.support;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import alteto.bind.Support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdvertisingId {
    /** Passes either an ID and its status, or an error string; gives up after a timeout. */
    public static void requestAdvertisingId(Support.Func3<String, Integer, String, Void> callback) {
        // Get ID in a background thread
        ExecutorService exec = Executors.newSingleThreadExecutor();
        // Set by whichever of result, error or timeout runs first; the later ones see true and do
        // nothing.
        AtomicBoolean responded = new AtomicBoolean(false);

        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(Support.getContext());
                    final String id = info.getId();
                    // Limit-ad-tracking on maps to 2 and off maps to 3; the error and timeout
                    // paths pass 0.
                    final int status = info.isLimitAdTrackingEnabled() ? 2 : 3;
                    Support.getUIThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!responded.getAndSet(true)) {
                                callback.run(id, status, null);
                            }
                        }
                    });
                } catch (final Exception e) {
                    final String errorMessage = e.toString();
                    Support.getUIThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (!responded.getAndSet(true)) {
                                callback.run(null, 0, errorMessage);
                            }
                        }
                    });
                }

                // Runs after either branch, so the executor's single thread ends once its one task
                // is done.
                exec.shutdown();
            }
        });

        Support.getUIThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!responded.getAndSet(true)) {
                    // A timeout is told apart from a failure by its null error string.
                    callback.run(null, 0, null);
                }
            }
        }, 15000);
    }
}
