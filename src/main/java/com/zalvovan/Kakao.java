/*
 * Sends Kakao requests for the signed-in player to the game server and turns the JSON answers into
 * profiles. Each public method logs its API call, fills a parameter map and hands it to call. call
 * adds the player ID and game token from SessionImpl, posts the map to the session's kakaoUrl and
 * reports back through an Answer. The body reaches the handler only when resultCode is 200, so
 * each handler treats a null body as a failure and passes null data on. Profile reuses call and
 * Answer with its own URL key.
 */
package com.zalvovan;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Kakao through the game server's Kakao URL (kakaoUrl of the session), as the signed-in player.
 */
public class Kakao {

    /**
     * One friend or player as the server describes them; every field is read once at construction
     * and never changes.
     */
    public static class KakaoProfile {
        private final String playerID;
        private final String kakaoID;
        private final String nickname;
        private final String profileImageURL;
        private final String hashedUserKey;
        private final boolean messageBlocked;
        private final String kakaoGameID;

        KakaoProfile(JSONObject json) {
            // isNull is true both for a missing key and for a JSON null, so either case gives a
            // Java null here rather than the text optString would return for a JSON null.
            playerID = json.isNull("playerId") ? null : json.optString("playerId");
            kakaoID = json.optString("kakaoId", null);
            nickname = json.optString("nickname", null);
            profileImageURL = json.optString("profileImageURL", null);
            hashedUserKey = json.optString("hashedUserKey", null);
            // optBoolean gives false when the key is missing.
            messageBlocked = json.optBoolean("messageBlocked");
            kakaoGameID = json.optString("kakaoGameId", null);
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getKakaoID() {
            return kakaoID;
        }

        public String getNickname() {
            return nickname;
        }

        public String getProfileImageURL() {
            return profileImageURL;
        }

        public String getHashedUserKey() {
            return hashedUserKey;
        }

        public boolean getMessageBlocked() {
            return messageBlocked;
        }

        public String getKakaoGameID() {
            return kakaoGameID;
        }
    }

    public interface RequestMyProfileListener {
        void onReceived(Result result, KakaoProfile kakaoProfile);
    }

    public interface RequestFriendsListener {
        void onReceived(Result result, List<KakaoProfile> appFriendProfileList, List<KakaoProfile> nonAppFriendProfileList);
    }

    public interface SendMessageListener {
        void onSend(Result result);
    }

    public interface PostStoryListener {
        void onPost(Result result);
    }

    public interface UnregisterListener {
        void onUnregister(Result result);
    }

    public interface RequestTalkProfileListener {
        void onReceived(Result result, KakaoProfile kakaoProfile);
    }

    /**
     * Called once per request with the outcome. body is the parsed answer on success and null
     * otherwise; a JSONException thrown here is turned into a 196613 failure by answer.
     */
    interface Answer {
        void onAnswer(Result result, JSONObject body) throws JSONException;
    }

    public static void requestMyProfile(final RequestMyProfileListener listener) {
        Log.APICalled("void Kakao.requestMyProfile()", "");
        call("kakaoUrl", "/kakao/me", new HashMap<String, String>(), new Answer() {
            @Override
            public void onAnswer(Result result, JSONObject body) throws JSONException {
                if (listener != null) {
                    // A null body means failure, so no profile is built. On success a missing
                    // profile object throws before the listener runs, so the listener then hears
                    // only a 196613 failure.
                    listener.onReceived(result, body == null ? null : new KakaoProfile(body.getJSONObject("profile")));
                }
            }
        });
    }

    public static void requestFriends(final RequestFriendsListener listener) {
        Log.APICalled("void Kakao.requestFriends()", "");
        call("kakaoUrl", "/kakao/friends", new HashMap<String, String>(), new Answer() {
            @Override
            public void onAnswer(Result result, JSONObject body) throws JSONException {
                if (listener != null) {
                    // Both lists are parsed before the listener runs, so a malformed body reaches
                    // it once, as a failure with two null lists.
                    listener.onReceived(result, profiles(body, "appFriends"), profiles(body, "nonAppFriends"));
                }
            }
        });
    }

    public static void sendMessage(KakaoProfile profile, String templateId, Map<String, String> tagDic,
                                   SendMessageListener listener) {
        sendMessage(profile, templateId, null, tagDic, listener);
    }

