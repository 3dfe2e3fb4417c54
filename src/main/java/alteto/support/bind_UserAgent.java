/*
 * Forwards a user-agent request from native code to UserAgent on the UI thread, re-posting itself
 * there when called from another thread. A non-null callback handle is wrapped in an HObject and a
 * Func1, which passes the user-agent string back to native code through runInNativeThread and
 * callN_StringVoid. A null handle means no callback is passed.
 */
package alteto.support;

import alteto.bind.Support;

class bind_UserAgent {

    private static class bind_Result {
        Object value = null;
    }

    public static void requestUserAgent(
            final String callback
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    requestUserAgent(callback);
                }
            });
        }
        else {
            // Prepare parameters
            final Support.Func1 callback_;
            if (callback == null) {
                callback_ = null;
            }
            else {
                final Support.HObject handle = new Support.HObject(callback);
                callback_ = new Support.Func1<String, Void>() {
                    @Override
                    public Void run(String userAgent) {
                        // The Runnable captures this final copy, together with the handle address,
                        // for the native call.
                        final String userAgent_jni_ = userAgent;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_StringVoid(
                                        handle.address,
                                        userAgent_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            UserAgent.requestUserAgent(
                    callback_
            );
        }
    }

    native static void callN_StringVoid(
            String handle,
            String value
    );
}
