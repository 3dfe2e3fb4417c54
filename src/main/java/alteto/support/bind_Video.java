/*
 * Forwards native-side requests to the Video class, one static entry point per Video operation.
 * Each entry point checks Support.isUIThread; when that is false it posts a Runnable that repeats
 * the same call through Support.getUIThreadHandler, and otherwise it calls Video directly.
 * Callback arguments arrive as strings: a non-null one is wrapped in a Support.HObject and turned
 * into a Support.FuncN, and a null one is passed to Video as null. When such a callback fires, its
 * run method converts the arguments to primitives and passes Support.runInNativeThread a Runnable
 * that calls a callN_ native method with the HObject's address. Nothing is returned, and a call
 * made off the UI thread does its work after the method has returned.
 */
package alteto.support;

import alteto.bind.Support;

class bind_Video {


    /**
     * The Runnable captures all ten arguments and calls load again, so the isUIThread check passes
     * the second time and the else branch builds the callbacks; the caller is not told when
     * Video.load runs.
     */
    public static void load(final int resourceId, final int width, final int height, final int bitmapFormat, final java.lang.String source, final int autoplay, final java.lang.String onProgress, final java.lang.String onBitmapReady, final java.lang.String onWarning, final java.lang.String onError) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    load(resourceId, width, height, bitmapFormat, source, autoplay, onProgress, onBitmapReady, onWarning, onError);
                }
            });
        } else {
            // Flags come in as int, and any non-zero value means true, so 1 and -1 both turn
            // autoplay on.
            boolean autoplay_java_ = (autoplay != 0);
            // One HObject is made per load call and captured by the callback below, so every
            // progress report from this load carries the same address to native code.
            Support.HObject onProgress_java_hobj_ = onProgress == null ? null : new Support.HObject(onProgress);
            Support.Func4<Boolean, Boolean, Double, Double, Void> onProgress_java_ = onProgress == null ? null : new Support.Func4<Boolean, Boolean, Double, Double, Void>() {
                public Void run(Boolean playing_java_, Boolean completed_java_, Double time_java_, Double duration_java_) {
                    // Booleans become 1 or 0 and the boxed Doubles are unboxed here, before the
                    // Runnable is built, so it captures only final primitives; a null argument
                    // throws NullPointerException at this point instead.
                    final int playing_jni_ = playing_java_ ? 1 : 0;
                    final int completed_jni_ = completed_java_ ? 1 : 0;
                    final double time_jni_ = time_java_;
                    final double duration_jni_ = duration_java_;
                    // The native call is handed off rather than made inline, and run returns null
                    // straight after.
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Video.callN_BooleanBooleanDoubleDoubleVoid(onProgress_java_hobj_.address, playing_jni_, completed_jni_, time_jni_, duration_jni_);
                        }
                    });
                    return null;
                }
            };
            Support.HObject onBitmapReady_java_hobj_ = onBitmapReady == null ? null : new Support.HObject(onBitmapReady);
            // Video passes format, width and height in that order, and they go to
            // callN_IntegerIntegerIntegerVoid in the same order; swapping width and height here
            // would report the wrong size.
            Support.Func3<Integer, Integer, Integer, Void> onBitmapReady_java_ = onBitmapReady == null ? null : new Support.Func3<Integer, Integer, Integer, Void>() {
                public Void run(final Integer bitmapFormat_java_boxed_, final Integer width_java_boxed_, final Integer height_java_boxed_) {
                    final int bitmapFormat_java_ = bitmapFormat_java_boxed_;
                    final int width_java_ = width_java_boxed_;
                    final int height_java_ = height_java_boxed_;
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Video.callN_IntegerIntegerIntegerVoid(onBitmapReady_java_hobj_.address, bitmapFormat_java_, width_java_, height_java_);
                        }
                    });
                    return null;
                }
            };
            Support.HObject onWarning_java_hobj_ = onWarning == null ? null : new Support.HObject(onWarning);
            // The warning string is forwarded without conversion, null included.
            Support.Func1<String, Void> onWarning_java_ = onWarning == null ? null : new Support.Func1<String, Void>() {
                public Void run(final String warning_jni_) {
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Video.callN_StringVoid(onWarning_java_hobj_.address, warning_jni_);
                        }
                    });
                    return null;
                }
            };
            Support.HObject onError_java_hobj_ = onError == null ? null : new Support.HObject(onError);
            Support.Func2<String, Integer, Void> onError_java_ = onError == null ? null : new Support.Func2<String, Integer, Void>() {
                public Void run(String error_jni_, Integer kind_java_boxed_) {
                    // The error kind must be non-null because it is unboxed here, before queuing;
                    // the message string is passed through as is.
                    final int kind_jni_ = kind_java_boxed_;
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Video.callN_StringIntegerVoid(onError_java_hobj_.address, error_jni_, kind_jni_);
                        }
                    });
                    return null;
                }
            };
            // Any callback whose string argument was null reaches Video.load as null.
            Video.load(resourceId, width, height, bitmapFormat, source, autoplay_java_, onProgress_java_, onBitmapReady_java_, onWarning_java_, onError_java_);
        }
    }

    /**
     * Like every entry point here, it names the video only by resourceId, the id given to load.
     */
    public static void play(final int resourceId) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    play(resourceId);
                }
            });
        } else {
            Video.play(resourceId);
        }
    }

    public static void pause(final int resourceId) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    pause(resourceId);
                }
            });
        } else {
            Video.pause(resourceId);
        }
    }

    /**
     * volume and pan are forwarded unchanged; no range is checked or clamped at this layer.
     */
    public static void setAudioVolumeAndPan(final int resourceId, final double volume, final double pan) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    setAudioVolumeAndPan(resourceId, volume, pan);
                }
            });
        } else {
            Video.setAudioVolumeAndPan(resourceId, volume, pan);
        }
    }

    /**
     * The release outcome comes back through callback as a released flag and an error string; with
     * a null callback Video.release receives null and nothing in this method reports back to
     * native code.
     */
    public static void release(final int resourceId, final java.lang.String callback) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    release(resourceId, callback);
                }
            });
        } else {
            Support.HObject callback_java_hobj_ = callback == null ? null : new Support.HObject(callback);
            Support.Func2<Boolean, String, Void> callback_java_ = callback == null ? null : new Support.Func2<Boolean, String, Void>() {
                public Void run(final Boolean released_java_boxed_, String error_jni_) {
                    // The flag is unboxed and then mapped to 1 or 0 before queuing; a null
                    // released throws here.
                    boolean released_java_ = released_java_boxed_;
                    final int released_jni_ = released_java_ ? 1 : 0;
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Video.callN_BooleanStringVoid(callback_java_hobj_.address, released_jni_, error_jni_);
                        }
                    });
                    return null;
                }
            };
            Video.release(resourceId, callback_java_);
        }
    }

    /**
     * The request is queued on the UI thread when needed.
     */
    public static void requestBitmapRender(final int resourceId) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    requestBitmapRender(resourceId);
                }
            });
        } else {
            Video.requestBitmapRender(resourceId);
        }
    }

    /**
     * Implemented in native code. headerPtr is the HObject address string that identifies the
     * callback to invoke, and the suffix spells out the Java argument types and return type, so
     * one entry point serves every callback with that shape.
     */
    static native void callN_BooleanBooleanDoubleDoubleVoid(String headerPtr, int playing_jni_, int completed_jni_, double time_jni_, double duration_jni_);
    static native void callN_BooleanStringVoid(String headerPtr, int released_jni_, String error_jni_);
    static native void callN_IntegerIntegerIntegerVoid(String headerPtr, int bitmapFormat_jni_, int width_jni_, int height_jni_);
    static native void callN_StringIntegerVoid(String headerPtr, String error_jni_, int kind_jni_);
    static native void callN_StringVoid(String headerPtr, String warning_jni_);

    private static class bind_Result {
        Object value = null;
    }

}
