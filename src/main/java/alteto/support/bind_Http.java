/*
 * Forwards native HTTP requests and downloads to the Http class on the UI thread. The request
 * comes in as a JSON string and is parsed into a map before the call. The done handle, when given,
 * becomes a Func1 that sends the result back through runInNativeThread and a callN_ method. Calls
 * from other threads are re-posted to the UI-thread handler and return immediately.
 */
package alteto.support;

import alteto.bind.Support;

import java.util.Map;

class bind_Http {

    private static class bind_Result {
        Object value = null;
    }

    /**
     * Sends the request described by the JSON string request. The cast after
     * Support.fromJSONString is checked at run time only as a Map, so the types of its keys and
     * values are not checked here.
     */
    public static void sendHttpRequest(
            final String request,
            final String done
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    sendHttpRequest(request, done);
                }
            });
        }
        else {
            // Prepare parameters
            final Map<String, Object> request_ = (Map<String, Object>) Support.fromJSONString(request);
            final Support.Func1 done_;
            if (done == null) {
                done_ = null;
            }
            else {
                final Support.HObject handle = new Support.HObject(done);
                done_ = new Support.Func1<Map<String, Object>, Void>() {
                    @Override
                    public Void run(Map<String, Object> response) {
                        // The response map is serialized back to a JSON string before it crosses
                        // to native code, so callN_MapVoid receives text rather than a Java map.
                        final String response_jni_ = Support.toJSONString(response);
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_MapVoid(
                                        handle.address,
                                        response_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Http.sendHttpRequest(
                    request_,
                    done_
            );
        }
    }

    /**
     * Downloads the parsed request to target, which is passed through unchanged. done receives the
     * resulting location as a string.
     */
    public static void download(
            final String request,
            final String target,
            final String done
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    download(request, target, done);
                }
            });
        }
        else {
            // Prepare parameters
            final Map<String, Object> request_ = (Map<String, Object>) Support.fromJSONString(request);
            final Support.Func1 done_;
            if (done == null) {
                done_ = null;
            }
            else {
                final Support.HObject handle = new Support.HObject(done);
                done_ = new Support.Func1<String, Void>() {
                    @Override
                    public Void run(String location) {
                        final String location_jni_ = location;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_StringVoid(
                                        handle.address,
                                        location_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Http.download(
                    request_,
                    target,
                    done_
            );
        }
    }

    /**
     * Both native receivers take a handle plus one string. For callN_MapVoid that string is a map
     * serialized to JSON.
     */
    native static void callN_MapVoid(
            String handle,
            String value
    );
    native static void callN_StringVoid(
            String handle,
            String value
    );
}
