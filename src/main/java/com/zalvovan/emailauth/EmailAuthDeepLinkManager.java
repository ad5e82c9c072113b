/*
 * Builds the Uri values for email-auth deep links and opens them. Custom schemes come from the
 * configured game code: "nm" plus the game code for getScheme, and "nmiap" plus it for
 * getIAPScheme. The purchase, callback and close builders fill a Uri.Builder and log the result.
 * The append methods add one query parameter to an existing URL. startDeepLink passes a Uri whose
 * scheme equals getScheme() to ActivityManager.onNewIntent, and starts an activity for any other
 * scheme.
 */
package com.zalvovan.emailauth;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;

import java.util.Set;

public class EmailAuthDeepLinkManager {
    private static final String TAG =  EmailAuthDeepLinkManager.class.getName();
    /**
     * Query values are appended in a fixed order. Then comes one parameter per network extension
     * cache entry, then worldId, only when the session world is non-empty. appendQueryParameter
     * encodes each value, and it adds a duplicate rather than replacing when a cache key repeats a
     * name already set.
     */
    public static Uri getPurchaseUri(@NonNull String trackingId, @NonNull String productCode) {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme(EmailAuthDeepLinkManager.getIAPScheme());
        builder.authority("purchase");

        builder.appendQueryParameter("storeType", ConfigurationImpl.getInstance().getMarket());
        builder.appendQueryParameter("gameCode", ConfigurationImpl.getInstance().getGameCode());
        builder.appendQueryParameter("productCode", productCode);
        builder.appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        builder.appendQueryParameter("trackingId", trackingId);
        builder.appendQueryParameter("pMode", "WV");
        builder.appendQueryParameter("callbackUri", "app.event.manager/purchase");
        Set<String> set = NetworkExtensionCache.getInstance().keySet();
        if ( set != null ) {
            for ( String key : set ) {
                String value = NetworkExtensionCache.getInstance().get(key);
                builder.appendQueryParameter(key, value);
            }
        }
        String worldId = SessionImpl.getInstance().getWorld();

        if (!TextUtils.isEmpty(worldId)) {
            builder.appendQueryParameter("worldId", worldId);
        }

        Uri ret = builder.build();
        Log.i(TAG, ret.toString());
        return ret;
    }

    /**
     * With action "login" this yields nm<gameCode>://login/callback; the builder makes the path
     * absolute because an authority is set.
     */
    public static Uri getCallbackUri(@NonNull String actionName) {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme(EmailAuthDeepLinkManager.getScheme());
        builder.authority(actionName);
        builder.path("callback");
        Uri ret = builder.build();
        Log.i(TAG, ret.toString());
        return ret;
    }

    /**
     * Same shape as getCallbackUri, but the path ends in /close.
     */
    public static Uri getCloseUri(@NonNull String actionName) {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme(EmailAuthDeepLinkManager.getScheme());
        builder.authority(actionName);

        builder.path("close");

        Uri ret = builder.build();
        Log.i(TAG, ret.toString());
        return ret;
    }


    public static Uri appendClose(@NonNull String url) {
        // Keeps the URL's existing query and adds close=emailauth after it.
        Uri.Builder builder = Uri.parse(url).buildUpon();

        builder.appendQueryParameter("close", "emailauth");

        Uri ret = builder.build();
        Log.i(TAG, ret.toString());
        return ret;
    }

    public static Uri appendCallback(@NonNull String url, @NonNull String value) {
        Uri.Builder builder = Uri.parse(url).buildUpon();

        builder.appendQueryParameter("callback", value);

        Uri ret = builder.build();
        Log.i(TAG, ret.toString());
        return ret;
    }

    public static void startDeepLink(@NonNull Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, which is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setData(uri);
        // The scheme comparison is case-sensitive. Only an exact match with getScheme() is handled
        // in-process instead of through the system.
        if (uri.getScheme().equals(EmailAuthDeepLinkManager.getScheme())) {
            ActivityManager.getInstance().onNewIntent(intent);
        } else {
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();
            try {
                applicationContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static String getIAPScheme() {
        return "nmiap" + ConfigurationImpl.getInstance().getGameCode();
    }
}
