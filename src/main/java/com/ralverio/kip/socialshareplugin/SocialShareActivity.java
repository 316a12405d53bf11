package com.ralverio.kip.socialshareplugin;

import static com.ralverio.kip.socialshareplugin.Helper.AndroidVersionAtLeastNougat;
import static com.ralverio.kip.socialshareplugin.Helper.ApplyActivityFlagToSendIntent;
import static com.ralverio.kip.socialshareplugin.Helper.DebugLog;
import static com.ralverio.kip.socialshareplugin.Helper.DebugLogError;
import static com.ralverio.kip.socialshareplugin.Helper.PrepareNewFileContainer;
import static com.ralverio.kip.socialshareplugin.Helper.SaveBitmapToFile;
import static com.ralverio.kip.socialshareplugin.Helper.ShowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SocialShareActivity extends Activity
{
	// Android Manifest activity name
	public static final String IDENTIFIER = "com.ralverio.kip.socialshareplugin.SOCIAL_SHARE_ACTIVITY";

	// Android Manifest content provider name
	public static final String FILE_PROVIDER_IDENTIFIER = "com.ralverio.kip.socialshareplugin.iwyksharefileprovider";

	// Intent extra keys
	public static final String EXTRA_CHOOSER_INSTRUCTIONS	= "com.ralverio.kip.socialshareplugin.CHOOSER_INSTRUCTIONS";
	public static final String EXTRA_FAILED_TOAST_TEXT		= "com.ralverio.kip.socialshareplugin.FAILED_TOAST_TEXT";
	public static final String EXTRA_CAPTION_TEXT 			= "com.ralverio.kip.socialshareplugin.CAPTION_TEXT";
	public static final String EXTRA_EMAIL_SUBJECT_TEXT 	= "com.ralverio.kip.socialshareplugin.EMAIL_SUBJECT_TEXT";
	public static final String EXTRA_IMAGE_BYTES 			= "com.ralverio.kip.socialshareplugin.IMAGE_BYTES";

	// Filename prefix used when caching images to the disk
	public static final String TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX = "ShareImage";	// don't assign an extension here

	// Default failure text if none is supplied
	private static final String FALLBACK_FAILED_TOAST_TEXT = "Sharing failed.";

	private static final int MAX_NUM_CACHED_IMAGES = 10;	// number of temporary images allowed to exist in the directory

	// variables used in sharing
	private String chooserInstructions;
	private String failedToastText;
	private String captionText;
	private String emailSubjectText;


	@Override
	protected void onCreate(Bundle zSavedInstanceState)
	{
		super.onCreate(zSavedInstanceState);
		DebugLog("Android Share Activity onCreate");

		Bundle b = getIntent().getExtras();

		if (b == null)
		{
			DebugLogError ("Error: Empty bundle received in SocialShareActivity");
			HandleFailure();
		}
		else
		{
			// read out all needed data from the bundle
			chooserInstructions = b.getString(EXTRA_CHOOSER_INSTRUCTIONS);
			failedToastText 	= b.getString(EXTRA_FAILED_TOAST_TEXT);
			captionText 		= b.getString(EXTRA_CAPTION_TEXT);
			emailSubjectText 	= b.getString(EXTRA_EMAIL_SUBJECT_TEXT);

			// construct the bitmap from the serialized bytes
			byte[] imageBytes = b.getByteArray(EXTRA_IMAGE_BYTES);
			// A null Bitmap from undecodable bytes makes SaveBitmapToFile return false, so that
			// case ends in HandleFailure.
			Bitmap bitmapImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

			// prepare a file object to use for saving the temp image
			File newFile = CreateFileContainerForNewTemporaryImage();

			// save the bitmap image to disk, then share
			boolean saveSucceeded = newFile != null && SaveBitmapToFile(bitmapImage, newFile);
			// onCreate runs on the UI thread, so runOnUiThread in ShareImageToOtherApps runs at
			// once and the chooser starts before HandleCompletion calls finish().
			if (saveSucceeded && newFile.exists())
			{
				ShareImageToOtherApps(newFile);
				HandleCompletion();
			}
			else
			{
				DebugLogError("Failed to cache image to disk");
				HandleFailure();
			}
		}
	}


	/*------------------------------------------------------------
	INTENT HELPER FUNCTIONS
	------------------------------------------------------------*/

	private static Intent CreateActionSendIntent(Uri zImageUri, String zCaptionText, String zEmailSubjectText)
	{
		DebugLog ("Generate ACTION_SEND intent for send action");

		Intent newIntent = new Intent(Intent.ACTION_SEND);
		newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		newIntent.setType("image/jpeg");
		newIntent.putExtra(Intent.EXTRA_STREAM, zImageUri);
		newIntent.putExtra(Intent.EXTRA_TEXT, zCaptionText);
		newIntent.putExtra(Intent.EXTRA_SUBJECT, zEmailSubjectText);

		// replaces all flags set so far with just the read permission grant
		newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Applied after setFlags so the document or reset flag is not wiped out.
		ApplyActivityFlagToSendIntent(newIntent);

		return newIntent;
	}


	/*------------------------------------------------------------
	FILE HELPER FUNCTIONS
	------------------------------------------------------------*/

	private void ShareImageToOtherApps(File zImageFile)
	{
		DebugLog("sharing image, path: " + zImageFile.getPath());
		// Size in KB, e.g. 51200 bytes logs as 50.0kb.
		DebugLog("sharing image, file size: " + zImageFile.length() / 1024.0f + "kb");

		Uri imageUri = GenerateUriForImage(zImageFile);
		ShareImageToOtherApps(imageUri);
	}


	// Note, here we are using the image as specified by the passed URI
	// This could be an image stored locally, or a 'streaming image' returned by a content provider/manager
	private void ShareImageToOtherApps(final Uri zImageUri)
	{
		DebugLog("sharing image, uri: " + zImageUri);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent thisIntent = CreateActionSendIntent(zImageUri, captionText, emailSubjectText);
				// Gives the receiving app read access to the URI, which a FileProvider content URI
				// needs.
				thisIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				DebugLog("About to execute the chooser");

				startActivity(Intent.createChooser(thisIntent, chooserInstructions));
			}
		});
	}

	// Handle completion of the share
	private void HandleCompletion()
	{
		DebugLog("Handling share completion result");
		// The activity is finished before Unity is told, so a Unity-side reaction never finds this
		// activity still in front.
		finish();
		UnityInterface.ReportCompletionToUnity();
	}


	// Handle failure of the share
	private void HandleFailure()
	{
		DebugLog("Handling failed share result");

		ShowFailureMessage();
		finish();
		UnityInterface.ReportAbortToUnity();
	}


	// Prepare the image cache for another file, ensuring that we stay within a maximum number that we set.
	// This prevents any chance of the hard drive filling up with cached temporary images!
	private void MakeRoomForTemporaryImage()
	{
		DebugLog("Making room for a new temporary image");

		// Same directory CreateFileContainerForNewTemporaryImage writes to, so the count covers
		// earlier images from this plugin.
		File cacheDirectory = getExternalCacheDir();
		File[] cacheFiles = cacheDirectory.listFiles(new PrefixFileFilter(TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX));
		if (cacheFiles != null)
		{
			DebugLog("Found temp images already in cache, num: " + cacheFiles.length + "/" + MAX_NUM_CACHED_IMAGES);
			if (cacheFiles.length >= MAX_NUM_CACHED_IMAGES)
			{
				// we now must remove some old temporary images from the cache

				// Each cached temporary image has a filename consisting of the filter prefix followed by a suffix in the format:
				// yyyyMMdd_HHmm_ssSSS
				// This means that files sort in time-created order so we have an array sorted in timestamp order starting with the oldest
				Arrays.sort(cacheFiles);

				// work out how many extra files we need to delete during this pass
				// subtract 1 here as we are about to add another temporary image, so only this number are allowed to exist *before* we add another one
				int numFilesAllowedToExist = MAX_NUM_CACHED_IMAGES - 1;
				// Example: 12 matching files gives 12 - 9 = 3 deletions, leaving 9 before the new
				// image makes 10.
				int numFilesToDelete = cacheFiles.length - numFilesAllowedToExist;

				// start deleting the oldest images
				DebugLog("Deleting " + numFilesToDelete + " cached files");
				for (int i=0 ; i < numFilesToDelete ; ++i)
				{
					cacheFiles[i].delete();
				}
			}
		}
	}


	// Get a URI associated with a path
	private Uri GenerateUriForImage(File zImageFile)
	{
		DebugLog("Generate uri for image at path: " + zImageFile.getPath());

		Uri fileURI;

		if (AndroidVersionAtLeastNougat())
		{
			// Get URI creation working on nougat
			fileURI = FileProvider.getUriForFile(this, FILE_PROVIDER_IDENTIFIER, zImageFile);
			DebugLog("nougat+ detected" + fileURI);
		}
		else
		{
			// Old method, still required for pre-nougat implementations
			fileURI = Uri.fromFile(zImageFile);
			DebugLog("not nougat detected" + fileURI);
		}
		return fileURI;
	}

	// prepare the image cache for a new temporary image, then create a file container ready to use
	private File CreateFileContainerForNewTemporaryImage()
	{
		DebugLog("Creating container for new temporary image");
		// Without external storage there is no cache folder; onCreate then reports the failure.
		File cacheDirectory = getExternalCacheDir();
		if (cacheDirectory == null)
		{
			return null;
		}
		MakeRoomForTemporaryImage();
		String newFilename = GenerateFilenameForNewTemporaryImage();
		DebugLog("New temporary image will be called " + newFilename);
		return PrepareNewFileContainer(cacheDirectory, newFilename);
	}

	// Generate a temporary filename for sharing an image.
	private String GenerateFilenameForNewTemporaryImage()
	{
		//ensure we have a unique filename
		String timestamp;
		String newFilename;

		Date now = new GregorianCalendar().getTime();
		// Milliseconds are included so images saved in the same second get different names; two
		// saves within one millisecond share a name, and the second overwrites the first.
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm_ssSSS", Locale.getDefault());
		timestamp = dateFormat.format(now);
		// The prefix must match the filter in MakeRoomForTemporaryImage, or old images are never
		// pruned.
		newFilename = TEMPORARY_SHARE_IMAGE_FILENAME_PREFIX + "_" + timestamp + ".jpg";

		return newFilename;
	}


	private void ShowFailureMessage()
	{
		// Covers both a missing extra (null) and an empty string.
		if (TextUtils.isEmpty(failedToastText))
		{
			ShowToast(this, FALLBACK_FAILED_TOAST_TEXT);
		}
		else
		{
			ShowToast(this, failedToastText);
		}
	}
}
