package com.draverex.iwyksigparty;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the device platform's part in MediaStore.Images.Media.getBitmap: it opens the Uri's stream
 * and decodes it, where Robolectric's own shadow gives a blank 100x100 bitmap whatever the Uri.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowGalleryBitmap
{
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException
    {
        try (InputStream in = cr.openInputStream(url))
        {
            return BitmapFactory.decodeStream(in);
        }
    }
}
