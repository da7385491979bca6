// A plain stand-in for the Unity engine, which these machines lack: only what the plug-ins call.
// The messages that Unity would deliver to its GameObjects go to the Android log instead.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("UnityPlayer", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
