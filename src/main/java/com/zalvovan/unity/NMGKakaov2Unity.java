/*
 * Bridges the Kakao class to the game engine side. Each static call forwards a request; when
 * handlerNum is nonzero, it registers a listener that packs the Result and any payload into an
 * NMGMessage for that handler and sends it with NMGUnityPlayer.sendMessage. A handlerNum of 0
 * passes a null listener instead. Every method turns a profile into a map with the same seven
 * keys. The kakaoFriends cache is filled by nmg_kakao_requestFriends and read by both send
 * methods, which look up the recipient by Kakao ID, so a friends request must come first.
 */
package com.zalvovan.unity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zalvovan.Kakao;
import com.zalvovan.Kakao.KakaoProfile;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.util.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NMGKakaov2Unity {

    public static final String VERSION = "1.1.0.4000";
    private static final String TAG = NMGKakaov2Unity.class.getSimpleName();
    /**
     * Kakao ID to profile. Each successful friends request creates it anew, empty, and fills it
     * from that request's lists; the send methods treat null as not yet requested.
     */
    private static Map<String, KakaoProfile> kakaoFriends;

    static public void nmg_kakao_requestMyProfile(final int handlerNum) {
        Log.i(TAG, "nmg_kakao_requestMyProfile");

        // Handler number 0 means the caller wants no reply, so a null listener is passed.
        if (handlerNum == 0) {
            Kakao.requestMyProfile(null);
        } else {
            Kakao.requestMyProfile(new Kakao.RequestMyProfileListener() {
                @Override
                public void onReceived(Result result, KakaoProfile kakaoProfile) {
                    NMGMessage message = new NMGMessage(handlerNum, result);

                    // Stays null when no profile arrives; it is still passed to message.put under
                    // kakaoProfile beside the result.
                    Map<String, Object> profileMap = null;
                    if (kakaoProfile != null) {
                        profileMap = new HashMap<String, Object>();
                        profileMap.put("playerId", kakaoProfile.getPlayerID());
                        profileMap.put("kakaoId", kakaoProfile.getKakaoID());
                        profileMap.put("nickname", kakaoProfile.getNickname());
                        profileMap.put("profileImageURL", kakaoProfile.getProfileImageURL());
                        profileMap.put("hashedUserKey", kakaoProfile.getHashedUserKey());
                        profileMap.put("messageBlocked", kakaoProfile.getMessageBlocked());
                        profileMap.put("kakaoGameId", kakaoProfile.getKakaoGameID());
                    }
                    message.put("kakaoProfile", profileMap);

                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    static public void nmg_kakao_requestFriends(final int handlerNum) {
        Log.i(TAG, "nmg_kakao_requestFriends");

        if (handlerNum == 0) {
            Kakao.requestFriends(null);
        } else {
            Kakao.requestFriends(new Kakao.RequestFriendsListener() {
                @Override
                public void onReceived(Result result, List<KakaoProfile> appFriendProfileList, List<KakaoProfile> nonAppFriendProfileList) {
                    // Only a successful result replaces the cache with a new empty map; otherwise
                    // the profiles below are added to whatever map already exists.
                    if (result.isSuccess()) {
                        kakaoFriends = new HashMap<String, KakaoProfile>();
                    }

                    NMGMessage message = new NMGMessage(handlerNum, result);

                    List<Object> appFriendProfileMapList = null;
                    if (appFriendProfileList != null) {
                        appFriendProfileMapList = new ArrayList<Object>();

                        for (KakaoProfile profile : appFriendProfileList) {
                            // A profile without a Kakao ID is still sent to the caller, but the
                            // send methods can never find it.
                            if (profile.getKakaoID() != null) {
                                kakaoFriends.put(profile.getKakaoID(), profile);
                            }

                            // Each friend becomes a map with the same seven keys used for single
                            // profiles.
                            Map<String, Object> profileMap = new HashMap<String, Object>();
                            profileMap.put("playerId", profile.getPlayerID());
                            profileMap.put("kakaoId", profile.getKakaoID());
                            profileMap.put("nickname", profile.getNickname());
                            profileMap.put("profileImageURL", profile.getProfileImageURL());
                            profileMap.put("hashedUserKey", profile.getHashedUserKey());
                            profileMap.put("messageBlocked", profile.getMessageBlocked());
                            profileMap.put("kakaoGameId", profile.getKakaoGameID());

                            appFriendProfileMapList.add(profileMap);
                        }
                    }
                    message.put("appFriendProfileList", appFriendProfileMapList);

                    List<Object> nonAppFriendProfileMapList = null;
                    if (nonAppFriendProfileList != null) {
                        nonAppFriendProfileMapList = new ArrayList<Object>();

                        // App and non-app friends share one cache, so for an ID in both lists the
                        // non-app entry, added second, wins.
                        for (KakaoProfile profile : nonAppFriendProfileList) {
                            if (profile.getKakaoID() != null) {
                                kakaoFriends.put(profile.getKakaoID(), profile);
                            }

                            Map<String, Object> profileMap = new HashMap<String, Object>();
                            profileMap.put("playerId", profile.getPlayerID());
                            profileMap.put("kakaoId", profile.getKakaoID());
                            profileMap.put("nickname", profile.getNickname());
                            profileMap.put("profileImageURL", profile.getProfileImageURL());
                            profileMap.put("hashedUserKey", profile.getHashedUserKey());
                            profileMap.put("messageBlocked", profile.getMessageBlocked());
                            profileMap.put("kakaoGameId", profile.getKakaoGameID());

                            nonAppFriendProfileMapList.add(profileMap);
                        }
                    }
                    message.put("nonAppFriendProfileList", nonAppFriendProfileMapList);

                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    static public void nmg_kakao_sendMessage(String kakaoId, String templateId, String jsonTagDic, final int handlerNum) {
        Log.i(TAG, "nmg_kakao_sendMessage (kakaoId: " + kakaoId + ", templateId: " + templateId + ", jsonTagDic: " + jsonTagDic + ")");

        // Reports the error through NMGUnityPlayer even when handlerNum is 0, because this path
        // does not depend on a listener.
        if (kakaoFriends == null) {
            Result result = new Result("NETMARBLES_DOMAIN", 196610, "Call RequestFriends API before SendMessage");
            NMGMessage message = new NMGMessage(handlerNum, result);
            NMGUnityPlayer.sendMessage(message);
        } else {
            // The recipient must have been cached by a friends request; an unknown kakaoId gets
            // the same code as above with a different message.
            KakaoProfile profile = kakaoFriends.get(kakaoId);
            if (profile == null) {
                Result result = new Result("NETMARBLES_DOMAIN", 196610, "Android KakaoProfile is null");
                NMGMessage message = new NMGMessage(handlerNum, result);
                NMGUnityPlayer.sendMessage(message);
            } else {
                Map<String, String> tagDic = null;
                // Empty or malformed tag JSON leaves tagDic null. Otherwise, the raw-type cast
                // passes the map from Utils.toMap on as Map<String, String> without converting its
                // values.
                if (!TextUtils.isEmpty(jsonTagDic)) {
                    try {
                        JSONObject jsonTagDicObj = new JSONObject(jsonTagDic);
                        tagDic = (Map<String, String>) (Map) Utils.toMap(jsonTagDicObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (handlerNum == 0) {
                    Kakao.sendMessage(profile, templateId, tagDic, null);
                } else {
                    Kakao.sendMessage(profile, templateId, tagDic, new Kakao.SendMessageListener() {
                        @Override
                        public void onSend(Result result) {
                            NMGMessage message = new NMGMessage(handlerNum, result);
                            NMGUnityPlayer.sendMessage(message);
                        }
                    });
                }
            }
        }
    }

    static public void nmg_kakao_sendMessageWithBitmap(String kakaoId, String templateId, String bitmapPath, String jsonTagDic, final int handlerNum) {
        Log.i(TAG, "nmg_kakao_sendMessageWithBitmap (kakaoId: " + kakaoId + ", templateId: " + templateId + ", imagePath: " + bitmapPath + ", jsonTagDic: " + jsonTagDic + ")");

        if (kakaoFriends == null) {
            Result result = new Result("NETMARBLES_DOMAIN", 196610, "Call RequestFriends API before SendMessage");
            NMGMessage message = new NMGMessage(handlerNum, result);
            NMGUnityPlayer.sendMessage(message);
        } else {
            KakaoProfile profile = kakaoFriends.get(kakaoId);
            if (profile == null) {
                Result result = new Result("NETMARBLES_DOMAIN", 196610, "Android KakaoProfile is null");
                NMGMessage message = new NMGMessage(handlerNum, result);
                NMGUnityPlayer.sendMessage(message);
            } else {
                Bitmap bitmap = null;
                // A failure to open or read the file is only printed and bitmap stays null.
                // BitmapFactory.decodeStream also returns null for data it cannot decode, and the
                // send goes ahead with that bitmap.
                try (FileInputStream in = new FileInputStream(bitmapPath)) {
                    BufferedInputStream buf = new BufferedInputStream(in);
                    bitmap = BitmapFactory.decodeStream(buf);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Map<String, String> tagDic = null;
                if (!TextUtils.isEmpty(jsonTagDic)) {
                    try {
                        JSONObject jsonTagDicObj = new JSONObject(jsonTagDic);
                        tagDic = (Map<String, String>) (Map) Utils.toMap(jsonTagDicObj);
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Same reply rule as the text-only send: handler 0 passes no listener, so neither
                // success nor failure reaches the caller.
                if (handlerNum == 0) {
                    Kakao.sendMessage(profile, templateId, bitmap, tagDic, null);
                } else {
                    Kakao.sendMessage(profile, templateId, bitmap, tagDic, new Kakao.SendMessageListener() {
                        @Override
                        public void onSend(Result result) {
                            NMGMessage message = new NMGMessage(handlerNum, result);
                            NMGUnityPlayer.sendMessage(message);
                        }
                    });
                }
            }
        }
    }

    public static void nmg_kakao_postStory(String templateId, String message, final int handlerNum) {
        Log.i(TAG, "nmg_kakao_postStory (templateId: " + templateId + ", message: " + message + ")");

        if (handlerNum == 0) {
            Kakao.postStory(templateId, message, null);
        } else {
            // Inside the listener, the local NMGMessage named message hides the String parameter
            // of the same name.
            Kakao.postStory(templateId, message, new Kakao.PostStoryListener() {
                @Override
                public void onPost(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    public static void nmg_kakao_unregister(final int handlerNum) {
        Log.i(TAG, "nmg_kakao_unregister");

        if (handlerNum == 0) {
            Kakao.unregister(null);
        } else {
            // The reply carries only the Result, with no payload.
            Kakao.unregister(new Kakao.UnregisterListener() {
                @Override
                public void onUnregister(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    public static void nmg_kakao_requestTalkProfile(final int handlerNum) {
        Log.i(TAG, "nmg_kakao_requestTalkProfile");

        if (handlerNum == 0) {
            Kakao.requestTalkProfile(null);
        } else {
            // Same shape as the own-profile request: a null profile is passed to message.put as
            // null.
            Kakao.requestTalkProfile(new Kakao.RequestTalkProfileListener() {
                @Override
                public void onReceived(Result result, KakaoProfile kakaoProfile) {
                    NMGMessage message = new NMGMessage(handlerNum, result);

                    Map<String, Object> profileMap = null;
                    if (kakaoProfile != null) {
                        profileMap = new HashMap<String, Object>();
                        profileMap.put("playerId", kakaoProfile.getPlayerID());
                        profileMap.put("kakaoId", kakaoProfile.getKakaoID());
                        profileMap.put("nickname", kakaoProfile.getNickname());
                        profileMap.put("profileImageURL", kakaoProfile.getProfileImageURL());
                        profileMap.put("hashedUserKey", kakaoProfile.getHashedUserKey());
                        profileMap.put("messageBlocked", kakaoProfile.getMessageBlocked());
                        profileMap.put("kakaoGameId", kakaoProfile.getKakaoGameID());
                    }
                    message.put("kakaoProfile", profileMap);

                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }
}
