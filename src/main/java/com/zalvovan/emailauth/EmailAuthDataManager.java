/*
 * Keeps email-auth data (version, expiry, email address, refresh token) and per-user
 * recovery-email state in one private SharedPreferences file, through static getters and setters.
 * Each method returns a default at once when the context is null. Otherwise it opens the file
 * lazily through createPreference, which caches the handle in a static field. The scalar setters
 * remove their key on empty or zero input, so the matching getter then returns its default. Writes
 * use commit, so they are finished before the setter returns.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class EmailAuthDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Auth";
    public static final String KEY_VERSION = "EmailAuth.VERSION";
    public static final String KEY_EXPIRES_IN = "EmailAuth.EXPIRES_IN";
    public static final String KEY_EMAIL_ADDRESS = "EmailAuth.EMAIL_ADDRESS";
    public static final String KEY_REFRESH_TOKEN = "EmailAuth.REFRESH_TOKEN";
    public static final String KEY_RECOVERY_EMAIL = "EmailAuth.RECOVERY_EMAIL";
    public static final String KEY_RECOVERY_EMAIL_TIME = "EmailAuth.RECOVERY_EMAIL_TIME";

    /**
     * Shared by every method. It is set by the first createPreference call with a context and
     * reused after that.
     */
    static private SharedPreferences preferences = null;


    /**
     * Opens the file only on first use; a later call with a different context does not reopen it.
     */
    public static void createPreference(Context context) {
        if(preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    public static void setVersion(Context context, String version) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        if(TextUtils.isEmpty(version)) {
            editor.remove(KEY_VERSION);
        } else {
            editor.putString(KEY_VERSION, version);
        }
        editor.commit();
    }

    public static String getVersion(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        // Returns "0.0.0.0000" when no version is stored, including after setVersion with an empty
        // or null string.
        return preferences.getString(KEY_VERSION, "0.0.0.0000");
    }

    public static void setExpiresIn(Context context, long expiresIn) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Zero means no expiry. getExpiresIn returns 0 both after this removal and for a null
        // context.
        if(expiresIn == 0) {
            editor.remove(KEY_EXPIRES_IN);
        } else {
            editor.putLong(KEY_EXPIRES_IN, expiresIn);
        }
        editor.commit();
    }

    public static long getExpiresIn(Context context) {
       if (context == null) {
           return 0;
       }

       createPreference(context);
       return preferences.getLong(KEY_EXPIRES_IN, 0);
    }

    public static void setEmailAddress(Context context, String emailAddress) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        if(TextUtils.isEmpty(emailAddress)) {
            editor.remove(KEY_EMAIL_ADDRESS);
        } else {
            editor.putString(KEY_EMAIL_ADDRESS, emailAddress);
        }
        editor.commit();
    }

    public static String getEmailAddress(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        // Returns null when no address is stored.
        return preferences.getString(KEY_EMAIL_ADDRESS, null);
    }


    public static void setRefreshToken(Context context, String refreshToken) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        if(TextUtils.isEmpty(refreshToken)) {
            editor.remove(KEY_REFRESH_TOKEN);
        } else {
            editor.putString(KEY_REFRESH_TOKEN, refreshToken);
        }
        editor.commit();
    }

    public static String getRefreshToken(Context context) {
        if (context == null) {
            return null;
        }

        createPreference(context);
        return preferences.getString(KEY_REFRESH_TOKEN, null);
    }

    //recoveryEmail Status
    public static void setRecoveryEmailStatus(Context context, String userKey, boolean isSaved) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Each user gets a separate key: the base key plus "_" plus userKey. A null userKey
        // becomes the text "null" through string concatenation. Unlike the scalar setters, false
        // is stored rather than removed.
        editor.putBoolean(KEY_RECOVERY_EMAIL + "_" + userKey, isSaved);
        editor.commit();
    }

    public static boolean getRecoveryEmailStatus(Context context, String userKey) {
        if (context == null) {
            return false;
        }

        createPreference(context);
        // Returns false when nothing has been stored for this user.
        return preferences.getBoolean(KEY_RECOVERY_EMAIL + "_" + userKey, false);
    }

    //recoveryEmailTime
    public static void setLastShownRecoveryEmail(Context context, String userKey, long time) {
        if (context == null) {
            return;
        }

        createPreference(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the time exactly as given under the per-user key; the unit is the caller's
        // choice.
        editor.putLong(KEY_RECOVERY_EMAIL_TIME + "_" + userKey, time);
        editor.commit();
    }

    public static long getLastShownRecoveryEmail(Context context, String userKey) {
        if (context == null) {
            return 0;
        }

        createPreference(context);
        // Returns 0 when no time has been stored for this user.
        return preferences.getLong(KEY_RECOVERY_EMAIL_TIME + "_" + userKey, 0);
    }

    public static String getCommonWebViewVersion(Context context) {
        if (context == null) {
            return null;
        }

        // Reads a separate preferences file on each call, not the cached one, and returns an empty
        // string when no version is stored there.
        SharedPreferences webviewPreferences = context.getSharedPreferences("ZalvovanS.CommonWebView", Context.MODE_PRIVATE);
        return webviewPreferences.getString("ZalvovanS.CommonWebViewVersion", "");

    }
}
