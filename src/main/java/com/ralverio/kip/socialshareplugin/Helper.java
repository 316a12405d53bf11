package com.ralverio.kip.socialshareplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class Helper
{
	/**
	 * Shared by all plugin log output, so filtering logcat on this tag shows every message from
	 * the plugin.
	 */
	public static final String TAG = "SocialShareActivity";
	/**
	 * Only DebugLog checks this flag; DebugLogError always logs.
	 */
	public static boolean log = true;


	/*------------------------------------------------------------
	GENERAL UTILITY
	------------------------------------------------------------*/

	// Shows a long toast message, posted to the UI thread of the given activity.
	public static void ShowToast(final Activity zActivity, final String zMessage)
	{
		zActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(zActivity.getApplicationContext(), zMessage, Toast.LENGTH_LONG).show();
			}
		});
	}


	/*------------------------------------------------------------
	FILE HELPER FUNCTIONS
	------------------------------------------------------------*/

	public static String DuplicateFile(String zFilePath, File zDestinationFolder)
	{
		// Stays null when the source file does not exist or the copy fails; otherwise becomes the
		// path of the copy, which keeps the source's file name.
		String result = null;

		File file = new File(zFilePath);
		if (file.exists())
		{
			File newFile = CopyFileToDirectory(file, zDestinationFolder, file.getName());
			result = newFile == null ? null : newFile.getPath();
		}

		return result;
	}

	private static File CopyFileToDirectory(File zFile, File zDirectory, String zNewName)
	{
		DebugLog("Attempting to copy file" + zFile.getPath());
		DebugLog("To directory" + zDirectory);
		DebugLog("With new name" + zNewName);

		// create the target file container
		File newFile = PrepareNewFileContainer(zDirectory, zNewName);

		if (newFile.exists())
		{
			DebugLog("Target file already exists, this will overwrite");
			// Copying a file onto itself is skipped because opening the output stream truncates
			// the target, which here is also the source, before any bytes are read.
			if (zFile.getAbsolutePath().equals(newFile.getAbsolutePath()))
			{
				// source and target are the same
				DebugLog("Target file is the same as destination file, doing nothing");
				return newFile;
			}
		}

		// copy the data over
		return CopyFileToFile(zFile, newFile) ? newFile : null;
	}


	private static boolean CopyFileToFile(File zFile, File zNewFile)
	{
		DebugLog("Attempting to copy file" + zFile.getPath());
		DebugLog("To file" + zNewFile.getPath());

		// Each stream and channel is recorded as soon as it opens, so finally closes exactly those
		// created, even when a later step throws.
		List<Closeable> closeables = new ArrayList<Closeable>();

		try
		{
			// create the input and output streams
			FileInputStream fis = new FileInputStream(zFile);
			closeables.add(fis);
			FileOutputStream fos = new FileOutputStream(zNewFile);
			closeables.add(fos);

			// create the IO channels
			FileChannel fic = fis.getChannel();
			closeables.add(fic);
			FileChannel foc = fos.getChannel();
			closeables.add(foc);

			// do the copy!
			foc.transferFrom(fic, 0, fic.size());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			DebugLogError("Exception in copying file: " + e.getMessage());
			// Any exception ends in false; finally still runs and closes whatever was opened.
			return false;
		}
		finally
		{
			// clean everything up
			for (Closeable thisCloseable : closeables)
			{
				CloseQuietly(thisCloseable);
			}
		}

		DebugLog("New file is" + zNewFile.getPath());
		DebugLog("New file exists?" + zNewFile.exists());
		// Success is judged only by the destination existing after everything is closed.
		return zNewFile.exists();
	}


	// Close closeables quietly so that the exception catch block stays clean
	private static void CloseQuietly(Closeable zCloseable)
	{
		if (zCloseable != null)
		{
			try
			{
				zCloseable.close();
			}
			catch (Exception ex)
			{
				DebugLogError("Exception closing closeable " + ex);
			}
		}
	}


	public static File PrepareNewFileContainer(File zDirectory, String zFilename)
	{
		DebugLog("Preparing file container for " + zFilename + " in " + zDirectory.getPath());
		// Creates any missing parent folders; its false result when the folder already exists is
		// not an error here.
		zDirectory.mkdirs();
		File newFile = new File(zDirectory, zFilename);
		if (newFile.exists())
		{
			DebugLog("File already exists and may be overwritten " + newFile.getPath());
		}
		// Only a File object is built; nothing is created or truncated until something writes to
		// it.
		return newFile;
	}


	/*------------------------------------------------------------
	BITMAP HELPER FUNCTIONS
	------------------------------------------------------------*/

	public static boolean SaveBitmapToFile(Bitmap zBitmapImage, File zDestinationFile)
	{
		// Stays false when any step throws, for example when the stream cannot be opened or the
		// bitmap is null.
		boolean result = false;
		DebugLog("Attempting to save bitmap to file" + zDestinationFile.getPath());

		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(zDestinationFile);
			// JPEG quality 95 on the 0 to 100 scale; compress returns false when the bitmap could
			// not be written.
			boolean success = zBitmapImage.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.flush();
			fos.close();

			// the save only counts if the file check passes too
			result = success && zDestinationFile.exists();
		}
		catch (Exception e)
		{
			CloseQuietly(fos);
			e.printStackTrace();
			DebugLogError("Exception in saving bitmap to file: " + e.getMessage());
		}

		return result;
	}


	/*------------------------------------------------------------
	INTENT HELPER FUNCTIONS
	------------------------------------------------------------*/

	public static void ApplyActivityFlagToSendIntent(Intent zSendIntent)
	{
		// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET is deprecated as of API 21 in favour of FLAG_ACTIVITY_NEW_DOCUMENT

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			ApplyActivityFlagToSendIntent_PreApi21(zSendIntent);
		}
		else
		{
			ApplyActivityFlagToSendIntent_Api21(zSendIntent);
		}
	}


	public static boolean AndroidVersionAtLeastNougat()
	{
		// N is API level 24.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
	}


	/**
	 * Lint would otherwise flag the API 21 constant; this is only reached behind the SDK check in
	 * ApplyActivityFlagToSendIntent.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void ApplyActivityFlagToSendIntent_Api21(Intent zSendIntent)
	{
		zSendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	}


	private static void ApplyActivityFlagToSendIntent_PreApi21(Intent zSendIntent)
	{
		zSendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	}



	/*------------------------------------------------------------
	DEBUG LOG HELPERS
	------------------------------------------------------------*/

	// Use to enable / disable all debug logging from this helper class
	public static void SetLogEnabled(boolean zLog)
	{
		log = zLog;
	}


	public static void DebugLog(String zString)
	{
		if (log)
		{
			Log.d(TAG, zString);
		}
	}


	public static void DebugLog(String zString, Object... zArgs)
	{
		// Formatting runs even when logging is off, and a pattern that does not match its
		// arguments throws.
		String output = String.format(zString, zArgs);
		DebugLog(output);
	}


	public static void DebugLogError(String zString)
	{
		// Not gated by the log flag, so errors always reach logcat.
		Log.e(TAG, zString);
	}
}
