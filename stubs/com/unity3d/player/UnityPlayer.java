// STAND-IN for Unity (see README "Stand-ins"): not the engine, only UnitySendMessage.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Unity's UnityPlayer (the Unity engine is not part of this project): the SDK's
 * NMGUnityPlayer finds UnitySendMessage by reflection. This one prints each message and keeps it
 * for the caller to read.
 */
public class UnityPlayer {
    public static final List<String> messages = new ArrayList<String>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
        messages.add(message);
    }
}
