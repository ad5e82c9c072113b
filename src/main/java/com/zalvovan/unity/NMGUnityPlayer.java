/*
 * Sends a message's JSON string to the OnMessage method of the Unity game object NMGUnityPlayer.
 * UnityPlayer.UnitySendMessage is looked up through reflection on every call.
 */
package com.zalvovan.unity;

import com.zalvovan.Log;

import java.lang.reflect.Method;

/**
 * Hands messages to Unity's UnityPlayer.UnitySendMessage, found by reflection.
 */
public class NMGUnityPlayer {
    private static final String TAG = NMGUnityPlayer.class.getSimpleName();
    private static final String GAME_OBJECT = "NMGUnityPlayer";
    private static final String METHOD = "OnMessage";

    public static void sendMessage(NMGMessage message) {
        String json = message.toString();
        Log.d(TAG, "sendMessage: " + json);
        try {
            Class<?> unityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = unityPlayer.getMethod("UnitySendMessage", String.class, String.class, String.class);
            sendMessage.invoke(null, GAME_OBJECT, METHOD, json);
        } catch (Exception e) {
            Log.e(TAG, "UnitySendMessage failed: " + e);
        }
    }
}
