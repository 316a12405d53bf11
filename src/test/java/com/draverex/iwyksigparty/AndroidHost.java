/*
 * Helpers that the example and the tests share to play Unity's side and the device's side under
 * Robolectric. playerActivity gives the host activity that a plug-in is called with.
 * startRequestedActivity then builds whatever activity the plug-in asked that host to start, and
 * lastUnityMessage reads back from the log what the plug-in sent to Unity. encode and decode turn
 * bitmaps into bytes and back, and setOnlyNetwork and addNetwork shape the ConnectivityManager's
 * list of networks.
 */
package com.draverex.iwyksigparty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Android's and the system's part for the example and the tests, where a plug-in needs one. */
public final class AndroidHost
{
    /** Stands for Unity's player activity. */
    public static Activity playerActivity()
    {
        // setup runs create, start and resume, so the activity is left resumed, as a running
        // player would be.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the activity that a plug-in asked for, from the very intent it passed to startActivity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startRequestedActivity(Activity zFrom) throws ClassNotFoundException
    {
        // Takes the next intent the activity started and removes it from the queue; if nothing was
        // started this is null and the next line throws.
        Intent asked = shadowOf(zFrom).getNextStartedActivity();
        // Needs an explicit component, such as one set by Intent.setClass, to find the class to
        // build.
        Class<T> type = (Class<T>) Class.forName(asked.getComponent().getClassName());
        // Only create runs, with the plug-in's own intent, so the started activity's onCreate sees
        // the extras it was given.
        return Robolectric.buildActivity(type, asked).create().get();
    }

    public static String lastUnityMessage()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // The player logs each message as gameObject.method(message), so the last entry is the
        // latest message; the result is null if none was sent.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    public static byte[] encode(Bitmap zImage, Bitmap.CompressFormat zFormat)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 matters only for lossy formats such as JPEG; PNG ignores it.
        zImage.compress(zFormat, 90, out);
        return out.toByteArray();
    }

    public static Bitmap decode(byte[] zBytes)
    {
        return BitmapFactory.decodeByteArray(zBytes, 0, zBytes.length);
    }

    /** Leaves the device with just this one network; returns it. */
    public static Network setOnlyNetwork(Context zContext, int zType, NetworkInfo.State zState)
    {
        ConnectivityManager manager = zContext.getSystemService(ConnectivityManager.class);
        // Clearing first leaves the new network, with id 1, as the only one on the device.
        shadowOf(manager).clearAllNetworks();
        return addNetwork(zContext, 1, zType, zState);
    }

    public static Network addNetwork(Context zContext, int zNetId, int zType, NetworkInfo.State zState)
    {
        Network network = ShadowNetwork.newInstance(zNetId);
        // Any state other than CONNECTED gets the DISCONNECTED detailed state.
        NetworkInfo.DetailedState detailed = zState == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(zContext.getSystemService(ConnectivityManager.class))
                .addNetwork(network, ShadowNetworkInfo.newInstance(detailed, zType, 0, true, zState));
        return network;
    }
}
