/*
 * Acts as the email sign-in channel plug-in: a single shared instance that signs players in,
 * restores and clears their stored email credentials, and links a player to this channel on the
 * auth server. checkConfiguration reads the client id from manifest meta-data, and
 * onCreatedSession then builds the EmailAuthAPI with that id and loads the persisted token into
 * it. So checkConfiguration must run first, or the API is built with a null client id.
 * onSignedSession hands the game token to the API. signIn and autoSignIn wrap a Request and
 * Callback in an Executor, and on success they write the API's token fields to ChannelDataManager
 * and EmailAuthDataManager. signOut clears that state, and onDeepLink lets dialog and web
 * callbacks close the dialog or report a cancel.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvovan.EmailAuth;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.emailauth.uiview.EmailAuthDialog;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the channel, request and deep-link plug-in contracts in one object, reached only
 * through getInstance because the constructor is private.
 */
public class EmailAuthV2Impl implements IChannel, IRequest, IDeepLink {

    /**
     * string value of {@link EmailAuthV2Impl}.
     */
    private static final String TAG = EmailAuthV2Impl.class.getName();
    /**
     * version of {@link EmailAuthV2Impl}.
     */
    public static final String VERSION = "1.1.0.4104.13";
    /**
     * meta-data key of the client id
     */
    private static final String EMAIL_AUTH_CLIENT_ID = "com.zalvovan.emailauth.ClientId";
    /**
     * Filled by checkConfiguration and handed to the EmailAuthAPI constructor in onCreatedSession.
     * It stays null if the application context was null when checkConfiguration ran.
     */
    private String clientId;
    /**
     * Created only in onCreatedSession when a context exists. Every entry point tests it for null
     * and reports a "not initialized" result instead of proceeding.
     */
    private EmailAuthAPI emailAuthAPI;
    /**
     * Supplied from outside through setEmailAuthDialog. Its only use here is being dismissed when
     * a "/close" deep link arrives.
     */
    private EmailAuthDialog emailAuthDialog;
    /**
     * Supplied through setEmailAuthViewListener. A "/callback" deep link hands it a synthetic
     * cancel response.
     */
    private Executor.EmailAuthViewListener savedListener;

    @Override
    public String getName() {
        return "EmailAuth";
    }

    @Override
    public String getCode() {
        // This code is passed to ChannelNetwork.setChannel to identify the channel to the auth
        // server.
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
        // The client id is read only when a context is available, so a null context leaves any
        // earlier value in place.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            clientId = Utils.getMetaDataString(context, EMAIL_AUTH_CLIENT_ID);
        }

        if (TextUtils.isEmpty(clientId)) {
            Log.w(TAG, EMAIL_AUTH_CLIENT_ID + "is null or empty");
        }

