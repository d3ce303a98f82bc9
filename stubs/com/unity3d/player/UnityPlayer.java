// Stand-in for the Unity engine's UnityPlayer, which only a Unity build can supply. It does not
// reach a game: each message is logged under the tag "Unity" as gameObject.method(message).
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
