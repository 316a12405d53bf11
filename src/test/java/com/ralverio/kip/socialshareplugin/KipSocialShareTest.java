/*
 * Checks the kip share plug-in. Its shared image must reach the receiving app as a content Uri of
 * the plug-in's FileProvider that can be read through the ContentResolver, and its debug log must
 * follow SetLogEnabled. share calls ShareImageWithCaption with a 40 x 25 JPEG and builds the
 * activity that call asked for.
 */
package com.ralverio.kip.socialshareplugin;

import static com.draverex.iwyksigparty.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class KipSocialShareTest
{
    private final Activity player = playerActivity();

    private Activity share() throws Exception
    {
        byte[] image = encode(Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG);
        UnityInterface.ShareImageWithCaption(player, image, "Look!", "Subject", "Share with", null);
        return startRequestedActivity(player);
    }

    @Test
    public void sharesAContentUriThatTheReceivingAppCanOpen() throws Exception
    {
        Intent chooser = shadowOf(share()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);

        // Expects a content Uri under FILE_PROVIDER_IDENTIFIER rather than a file Uri, named after
        // the cached ShareImage JPEG.
        assertEquals("content", uri.getScheme());
        assertEquals(SocialShareActivity.FILE_PROVIDER_IDENTIFIER, uri.getAuthority());
        assertTrue(uri.getLastPathSegment().matches("ShareImage_.*\\.jpg"));
        assertEquals("image/jpeg", send.getType());
        assertEquals("Look!", send.getStringExtra(Intent.EXTRA_TEXT));
        // Opening the Uri through the ContentResolver, as a receiving app would, must give back
        // the 40 x 25 image.
        try (InputStream in = player.getContentResolver().openInputStream(uri))
        {
            Bitmap opened = BitmapFactory.decodeStream(in);
            assertEquals(40, opened.getWidth());
            assertEquals(25, opened.getHeight());
        }
        assertEquals("SocialSharePluginReceiver.OnShareCompleted(UNKNOWN)", lastUnityMessage());
    }

    @Test
    public void setLogEnabledSwitchesTheDebugLog()
    {
        // The activity is not started here: FileProvider keeps the first test's cache dir for the JVM.
        UnityInterface.SetLogEnabled(false);
        // Empty image bytes are enough, since only the log written during this call is checked.
        UnityInterface.ShareImageWithCaption(player, new byte[0], "Look!", "Subject", "Share with", null);
        assertTrue(ShadowLog.getLogsForTag(Helper.TAG).isEmpty());

        UnityInterface.SetLogEnabled(true);
        UnityInterface.ShareImageWithCaption(player, new byte[0], "Look!", "Subject", "Share with", null);
        // With logging on, the same call now writes under Helper.TAG.
        assertFalse(ShadowLog.getLogsForTag(Helper.TAG).isEmpty());
    }
}
