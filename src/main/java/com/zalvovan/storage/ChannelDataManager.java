/*
 * Stores per-channel strings in one private SharedPreferences file, keyed by the channel name plus
 * a suffix. For example, a channel named "X" keeps "X.TOKEN" and "X.CONNECTED_CHANNEL_ID". Each
 * write commits before returning. With a null context, writes are dropped and reads return null.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Keeps each channel's token and connected channel ID. A null or empty value removes the key.
 */
public class ChannelDataManager {
    public static final String SETTING_FILENAME = "ZalvovanS.Channel";
    private static final String KEY_TOKEN = ".TOKEN";
    private static final String KEY_CONNECTED_CHANNEL_ID = ".CONNECTED_CHANNEL_ID";

    public static void setChannelToken(Context context, String channelName, String token) {
        put(context, channelName + KEY_TOKEN, token);
    }

    public static String getChannelToken(Context context, String channelName) {
        return get(context, channelName + KEY_TOKEN);
    }

    public static void setConnectedChannelID(Context context, String channelName, String channelID) {
        put(context, channelName + KEY_CONNECTED_CHANNEL_ID, channelID);
    }

    public static String getConnectedChannelID(Context context, String channelName) {
        return get(context, channelName + KEY_CONNECTED_CHANNEL_ID);
    }

    private static void put(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).edit();
        // Removing the key makes the getter return null. SessionImpl.autoSignIn reads a missing
        // connected ID as "not connected" and skips that channel.
        if (TextUtils.isEmpty(value)) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // commit writes before returning, so a read right after sees the new value.
        editor.commit();
    }

    private static String get(Context context, String key) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).getString(key, null);
    }
}
