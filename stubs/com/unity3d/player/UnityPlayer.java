// Stand-in for Unity's own UnityPlayer, which a Unity build supplies; not Unity itself.
// It holds the current activity and prints each message meant for a Unity GameObject.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

	public static Activity currentActivity;

	/**
	 * Unity calls the named method on that GameObject instead of printing.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println(gameObject + "." + method + ": " + message);
	}
}
