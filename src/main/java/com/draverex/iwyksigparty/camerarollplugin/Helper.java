package com.draverex.iwyksigparty.camerarollplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

/**
 * Static utilities used by the picker activity.
 */
public class Helper
{
    public static void ShowToast(final Activity zActivity, final String zMessage)
    {
        // Posted to the UI thread so callers on any thread can show the toast. It is built with
        // the application context.
        zActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(zActivity.getApplicationContext(), zMessage, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    // Get image rotation from the orientation column of the uri, falling back
    // to the document's orientation column on KitKat and above.
    public static int GetImageRotation(Context zContext, Uri zUri)
    {
        int imageRotation = GetImageRotationFromOrientationColumn(zContext, zUri);
        Log.d("CRPBABY", "imageRotation OC:" + imageRotation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int imageRotationDocument = GetImageRotationFromDocumentOrientationColumn(zContext, zUri);
            Log.d("CRPBABY", "imageRotation DOC:" + imageRotationDocument);
            // A zero from the first query counts as unknown, so the document lookup replaces it. A
            // real 0 and a failed query look the same here.
            if (imageRotation == 0)
            {
                imageRotation = imageRotationDocument;
            }
        }
        return imageRotation;
    }
    
    private static int GetImageRotationFromOrientationColumn(Context zContext, Uri zUri)
    {
        Cursor cursor = null;
        int imageRotation = 0;
        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        try
        {
            cursor = zContext.getContentResolver().query(zUri, orientationColumn, null, null, null);
            if (cursor != null && cursor.moveToFirst()) // moveToFirst returns true
            {
                // Only the first row is read. Any runtime failure is caught below and leaves the
                // rotation at 0.
                imageRotation = cursor.getInt(cursor.getColumnIndex(orientationColumn[0]));
            }
        }
        catch (RuntimeException e)
        {
            // if cursor.getInt fails (or anything else) we just return 0 because we want the method to return 0 in that case anyway
        }
        finally
        {
            // Closed in finally so the cursor is released on every path, including after an
            // exception.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return imageRotation;
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static int GetImageRotationFromDocumentOrientationColumn(Context zContext, Uri zUri)
    {
        Cursor cursor = null;
        int imageRotation = 0;
        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        ContentResolver contentResolver = zContext.getContentResolver();
        
        try
        {
            // Do this in the try block because it may throw an exception
            String wholeID = DocumentsContract.getDocumentId(zUri);
            // The document id is split at ":" and the second part is used as the media id. An id
            // without a colon throws ArrayIndexOutOfBoundsException, which the RuntimeException
            // catch turns into 0.
            String id = wholeID.split(":")[1];
    
            // The media id is passed as a bound selection argument, not concatenated into the
            // query.
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                                           orientationColumn, 
                                           MediaStore.Images.Media._ID + " = ?", 
                                           new String[]{id}, 
                                           null);
            if (cursor != null && cursor.moveToFirst()) // moveToFirst returns true
            {
                imageRotation = cursor.getInt(0);
            }
        }
        catch (RuntimeException e)
        {
            // if cursor.getInt fails (or anything else) we just return 0 because we want the method to return 0 in that case anyway
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return imageRotation;
    }
}
