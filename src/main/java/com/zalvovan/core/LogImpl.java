/*
 * Posts platform logs to the session's logUrl, with the player ID and the character ID last given
 * through Profile.setCharacterID. The outcome is only written to the debug log and never returned
 * to the caller.
 */
package com.zalvovan.core;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends platform logs to the session's log URL, with the player and the character ID.
 */
public class LogImpl {
    private static final String TAG = LogImpl.class.getName();
    private static final LogImpl instance = new LogImpl();

    private String characterID;

    public static LogImpl getInstance() {
        return instance;
    }

    public void setCharacterID(String characterID) {
        this.characterID = characterID;
    }

    public void sendPlatformLog(final int logId, final int logDetailId, Map<String, Object> logDesc) {
        String logUrl = SessionImpl.getInstance().getUrl("logUrl");
        // Until the session has a log URL, each log is dropped with a warning rather than queued.
        if (TextUtils.isEmpty(logUrl)) {
            Log.w(TAG, "sendPlatformLog: no log URL, log " + logId + "/" + logDetailId + " dropped");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("logId", String.valueOf(logId));
        params.put("logDetailId", String.valueOf(logDetailId));
        params.put("playerID", SessionImpl.getInstance().getPlayerID());
        params.put("characterID", characterID);
        // A null logDesc is sent as {}.
        params.put("logDesc", new JSONObject(logDesc == null ? new HashMap<String, Object>() : logDesc).toString());
        new HttpAsyncTask(logUrl, "POST").execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.d(TAG, "log " + logId + "/" + logDetailId + ": " + result.getCode());
            }
        });
    }
}
