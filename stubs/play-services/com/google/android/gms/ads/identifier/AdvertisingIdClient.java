/*
 * STAND-IN for Google Play services' advertising-id client, an ad service that no registry here
 * serves. Only what alteto.support.AdvertisingId calls: a random id kept in the app's default
 * shared preferences, so that every call returns the same one, and the limit-ad-tracking setting
 * read from the same preferences (false when unset).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class AdvertisingIdClient {
    static final String ID_KEY = "advertising_id";
    static final String LIMIT_AD_TRACKING_KEY = "limit_ad_tracking";

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    /**
     * Unlike Play services, which throws on the main thread or when unavailable, this stub never
     * throws.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String id = preferences.getString(ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(ID_KEY, id).apply();
        }
        return new Info(id, preferences.getBoolean(LIMIT_AD_TRACKING_KEY, false));
    }
}
