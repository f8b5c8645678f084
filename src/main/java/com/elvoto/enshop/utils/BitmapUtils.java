package com.elvoto.enshop.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.InputStream;

public class BitmapUtils {

    private static final int THUMBNAIL_SIZE = 256;

    /**
     * Decodes the image and crops it to a square thumbnail; null when the stream is no image.
     */
    public static Bitmap createThumbnail(InputStream inputStream) {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }
}
