/*
 * Drives CameraRollPickerActivity as Unity and a gallery would, then checks the image it keeps and
 * the message it sends. pick starts the picker through UnityInterface and checks that its chooser
 * wraps a GET_CONTENT request for images. It then answers with a result code and a Uri and checks
 * that the picker finishes. Each test reads the static CameraRollPickerActivity.image and the last
 * Unity message.
 */
package com.draverex.iwyksigparty.camerarollplugin;

import static com.draverex.iwyksigparty.AndroidHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraRollPickerTest
{
    private final Activity player = playerActivity();

    /** A gallery whose orientation column says 90 for every image; it serves the file saved last. */
    public static class RotatedGallery extends ContentProvider
    {
        /**
         * Static because Robolectric creates the provider itself; a test sets it before the picker
         * queries the provider.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] projection, String s, String[] a, String o)
        {
            // The row holds a single value, so this works only for a projection of one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {90});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException
        {
            // Serves the saved file whatever the Uri is, so any image id reads the same file.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private File saveImage(int zWidth, int zHeight) throws Exception
    {
        // The file always has the same name, so each call overwrites the image saved before.
        File file = new File(player.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // A blank ARGB bitmap of the given size, saved as PNG so that the picker's JPEG output
            // can be told apart from it.
            out.write(encode(Bitmap.createBitmap(zWidth, zHeight, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG));
        }
        return file;
    }

    /** Starts the picker as Unity does, then answers its chooser as a gallery would. */
    private void pick(String zFailedToastText, int zResultCode, Uri zPicked) throws Exception
    {
        UnityInterface.PickImageFromCameraRoll(player, "Pick a photo", zFailedToastText);
        Activity picker = startRequestedActivity(player);
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals("Pick a photo", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        // A cancelled pick comes with no data Intent, so null is passed on as it is.
        shadowOf(picker).receiveResult(chooser.intent, zResultCode, zPicked == null ? null : new Intent().setData(zPicked));
        // The picker is expected to finish on every outcome, whether the pick worked or not.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void keepsThePickedImageAsJpegAndReportsSuccess() throws Exception
    {
        pick("Could not pick", Activity.RESULT_OK, Uri.fromFile(saveImage(60, 40)));

        byte[] image = CameraRollPickerActivity.image;
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the PNG that was picked came back
        // re-encoded as JPEG.
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
        assertEquals(60, decode(image).getWidth());
        assertEquals(40, decode(image).getHeight());
        assertEquals("CameraRollPluginReceiver.OnPickCompleted(SUCCESS)", lastUnityMessage());
    }

    @Test
    public void turnsByTheOrientationColumnAndScalesTheLongestSideTo1024() throws Exception
    {
        // Worked case: the 2000 x 1000 image turned by 90 degrees is 1000 x 2000, and scaling its
        // longest side by 1024/2000 gives 512 x 1024.
        RotatedGallery.file = saveImage(2000, 1000);
        // Registers the provider under the authority that the content Uri below names.
        Robolectric.setupContentProvider(RotatedGallery.class, "test.gallery");

        pick(null, Activity.RESULT_OK, Uri.parse("content://test.gallery/images/1"));

        Bitmap image = decode(CameraRollPickerActivity.image);
        assertEquals(512, image.getWidth());
        assertEquals(1024, image.getHeight());
    }

    @Test
    public void cancelOrUndecodableImageShowsAToastReportsAbortAndKeepsTheEarlierImage() throws Exception
    {
        byte[] earlier = {1, 2, 3};
        // A failed pick must leave this very array in place, which assertSame checks at the end.
        CameraRollPickerActivity.image = earlier;

        pick(null, Activity.RESULT_CANCELED, null);
        // No failed text was given, so the picker falls back to this toast.
        assertEquals("Unknown error occurred", ShadowToast.getTextOfLatestToast());
        assertEquals("CameraRollPluginReceiver.OnPickCompleted(ABORT)", lastUnityMessage());

        File text = new File(player.getCacheDir(), "notes.txt");
        // A file that BitmapFactory cannot decode, so the pick fails even after a RESULT_OK
        // answer.
        java.nio.file.Files.write(text.toPath(), "not an image".getBytes());
        pick("Could not pick", Activity.RESULT_OK, Uri.fromFile(text));
        assertEquals("Could not pick", ShadowToast.getTextOfLatestToast());
        assertEquals("CameraRollPluginReceiver.OnPickCompleted(ABORT)", lastUnityMessage());
        assertSame(earlier, CameraRollPickerActivity.image);
    }
}
