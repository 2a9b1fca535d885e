/*
 * Stand-in for Unity's UnityPlayer: the Unity engine is not part of this project. It holds the
 * running activity and, in place of delivering a message to a GameObject's script, logs each
 * UnitySendMessage call and keeps it in sentMessages as {gameObject, method, message}.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
        sentMessages.add(new String[] {gameObject, method, message});
    }
}
