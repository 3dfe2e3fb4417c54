/*
 * Bridges native requests for the advertising ID. It moves to the UI thread and calls
 * AdvertisingId. The result goes back to native code through callN_StringIntegerStringVoid on the
 * native thread, keyed by the callback handle string.
 */
package alteto.support;

import alteto.bind.Support;

/** Method call delegator for native function launches from Java to C */
class bind_AdvertisingId {
    private static class bind_Result {
        Object value = null;
    }

    static native void callN_StringIntegerStringVoid(String handle, String id, int status, String error);
    
    public static void requestAdvertisingId(final String callback) {
        // Calls from other threads re-post this same method to the UI thread and return at once.
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                @Override public void run() {bind_AdvertisingId.requestAdvertisingId(callback);}
            });
            return;
        }

        // Main implementation
        AdvertisingId.requestAdvertisingId(
            // Forwards the result to the native callback handle
            (callback == null) ? null : new Support.Func3<String, Integer, String, Void>() {
                // Wrapped once per request; its address field identifies the callback to native
                // code.
                final Support.HObject callbackHandle = new Support.HObject(callback);
                @Override public Void run(final String id, final Integer boxedStatus, final String error) {
                    // Unboxed on the calling thread; AdvertisingId always supplies a status, 0 on
                    // error or timeout.
                    final int status = boxedStatus;
                    Support.runInNativeThread(new Runnable() {
                        @Override public void run() {
                            bind_AdvertisingId.callN_StringIntegerStringVoid(callbackHandle.address, id, status, error);
                        }
                    });
                    return null;
                }
            }
        );
    }
}
