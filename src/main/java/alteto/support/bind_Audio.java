/*
 * Forwards audio calls from native code to the Audio class: load, play, pause, volume and pan,
 * release and device volume, always running them on the UI thread. A call made on another thread
 * is re-posted with the same arguments to the UI-thread handler and returns at once, so the caller
 * learns of progress only through callbacks. Each callback arrives as a string handle. A non-null
 * handle is wrapped in a Support.HObject and a Support.FuncN adapter, whose run method converts
 * its arguments to primitives and passes them, with the handle address, to the matching callN_
 * native method through runInNativeThread. A null handle becomes a null callback.
 */
package alteto.support;

import alteto.bind.Support;

class bind_Audio {

    private static class bind_Result {
        Object value = null;
    }

    /**
     * Starts loading the audio at url under resourceId. autoplay is an int flag where any non-zero
     * value counts as true, so 2 or -1 behave like 1 and only 0 disables autoplay.
     */
    public static void load(
            final int resourceId,
            final String url,
            final int autoplay,
            final String onProgress,
            final String onWarning,
            final String onError
    ) {
        // Off the UI thread the same six arguments are posted unchanged. The nested call then runs
        // on the UI thread and takes the else branch, so the work is scheduled only once.
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    load(resourceId, url, autoplay, onProgress, onWarning, onError);
                }
            });
        }
        else {
            // Prepare parameters
            final boolean autoplay_ = (autoplay != 0);
            // All three callbacks are built the same way. A null handle stays null; otherwise the
            // handle string is held in an HObject, whose address field is what tells native code
            // which receiver to call.
            final Support.Func4 onProgress_;
            if (onProgress == null) {
                onProgress_ = null;
            }
            else {
                final Support.HObject handle = new Support.HObject(onProgress);
                onProgress_ = new Support.Func4<Boolean, Boolean, Double, Double, Void>() {
                    @Override
                    public Void run(Boolean playing, Boolean complete, Double currentPosition, Double duration) {
                        // Booleans cross to native code as int 1 or 0. Unboxing the Boolean and
                        // Double parameters happens here, on the thread that invokes the callback,
                        // so a null argument throws NullPointerException before anything is handed
                        // to the native thread.
                        final int playing_jni_ = playing ? 1 : 0;
                        final int complete_jni_ = complete ? 1 : 0;
                        final double currentPosition_jni_ = currentPosition;
                        final double duration_jni_ = duration;
                        // The Runnable captures the final primitive copies. The native call is
                        // handed to runInNativeThread instead of being made from the thread that
                        // reported progress.
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_BooleanBooleanDoubleDoubleVoid(
                                        handle.address,
                                        playing_jni_,
                                        complete_jni_,
                                        currentPosition_jni_,
                                        duration_jni_
                                );
                            }
                        });
                        // Func4 is typed to return Void, so null is the only possible result and
                        // carries no information.
                        return null;
                    }
                };
            }
            // The warning text is passed through as received, with no conversion, to
            // callN_StringVoid.
            final Support.Func1 onWarning_;
            if (onWarning == null) {
                onWarning_ = null;
            }
            else {
                final Support.HObject handle = new Support.HObject(onWarning);
                onWarning_ = new Support.Func1<String, Void>() {
                    @Override
                    public Void run(String warning) {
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
                        // errorType is unboxed to a plain int before being queued; for example,
                        // Integer 3 reaches callN_StringIntegerVoid as int 3, next to the error
                        // message.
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
            Audio.load(
                    resourceId,
                    url,
                    autoplay_,
                    onProgress_,
                    onWarning_,
                    onError_
            );
        }
    }

    /**
     * Hands resourceId to Audio.play on the UI thread. From another thread this only schedules the
     * call and returns before it has run.
     */
    public static void play(
            final int resourceId
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    play(resourceId);
                }
            });
        }
        else {
            // Execute the function
            Audio.play(
                    resourceId
            );
        }
    }

    /**
     * Same pattern as play, with the single id passed to Audio.pause.
     */
    public static void pause(
            final int resourceId
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    pause(resourceId);
                }
            });
        }
        else {
            // Execute the function
            Audio.pause(
                    resourceId
            );
        }
    }

    /**
     * volume and pan are passed through as doubles, with no range check in this method.
     */
    public static void setAudioVolumeAndPan(
            final int resourceId,
            final double volume,
            final double pan
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    setAudioVolumeAndPan(resourceId, volume, pan);
                }
            });
        }
        else {
            // Execute the function
            Audio.setAudioVolumeAndPan(
                    resourceId,
                    volume,
                    pan
            );
        }
    }

    /**
     * The callback reports a Boolean released flag and an error string. released becomes int 1 for
     * true or 0 for false, and error, null included, is forwarded as given.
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
                        // Unboxing released here means a null Boolean throws NullPointerException
                        // on the calling thread, not in native code.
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
            Audio.release(
                    resourceId,
                    callback_
            );
        }
    }

    /**
     * Asks Audio for the device volume. The Double result is unboxed to a primitive before it is
     * queued for callN_DoubleVoid.
     */
    public static void resolveDeviceAudioVolume(
            final String callback
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    resolveDeviceAudioVolume(callback);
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
                callback_ = new Support.Func1<Double, Void>() {
                    @Override
                    public Void run(Double deviceAudioVolume) {
                        final double deviceAudioVolume_jni_ = deviceAudioVolume;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_DoubleVoid(
                                        handle.address,
                                        deviceAudioVolume_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Audio.resolveDeviceAudioVolume(
                    callback_
            );
        }
    }

    /**
     * Native receivers for the callback results above. The first argument is the HObject address
     * that names the native callback, and boolean values arrive as int 1 or 0.
     */
    native static void callN_BooleanBooleanDoubleDoubleVoid(
            String handle,
            int playing,
            int complete,
            double currentPosition,
            double duration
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
    native static void callN_DoubleVoid(
            String handle,
            double value
    );
}