        // Returns true even when the client id is missing or empty; that case only produces a
        // warning, so the plug-in still counts as configured.
        return true;
    }

    @Override
    public void print() {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void signIn(final Session.ConnectToChannelListener listener) {
        // isNewVersion also stores VERSION, so the version report is sent once after the stored
        // value changes. Whichever of signIn or autoSignIn runs first sends it, and later calls of
        // either find the versions equal and skip it.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            EmailAuthLog.sendNewVersion("EmailAuth", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        // A null API means onCreatedSession has not run or had no context. The listener gets an
        // empty list and no network work is done.
        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(65538,
                        -2002001,
                        "EmailAuth is not initialized");
                listener.onConnect(result, new ArrayList<>());
            }

            return;
        }

        final String gameToken = SessionImpl.getInstance().getGameToken();
        // A game token is required before an email sign-in; it is empty until the main session has
        // signed in.
        if (TextUtils.isEmpty(gameToken)) {
            if (listener != null) {
                Result result = new Result(196609,
                        -2002002,
                        "not authenticated");
                listener.onConnect(result, new ArrayList<>());
            }

            return;
        }

        Request request = new Request();
        request.action = EmailAuth.AUTHENTICATE;
        // The executor calls this callback once the request completes. Success and failure both
        // end by calling the listener exactly once.
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response == null) {
                    if (listener != null) {
                        Result result = new Result(65537,
                                -2002102,
                                "response is null");
                        listener.onConnect(result, new ArrayList<>());
                    }

                    return;
                }

                if (response.resultCode == 0) {
                    // The token is read from the API's own token object, not from the response, so
                    // the API must have updated it before resultCode 0 is delivered.
                    String accessToken = emailAuthAPI.getToken().accessToken;
                    String userKey = emailAuthAPI.getToken().userKey;
                    long expiresIn = emailAuthAPI.getToken().expiresIn;

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    // The token, user key and expiry are persisted before the player lookup, so
                    // onCreatedSession can restore them on a later launch.
                    ChannelDataManager.setChannelToken(context, getName(), accessToken);
                    ChannelDataManager.setConnectedChannelID(context, getName(), userKey);
                    EmailAuthDataManager.setExpiresIn(context, expiresIn);

                    // The listener is handed on, so ChannelManager, not this class, reports the
                    // final outcome of a successful sign-in.
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(
                            getName(), userKey, listener);
                } else {
                    if (listener != null) {
                        // Server failures keep the server's own resultCode and resultMessage
                        // inside the result, with the fixed error code 65538.
                        Result result = new Result("NETMARBLES_DOMAIN",
                                65538,
                                response.resultCode,
                                response.resultMessage);
                        listener.onConnect(result, new ArrayList<>());
                    }
                }
            }
        };

        Executor executor = new Executor(request, emailAuthAPI);
        // A return of 1 means the request started and the callback will report. Every other value
        // is reported here instead: -1 and -2 get their own detail codes, and any other value,
        // such as 0 or -3, is reported as a generic failure with that value in the message.
        int ret = executor.execute();
        if (ret != 1) {
            if (ret == -1) {
                if (listener != null) {
                    Result result = new Result(65538,
                            -2002001,
                            "EmailAuth is not initialized");
                    listener.onConnect(result, new ArrayList<>());
                }
            } else if (ret == -2) {
                if (listener != null) {
                    Result result = new Result(196610,
                            -2002103,
                            "request is null");
                    listener.onConnect(result, new ArrayList<>());
                }
            } else {
                if (listener != null) {
                    Result result = new Result(65537,
                            -2002005,
                            "execute failure: " + ret);
                    listener.onConnect(result, new ArrayList<>());
                }
            }
        }
    }

    @Override
    public void autoSignIn(Session.ChannelSignInListener listener) {
        // Mirrors signIn but uses -2003xxx detail codes. Every exit also records its code through
        // EmailAuthLog.autoSignIn, and the listener receives the channel name.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null && isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
            EmailAuthLog.sendNewVersion("EmailAuth", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }

        if (emailAuthAPI == null) {
            Result result = new Result(65538,
                    -2003001,
                    "EmailAuth is not initialized");
            // Here the failure is logged before the listener is called, while the other branches
            // call the listener first and log afterwards.
            EmailAuthLog.autoSignIn(result.getDetailCode());

            if (listener != null) {
                listener.onChannelSignIn(result, getName());
            }

            return;
        }

        String gameToken = SessionImpl.getInstance().getGameToken();
        if (TextUtils.isEmpty(gameToken)) {
            if (listener != null) {
                Result result = new Result(196609,
                        -2003002,
                        "not authenticated");
                listener.onChannelSignIn(result, getName());
            }

            EmailAuthLog.autoSignIn(-2003002);
            return;
        }

        // A stored token that the API reports as not valid ends auto sign-in locally: no request
        // is sent, the user is told, and all saved email credentials are wiped.
        if (emailAuthAPI.getToken().isSessionValid() == false) {
            if (context != null) {
                // Show Toast
                String emailAddress = EmailAuthDataManager.getEmailAddress(context);
                // The toast text is the saved email address, a line break, and a string resource
                // looked up by name and resolved through the current activity.
                String message = ActivityManager.getInstance().getActivity().
                        getString(Utils.getStringId(context, "nm_email_auth_auto_signin_fail_message"));
                Toast.makeText(context, emailAddress + "\n" + message, Toast.LENGTH_LONG).show();
            }

            // The token is cleared both in memory and in storage with empty strings.
            // onCreatedSession copies any non-null stored value, so the next launch restores these
            // empty values.
            emailAuthAPI.getToken().accessToken = "";
            emailAuthAPI.getToken().expiresIn = 0L;
            emailAuthAPI.getToken().userKey = "";
            ChannelDataManager.setChannelToken(context, getName(), "");
            ChannelDataManager.setConnectedChannelID(context, getName(), "");
            EmailAuthDataManager.setExpiresIn(context, 0L);
            EmailAuthDataManager.setEmailAddress(context, "");
            EmailAuthDataManager.setRefreshToken(context, "");

            if (listener != null) {
                Result result = new Result(196609,
                        -2003104,
                        "not authenticated EmailAuth");
                listener.onChannelSignIn(result, getName());
            }

            EmailAuthLog.autoSignIn(-2003104);
            return;
        }

        Request request = new Request();
        request.action = 99;
        // Same callback shape as in signIn, but a successful result is reported directly with
        // Result(0, "Success") instead of fetching player info.
        request.callback = new Callback() {
            @Override
            public void onReceived(Response response) {
                if (response == null) {
                    if (listener != null) {
                        Result result = new Result(65537,
                                -2003102,
                                "response is null");
                        listener.onChannelSignIn(result, getName());
                    }

                    EmailAuthLog.autoSignIn(-2003102);
                    return;
                }

                if (response.resultCode == 0) {
                    String accessToken = emailAuthAPI.getToken().accessToken;
                    long expiresIn = emailAuthAPI.getToken().expiresIn;
                    String userKey = emailAuthAPI.getToken().userKey;

                    Context context = ActivityManager.getInstance().getApplicationContext();
                    ChannelDataManager.setChannelToken(context, getName(), accessToken);
                    ChannelDataManager.setConnectedChannelID(context, getName(), userKey);
                    EmailAuthDataManager.setExpiresIn(context, expiresIn);

                    if (listener != null) {
                        Result result = new Result(0, "Success");
                        listener.onChannelSignIn(result, getName());
                    }

                    // On success response.resultCode is 0, so the logged value is 0.
                    EmailAuthLog.autoSignIn(response.resultCode);
                } else {
                    // Every non-zero server result shows the failure toast, whether or not the
                    // credentials are then cleared.
                    if (context != null) {
                        // Show Toast
                        String emailAddress = EmailAuthDataManager.getEmailAddress(context);
                        String message = ActivityManager.getInstance().getActivity().
                                getString(Utils.getStringId(context, "nm_email_auth_auto_signin_fail_message"));
                        Toast.makeText(context, emailAddress + "\n" + message, Toast.LENGTH_LONG).show();
                    }

                    // Only these four codes wipe the saved credentials. For example, 4002 clears
                    // the token and refresh token, while any other failure code keeps them, so a
                    // later autoSignIn can try the same token again.
                    if (response.resultCode == 4001 || response.resultCode == 4002 || response.resultCode == 4003 || response.resultCode == 3005) {
                        emailAuthAPI.getToken().accessToken = "";
                        emailAuthAPI.getToken().expiresIn = 0L;
                        emailAuthAPI.getToken().userKey = "";
                        ChannelDataManager.setChannelToken(context, getName(), "");
                        ChannelDataManager.setConnectedChannelID(context, getName(), "");
                        EmailAuthDataManager.setExpiresIn(context, 0L);
                        EmailAuthDataManager.setEmailAddress(context, "");
                        EmailAuthDataManager.setRefreshToken(context, "");
                    }

                    if (listener != null) {
                        Result result = new Result("NETMARBLES_DOMAIN",
                                65538,
                                response.resultCode,
                                response.resultMessage);
                        listener.onChannelSignIn(result, getName());
                    }

                    EmailAuthLog.autoSignIn(response.resultCode);
                }
            }
        };

        Executor executor = new Executor(request, emailAuthAPI);
        // The executor outcome is mapped as in signIn, but with -2003xxx codes, and each non-1
        // outcome is also logged.
        int ret = executor.execute();
        if (ret != 1) {
            if (ret == -1) {
                if (listener != null) {
                    Result result = new Result(65538,
                            -2003001,
                            "EmailAuth is not initialized");
                    listener.onChannelSignIn(result, getName());
                }

                EmailAuthLog.autoSignIn(-2003001);
            } else if (ret == -2) {
                if (listener != null) {
                    Result result = new Result(196610,
                            -2003103,
                            "request is null");
                    listener.onChannelSignIn(result, getName());
                }

                EmailAuthLog.autoSignIn(-2003103);
            } else {
                if (listener != null) {
                    Result result = new Result(65537,
                            -2003005,
                            "execute failure: " + ret);
                    listener.onChannelSignIn(result, getName());
                }

                EmailAuthLog.autoSignIn(-2003005);
            }
        }
    }

    @Override
    public void signOut(Session.DisconnectFromChannelListener listener) {
        // Sign-out sends no network request. Apart from this not-initialized case it always
        // reports success, synchronously.
        if (emailAuthAPI == null) {
            if (listener != null) {
                Result result = new Result(65538,
                        -2004001,
                        "EmailAuth is not initialized");
                listener.onDisconnect(result);
            }

            return;
        }

        // The in-memory token is emptied first, so an API request made afterwards in this process
        // sees no access token.
        emailAuthAPI.getToken().accessToken = "";
        emailAuthAPI.getToken().expiresIn = 0L;
        emailAuthAPI.getToken().userKey = "";

        Context context = ActivityManager.getInstance().getApplicationContext();
        // Unlike autoSignIn, the stored values are set to null. onCreatedSession skips null
        // values, so the next launch keeps the API's default token fields.
        ChannelDataManager.setChannelToken(context, getName(), null);
        ChannelDataManager.setConnectedChannelID(context, getName(), null);
        EmailAuthDataManager.setExpiresIn(context, 0L);
        EmailAuthDataManager.setEmailAddress(context, null);
        EmailAuthDataManager.setRefreshToken(context, null);

        if (listener != null) {
            Result result = new Result(0, 0, "Success");
            listener.onDisconnect(result);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Forwards to the API and returns its result. When the API is missing it returns -1, the same
     * value signIn and autoSignIn treat as "not initialized".
     */
    public int execute(Request request) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.execute(request);
        } else {
            Log.e(TAG, "execute: EmailAuth is not initialized");
        }

        return -1;
    }

    public EmailAuthToken getToken() {
        if (emailAuthAPI != null) {
            return emailAuthAPI.getToken();
        } else {
            Log.e(TAG, "execute: EmailAuth is not initialized");
        }

        // When the API is missing, a fresh empty token is returned, so changes made to it are not
        // kept anywhere.
        return new EmailAuthToken();
    }

    public Map<String, Object> getValues(Set<String> keys) {
        if (emailAuthAPI != null) {
            return emailAuthAPI.getValues(keys);
        } else {
            Log.e(TAG, "getValues: EmailAuth is not initialized");
        }

        // Callers get an empty map rather than null when the API is missing.
        return new HashMap<String, Object>();
    }

    /**
     * checks new version and stores the current one if it changed
     * @param context {@link Context}
     * @return true if the stored version differs from the current one
     */
    private boolean isNewVersion(Context context) {
        boolean isNewVersion = false;

        // The stored version is compared with equals and overwritten when different, which is what
        // makes this method report a change only once.
        String prevVersion = EmailAuthDataManager.getVersion(context);

        if (!prevVersion.equals(VERSION)) {
            isNewVersion = true;

            EmailAuthDataManager.setVersion(context, VERSION);
        }

        return isNewVersion;
    }

    /**
     * default constructor
     */
    private EmailAuthV2Impl() {
        // Runs once, when the holder class first creates the instance, and logs the plug-in
        // version.
        android.util.Log.i(TAG, "[Plug-in Version] EmailAuth : " + VERSION);
    }

    @Override
    public void onCreatedSession() {
        // Builds the API with the clientId from checkConfiguration, then copies the persisted
        // access token, user key and expiry into the API's token. Restoring here is what lets
        // autoSignIn check isSessionValid without a new sign-in.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            emailAuthAPI = new EmailAuthAPI(context, clientId);

            String accessToken = ChannelDataManager.getChannelToken(context, getName());
            String userKey = ChannelDataManager.getConnectedChannelID(context, getName());
            long expiresIn = EmailAuthDataManager.getExpiresIn(context);
            EmailAuthToken token = emailAuthAPI.getToken();
            if (accessToken != null) {
                token.accessToken = accessToken;
            }
            if (userKey != null) {
                token.userKey = userKey;
            }
            // An expiry of 0, as written by signOut and by failed auto sign-ins, is not copied, so
            // the token keeps its default expiry.
            if (expiresIn > 0) {
                token.expiresIn = expiresIn;
            }
        } else {
            Log.w(TAG, "EmailAuth initialize failure: applicationContext is null");
        }
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onSignedSession() {
        // Sends the game token to the API once the main session signs in. An empty token gives an
        // empty map, and a missing API means nothing is sent.
        Map<String, Object> values = new HashMap<String, Object>();
        String gameToken = SessionImpl.getInstance().getGameToken();
        if (!TextUtils.isEmpty(gameToken)) {
            values.put("gameToken", gameToken);
        }

        if (emailAuthAPI != null) {
            emailAuthAPI.setValues(values);
        }
    }

    @Override
    public void onUpdatedSession(int result) {
    }

    @Override
    public void onDeepLink(Uri uri) {
        Log.d(TAG, "onDeepLink: " + uri);
        if (uri == null) {
            Log.w(TAG, "onDeepLink: uri is null");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "path is null or empty.");
            return;
        }

        switch (path) {
            case "/close":
                // Closes the dialog only if one was registered; otherwise the link is ignored.
                if (emailAuthDialog != null) {
                    emailAuthDialog.dismiss();
                }
                break;
            case "/callback":
                // The saved listener receives a response with resultCode -1 and the message "user
                // cancel", so the waiting flow sees a non-zero result.
                if (savedListener != null) {
                    Response response = new Response();
                    response.resultCode = -1;
                    response.resultMessage = "user cancel";
                    savedListener.onResult(response);
                }
                break;
            default:
                Log.w(TAG, "undefined path.");
                break;
        }
    }

    /**
     * Sets {@link EmailAuthDialog}
     * @param emailAuthDialog EmailAuthDialog
     */
    public void setEmailAuthDialog(final EmailAuthDialog emailAuthDialog) {
        this.emailAuthDialog = emailAuthDialog;
    }

    /**
     * Sets {@link Executor.EmailAuthViewListener}
     * @param emailAuthViewListener {@link Executor.EmailAuthViewListener}
     */
    public void setEmailAuthViewListener(final Executor.EmailAuthViewListener emailAuthViewListener) {
        this.savedListener = emailAuthViewListener;
    }

    /**
     * Gets instance of EmailAuthV2Impl.
     * @return the object of EmailAuthV2Impl
     */
    public static EmailAuthV2Impl getInstance() { return EmailAuthV2ImplHolder.instance; }

    /**
     * The JVM creates this holder's field once, on the first getInstance call, so all callers
     * share one instance without explicit locking.
     */
    private static class EmailAuthV2ImplHolder {
        static final EmailAuthV2Impl instance = new EmailAuthV2Impl();
    }

    @Override
    public void setChannel(String playerID, String targetPlayerID, String gameToken, final Session.ConnectToChannelListener connectToChannelListener)
    {
        // Links the player to this channel on the auth server, sending the stored channel access
        // token as the "channelAccessToken" header.
        Context context = ActivityManager.getInstance().getApplicationContext();

        String accessToken = ChannelDataManager.getChannelToken(context, getName());

        Map<String, String> headers = new HashMap<>();
        headers.put("channelAccessToken", accessToken);

        HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener()
        {
            @Override
            public void onReceive(Result result, String response)
            {
                Result resultSetChannel;
                // A transport failure is passed on unchanged. On transport success the body must
                // hold resultCode, resultMessage and errorCode, and getInt or getString throws
                // JSONException if any is missing, even when resultCode would have been 200.
                if (result.isSuccess() == true) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int resultCode = jsonObject.getInt("resultCode");
                        String resultMessage = jsonObject.getString("resultMessage");
                        int errorCode = jsonObject.getInt("errorCode");

                        // Only resultCode 200 counts as success. Any other value becomes a 65538
                        // result whose message carries the server's errorCode, resultCode and
                        // resultMessage.
                        if (resultCode == 200) {
                            resultSetChannel = new Result(0, "Success");
                        } else {
                            resultSetChannel = new Result(65538,
                                    "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Unparseable or incomplete JSON becomes a 196613 result carrying the
                        // exception message.
                        resultSetChannel = new Result(196613,
                                e.getMessage());
                    }
                } else {
                    resultSetChannel = result;
                }

                if (connectToChannelListener != null) {
                    connectToChannelListener.onConnect(resultSetChannel, new ArrayList<>());
                }
            }
        };

        // The auth URL, game code, device key and Android ID are gathered when the call is made
        // and sent with getCode() and both player ids; the listener above receives the reply.
        String authURL = SessionImpl.getInstance().getUrl("authUrl");
        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String deviceId = Utils.getAndroidID(context);
        ChannelNetwork.setChannel(headers, authURL, getCode(), gameToken, gameCode, playerID,
                deviceKey, targetPlayerID, deviceId, httpAsyncTaskListener);
    }
}
