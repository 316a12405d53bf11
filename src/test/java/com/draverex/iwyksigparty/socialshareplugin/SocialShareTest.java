/*
 * Checks the draverex share plug-in from its UnityInterface call to the chooser it starts. share
 * calls ShareImageWithCaption and builds the activity that call asked for. Each test then looks at
 * the ShareImage files in the external cache dir, the ACTION_SEND intent inside the chooser, the
 * toast and the last Unity message.
 */
package com.draverex.iwyksigparty.socialshareplugin;

import static com.draverex.iwyksigparty.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SocialShareTest
{
    private Activity player;
    private File cache;

    @Before
    public void setUp()
    {
        player = playerActivity();
        cache = player.getExternalCacheDir();
    }

    private String[] cachedShareImages()
    {
        // Other files in the cache dir are ignored, and sorting puts the names, whose digits carry
        // the time, oldest first.
        String[] names = cache.list((dir, name) -> name.startsWith("ShareImage"));
        Arrays.sort(names);
        return names;
    }

    private Activity share(byte[] zImage, String zFailedToastText) throws Exception
    {
        UnityInterface.ShareImageWithCaption(player, zImage, "Look!", "Subject", "Share with", zFailedToastText);
        return startRequestedActivity(player);
    }

    @Test
    public void sharesTheCachedJpegThroughAChooserAndReportsUnknown() throws Exception
    {
        // A PNG goes in, and a JPEG of the same size is expected in the cache.
        Activity activity = share(encode(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG), null);

        String[] cached = cachedShareImages();
        assertEquals(1, cached.length);
        // Names are ShareImage_ followed by groups of 8, 4 and 5 digits, then .jpg.
        assertTrue(cached[0].matches("ShareImage_\\d{8}_\\d{4}_\\d{5}\\.jpg"));
        File file = new File(cache, cached[0]);
        Bitmap saved = decode(java.nio.file.Files.readAllBytes(file.toPath()));
        assertEquals(30, saved.getWidth());
        assertEquals(20, saved.getHeight());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // This plug-in shares a file Uri of the cached JPEG.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look!", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(activity.isFinishing());
        // The report is UNKNOWN, not SUCCESS, once the chooser is started.
        assertEquals("SocialSharePluginReceiver.OnShareCompleted(UNKNOWN)", lastUnityMessage());
    }

    @Test
    public void keepsTheNineNewestCachedImagesBesideTheNewOne() throws Exception
    {
        // Worked case: there are twelve old images numbered 10000 to 21000 plus the new one. The
        // three oldest, 10000 to 12000, are deleted, which leaves 13000 to 21000 at indices 0 to 8
        // and the new file, stamped later, at 9. other.jpg lacks the prefix and stays.
        for (int i = 10; i < 22; i++)
        {
            assertTrue(new File(cache, "ShareImage_20200101_0000_" + i + "000.jpg").createNewFile());
        }
        assertTrue(new File(cache, "other.jpg").createNewFile());

        share(encode(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.JPEG), null);

        String[] cached = cachedShareImages();
        assertEquals(10, cached.length);
        assertEquals("ShareImage_20200101_0000_13000.jpg", cached[0]);
        assertEquals("ShareImage_20200101_0000_21000.jpg", cached[8]);
        assertTrue(new File(cache, "other.jpg").exists());
    }

    @Test
    public void failureShowsTheGivenOrFallbackToastAndReportsAbort() throws Exception
    {
        // An intent with no extras makes the activity fail with its fallback toast.
        Robolectric.buildActivity(SocialShareActivity.class, new Intent(player, SocialShareActivity.class)).create();
        assertEquals("Sharing failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("SocialSharePluginReceiver.OnShareCompleted(ABORT)", lastUnityMessage());

        // Clears earlier toasts, so the next check sees only this share's toast.
        ShadowToast.reset();
        // Bytes that don't decode as an image make the share fail with the given toast text.
        share("not an image".getBytes(), "Could not share");
        assertEquals("Could not share", ShadowToast.getTextOfLatestToast());
        assertEquals("SocialSharePluginReceiver.OnShareCompleted(ABORT)", lastUnityMessage());
    }
}
