/*
 * Keeps the character ID in LogImpl so that later platform logs carry it. Sets and reads tags
 * through Kakao.call on the session's profileUrl, which adds the player ID and game token. The
 * server's JSON answer is turned into a plain list of tags.
 */
package com.zalvovan;

import com.zalvovan.core.LogImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player's character ID, which platform logs carry, and the tags that the game server keeps
 * per player or per character (profileUrl of the session).
 */
public class Profile {

    public interface SetTagListener {
        void onReceived(Result result);
    }

    public interface RequestMyTagListener {
        void onReceived(Result result, List<String> tagList);
    }

    /**
     * The ID is only kept in memory by LogImpl and is not sent anywhere by this call. Tags take
     * their own character ID argument and do not use this one.
     */
    public static void setCharacterID(String characterID) {
        Log.APICalled("void Profile.setCharacterID()", "characterID: " + characterID);
        LogImpl.getInstance().setCharacterID(characterID);
    }

    public static void setTag(String tag, SetTagListener listener) {
        // A null character ID sends the tag for the player rather than for a character.
        setTag(tag, null, listener);
    }

    public static void setTag(String tag, String characterID, final SetTagListener listener) {
        Log.APICalled("void Profile.setTag()", "tag: " + tag + ", characterID: " + characterID);
        Map<String, String> params = new HashMap<String, String>();
        params.put("tag", tag);
        params.put("characterID", characterID);
        Kakao.call("profileUrl", "/tag/set", params, new Kakao.Answer() {
            @Override
            public void onAnswer(Result result, JSONObject body) {
                if (listener != null) {
                    listener.onReceived(result);
                }
            }
        });
    }

    public static void requestMyTag(RequestMyTagListener listener) {
        requestMyTag(null, listener);
    }

    public static void requestMyTag(String characterID, final RequestMyTagListener listener) {
        Log.APICalled("void Profile.requestMyTag()", "characterID: " + characterID);
        Map<String, String> params = new HashMap<String, String>();
        params.put("characterID", characterID);
        Kakao.call("profileUrl", "/tag/get", params, new Kakao.Answer() {
            @Override
            public void onAnswer(Result result, JSONObject body) throws JSONException {
                // tagList stays null on failure. On success it is a new list in the server's
                // order, and it is empty when the server sends an empty array.
                List<String> tagList = null;
                if (body != null) {
                    // A missing tagList throws before the listener runs, so the listener hears
                    // only the resulting 196613 failure.
                    JSONArray tags = body.getJSONArray("tagList");
                    tagList = new ArrayList<String>();
                    for (int i = 0; i < tags.length(); i++) {
                        tagList.add(tags.getString(i));
                    }
                }
                if (listener != null) {
                    listener.onReceived(result, tagList);
                }
            }
        });
    }
}
