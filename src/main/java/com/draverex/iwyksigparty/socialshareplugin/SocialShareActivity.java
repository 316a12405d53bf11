/*
 * Receives image bytes and texts as intent extras, saves the image as a JPEG in the external cache
 * and opens the system share chooser for it. onCreate drives the run: it reads the extras into
 * fields and reserves a file through CreateFileContainerForNewTemporaryImage, which first trims
 * old share images. It then saves with Helper, and either shares and calls HandleCompletion or
 * calls HandleFailure. Each branch of onCreate ends in one of these two, and both finish the
 * activity and report to Unity through UnityInterface. The text fields must be set before
 * ShareImageToOtherApps or ShowFailureMessage read them.
 */
package com.draverex.iwyksigparty.socialshareplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SocialShareActivity extends Activity
{
	public static final String IDENTIFIER = "com.draverex.iwyksigparty.socialshareplugin.SOCIAL_SHARE_ACTIVITY";
	public static final String EXTRA_IMAGE_BYTES = "com.draverex.iwyksigparty.socialshareplugin.IMAGE_BYTES";
	public static final String EXTRA_CAPTION_TEXT = "com.draverex.iwyksigparty.socialshareplugin.CAPTION_TEXT";
    public static final String EXTRA_EMAIL_SUBJECT_TEXT = "com.draverex.iwyksigparty.socialshareplugin.EMAIL_SUBJECT_TEXT";
	public static final String EXTRA_CHOOSER_INSTRUCTIONS = "com.draverex.iwyksigparty.socialshareplugin.CHOOSER_INSTRUCTIONS";
	public static final String EXTRA_FAILED_TOAST_TEXT = "com.draverex.iwyksigparty.socialshareplugin.FAILED_TOAST_TEXT";

	private static final String LOG_TAG = "SocialShare_Activity";
	private static final String FALLBACK_FAILED_TOAST_TEXT = "Sharing failed.";
	public static final String TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX = "ShareImage";
	/**
	 * Cap on ShareImage files in the cache, counting the one about to be written.
	 */
	private static final int MAX_NUM_CACHED_IMAGES = 10;

	private String chooserInstructions;
	private String failedToastText;
	private String captionText;
    private String emailSubjectText;

	@Override
	protected void onCreate (Bundle zSavedInstanceState)
	{
		super.onCreate (zSavedInstanceState);

		Log.d (LOG_TAG, "Android Share Activity onCreate");

		// Receive data from Intent launcher.
		Bundle b = getIntent ().getExtras ();
		if (b == null)
		{
			Log.e (LOG_TAG, "Error: Empty bundle received in SocialShareActivity");
			HandleFailure ();
		}
		else
		{
			chooserInstructions = b.getString (SocialShareActivity.EXTRA_CHOOSER_INSTRUCTIONS);
			failedToastText = b.getString (SocialShareActivity.EXTRA_FAILED_TOAST_TEXT);
			captionText = b.getString (SocialShareActivity.EXTRA_CAPTION_TEXT);
            emailSubjectText = b.getString (SocialShareActivity.EXTRA_EMAIL_SUBJECT_TEXT);
			byte[] imageBytes = b.getByteArray (SocialShareActivity.EXTRA_IMAGE_BYTES);
			Bitmap bitmapImage = BitmapFactory.decodeByteArray (imageBytes, 0, imageBytes.length);

            // Cache the image into the app's external cache folder.
			File newFile = CreateFileContainerForNewTemporaryImage ();

			// The null check short-circuits, so no save is tried when there is no external cache
			// folder.
			boolean saveSucceeded = newFile != null && Helper.SaveBitmapToFile (bitmapImage, newFile);
			if (saveSucceeded && newFile.exists ())
			{
				ShareImageToOtherApps (newFile);
				// Completion is reported once the chooser has been started, not when sharing ends,
				// since startActivity gives no result back.
				HandleCompletion ();
			}
			else
			{
				Log.e (LOG_TAG, "Failed to cache image to disk");
				HandleFailure ();
			}
		}

	}

    /**
     * setFlags replaces all flags, so the read-permission grant must be set before Helper adds its
     * flag with addFlags, or it would wipe that flag.
     */
    private static Intent CreateActionSendIntent (Uri zImageUri, String zCaptionText, String zEmailSubjectText)
    {
        Log.d (LOG_TAG, "Generate ACTION_SEND intent for send action");

        Intent newIntent = new Intent(Intent.ACTION_SEND);
        newIntent.setType ("image/jpeg");	
        newIntent.putExtra (Intent.EXTRA_STREAM, zImageUri);
        newIntent.putExtra (Intent.EXTRA_TEXT, zCaptionText);
        newIntent.putExtra (Intent.EXTRA_SUBJECT, zEmailSubjectText);
        newIntent.setFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Helper.ApplyActivityFlagToSendIntent (newIntent);

        return newIntent;
    }

    private void ShareImageToOtherApps (File zImageFile)
    {
        Log.d (LOG_TAG, "sharing image, path: " + zImageFile.getPath ());
        Log.d (LOG_TAG, "sharing image, file size: " + (zImageFile.length() / 1024f) + "kb");

        Uri imageUri = GenerateUriForImage (zImageFile);
        ShareImageToOtherApps (imageUri);
    }

	private void ShareImageToOtherApps (final Uri zImageUri)
    {
        Log.d (LOG_TAG, "sharing image, uri: " + zImageUri);

        // onCreate already runs on the UI thread, so runOnUiThread runs this at once and the
        // chooser starts before HandleCompletion calls finish.
        runOnUiThread (new Runnable ()
        {
            public void run ()
            {
                Intent thisIntent = CreateActionSendIntent (zImageUri, captionText, emailSubjectText);

                Log.d (LOG_TAG, "About to execute the chooser");
                // Broadcast the Intent.
                startActivity (Intent.createChooser (thisIntent, chooserInstructions));
            }
        });
    }

	private void HandleCompletion ()
	{
		Log.d (LOG_TAG, "Handling share completion result");
		finish ();
		UnityInterface.ReportCompletionToUnity ();
	}

	private void HandleFailure ()
	{
		Log.d (LOG_TAG, "Handling failed share result");
		ShowFailureMessage ();
		finish ();
		UnityInterface.ReportAbortToUnity ();
	}

	/**
	 * Relies on its caller having checked getExternalCacheDir for null. Path order is age order
	 * because the names share the prefix and end in a fixed-width timestamp, so the oldest are
	 * deleted first. Example: with 12 files cached, 9 may stay and the 3 oldest go, leaving room
	 * for the new one.
	 */
	private void MakeRoomForTemporaryImage ()
	{
		Log.d (LOG_TAG, "Making room for a new temporary image");
		File cacheDirectory = getExternalCacheDir ();
		
		File[] cacheFiles = cacheDirectory.listFiles (new PrefixFileFilter (TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX));
		if (cacheFiles != null)
		{
			Log.d (LOG_TAG, "Found temp images already in cache, num: " + cacheFiles.length + "/" + MAX_NUM_CACHED_IMAGES);
		
			if (cacheFiles.length >= MAX_NUM_CACHED_IMAGES)
			{
				Arrays.sort (cacheFiles);
				
				int numFilesAllowedToExist = MAX_NUM_CACHED_IMAGES - 1; // make room for new file
				int numFilesToDelete = cacheFiles.length - numFilesAllowedToExist;
				
				Log.d (LOG_TAG, "Deleting " + numFilesToDelete + " cached files");
				
				for (int i = 0; i < numFilesToDelete; i++)
				{
					cacheFiles[i].delete ();
				}
			}
		}
	}
	
	private Uri GenerateUriForImage (File zImageFile)
	{
		Log.d (LOG_TAG, "Generate uri for image at path: " + zImageFile.getPath ());
		return Uri.fromFile (zImageFile);
	}
	
	/**
	 * Returns null when there is no external cache folder. Otherwise it trims old images, then
	 * builds a File under a timestamped name without creating it.
	 */
	private File CreateFileContainerForNewTemporaryImage ()
	{
		Log.d (LOG_TAG, "Creating container for new temporary image");
		// Without external storage there is no cache folder; onCreate then reports the failure.
		File cacheDirectory = getExternalCacheDir ();
		if (cacheDirectory == null)
		{
			return null;
		}
		MakeRoomForTemporaryImage ();
		String newFilename = GenerateFilenameForNewTemporaryImage ();
		Log.d (LOG_TAG, "New temporary image will be called " + newFilename);
		return Helper.PrepareNewFileContainer (cacheDirectory, newFilename);
	}
	
	private String GenerateFilenameForNewTemporaryImage ()
	{
		Date now = new GregorianCalendar ().getTime ();
		// Every field is zero-padded, so names sort in time order. For example, 14:05:07.042 gives
		// the time part 1405_07042, and the name ends in that plus .jpg.
		DateFormat dateFormat = new SimpleDateFormat ("yyyyMMdd_HHmm_ssSSS", Locale.getDefault ());
		String localTime = dateFormat.format (now);
		String newFilename = TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX + "_" + localTime + ".jpg";
		return newFilename;
	}
	
	private void ShowFailureMessage ()
	{
		// An empty or missing failure text falls back to the built-in message.
		if (TextUtils.isEmpty (failedToastText))
		{
			Helper.ShowToast (this, FALLBACK_FAILED_TOAST_TEXT);
		}
		else
		{
			Helper.ShowToast (this, failedToastText);
		}
	}
}
