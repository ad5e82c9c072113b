/*
 * Implements the email-authentication channel plug-in as a lazily created singleton that the core
 * session code drives through IChannel and IRequest callbacks. checkConfiguration reads clientId,
 * and onCreatedSession then builds EmailAuthAPI with it and restores the token fields persisted in
 * ChannelDataManager and EmailAuthDataManager. Until that happens, signIn, autoSignIn, signOut,
 * execute, getToken and getValues all report that the plug-in is not initialized. signIn and
 * autoSignIn need a game token and a locally valid EmailAuthToken, and they wipe the in-memory and
 * stored token when the check fails. signIn then hands off to a player lookup, while autoSignIn
 * waits for a server refresh reply. signOut clears the token, setChannel sends the stored channel
 * token to ChannelNetwork, and the lifecycle hooks do nothing.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailAuthImpl implements IChannel, IRequest {
    private static final String TAG = EmailAuthImpl.class.getName();
    /**
     * isNewVersion stores this string and compares it on each signIn and autoSignIn, so changing
     * it makes the next such call send one new-version log.
     */
    private static final String VERSION = "1.0.1.4104.12";

    private static final String EMAIL_AUTH_CLIENT_ID = "com.zalvovan.emailauth.ClientId";
    /**
     * Filled by checkConfiguration from Utils.getMetaDataString under EMAIL_AUTH_CLIENT_ID and
     * passed to EmailAuthAPI in onCreatedSession; it stays null if no application context existed
     * at check time.
     */
    private String clientId;

    /**
     * Null until onCreatedSession runs with a non-null application context; signIn, autoSignIn,
     * signOut, execute, getToken and getValues test it first.
     */
    private EmailAuthAPI emailAuthAPI;

    private EmailAuthImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] EmailAuth : " + VERSION);
    }

    /**
     * The JVM initializes this holder class on the first getInstance call, so exactly one instance
     * is created lazily without explicit locking.
     */
    private static class EmailAuthImplHolder {
        static final EmailAuthImpl instance = new EmailAuthImpl();
    }

    public static EmailAuthImpl getInstance() {
        return EmailAuthImplHolder.instance;
    }

    ////////////////////////////////////////////// IChannel
    @Override
    public String getName() {
        return "EmailAuth";
    }

    @Override
    public String getCode() {
        return "20";
    }

    @Override
    public String getIdKey() {
        return "mailUserKey";
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    @Override
    public boolean checkConfiguration() {
        // Returns true even when no client ID is found, so a missing value only produces a
        // warning; it is read here so onCreatedSession can use it.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            clientId = Utils.getMetaDataString(context, EMAIL_AUTH_CLIENT_ID);
        }
        if (TextUtils.isEmpty(clientId)) {
            Log.w(TAG, EMAIL_AUTH_CLIENT_ID + "is null or empty");
        }

        return true;
    }

    @Override
    public void print() {
        // Not supported
    }

    @Override
    public void initialize() {
        // Not supported
    }

    @Override
    public void signIn(Session.ConnectToChannelListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            // isNewVersion also writes VERSION to storage, so the version log goes out only on the
            // first call after the stored value differs.
            if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
                EmailAuthLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
            }
        }

        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(65538, -2002001, "EmailAuth is not initialized");
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        // A channel sign-in needs an existing game session; without a game token the listener gets
        // an error and an empty player list.
        String token = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(token)) {
            if (listener != null) {
                Result result = new Result(196609, -2002002, "not authenticated");
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        // A locally expired or malformed token is wiped in memory and in both stores, so a later
        // onCreatedSession cannot restore it.
        if (!emailAuthAPI.getToken().isSessionValid()) {
            // reset EmailAuth Token
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";

            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");

            EmailAuthDataManager.setExpiresIn(context, 0);

            if (listener != null) {
                Result result = new Result(196609, -2002104, "not authenticated EmailAuth");
                listener.onConnect(result, new ArrayList<>());
            }
            return;
        }

        String accessToken = emailAuthAPI.getToken().accessToken;
        long expiresIn = emailAuthAPI.getToken().expiresIn;
        String userKey = emailAuthAPI.getToken().userKey;

        // The valid token is written back before the lookup so the stored and in-memory copies
        // agree.
        ChannelDataManager.setChannelToken(context, getName(), accessToken);
        ChannelDataManager.setConnectedChannelID(context, getName(), userKey);

        EmailAuthDataManager.setExpiresIn(context, expiresIn);

        // The listener is passed along, so the final sign-in result comes from ChannelManager's
        // player lookup rather than from this method.
        ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userKey, listener);
    }

    ////////////////////////////////////////////// Channel Event API
    @Override
    public void autoSignIn(Session.ChannelSignInListener listener) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            if (isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
                EmailAuthLog.sendNewVersion(getName(), VERSION, ConfigurationImpl.getInstance().getGameCode());
            }
        }

        // Each exit of autoSignIn, including those in the callback below, logs through
        // EmailAuthLog.autoSignIn with the same code given to the listener, or 0 on success.
        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(65538, -2003001, "EmailAuth is not initialized");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003001);
            return;
        }

        String token = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(token)) {
            if (listener != null) { // channel => session
                Result result = new Result(196609, -2003002, "not authenticated");
                listener.onChannelSignIn(result, getName());
            }
            EmailAuthLog.autoSignIn(-2003002);
            return;
        }

        // Same local check as signIn: an invalid token is cleared and never sent to the server.
        if (!emailAuthAPI.getToken().isSessionValid()) {
            // reset EmailAuth Token
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0;
            emailAuthAPI.getToken().userKey = "";

            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");

            EmailAuthDataManager.setExpiresIn(context, 0);

            if (listener != null) {
                Result result = new Result(196609, -2003104, "not authenticated EmailAuth");
                listener.onChannelSignIn(result, getName()); // channel => session
            }
            EmailAuthLog.autoSignIn(-2003104);
            return;
        }

        // The server checks the stored access token. Only its reply decides success.
        Map<String, Object> params = new HashMap<>();
        params.put("accessToken", emailAuthAPI.getToken().accessToken);

        Request request = new Request();
        request.action = EmailAuth.REFRESH_ACCESS_TOKEN;
        request.params = params;
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                // A null response is reported as an error but leaves the stored token untouched.
                if (response == null) {
                    if (listener != null) {
                        Result result = new Result(65537, -2003102, "response is null");
                        listener.onChannelSignIn(result, getName());
                    }
                    EmailAuthLog.autoSignIn(-2003102);
                    return;
                }

                if (response.resultCode == 0) { // success
                    // The response's fields are not read; what gets persisted is whatever
                    // getToken() holds when the callback runs.
                    String accessToken = emailAuthAPI.getToken().accessToken;
                    long expiresIn = emailAuthAPI.getToken().expiresIn;
                    String userKey = emailAuthAPI.getToken().userKey;

                    // This context exists only in the success branch; the failure branches below
                    // use the context captured when autoSignIn started.
                    Context context = ActivityManager.getInstance().getApplicationContext();

                    ChannelDataManager.setChannelToken(context, getName(), accessToken);
                    ChannelDataManager.setConnectedChannelID(context, getName(), userKey);

                    EmailAuthDataManager.setExpiresIn(context, expiresIn);
                    if (listener != null) {
                        Result result = new Result(0, "Success");
                        listener.onChannelSignIn(result, getName()); // channel => session
                    }
                    EmailAuthLog.autoSignIn(response.resultCode);

                } else {
                    // These server codes and the two below clear the token, so the next autoSignIn
                    // fails locally without a request; any other failure code keeps the token.
                    if (response.resultCode == 20000
                            || response.resultCode == 20007
                            || response.resultCode == 30000) {
                        // reset EmailAuth Token
                        emailAuthAPI.getToken().accessToken = "";
                        emailAuthAPI.getToken().expiresIn = 0;
                        emailAuthAPI.getToken().userKey = "";

                        ChannelDataManager.setChannelToken(context, getName(), "");
                        ChannelDataManager.setConnectedChannelID(context, getName(), "");

                        EmailAuthDataManager.setExpiresIn(context, 0);

                    } else if (response.resultCode == -2016104
                            || response.resultCode == -2016111) {
                        // reset EmailAuth Token
                        emailAuthAPI.getToken().accessToken = "";
                        emailAuthAPI.getToken().expiresIn = 0;
                        emailAuthAPI.getToken().userKey = "";

                        ChannelDataManager.setChannelToken(context, getName(), "");
                        ChannelDataManager.setConnectedChannelID(context, getName(), "");

                        EmailAuthDataManager.setExpiresIn(context, 0);
                    }

                    // For failures the server's result code and message are passed through
                    // unchanged to the listener and the log.
                    if (listener != null) {
                        Result result = new Result("NETMARBLES_DOMAIN", 65538, response.resultCode, response.resultMessage);
                        listener.onChannelSignIn(result, getName()); // channel => session
                    }
                    EmailAuthLog.autoSignIn(response.resultCode);
                }
            }
        };

        Executor executor = new Executor(request, emailAuthAPI);
        // Only a return of 1 leaves reporting to the callback; -1 and -2 map to the
        // not-initialized and null-request results, and any other value becomes -2003005 with the
        // raw number in the message.
        int result = executor.execute();
        if (result != 1) {
            if (result == -1) {
                if (listener != null) {
                    Result resultObject = new Result(65538, -2003001, "EmailAuth is not initialized");
                    listener.onChannelSignIn(resultObject, getName());
                }
                EmailAuthLog.autoSignIn(-2003001);
            } else if (result == -2) {
                if (listener != null) {
                    Result resultObject = new Result(196610, -2003103, "request is null");
                    listener.onChannelSignIn(resultObject, getName());
                }
                EmailAuthLog.autoSignIn(-2003103);
            } else {
                if (listener != null) {
                    Result resultObject = new Result(65537, -2003005, "execute failure: " + result);
                    listener.onChannelSignIn(resultObject, getName());
                }
                EmailAuthLog.autoSignIn(-2003005);
            }
        }
    }

    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {
        // With no API the stored token is left as is; otherwise sign-out always clears it and
        // reports success.
        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(65538, -2004001, "EmailAuth is not initialized");
                listener.onDisconnect(result);
            }
            return;
        }

        // reset EmailAuth Token
        emailAuthAPI.getToken().accessToken = "";
        emailAuthAPI.getToken().expiresIn = 0;
        emailAuthAPI.getToken().userKey = "";

        Context context = ActivityManager.getInstance().getApplicationContext();

        // Unlike the resets in signIn and autoSignIn, the stores receive null here rather than an
        // empty string.
        ChannelDataManager.setChannelToken(context, getName(), null);
        ChannelDataManager.setConnectedChannelID(context, getName(), null);

        EmailAuthDataManager.setExpiresIn(context, 0);

        if (listener != null) {
            Result result = new Result(0, 0, "Success");
            listener.onDisconnect(result);
        }
    }

    /**
     * Returns -1 when uninitialized, the same value autoSignIn maps to its not-initialized result.
     */
    public int execute(Request request) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.execute(request);
        } else {
            Log.e(TAG, "execute: EmailAuth is not initialized");
            return -1;
        }
    }

    public EmailAuthToken getToken() {
        if (emailAuthAPI != null) {
            // When uninitialized, the fallback below is a new EmailAuthToken tied to no state, so
            // its isSessionValid is false and changes to it are lost.
            return emailAuthAPI.getToken();
        } else {
            Log.e(TAG, "execute: EmailAuth is not initialized");
            return new EmailAuthToken();
        }
    }

    public Map<String, Object> getValues(Set<String> keys) {
        if (emailAuthAPI != null) {
            // When uninitialized this returns an empty map rather than null.
            return emailAuthAPI.getValues(keys);
        } else {
            Log.e(TAG, "getValues: EmailAuth is not initialized");
            return new HashMap<>();
        }
    }

    @Override
    public void setChannel(String playerID, String targetPlayerID, String gameToken, Session.ConnectToChannelListener connectToChannelListener) {
        Context context = ActivityManager.getInstance().getApplicationContext();

        // The access token last persisted by signIn, autoSignIn or signOut is sent as the
        // channelAccessToken header.
        String channelAccessToken = ChannelDataManager.getChannelToken(context, getName());

        Map<String, String> headers = new HashMap<>();
        headers.put("channelAccessToken", channelAccessToken);

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // A failed transport result reaches the listener unchanged; only a successful one
                // is parsed, and only a body resultCode of 200 counts as success.
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int resultCode = jsonObject.getInt("resultCode");
                        String resultMessage = jsonObject.getString("resultMessage");
                        int errorCode = jsonObject.getInt("errorCode");
                        if (resultCode == 200) { // success
                            result = new Result(0, "Success");
                        } else {
                            String message = "Zalvovan Auth Server" + " errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage;
                            result = new Result(65538, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Missing keys or malformed JSON in the body also turn into an error
                        // result here.
                        result = new Result(196613, e.getMessage());
                    }
                }

                // The listener always gets an empty player list, whatever the outcome.
                if (connectToChannelListener != null) {
                    connectToChannelListener.onConnect(result, new ArrayList<>());
                }
            }
        };

        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        // The Android ID is sent alongside the session's own device key.
        String nmDeviceKey = Utils.getAndroidID(context);

        ChannelNetwork.setChannel(headers, authUrl, getCode(), gameToken, gameCode, playerID, deviceKey,
                targetPlayerID, nmDeviceKey, httpAsyncTaskListener);
    }

    @Override
    public void onResume() {
        // Not supported
    }

    @Override
    public void onPause() {
        // Not supported
    }

    @Override
    public void onStop() {
        // Not supported
    }

    @Override
    public void onDestroy() {
        // Not supported
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Not supported
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Not supported
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Not supported
    }

    @Override
    public void onCreatedSession() {
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        if (applicationContext != null) {
            // Uses the clientId read by checkConfiguration; if that has not run yet, clientId is
            // still null here.
            emailAuthAPI = new EmailAuthAPI(applicationContext, clientId);

            String token = ChannelDataManager.getChannelToken(applicationContext, getName());
            String userKey = ChannelDataManager.getConnectedChannelID(applicationContext, getName());
            long expiresIn = EmailAuthDataManager.getExpiresIn(applicationContext);

            EmailAuthToken emailAuthToken = emailAuthAPI.getToken();
            // Stored values replace the defaults only when present. Null strings and a
            // non-positive expiry leave empty fields, which isSessionValid rejects.
            if (token != null) {
                emailAuthToken.accessToken = token;
            }
            if (userKey != null) {
                emailAuthToken.userKey = userKey;
            }
            if (expiresIn > 0) {
                emailAuthToken.expiresIn = expiresIn;
            }
        } else {
            Log.w(TAG, "EmailAuth initialize failure: applicationContext is null");
        }
    }

    @Override
    public void onInitializedSession() {
        // Not supported
    }

    @Override
    public void onSignedSession() {
        // Not supported
    }

    @Override
    public void onUpdatedSession(int type) {
        // Not supported
    }

    ////////////////////////////////////////////// Private

    private boolean isNewVersion(Context context) {
        // Returns true once per change: the stored version is overwritten at once, so the next
        // call with the same VERSION returns false.
        boolean isNewVersion = false;
        String storageVersion = EmailAuthDataManager.getVersion(context);
        if (!storageVersion.equals(EmailAuthImpl.VERSION)) {
            EmailAuthDataManager.setVersion(context, EmailAuthImpl.VERSION);
            isNewVersion = true;
        }

        return isNewVersion;
    }
}
