package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.emailauth.EmailAuthDeepLinkManager;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;

/**
 * The game's activity, and the links on the game's own scheme handed on to the channels.
 */
public class ActivityManager {
    private static final String TAG = ActivityManager.class.getName();
    private static final ActivityManager instance = new ActivityManager();

    private Activity activity;

    public static ActivityManager getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        return activity == null ? null : activity.getApplicationContext();
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Hands the intent's link to each deep link channel. A link that carries close=NAME or
     * callback=NAME also hands on NAME's close or callback link.
     */
    public void onNewIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return;
        }
        Log.d(TAG, "onNewIntent: " + uri);
        deliver(uri);
        if (!uri.isHierarchical()) {
            return;
        }
        String close = uri.getQueryParameter("close");
        if (!TextUtils.isEmpty(close)) {
            deliver(EmailAuthDeepLinkManager.getCloseUri(close));
        }
        String callback = uri.getQueryParameter("callback");
        if (!TextUtils.isEmpty(callback)) {
            deliver(EmailAuthDeepLinkManager.getCallbackUri(callback));
        }
    }

    private void deliver(Uri uri) {
        for (IChannel channel : ChannelManager.getInstance().getChannels()) {
            if (channel instanceof IDeepLink) {
                ((IDeepLink) channel).onDeepLink(uri);
            }
        }
    }
}
