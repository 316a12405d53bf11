/*
 * Lets the user pick one image through a system chooser and hands it back as JPEG bytes. onCreate
 * reads the chooser title and failure text from the intent extras and starts a GET_CONTENT
 * chooser. onActivityResult decodes the returned Uri, rotates it by the angle Helper reads and
 * caps its longest side at 1024 px, then compresses it and stores the bytes in the static image
 * field before reporting success through UnityInterface. Any failure shows a toast and reports an
 * abort instead.
 */
package com.draverex.iwyksigparty.camerarollplugin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraRollPickerActivity extends Activity
{
    public static final String IDENTIFIER = "com.draverex.iwyksigparty.camerarollplugin.CAMERA_ROLL_PICKER_ACTIVITY";
    
    public static final String EXTRA_PICK_INSTRUCTIONS = " com.draverex.iwyksigparty.camerarollplugin.PICK_INSTRUCTIONS";
    private static final int SELECT_IMAGE_FROM_GALLERY_CONSTANT = 0;
    
    private String pickInstructions;
    
    /**
     * Optional extra; when it is absent or empty, ShowFailureMessage falls back to
     * FALLBACK_FAILED_TOAST_TEXT.
     */
    public static final String EXTRA_FAILED_TOAST_TEXT = "com.draverex.iwyksigparty.socialshareplugin.FAILED_TOAST_TEXT";
    private String failedToastText;
    private static final String FALLBACK_FAILED_TOAST_TEXT = "Unknown error occurred";
    
    /**
     * Static, so the last successfully picked image stays on the class after this activity
     * finishes; it is replaced only when a pick succeeds and keeps its old bytes otherwise.
     */
    public static byte[] image = null;
    
    @Override
    protected void onCreate(Bundle zSavedInstanceState)
    {
        super.onCreate(zSavedInstanceState);
        System.out.println("Android Picker Activity onCreate");
        Bundle b = getIntent().getExtras();
        // Without extras there are no instructions or toast text, so the activity finishes before
        // any chooser is shown.
        if (b == null)
        {
            System.out.println("Error: Empty bundle received in CameraRollSaveActivity");
            finish();
            return;
        }
        pickInstructions = b.getString(EXTRA_PICK_INSTRUCTIONS);
        failedToastText = b.getString(EXTRA_FAILED_TOAST_TEXT);
        
         runOnUiThread(new Runnable()
         {
             public void run()
             {
                 // The chooser's title is the pickInstructions extra; its result comes back to
                 // onActivityResult under SELECT_IMAGE_FROM_GALLERY_CONSTANT.
                 Intent thisIntent = CreateActionGetContentIntent();
                 startActivityForResult(Intent.createChooser(thisIntent, pickInstructions), SELECT_IMAGE_FROM_GALLERY_CONSTANT);
             }
         });
    }
    
    @Override
    protected void onActivityResult(int zRequestCode, int zResultCode, Intent zData)
    {
        super.onActivityResult(zRequestCode, zResultCode, zData);
        System.out.println("Android Picker Activity onActivityResult");
        if (zRequestCode == SELECT_IMAGE_FROM_GALLERY_CONSTANT)
        {
            boolean succeeded = false;
            // A cancelled pick, a null result intent, or a failure while decoding or compressing
            // all leave succeeded false and take the toast-and-abort branch.
            if (zResultCode == RESULT_OK && zData != null)
            {
                boolean imageStoreCompleted = StorePickedImageData(zData);
                if (imageStoreCompleted)
                {
                    succeeded = true;
                }
            }
            if (succeeded)
            {
                // StorePickedImageData has already written image, so the bytes are in place before
                // success is reported.
                UnityInterface.ReportPickSuccessToUnity();
            }
            else
            {
                ShowFailureMessage(this.failedToastText);
                UnityInterface.ReportPickAbortToUnity();
            }
        }
        finish();
    }
    
    private static Intent CreateActionGetContentIntent()
    {
        Intent newIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // EXTRA_LOCAL_ONLY exists from API 11; it is read inside a separate @TargetApi method so
        // older versions never reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            AddLocalOnlyExtraToIntent(newIntent);
        }
        newIntent.setType("image/*");
        return newIntent;
    }
    
    private static Intent CreateActionPickIntent()
    {
        Intent newIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        newIntent.setType("image/*");
        return newIntent;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void AddLocalOnlyExtraToIntent(Intent zIntent)
    {
        zIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    }
    
    private boolean StorePickedImageData(Intent zData)
    {
        boolean succeeded = false;
        if (zData != null)
        {
            Uri selectedImageUri = zData.getData();
            if (selectedImageUri != null)
            {
                Bitmap pickedImage = GetBitmap(selectedImageUri);
                if (pickedImage != null)
                {
                    try
                    {
                        // Any exception during compression is swallowed, leaving succeeded false
                        // and image unchanged.
                        byte[] imageAsByteArray = ConvertToByteArray(pickedImage);
                        if (imageAsByteArray != null)
                        {
                            image = imageAsByteArray;
                            succeeded = true;
                        }
                    }
                    catch (Exception e)
                    {
                        // Just leave it in the failed state
                    }
                }
            }
        }
        return succeeded;
    }
    
    private Bitmap GetBitmap(Uri zSelectedImageUri)
    {
        Bitmap newBitmap = null;
        try
        {
            // Decodes the full image, then NormaliseBitmap returns a rotated and scaled copy; an
            // exception from either step makes the result null.
            newBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), zSelectedImageUri);
            // image rotation is often a non-zero value, so fix that
            newBitmap = NormaliseBitmap(newBitmap, zSelectedImageUri);
        }
        catch (Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
            e.printStackTrace();
            newBitmap = null;
        }
        return newBitmap;
    }
    
    private Bitmap NormaliseBitmap(Bitmap zBitmap, Uri zSelectedImageUri)
    {
        Bitmap newBitmap = null;
        if (zBitmap != null && zSelectedImageUri != null)
        {
            // Helper reads the Uri's own orientation column and, on KitKat and later, falls back
            // to the media store row for the document id when that gives 0.
            int imageRotation = Helper.GetImageRotation(this, zSelectedImageUri); 
            
            Matrix matrix = new Matrix();
            matrix.postRotate(imageRotation);
            
            // Scale the image so that its biggest dimension (not necessarily
            // width) is at most 1024 px.
            int dimension = Math.max(zBitmap.getWidth(), zBitmap.getHeight()); 
            if (dimension > 1024)
            {
                // Example: a 4000 x 3000 image gives scale 1024/4000 = 0.256 and becomes 1024 x
                // 768; the scale follows the rotation, so a 90 degree turn yields 768 x 1024.
                // Images of 1024 px or less keep their size.
                float scale = 1024f/dimension;
                matrix.postScale(scale, scale);
            }
            
            newBitmap = Bitmap.createBitmap(zBitmap, 0, 0, zBitmap.getWidth(), zBitmap.getHeight(), matrix, true);
        }
        return newBitmap;
    }
    
    private static byte[] ConvertToByteArray(Bitmap zBitmap)
    {
        byte[] dataToReturn = null;
        if (zBitmap != null)
        {
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Quality 95 of 100; the result is the whole compressed JPEG as bytes.
                zBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);
                dataToReturn = bos.toByteArray();
                bos.close();
            }
            catch (IOException e)
            {
                // On IOException the method returns null, which StorePickedImageData treats as
                // failure.
                e.printStackTrace();
            }
        }
        return dataToReturn;
    }
    
    private void ShowFailureMessage(String zFailedToastText)
    {
        if (TextUtils.isEmpty(zFailedToastText))
        {
            zFailedToastText = FALLBACK_FAILED_TOAST_TEXT;   
        }
        Helper.ShowToast(this, zFailedToastText);
    }
}
