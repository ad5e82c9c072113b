/*
 * Holds the single, process-wide session state and builds it in two asynchronous steps.
 * createSession reads the gate URL from the manifest meta-data, fetches the gate's JSON and keeps
 * its urls map, country code and world, then tells each channel. signIn has to come after it,
 * because it needs the gate's authUrl; it posts the device keys to authUrl/device/signin and
 * stores the player ID, game token and cookies it gets back. Before the sign-in listener hears
 * success, the channels that have a stored connected channel ID auto sign in one at a time.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The session: the gate's URLs and keys, the country code, and the player, game token and
 * cookies that the device sign-in answers.
 */
public class SessionImpl {
    private static final String TAG = SessionImpl.class.getName();
    private static final String GATE_URL = "com.zalvovan.GateUrl";
    /**
     * Created eagerly, so every caller shares the same fields below.
     */
    private static final SessionImpl instance = new SessionImpl();

    /**
     * Replaced as a whole on each successful gate answer. Until then it is empty, so getUrl
     * returns null and signIn refuses with 196609.
     */
    private Map<String, String> urls = new HashMap<String, String>();
    private String countryCode;
    private String world;
    private String playerID;
    private String gameToken;
    /**
     * Replaced on each successful sign-in. It is an empty map when the answer has no cookies
     * object.
     */
    private Map<String, String> commonCookies = new HashMap<String, String>();

    public static SessionImpl getInstance() {
        return instance;
    }

    public String getUrl(String key) {
        return urls.get(key);
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getWorld() {
        return world;
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getGameToken() {
        return gameToken;
    }

    /**
     * Made once for this installation and kept.
     */
    public String getDeviceKey() {
        // With no application context there is nowhere to keep the key, so null is returned.
        // signIn would then send no deviceKey parameter, because HttpAsyncTask.encode drops null
        // values.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences("ZalvovanS.Session", Context.MODE_PRIVATE);
        String deviceKey = preferences.getString("DEVICE_KEY", null);
        if (deviceKey == null) {
            // Produces 32 hex characters: the UUID's 36-character form minus its four dashes.
            // commit writes before returning, so later calls read back this same key.
            deviceKey = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("DEVICE_KEY", deviceKey).commit();
        }
        return deviceKey;
    }

    public Map<String, String> getCommonCookies() {
        return commonCookies;
    }

    public void createSession(Activity activity, final Session.CreateSessionListener listener) {
        ActivityManager.getInstance().setActivity(activity);
        String gateUrl = Utils.getMetaDataString(activity.getApplicationContext(), GATE_URL);
        if (TextUtils.isEmpty(gateUrl)) {
            // When the gate URL is missing, the listener is answered at once on the caller's
            // thread and no request is made.
            answer(listener, new Result(196610, GATE_URL + " is not set"));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("zone", ConfigurationImpl.getInstance().getZone());
        params.put("market", ConfigurationImpl.getInstance().getMarket());
        // Parameters come from ConfigurationImpl; a null value is left out of the query string
        // rather than sent empty.
        new HttpAsyncTask(gateUrl, "GET").execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (!result.isSuccess()) {
                    answer(listener, result);
                    return;
                }
                try {
                    JSONObject gate = new JSONObject(response);
                    // getJSONObject throws when "urls" is absent or not an object, which answers
                    // 196613 and leaves the previous urls in place. countryCode and world fall
                    // back to null when their keys are missing.
                    urls = toStringMap(gate.getJSONObject("urls"));
                    countryCode = gate.optString("countryCode", null);
                    world = gate.optString("world", null);
                } catch (JSONException e) {
                    answer(listener, new Result(196613, e.getMessage()));
                    return;
                }

                // Channels are told only after the gate answer parsed. A false return from
                // checkConfiguration does not stop the loop or the success answer.
                for (IChannel channel : ChannelManager.getInstance().getChannels()) {
                    channel.checkConfiguration();
                    channel.onCreatedSession();
                }
                answer(listener, new Result(0, "Success"));
            }
        });
    }

    public void signIn(final Session.SignInListener listener) {
        final Context context = ActivityManager.getInstance().getApplicationContext();
        String authUrl = getUrl("authUrl");
        // authUrl is present only after a successful createSession, so this check also covers
        // calling signIn too early.
        if (context == null || TextUtils.isEmpty(authUrl)) {
            signedIn(listener, new Result(196609, "session is not created"));
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        params.put("deviceKey", getDeviceKey());
        params.put("nmDeviceKey", Utils.getAndroidID(context));
        new HttpAsyncTask(authUrl + "/device/signin", "POST").execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (!result.isSuccess()) {
                    signedIn(listener, result);
                    return;
                }
                try {
                    JSONObject answer = new JSONObject(response);
                    // playerID is assigned before gameToken is read. An answer that has playerID
                    // but no gameToken therefore answers 196613, with the new playerID already
                    // stored next to the previous token.
                    playerID = answer.getString("playerID");
                    gameToken = answer.getString("gameToken");
                    JSONObject cookies = answer.optJSONObject("cookies");
                    // A missing or non-object "cookies" value yields an empty map rather than an
                    // error.
                    commonCookies = toStringMap(cookies == null ? new JSONObject() : cookies);
                } catch (JSONException e) {
                    signedIn(listener, new Result(196613, e.getMessage()));
                    return;
                }

                List<IChannel> channels = ChannelManager.getInstance().getChannels();
                for (IChannel channel : channels) {
                    channel.onSignedSession();
                }
                // Starts the chain at index 0. The sign-in listener is answered only when the
                // chain reaches its end.
                autoSignIn(channels, 0, context, listener);
            }
        });
    }

    /**
     * Auto signs in the channels that have a connected channel ID stored, one after another, then
     * answers the session's sign-in.
     */
    private void autoSignIn(final List<IChannel> channels, final int index, final Context context,
                            final Session.SignInListener listener) {
        // End of the chain: with no channels, or once all are done, success is answered.
        if (index >= channels.size()) {
            signedIn(listener, new Result(0, "Success"));
            return;
        }
        IChannel channel = channels.get(index);
        // A channel with no stored connected ID is skipped at once, within the same call stack.
        if (TextUtils.isEmpty(ChannelDataManager.getConnectedChannelID(context, channel.getName()))) {
            autoSignIn(channels, index + 1, context, listener);
            return;
        }
        // The next channel starts only when this one calls back, and its result is only logged. A
        // failing channel never fails the sign-in, but a channel that never calls back leaves the
        // listener unanswered.
        channel.autoSignIn(new Session.ChannelSignInListener() {
            @Override
            public void onChannelSignIn(Result result, String channelName) {
                Log.i(TAG, "autoSignIn " + channelName + ": " + result.getCode() + " " + result.getMessage());
                autoSignIn(channels, index + 1, context, listener);
            }
        });
    }

    /**
     * Copies every key through getString. A JSONException propagates to the caller's catch, which
     * answers 196613.
     */
    private static Map<String, String> toStringMap(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }

    /**
     * A null listener is allowed; the result is then dropped.
     */
    private void signedIn(Session.SignInListener listener, Result result) {
        if (listener != null) {
            listener.onSignIn(result);
        }
    }

    private void answer(Session.CreateSessionListener listener, Result result) {
        if (listener != null) {
            listener.onCreated(result);
        }
    }
}
