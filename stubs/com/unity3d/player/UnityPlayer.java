/*
 * Stand-in for the Unity engine's player, which is not rebuilt here: a message sent to a game
 * object is only logged.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
