// Stand-in for Unity's UnityPlayer, the host's call into Unity. Only UnitySendMessage is here, and
// it logs what it is sent. On a device, Unity's own class takes its place.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Unity's version calls the method on that GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
