package com.zalvovan.plugin;

import com.zalvovan.Session;

/**
 * A sign-in channel as the session drives it: its identity, the session's events and the
 * channel's sign-in, auto sign-in, sign-out and link to a player.
 */
public interface IChannel {
    String getName();

    String getCode();

    String getIdKey();

    boolean provideOption();

    boolean provideCancelOption();

    boolean checkConfiguration();

    void print();

    void initialize();

    void signIn(Session.ConnectToChannelListener listener);

    void autoSignIn(Session.ChannelSignInListener listener);

    void signOut(Session.DisconnectFromChannelListener listener);

    void setChannel(String playerID, String targetPlayerID, String gameToken, Session.ConnectToChannelListener listener);

    void onCreatedSession();

    void onInitializedSession();

    void onSignedSession();

    void onUpdatedSession(int type);
}
