/*
 * Static helpers for the share plugin: copying a file into a folder, writing a Bitmap as JPEG,
 * showing a toast from any thread and flagging a send intent. DuplicateFile runs through
 * CopyFileToDirectory, which gets its target from PrepareNewFileContainer and copies with
 * CopyFileToFile. Each step reports failure as null or false instead of throwing. No state is
 * shared besides the log tag.
 */
package com.draverex.iwyksigparty.socialshareplugin;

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
	private static final String LOG_TAG = "SocialShare_Helper";

	/**
	 * Posting to the UI thread lets callers on any thread use this, and the application context
	 * lets the toast outlive an activity that is finished right after the call.
	 */
	public static void ShowToast (final Activity zActivity, final String zMessage)
	{
		zActivity.runOnUiThread(new Runnable (){
			public void run()
			{
				Toast thisToast = Toast.makeText (zActivity.getApplicationContext (), zMessage, Toast.LENGTH_LONG);
				thisToast.show ();
			}
		});
	}

	/**
	 * Copies the file into zDestinationFolder under its own name, replacing any file already
	 * there. Returns null when zFilePath doesn't exist or the copy fails.
	 */
	public static String DuplicateFile (String zFilePath, File zDestinationFolder)
	{
		File fileHandle = new File (zFilePath);
		if (fileHandle.exists ())
		{
			File duplicateFile = CopyFileToDirectory (fileHandle, zDestinationFolder, fileHandle.getName ());
			return duplicateFile == null ? null : duplicateFile.getPath ();
		}
		return null;
	}

    /**
     * An existing target is overwritten, except when it is the source itself. Returns null only
     * when CopyFileToFile fails.
     */
    private static File CopyFileToDirectory (File zFile, File zDestinationFolder, String zNewFilename)
    {
        Log.d (LOG_TAG, "Attempting to copy file" + zFile.getPath ());
        Log.d (LOG_TAG, "To directory" + zDestinationFolder);
        Log.d (LOG_TAG, "With new name" + zNewFilename);

        File newFile = PrepareNewFileContainer (zDestinationFolder, zNewFilename);

        if (newFile.exists ())
        {
            Log.d (LOG_TAG, "Target file already exists, this will overwrite");
            // A FileOutputStream on the source would truncate it before it is read, so a copy onto
            // its own path is skipped.
            if (zFile.getAbsolutePath().equals(newFile.getAbsolutePath()))
            {
                Log.w (LOG_TAG, "Target file is the same as destination file, doing nothing");
                return newFile;
            }
        }

        return CopyFileToFile (zFile, newFile) ? newFile : null;
    }

    /**
     * Success means the destination exists after the copy. Any exception, such as a missing
     * source, is logged and gives false.
     */
    private static boolean CopyFileToFile (File zFile, File zDestinationFile)
    {
        Log.d (LOG_TAG, "Attempting to copy file" + zFile.getPath());
        Log.d (LOG_TAG, "To file"  + zDestinationFile.getPath());

        // Each stream and channel is added as soon as it opens, so the finally block closes
        // exactly those opened before any failure.
        List<Closeable> closeables = new ArrayList<Closeable> ();
        try
        {
            FileInputStream fis = new FileInputStream (zFile);
            closeables.add (fis);
            FileOutputStream fos = new FileOutputStream (zDestinationFile);
            closeables.add (fos);
            FileChannel fic = fis.getChannel ();
            closeables.add (fic);
            FileChannel foc = fos.getChannel ();
            closeables.add (foc);

            foc.transferFrom (fic, 0, fic.size ());
        }
        catch (Exception e)
        {
            e.printStackTrace ();
            Log.e (LOG_TAG, "Exception in copying file: " + e.getMessage());
            return false;
        }
        finally
        {
            for (Closeable thisCloseable : closeables)
            {
                CloseQuietly (thisCloseable);
            }
        }

        Log.d (LOG_TAG, "New file is" + zDestinationFile.getPath ());
        Log.d (LOG_TAG, "New file exists?" + zDestinationFile.exists ());
        return zDestinationFile.exists ();
    }

    /**
     * Null is ignored and close errors are only logged, so cleanup can't change an outcome that is
     * already decided.
     */
    private static void CloseQuietly (Closeable zCloseable)
    {
        if (zCloseable != null)
        {
            try
            {
                zCloseable.close ();
            }
            catch (Exception ex)
            {
                Log.e (LOG_TAG, "Exception closing closeable " + ex);
            }
        }
    }

    /**
     * Creates the folder chain and builds the File without creating the file itself. The mkdirs
     * result isn't checked, so an unusable folder only shows up when the file is opened.
     */
    public static File PrepareNewFileContainer (File zDirectory, String zNewFilename)
    {
        Log.d (LOG_TAG, "Preparing file container for " + zNewFilename + " in " + zDirectory.getPath ());
        zDirectory.mkdirs ();
        File newFile = new File (zDirectory, zNewFilename);
        if (newFile.exists())
        {
            Log.w (LOG_TAG, "File already exists and may be overwritten " + newFile.getPath ());
        }

        return newFile;
    }

    /**
     * Writes JPEG at quality 95 and returns true only if compress succeeds and the file exists
     * after closing. A null bitmap makes compress throw, which the catch turns into false.
     */
    public static boolean SaveBitmapToFile (Bitmap zBitmapImage, File zDestinationFile)
    {
        boolean saved = false;
        Log.d (LOG_TAG, "Attempting to save bitmap to file" + zDestinationFile.getPath());

        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream (zDestinationFile);
            boolean success = zBitmapImage.compress (Bitmap.CompressFormat.JPEG, 95, fos);
            fos.flush ();
            fos.close ();

            if (success && zDestinationFile.exists ())
            {
                saved = true;
            }
        }
        catch (Exception e)
        {
            // On the success path the stream is already closed, so this runs only when compress,
            // flush or close threw.
            CloseQuietly (fos);
            e.printStackTrace ();
            Log.e (LOG_TAG, "Exception in saving bitmap to file: " + e.getMessage());
        }

        return saved;
    }

    public static void ApplyActivityFlagToSendIntent (Intent zSendIntent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ApplyActivityFlagToSendIntent_Api21 (zSendIntent);
        }
        else
        {
            ApplyActivityFlagToSendIntent_PreApi21 (zSendIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void ApplyActivityFlagToSendIntent_Api21 (Intent zSendIntent)
    {
        zSendIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    }

    private static void ApplyActivityFlagToSendIntent_PreApi21 (Intent zSendIntent)
    {
        // Same flag value as FLAG_ACTIVITY_NEW_DOCUMENT, under its pre-Lollipop name
        zSendIntent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    }
}
