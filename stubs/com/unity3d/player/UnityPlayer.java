/*
 * Stand-in for Unity's player, the host that loads these plug-ins; Unity itself is not rebuilt here.
 * It holds only the one member that the plug-ins call, and shows each message that it gets in the
 * log under the tag "Unity", where a run or a test can see it.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static final String TAG = "Unity";

	public static void UnitySendMessage (String gameObject, String method, String message)
	{
		Log.i (TAG, gameObject + "." + method + "(" + message + ")");
	}
}
