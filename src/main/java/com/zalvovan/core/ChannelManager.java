/*
 * Supplies the SDK's only sign-in channel and asks the game server which player a channel ID
 * belongs to. getChannel reads the manifest on each call, so the EmailAuth implementation follows
 * the current meta-data and needs ActivityManager to hold an activity.
 * requestPlayerInfoByChannelID sends the game code, channel code, channel ID and game token to the
 * session's authUrl. It then links a free ID, confirms the player's own ID or reports a conflict.
 * Every outcome but the link is reported through connected.
 */
package com.zalvovan.core;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.EmailAuth;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.emailauth.EmailAuthImpl;
import com.zalvovan.emailauth.EmailAuthV2Impl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sign-in channels of the app. EmailAuth is served by EmailAuthImpl when the manifest's
 * com.zalvovan.emailauth.Version is 1, else by EmailAuthV2Impl.
 */
public class ChannelManager {
    private static final String EMAIL_AUTH_VERSION = "com.zalvovan.emailauth.Version";
    private static final ChannelManager instance = new ChannelManager();

    public static ChannelManager getInstance() {
        return instance;
    }

    /**
     * The channel of that name, or null before the session has an application context.
     */
    public IChannel getChannel(String channelName) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null || !EmailAuth.CHANNEL_NAME.equals(channelName)) {
            return null;
        }
        // Only the exact string "1" picks version 1; a missing value or any other, such as "2",
        // gives V2.
        if ("1".equals(Utils.getMetaDataString(context, EMAIL_AUTH_VERSION))) {
            return EmailAuthImpl.getInstance();
        }
        return EmailAuthV2Impl.getInstance();
    }

    List<IChannel> getChannels() {
        List<IChannel> channels = new ArrayList<IChannel>();
        // The list therefore holds at most one channel, and none before the activity is set.
        IChannel channel = getChannel(EmailAuth.CHANNEL_NAME);
        if (channel != null) {
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Asks the game server which player holds the channel ID. None: the channel links it to this
     * player. This player: success. Another player: a failure with both player IDs.
     */
    public void requestPlayerInfoByChannelID(String channelName, final String channelID,
                                             final Session.ConnectToChannelListener listener) {
        final IChannel channel = getChannel(channelName);
        final String playerID = SessionImpl.getInstance().getPlayerID();
        final String gameToken = SessionImpl.getInstance().getGameToken();
        // A signed-out player or an unknown channel fails with 196609 before any request is made.
        if (channel == null || TextUtils.isEmpty(gameToken)) {
            connected(listener, new Result(196609, "not authenticated"));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("channelCode", channel.getCode());
        params.put("channelID", channelID);
        params.put("gameToken", gameToken);
        String url = SessionImpl.getInstance().getUrl("authUrl") + "/channel/player";
        new HttpAsyncTask(url, "GET").execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (!result.isSuccess()) {
                    connected(listener, result);
                    return;
                }
                String holder;
                try {
                    // optString gives an empty string when playerID is absent, which counts as no
                    // holder.
                    holder = new JSONObject(response).optString("playerID");
                } catch (JSONException e) {
                    connected(listener, new Result(196613, e.getMessage()));
                    return;
                }
                if (TextUtils.isEmpty(holder)) {
                    // Free ID: the channel links it, passing this player's ID in both player
                    // slots, and answers the listener itself.
                    channel.setChannel(playerID, playerID, gameToken, listener);
                } else if (holder.equals(playerID)) {
                    connected(listener, new Result(0, "Success"), playerID);
                } else {
                    // Held by someone else: the listener gets this player first and then the
                    // holder, e.g. [p1, p2].
                    connected(listener, new Result(196612, channelID + " is linked to another player"), playerID, holder);
                }
            }
        });
    }

    /**
     * Copies the IDs into a new ArrayList, so a call with no IDs passes an empty list rather than
     * null.
     */
    private void connected(Session.ConnectToChannelListener listener, Result result, String... playerIDs) {
        if (listener != null) {
            listener.onConnect(result, new ArrayList<String>(Arrays.asList(playerIDs)));
        }
    }
}
