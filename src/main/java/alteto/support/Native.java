/*
 * Static helpers that read device, app and network facts and pass each one to a callback. Most
 * answer synchronously on the calling thread. detectMobileConnection instead keeps running on the
 * UI thread handler, checking once right away and then rescheduling itself without end. The only
 * shared state is the SDK version string set by setAltetoSdkVersion. Failures in openUrl and the
 * storage lookups are swallowed, leaving no action or null values.
 */
package alteto.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import alteto.bind.Support;

import java.io.File;

public class Native {
    /**
     * Null until setAltetoSdkVersion is called; it is public and mutable, so any code may read or
     * overwrite it.
     */
    public static String ALTETO_SDK_VERSION = null;
    public static void setAltetoSdkVersion(String altetoSdkVersion) {
        ALTETO_SDK_VERSION = altetoSdkVersion;
    }

    /** Opens a url in the browser */
    public static void openUrl(String href) {
        try {
            // Any failure, such as no activity able to handle the url, is silently dropped.
            Support.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
        } catch (Throwable t) {}
    }

    /** Passes both the files dir and the cache dir */
    public static void requestStorageDirectories(Support.Func2<String, String, Void> callback) {
        // Each directory is looked up on its own, so one failing leaves only that path null.
        String filesDirPath = null;
        try {
            File filesDir = Support.getContext().getFilesDir();
            if (filesDir != null) {
                filesDirPath = filesDir.getAbsolutePath();
            }
        } catch (Throwable t) {}
        String cacheDirPath = null;
        try {
            File cacheDir = Support.getContext().getCacheDir();
            if (cacheDir != null) {
                cacheDirPath = cacheDir.getAbsolutePath();
            }
        } catch (Throwable t) {}
        callback.run(filesDirPath, cacheDirPath);
    }

    /** Passes the GDPR consent string, or null if there is none. */
    public static void requestGdprConsentString(Support.Func1<String, Void> callback) {
        // Get IABTCF_TCString preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Support.getContext());
        // A missing key defaults to the empty string; empty and whitespace-only values both become
        // null for the callback.
        String gdprConsentString = prefs.getString("IABTCF_TCString", "");
        if (gdprConsentString != null && gdprConsentString.trim().length() > 0) {
            callback.run(gdprConsentString);
        } else {
            callback.run(null);
        }
    }

    /** Passes the bundle id (the application package name) */
    public static void requestBundleId(Support.Func1<String, Void> callback) {
        callback.run(Support.getContext().getApplicationContext().getPackageName());
    }

    /**
     * Uppercases the first letter at the start or after whitespace and leaves every other
     * character unchanged, so it never lowercases. Non-letters do not use up the pending capital:
     * "tab 2x" becomes "Tab 2X" because '2' keeps capitalizeNext true until 'x'.
     */
    private static String requestDeviceModel_capitalize(String s) {
        // Null and empty input are returned as is.
        if (TextUtils.isEmpty(s)) return s;
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

    /** Passes the device model (manufacturer and model) */
    public static void requestDeviceModel(Support.Func1<String, Void> callback) {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String modelName = null;
        if (manufacturer != null) {
            if (model != null) {
                // The prefix test is case-sensitive. Manufacturer "vendor" with model "vendor tab"
                // gives "Vendor Tab", but manufacturer "Vendor" with the same model gives "Vendor
                // Vendor Tab".
                if (model.startsWith(manufacturer)) {
                    modelName = requestDeviceModel_capitalize(model);
                } else {
                    modelName = requestDeviceModel_capitalize(manufacturer) + " " + requestDeviceModel_capitalize(model);
                }
            } else {
                modelName = requestDeviceModel_capitalize(manufacturer);
            }
        } else {
            if (model != null) {
                modelName = requestDeviceModel_capitalize(model);
            } else {
                modelName = null;
            }
        }
        callback.run(modelName);
    }

    /** Passes the operating system version (ex. Android 4.1) */
    public static void requestOperatingSystem(Support.Func1<String, Void> callback) {
        callback.run("Android " + android.os.Build.VERSION.RELEASE);
    }

    /** Checks mobile connection / WiFi immediately and then periodically, invoking the callback each time */
    public static void detectMobileConnection(final Support.Func1<Boolean, Void> callback) {
        Runnable handler = new Runnable() {
            @Override
            public void run() {
                // Looked up on every tick, so a null service just skips that tick with no
                // callback.
                ConnectivityManager connectivityManager = (ConnectivityManager) Support.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    // From API 23 only the active network is checked; older versions scan every
                    // network, so one tick can call back several times.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final android.net.Network activeNetwork = connectivityManager.getActiveNetwork();
                        if (activeNetwork != null) {
                            final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                            if (networkCapabilities != null) {
                                // A network with both transports calls back twice, false then
                                // true; one with neither produces no call.
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) callback.run(false);
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) callback.run(true);
                            }
                        }
                    } else {
                        final Network[] networks = connectivityManager.getAllNetworks();
                        for (Network network : networks) {
                            final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                            if (networkCapabilities != null) {
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) callback.run(false);
                                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) callback.run(true);
                            }
                        }
                    }
                }
            }
        };
        handler.run();
        // The first check above ran synchronously; later checks start 2.49 s apart on the UI
        // thread.
        detectMobileConnection_scheduleRunnable(handler, 2.49);
    }

    /**
     * Converts the interval to milliseconds, so 2.49 s becomes 2490 ms. Each run posts the next
     * one only after the task finishes, and nothing here ever stops the chain.
     */
    private static void detectMobileConnection_scheduleRunnable(final Runnable task, final double interval) {
        // Runs the task every interval seconds, rescheduling itself each time
        Support.getUIThreadHandler().postDelayed(
            new Runnable() {
                @Override public void run() {
                    task.run();
                    detectMobileConnection_scheduleRunnable(task, interval);
                }
            },
            Math.round(interval * 1000)
        );
    }
}
