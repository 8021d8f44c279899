package com.lordetra.android.yakchat.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Loads an image file as a bitmap no larger than the given bounds.
 */
public interface ImageResizeStrategy {

    /**
     * bounds must already hold outWidth and outHeight from a bounds-only decode.
     */
    Bitmap loadResizedImage(File imageFile, int maxWidth, int maxHeight, BitmapFactory.Options bounds) throws FileNotFoundException;
}
