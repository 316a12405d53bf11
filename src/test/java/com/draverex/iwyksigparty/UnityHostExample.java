/*
 * Runs the plug-ins in turn on one player activity and prints what each did: two share plug-ins,
 * the camera-roll picker, the Wi-Fi queries and file duplication. Its inputs come from system
 * properties, and all of them except the image path have defaults. printShare must follow each
 * share call, because it consumes the intent that call started. A share whose chooser never
 * started prints its toast instead.
 */
package com.draverex.iwyksigparty;

import static com.draverex.iwyksigparty.AndroidHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.draverex.iwyksigparty.camerarollplugin.CameraRollPickerActivity;
import com.draverex.iwyksigparty.localwifiipaddressplugin.UnityInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Does Unity's part and no more: calls each plug-in's UnityInterface with a player Activity, starts the
 * activity that a plug-in asked for, and plays the system's part (share chooser, gallery, Wi-Fi state).
 * Run from the project folder, see the README:
 * mvn -q test -Dtest=UnityHostExample -Dimage=photo.jpg [-Dcaption=.. -Dsubject=.. -Dssid=..]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    /**
     * Created once at the start of run and shared by every plug-in call and by printShare.
     */
    private Activity player;

    @Test
    public void run() throws Exception
    {
        String path = System.getProperty("image");
        if (path == null)
        {
            // The image is the one input without a default, and every step below shares or picks
            // it.
            throw new IllegalArgumentException("Name the image file: -Dimage=photo.jpg");
        }
        // Made absolute so that Uri.fromFile later names the file wherever the run was started.
        File imageFile = new File(path).getAbsoluteFile();
        byte[] bytes = Files.readAllBytes(imageFile.toPath());
        String caption = System.getProperty("caption", "Look at this!");
        String subject = System.getProperty("subject", "A picture for you");
        String ssid = System.getProperty("ssid", "HomeWifi");
        player = playerActivity();

        System.out.println("== Share, com.draverex.iwyksigparty.socialshareplugin");
        com.draverex.iwyksigparty.socialshareplugin.UnityInterface.ShareImageWithCaption(
                player, bytes, caption, subject, "Share with", "Sharing did not work");
        printShare();

        System.out.println("== Share, com.ralverio.kip.socialshareplugin");
        com.ralverio.kip.socialshareplugin.UnityInterface.ShareImageWithCaption(
                player, bytes, caption, subject, "Share with", null);
        // This plug-in shares a content Uri, so the image is opened below through the
        // ContentResolver as a receiving app would; null means its chooser never started.
        Uri shared = printShare();
        if (shared != null)
        {
            try (InputStream in = player.getContentResolver().openInputStream(shared))
            {
                Bitmap opened = BitmapFactory.decodeStream(in);
                System.out.println("opened through the ContentResolver: " + opened.getWidth() + " x " + opened.getHeight());
            }
        }

        System.out.println("== Pick from the camera roll");
        com.draverex.iwyksigparty.camerarollplugin.UnityInterface.PickImageFromCameraRoll(player, "Pick a photo", "Picking did not work");
        // Builds the picker from the intent the plug-in passed to startActivity; its onCreate
        // opens a chooser, which is read next.
        Activity picker = startRequestedActivity(player);
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        System.out.println("chooser: " + chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "; the gallery answers " + imageFile);
        // Answers the chooser as a gallery would, with RESULT_OK and the image file's Uri as data.
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile)));
        System.out.println("Unity message: " + lastUnityMessage());
        byte[] picked = CameraRollPickerActivity.image;
        // Nothing else sets the static field in this run, so null means the pick failed and the
        // plug-in showed its toast.
        if (picked == null)
        {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        else
        {
            Bitmap image = decode(picked);
            System.out.println("CameraRollPickerActivity.image: " + image.getWidth() + " x " + image.getHeight() + ", " + picked.length + " bytes");
        }

        System.out.println("== Wi-Fi, the device connected to " + ssid);
        // Leaves one connected Wi-Fi network, so the Wi-Fi queries below see the device as being
        // on Wi-Fi.
        setOnlyNetwork(player, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        // ConnectionInfo reads the SSID and BSSID from this WifiInfo.
        shadowOf(player.getSystemService(WifiManager.class)).setConnectionInfo(info);
        System.out.print(UnityInterface.ConnectionInfo(player));
        System.out.println("connected to Wi-Fi: " + UnityInterface.GetConnectedToWifi(player));
        System.out.println("local IP address: " + UnityInterface.GetLocalWifiIPAddress(player));
        // Returns nothing, so its effect is shown as the process's bound network.
        UnityInterface.SetWifiNetInterface(player);
        System.out.println("process bound to network: " + player.getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());
        // OutputAllWifiInterfaces writes to the log only while logging is on, so logging is
        // switched on first; the loop then prints what it wrote.
        UnityInterface.SetLogEnabled(true);
        UnityInterface.OutputAllWifiInterfaces();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityInterface.TAG))
        {
            System.out.println("debug log: " + item.msg);
        }

        System.out.println("== DuplicateFile");
        // The kip copy goes into a subfolder of this one, so copies with the same file name don't
        // meet.
        File copies = new File(player.getCacheDir(), "copies");
        System.out.println("draverex copy: " + com.draverex.iwyksigparty.socialshareplugin.Helper.DuplicateFile(imageFile.getPath(), copies));
        System.out.println("kip copy: " + com.ralverio.kip.socialshareplugin.Helper.DuplicateFile(imageFile.getPath(), new File(copies, "kip")));
    }

    /** Starts the share activity that was asked for and prints what it did; gives the shared Uri. */
    private Uri printShare() throws Exception
    {
        // Consumes the intent the share call just started, so it must run once after each share
        // call.
        Activity share = startRequestedActivity(player);
        // This is null when the share activity finished without starting a chooser, which is how a
        // failed share shows here.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        System.out.println("Unity message: " + lastUnityMessage());
        if (chooser == null)
        {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            return null;
        }
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // For both plug-ins, file Uri or content Uri, the Uri's last segment is the cached file's
        // name, so the file is looked up in the external cache dir under that name.
        File cached = new File(share.getExternalCacheDir(), stream.getLastPathSegment());
        System.out.println("cached image: " + cached + ", " + cached.length() + " bytes");
        System.out.println("chooser: " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        System.out.println("send: " + send.getAction() + " " + send.getType() + ", stream " + stream);
        System.out.println("caption: " + send.getStringExtra(Intent.EXTRA_TEXT) + "; subject: " + send.getStringExtra(Intent.EXTRA_SUBJECT));
        return stream;
    }
}
