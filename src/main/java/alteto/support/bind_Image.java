/*
 * Forwards image loading and releasing from native code to the Image class, on the UI thread. load
 * accepts four optional callback handles, for the loaded image, the ready bitmap, warnings and
 * errors. Each non-null handle is wrapped in an HObject plus a Func adapter that unboxes its
 * arguments and passes them to the matching callN_ native method through runInNativeThread. A call
 * from another thread re-posts itself with the same arguments to the UI-thread handler and returns
 * without waiting. release follows the same pattern with a single callback that reports whether
 * the image was released or an error occurred.
 */
package alteto.support;

import alteto.bind.Support;

class bind_Image {

    private static class bind_Result {
        Object value = null;
    }

    /**
     * The requested maximum width, height and bitmap format are ints passed through untouched;
     * this method does not check them.
     */
    public static void load(
            final int resourceId,
            final String url,
            final int requestedMaxBitmapWidthInPixels,
            final int requestedMaxBitmapHeightInPixels,
            final int requestedBitmapFormat,
            final String onImageLoaded,
            final String onBitmapReady,
            final String onWarning,
            final String onError
    ) {
        // All nine arguments are captured and replayed on the UI thread, where the nested call
        // takes the else branch.
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    load(
                            resourceId,
                            url,
                            requestedMaxBitmapWidthInPixels,
                            requestedMaxBitmapHeightInPixels,
                            requestedBitmapFormat,
                            onImageLoaded,
                            onBitmapReady,
                            onWarning,
                            onError
                    );
                }
            });
        }
        else {
            // Prepare parameters
            final Support.Func0 onImageLoaded_;
            // As with every callback here, a null handle yields a null callback, and Image.load
            // still receives the other arguments.
            if (onImageLoaded == null) {
                onImageLoaded_ = null;
            }
            else {
                final Support.HObject handle = new Support.HObject(onImageLoaded);
                // onImageLoaded carries no data, so only the handle address crosses to native
                // code, through callN_Void.
                onImageLoaded_ = new Support.Func0<Void>() {
                    @Override
                    public Void run() {
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_Void(
                                        handle.address
                                );
                            }
                        });
                        return null;
                    }
                };
            }
            final Support.Func3 onBitmapReady_;
            if (onBitmapReady == null) {
                onBitmapReady_ = null;
            }
            else {
                final Support.HObject handle = new Support.HObject(onBitmapReady);
                onBitmapReady_ = new Support.Func3<Integer, Integer, Integer, Void>() {
                    @Override
                    public Void run(Integer bitmapFormat, Integer bitmapWidthInPixels, Integer bitmapHeightInPixels) {
                        // The three Integer values are unboxed on the calling thread, in the order
                        // format, width, height; for example, a 640 by 480 bitmap reaches native
                        // code as the ints 640 and 480 after the format. A null value throws
                        // NullPointerException before anything is queued.
                        final int bitmapFormat_jni_ = bitmapFormat;
                        final int bitmapWidthInPixels_jni_ = bitmapWidthInPixels;
                        final int bitmapHeightInPixels_jni_ = bitmapHeightInPixels;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_IntegerIntegerIntegerVoid(
                                        handle.address,
                                        bitmapFormat_jni_,
                                        bitmapWidthInPixels_jni_,
                                        bitmapHeightInPixels_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }
            final Support.Func1 onWarning_;
            if (onWarning == null) {
                onWarning_ = null;
            }
            else {
                final Support.HObject handle = new Support.HObject(onWarning);
                onWarning_ = new Support.Func1<String, Void>() {
                    @Override
                    public Void run(String warning) {
                        // The warning string is forwarded as received, through the same
                        // single-string receiver shape the other bind classes use.
                        final String warning_jni_ = warning;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_StringVoid(
                                        handle.address,
                                        warning_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }
            final Support.Func2 onError_;
            if (onError == null) {
                onError_ = null;
            }
            else {
                final Support.HObject handle = new Support.HObject(onError);
                onError_ = new Support.Func2<String, Integer, Void>() {
                    @Override
                    public Void run(String error, Integer errorType) {
                        final String error_jni_ = error;
                        // errorType goes to native code as a plain int, next to the error message.
                        final int errorType_jni_ = errorType;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_StringIntegerVoid(
                                        handle.address,
                                        error_jni_,
                                        errorType_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Image.load(
                    resourceId,
                    url,
                    requestedMaxBitmapWidthInPixels,
                    requestedMaxBitmapHeightInPixels,
                    requestedBitmapFormat,
                    onImageLoaded_,
                    onBitmapReady_,
                    onWarning_,
                    onError_
            );
        }
    }

    /**
     * Releases resourceId. The callback's released flag becomes int 1 for true or 0 for false, and
     * error is forwarded as given.
     */
    public static void release(
            final int resourceId,
            final String callback
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    release(resourceId, callback);
                }
            });
        }
        else {
            // Prepare parameters
            final Support.Func2 callback_;
            if (callback == null) {
                callback_ = null;
            }
            else {
                final Support.HObject handle = new Support.HObject(callback);
                callback_ = new Support.Func2<Boolean, String, Void>() {
                    @Override
                    public Void run(Boolean released, String error) {
                        final int released_jni_ = released ? 1 : 0;
                        final String error_jni_ = error;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_BooleanStringVoid(
                                        handle.address,
                                        released_jni_,
                                        error_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Image.release(
                    resourceId,
                    callback_
            );
        }
    }

    /**
     * callN_Void takes only the handle. The other receivers add the callback's values, with
     * boolean values sent as int 1 or 0.
     */
    native static void callN_Void(
            String handle
    );
    native static void callN_IntegerIntegerIntegerVoid(
            String handle,
            int bitmapFormat,
            int bitmapWidthInPixels,
            int bitmapHeightInPixels
    );
    native static void callN_StringVoid(
            String handle,
            String value
    );
    native static void callN_StringIntegerVoid(
            String handle,
            String value,
            int errorType
    );
    native static void callN_BooleanStringVoid(
            String handle,
            int released,
            String error
    );
}
