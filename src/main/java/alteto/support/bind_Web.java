/*
 * Forwards native-side requests to the Web class: loading a page, clicking it, releasing it,
 * requesting a bitmap render and setting the bridge script. Each entry point checks
 * Support.isUIThread and, when that is false, posts a Runnable that repeats the same call through
 * Support.getUIThreadHandler; otherwise it calls Web directly. For each non-null callback string,
 * load wraps the string in a Support.HObject and builds a Support.FuncN whose run converts its
 * arguments to primitives and passes Support.runInNativeThread a Runnable that calls the callN_
 * method matching its argument types. Several callbacks share one native method and differ only in
 * the HObject address they pass.
 */
package alteto.support;

import alteto.bind.Support;

class bind_Web {


    /**
     * Posting repeats all sixteen arguments in the declared order, so a new parameter has to be
     * added to the signature, to this repeated call and to the Web.load call together.
     */
    public static void load(final int resourceId, final java.lang.String url, final java.lang.String content, final int hardwareAccelerated, final int width, final int height, final int contentWidth, final int contentHeight, final int bitmapFormat, final java.lang.String onPageLoaded, final java.lang.String onBitmapReady, final java.lang.String onImpression, final java.lang.String onPageClick, final java.lang.String onDestroyWebView, final java.lang.String onWarning, final java.lang.String onError) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    load(resourceId, url, content, hardwareAccelerated, width, height, contentWidth, contentHeight, bitmapFormat, onPageLoaded, onBitmapReady, onImpression, onPageClick, onDestroyWebView, onWarning, onError);
                }
            });
        } else {
            // Zero means software rendering is requested (false), and any other value means true.
            boolean hardwareAccelerated_java_ = (hardwareAccelerated != 0);
            // One HObject per callback per load; its address is the only thing native code
            // receives to tell this callback apart from others using the same callN_ method.
            Support.HObject onPageLoaded_java_hobj_ = onPageLoaded == null ? null : new Support.HObject(onPageLoaded);
            // onPageLoaded and onDestroyWebView both take no arguments and both go through
            // callN_Void, so only their addresses distinguish them.
            Support.Func0<Void> onPageLoaded_java_ = onPageLoaded == null ? null : new Support.Func0<Void>() {
                public Void run() {
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Web.callN_Void(onPageLoaded_java_hobj_.address);
                        }
                    });
                    return null;
                }
            };
            Support.HObject onBitmapReady_java_hobj_ = onBitmapReady == null ? null : new Support.HObject(onBitmapReady);
            Support.Func3<Integer, Integer, Integer, Void> onBitmapReady_java_ = onBitmapReady == null ? null : new Support.Func3<Integer, Integer, Integer, Void>() {
                public Void run(final Integer bitmapFormat_java_boxed_, final Integer width_java_boxed_, final Integer height_java_boxed_) {
                    // The three Integers are unboxed before queuing and must not be null; they go
                    // to native code in the order format, width, height.
                    final int bitmapFormat_java_ = bitmapFormat_java_boxed_;
                    final int width_java_ = width_java_boxed_;
                    final int height_java_ = height_java_boxed_;
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Web.callN_IntegerIntegerIntegerVoid(onBitmapReady_java_hobj_.address, bitmapFormat_java_, width_java_, height_java_);
                        }
                    });
                    return null;
                }
            };
            Support.HObject onImpression_java_hobj_ = onImpression == null ? null : new Support.HObject(onImpression);
            // onImpression, onPageClick and onWarning all pass one string through
            // callN_StringVoid; the string is forwarded without conversion, null included.
            Support.Func1<String, Void> onImpression_java_ = onImpression == null ? null : new Support.Func1<String, Void>() {
                public Void run(final String data_jni_) {
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Web.callN_StringVoid(onImpression_java_hobj_.address, data_jni_);
                        }
                    });
                    return null;
                }
            };
            Support.HObject onPageClick_java_hobj_ = onPageClick == null ? null : new Support.HObject(onPageClick);
            Support.Func1<String, Void> onPageClick_java_ = onPageClick == null ? null : new Support.Func1<String, Void>() {
                // The clicked URL goes to native code as given; no check or filtering happens at
                // this layer.
                public Void run(final String url_jni_) {
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Web.callN_StringVoid(onPageClick_java_hobj_.address, url_jni_);
                        }
                    });
                    return null;
                }
            };
            Support.HObject onDestroyWebView_java_hobj_ = onDestroyWebView == null ? null : new Support.HObject(onDestroyWebView);
            Support.Func0<Void> onDestroyWebView_java_ = onDestroyWebView == null ? null : new Support.Func0<Void>() {
                public Void run() {
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Web.callN_Void(onDestroyWebView_java_hobj_.address);
                        }
                    });
                    return null;
                }
            };
            Support.HObject onWarning_java_hobj_ = onWarning == null ? null : new Support.HObject(onWarning);
            Support.Func1<String, Void> onWarning_java_ = onWarning == null ? null : new Support.Func1<String, Void>() {
                public Void run(final String warning_jni_) {
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Web.callN_StringVoid(onWarning_java_hobj_.address, warning_jni_);
                        }
                    });
                    return null;
                }
            };
            Support.HObject onError_java_hobj_ = onError == null ? null : new Support.HObject(onError);
            Support.Func2<String, Integer, Void> onError_java_ = onError == null ? null : new Support.Func2<String, Integer, Void>() {
                public Void run(String error_jni_, Integer kind_java_boxed_) {
                    // The error kind is unboxed here, so a null kind throws before the native call
                    // is queued.
                    final int kind_jni_ = kind_java_boxed_;
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Web.callN_StringIntegerVoid(onError_java_hobj_.address, error_jni_, kind_jni_);
                        }
                    });
                    return null;
                }
            };
            // url and content are both forwarded as given, and this layer does not check that
            // either one is set; callbacks whose strings were null arrive as null.
            Web.load(resourceId, url, content, hardwareAccelerated_java_, width, height, contentWidth, contentHeight, bitmapFormat, onPageLoaded_java_, onBitmapReady_java_, onImpression_java_, onPageClick_java_, onDestroyWebView_java_, onWarning_java_, onError_java_);
        }
    }

    /**
     * relativeX and relativeY are forwarded unchanged, and no scaling to the page size happens
     * here.
     */
    public static void click(final int resourceId, final double relativeX, final double relativeY) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    click(resourceId, relativeX, relativeY);
                }
            });
        } else {
            Web.click(resourceId, relativeX, relativeY);
        }
    }

    /**
     * Same release pattern as for video: released becomes 1 or 0 and travels with the error string
     * to callN_BooleanStringVoid; a null callback string gives Web.release a null callback.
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
                    // Unboxing a null released throws NullPointerException before the native call
                    // is queued.
                    boolean released_java_ = released_java_boxed_;
                    final int released_jni_ = released_java_ ? 1 : 0;
                    Support.runInNativeThread(new Runnable() {
                        public void run() {
                            bind_Web.callN_BooleanStringVoid(callback_java_hobj_.address, released_jni_, error_jni_);
                        }
                    });
                    return null;
                }
            };
            Web.release(resourceId, callback_java_);
        }
    }

    /**
     * Asks Web for a fresh bitmap of this resource, on the UI thread.
     */
    public static void requestBitmapRender(final int resourceId) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    requestBitmapRender(resourceId);
                }
            });
        } else {
            Web.requestBitmapRender(resourceId);
        }
    }

    /**
     * When called off the UI thread, the script takes effect only once the posted call runs, so a
     * load issued from the UI thread in between can run before it.
     */
    public static void setAltetoBridgeJs(final java.lang.String altetoBridgeJs) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    setAltetoBridgeJs(altetoBridgeJs);
                }
            });
        } else {
            Web.setAltetoBridgeJs(altetoBridgeJs);
        }
    }

    /**
     * Implemented in native code. headerPtr is the HObject address that selects the native
     * callback, and each method's suffix lists the argument types and return type it carries.
     */
    static native void callN_BooleanStringVoid(String headerPtr, int released_jni_, String error_jni_);
    static native void callN_IntegerIntegerIntegerVoid(String headerPtr, int bitmapFormat_jni_, int width_jni_, int height_jni_);
    static native void callN_StringIntegerVoid(String headerPtr, String error_jni_, int kind_jni_);
    static native void callN_StringVoid(String headerPtr, String data_jni_);
    static native void callN_Void(String headerPtr);

    private static class bind_Result {
        Object value = null;
    }

}
