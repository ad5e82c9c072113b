/*
 * Public entry points for starting a game session. createSession and signIn forward to
 * SessionImpl, and createSession must finish before signIn, as the example waits for each result
 * in turn. Channel connect and disconnect look the channel up in ChannelManager, which knows only
 * the EmailAuth channel and only after the session holds an activity. Any other name, or a call
 * made too early, is answered with 196610 at once and sends no request.
 */
package com.zalvovan;

import android.app.Activity;

import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's start: create the session, sign the device in, then connect or disconnect the
 * sign-in channels.
 */
public class Session {

    public interface CreateSessionListener {
        void onCreated(Result result);
    }

    public interface SignInListener {
        void onSignIn(Result result);
    }

    public interface ConnectToChannelListener {
        void onConnect(Result result, List<String> playerIDs);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channelName);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    /**
     * Asks the gate for the session's URLs and keys, then prepares every channel.
     */
    public static void createSession(Activity activity, CreateSessionListener listener) {
        Log.APICalled("void Session.createSession()", "");
        SessionImpl.getInstance().createSession(activity, listener);
    }

    /**
     * Signs the device in to the game server, then signs in each channel connected before.
     */
    public static void signIn(SignInListener listener) {
        Log.APICalled("void Session.signIn()", "");
        SessionImpl.getInstance().signIn(listener);
    }

    public static void connectToChannel(String channelName, ConnectToChannelListener listener) {
        Log.APICalled("void Session.connectToChannel()", "channelName: " + channelName);
        IChannel channel = ChannelManager.getInstance().getChannel(channelName);
        if (channel == null) {
            if (listener != null) {
                // The player ID list is empty but not null, so a listener can read it without a
                // null check.
                listener.onConnect(new Result(196610, channelName + " is not initialized"), new ArrayList<String>());
            }
            return;
        }
        channel.signIn(listener);
    }

    public static void disconnectFromChannel(String channelName, DisconnectFromChannelListener listener) {
        Log.APICalled("void Session.disconnectFromChannel()", "channelName: " + channelName);
        IChannel channel = ChannelManager.getInstance().getChannel(channelName);
        if (channel == null) {
            if (listener != null) {
                // Same 196610 answer as for a failed connect, without the list of player IDs.
                listener.onDisconnect(new Result(196610, channelName + " is not initialized"));
            }
            return;
        }
        channel.signOut(listener);
    }
}
