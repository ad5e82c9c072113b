/*
 * Forwards profile calls from the game engine side to the Profile class. These are a character ID
 * setter with no reply, plus tag set and tag request calls in player and character forms. Each tag
 * call passes a null listener when handlerNum is 0. Otherwise it wraps the Result in an NMGMessage
 * sent with NMGUnityPlayer.sendMessage, adding the tag list for requests.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Profile;
import com.zalvovan.Result;

import java.util.List;

public class NMGProfileUnity {

    public static final String VERSION = "1.0.0.4000";
    private static final String TAG = NMGProfileUnity.class.getSimpleName();

    static public void nmg_profile_setCharacterID(String characterID) {
        Log.i(TAG, "nmg_profile_setCharacterID (characterID: " + characterID + ")");
        // No listener is taken here, so the caller gets no reply for this call.
        Profile.setCharacterID(characterID);
    }

    static public void nmg_profile_setPlayerIDTag(String tag, final int handlerNum) {
        Log.i(TAG, "nmg_profile_setTag (tag: " + tag + ")");

        if (handlerNum == 0) {
            // Uses the setTag overload without a character ID; nmg_profile_setCharacterIDTag uses
            // the one that takes characterID.
            Profile.setTag(tag, null);
        } else {
            Profile.setTag(tag, new Profile.SetTagListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    static public void nmg_profile_setCharacterIDTag(String tag, String characterID, final int handlerNum) {
        Log.i(TAG, "nmg_profile_setTag (tag: " + tag + ", characterID: " + characterID + ")");

        if (handlerNum == 0) {
            Profile.setTag(tag, characterID, null);
        } else {
            Profile.setTag(tag, characterID, new Profile.SetTagListener() {
                @Override
                public void onReceived(Result result) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    static public void nmg_profile_requestMyPlayerIDTag(final int handlerNum) {
        Log.i(TAG, "nmg_profile_requestMyTag");

        if (handlerNum == 0) {
            Profile.requestMyTag(null);
        } else {
            Profile.requestMyTag(new Profile.RequestMyTagListener() {
                @Override
                public void onReceived(Result result, List<String> tagList) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    // tagList is passed to the message as received, without a null check.
                    message.put("tagList", tagList);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }

    static public void nmg_profile_requestMyCharacterIDTag(String characterID, final int handlerNum) {
        Log.i(TAG, "nmg_profile_requestMyTag (characterID: " + characterID + ")");

        if (handlerNum == 0) {
            // Same as the player form, but passes characterID to the requestMyTag overload that
            // takes it.
            Profile.requestMyTag(characterID, null);
        } else {
            Profile.requestMyTag(characterID, new Profile.RequestMyTagListener() {
                @Override
                public void onReceived(Result result, List<String> tagList) {
                    NMGMessage message = new NMGMessage(handlerNum, result);
                    message.put("tagList", tagList);
                    NMGUnityPlayer.sendMessage(message);
                }
            });
        }
    }
}