    /**
     * Sends the template message to the friend, with the image when one is given.
     */
    public static void sendMessage(KakaoProfile profile, String templateId, Bitmap bitmap, Map<String, String> tagDic,
                                   final SendMessageListener listener) {
        Log.APICalled("void Kakao.sendMessage()", "templateId: " + templateId);
        Map<String, String> params = new HashMap<String, String>();
        // profile must be non-null; only its Kakao ID is sent.
        params.put("kakaoId", profile.getKakaoID());
        params.put("templateId", templateId);
        if (tagDic != null) {
            // The tags travel as one JSON string, e.g. a map with name to Friend becomes
            // {"name":"Friend"}.
            params.put("tags", new JSONObject(tagDic).toString());
        }
        if (bitmap != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, and NO_WRAP keeps the Base64 text on one line so it goes as a
            // single form value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            params.put("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        }
        call("kakaoUrl", "/kakao/message", params, new Answer() {
            @Override
            public void onAnswer(Result result, JSONObject body) {
                if (listener != null) {
                    listener.onSend(result);
                }
            }
        });
    }

    public static void postStory(String templateId, String message, final PostStoryListener listener) {
        Log.APICalled("void Kakao.postStory()", "templateId: " + templateId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("templateId", templateId);
        params.put("message", message);
        call("kakaoUrl", "/kakao/story", params, new Answer() {
            @Override
            public void onAnswer(Result result, JSONObject body) {
                if (listener != null) {
                    listener.onPost(result);
                }
            }
        });
    }

    public static void unregister(final UnregisterListener listener) {
        Log.APICalled("void Kakao.unregister()", "");
        call("kakaoUrl", "/kakao/unregister", new HashMap<String, String>(), new Answer() {
            @Override
            public void onAnswer(Result result, JSONObject body) {
                if (listener != null) {
                    listener.onUnregister(result);
                }
            }
        });
    }

    public static void requestTalkProfile(final RequestTalkProfileListener listener) {
        Log.APICalled("void Kakao.requestTalkProfile()", "");
        call("kakaoUrl", "/kakao/talkprofile", new HashMap<String, String>(), new Answer() {
            @Override
            public void onAnswer(Result result, JSONObject body) throws JSONException {
                if (listener != null) {
                    listener.onReceived(result, body == null ? null : new KakaoProfile(body.getJSONObject("profile")));
                }
            }
        });
    }

    /**
     * Builds the profiles of one array of the body. A null body gives null rather than an empty
     * list, and a missing array throws.
     */
    private static List<KakaoProfile> profiles(JSONObject body, String name) throws JSONException {
        if (body == null) {
            return null;
        }
        JSONArray array = body.getJSONArray(name);
        List<KakaoProfile> list = new ArrayList<KakaoProfile>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new KakaoProfile(array.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Posts to the game server (the session's URL of urlKey) as the signed-in player. The answer gets the body on resultCode
     * 200, else a failure with the server's code and a null body.
     */
    static void call(String urlKey, String path, Map<String, String> params, final Answer answer) {
        String gameToken = SessionImpl.getInstance().getGameToken();
        String url = SessionImpl.getInstance().getUrl(urlKey);
        // Without a game token or a URL nothing is sent, and the answer hears 196609 at once on
        // the caller's thread.
        if (TextUtils.isEmpty(gameToken) || TextUtils.isEmpty(url)) {
            answer(answer, new Result(196609, "not authenticated"), null);
            return;
        }
        // These keys are written into the caller's map, overwriting any entries of the same name,
        // so a map passed in comes back with playerID and gameToken added.
        params.put("playerID", SessionImpl.getInstance().getPlayerID());
        params.put("gameToken", gameToken);
        new HttpAsyncTask(url + path, "POST").execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // Transport failures such as no network, a timeout or an HTTP error status pass
                // through unchanged.
                if (!result.isSuccess()) {
                    answer(answer, result, null);
                    return;
                }
                try {
                    JSONObject body = new JSONObject(response);
                    int resultCode = body.getInt("resultCode");
                    if (resultCode == 200) {
                        answer(answer, new Result(0, "Success"), body);
                    } else {
                        // The server's own code becomes the detail code under 65538; e.g.
                        // resultCode 403 gives code 65538, detail code 403 and the server's
                        // resultMessage.
                        answer(answer, new Result(65538, resultCode, body.optString("resultMessage")), null);
                    }
                } catch (JSONException e) {
                    answer(answer, new Result(196613, e.getMessage()), null);
                }
            }
        });
    }

    /**
     * Calls the handler and, if it throws JSONException, calls it again with a 196613 failure and
     * no body. Every handler in this class and in Profile checks for a null body before reading
     * any JSON, so the second call cannot throw again.
     */
    private static void answer(Answer answer, Result result, JSONObject body) {
        try {
            answer.onAnswer(result, body);
        } catch (JSONException e) {
            answer(answer, new Result(196613, e.getMessage()), null);
        }
    }
}
