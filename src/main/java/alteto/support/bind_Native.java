/*
 * Exposes platform queries to native code: opening a URL, the storage directories, the consent
 * string, the bundle id, the device model, the operating system and the mobile connection. It also
 * reads and writes the Native.ALTETO_SDK_VERSION field. Each void method either runs its Native
 * call on the UI thread or, from another thread, posts itself there and returns at once, so
 * results come back only through callbacks. Each callback wraps the caller's handle string in an
 * HObject and forwards its values to a callN_ native method through runInNativeThread. The getter
 * is the only method that returns a value, and from a non-UI thread it blocks until the UI thread
 * has read the field.
 */
package alteto.support;

import alteto.bind.Support;

/**
 * Binds the Native calls and the ALTETO_SDK_VERSION field to native code; all work happens on the
 * UI thread.
 */
class bind_Native {

    private static class bind_Result {
        Object value = null;
    }

    /**
     * Passes the version to Native.setAltetoSdkVersion. This is a separate path from
     * setALTETO_SDK_VERSION, which assigns the field directly.
     */
    public static void setAltetoSdkVersion(
            final String version
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    setAltetoSdkVersion(version);
                }
            });
        }
        else {
            // Execute the function
            Native.setAltetoSdkVersion(
                    version
            );
        }
    }

    /**
     * The url string reaches Native.openUrl unchanged; this method does not check it.
     */
    public static void openUrl(
            final String url
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    openUrl(url);
                }
            });
        }
        else {
            // Execute the function
            Native.openUrl(
                    url
            );
        }
    }

    /**
     * The callback receives two paths, internal files first and internal cache second, forwarded
     * together in that order through callN_StringStringVoid.
     */
    public static void requestStorageDirectories(
            final String callback
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    requestStorageDirectories(callback);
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
                callback_ = new Support.Func2<String, String, Void>() {
                    @Override
                    public Void run(String internalFilesDirectory, String internalCacheDirectory) {
                        final String internalFilesDirectory_jni_ = internalFilesDirectory;
                        final String internalCacheDirectory_jni_ = internalCacheDirectory;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_StringStringVoid(
                                        handle.address,
                                        internalFilesDirectory_jni_,
                                        internalCacheDirectory_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Native.requestStorageDirectories(
                    callback_
            );
        }
    }

    public static void requestGdprConsentString(
            final String callback
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    requestGdprConsentString(callback);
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
                    public Void run(String consent) {
                        // The consent string is forwarded to native code exactly as the callback
                        // received it.
                        final String consent_jni_ = consent;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_StringVoid(
                                        handle.address,
                                        consent_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Native.requestGdprConsentString(
                    callback_
            );
        }
    }

    /**
     * Like the other single-string queries, the bundle id is returned through callN_StringVoid,
     * together with the handle that identifies this request.
     */
    public static void requestBundleId(
            final String callback
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    requestBundleId(callback);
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
                    public Void run(String bundleId) {
                        final String bundleId_jni_ = bundleId;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_StringVoid(
                                        handle.address,
                                        bundleId_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Native.requestBundleId(
                    callback_
            );
        }
    }

    /**
     * Same single-string pattern as requestBundleId; only the Native method called differs.
     */
    public static void requestDeviceModel(
            final String callback
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    requestDeviceModel(callback);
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
                    public Void run(String model) {
                        final String model_jni_ = model;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_StringVoid(
                                        handle.address,
                                        model_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Native.requestDeviceModel(
                    callback_
            );
        }
    }

    /**
     * Same single-string pattern again, carrying the operating system string.
     */
    public static void requestOperatingSystem(
            final String callback
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    requestOperatingSystem(callback);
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
                    public Void run(String os) {
                        final String os_jni_ = os;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_StringVoid(
                                        handle.address,
                                        os_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Native.requestOperatingSystem(
                    callback_
            );
        }
    }

    public static void detectMobileConnection(
            final String callback
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    detectMobileConnection(callback);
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
                callback_ = new Support.Func1<Boolean, Void>() {
                    @Override
                    public Void run(Boolean connected) {
                        // connected becomes int 1 or 0 for callN_BooleanVoid. A null Boolean
                        // throws NullPointerException at this conversion.
                        final int connected_jni_ = connected ? 1 : 0;
                        Support.runInNativeThread(new Runnable() {
                            public void run() {
                                callN_BooleanVoid(
                                        handle.address,
                                        connected_jni_
                                );
                            }
                        });
                        return null;
                    }
                };
            }

            // Execute the function
            Native.detectMobileConnection(
                    callback_
            );
        }
    }

    /**
     * Returns Native.ALTETO_SDK_VERSION, always reading it on the UI thread. From another thread
     * it posts a read and waits on a BindResult monitor until the UI thread has filled it in, so
     * the caller stays blocked until the UI thread processes the posted task.
     */
    public static String getALTETO_SDK_VERSION() {
        if (!Support.isUIThread()) {
            // Read the value on the UI thread and block until it is available
            final Support.BindResult bindResult = new Support.BindResult();
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    // The UI-side task holds the same lock as the waiter, so the value and the
                    // resolved flag are published together. The nested call runs on the UI thread
                    // and takes the else branch.
                    synchronized (bindResult) {
                        try {
                            bindResult.value = getALTETO_SDK_VERSION();
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                        bindResult.resolved = true;
                        bindResult.notifyAll();
                    }
                }
            });
            synchronized (bindResult) {
                // The resolved check covers the case where the UI thread finished before the
                // waiter took the lock. Without it, wait would block with no notify left to come.
                if (!bindResult.resolved) {
                    try {
                        bindResult.wait();
                    }
                    catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // The stored Object is cast back to String; the UI-thread branch returns the field
                // directly.
                return (String)bindResult.value;
            }
        }
        else {
            return Native.ALTETO_SDK_VERSION;
        }
    }

    /**
     * Writes the field on the UI thread. From another thread the write is only posted, so it has
     * not happened yet when this method returns.
     */
    public static void setALTETO_SDK_VERSION(
            final String value
    ) {
        if (!Support.isUIThread()) {
            Support.getUIThreadHandler().post(new Runnable() {
                public void run() {
                    setALTETO_SDK_VERSION(value);
                }
            });
        }
        else {
            Native.ALTETO_SDK_VERSION = value;
        }
    }

    /**
     * Native receivers for the callbacks above. Each takes the HObject address first, and boolean
     * values arrive as int 1 or 0.
     */
    native static void callN_StringStringVoid(
            String handle,
            String value1,
            String value2
    );
    native static void callN_StringVoid(
            String handle,
            String value
    );
    native static void callN_BooleanVoid(
            String handle,
            int value
    );
}
