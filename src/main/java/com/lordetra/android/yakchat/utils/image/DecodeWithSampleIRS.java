/*
 * Decodes an image file at a reduced resolution so it fits a frame and a byte budget.
 * loadResizedImage takes bounds from a prior size-only decode. It works out how many times larger
 * the image is than its framed size, and the least shrink that keeps a 2-byte-per-pixel bitmap
 * under maxSize. Both ratios go to the chosen InSampleSizeCalculator, and its result becomes
 * BitmapFactory's inSampleSize.
 */
package com.lordetra.android.yakchat.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import java.io.File;
import java.io.FileNotFoundException;

public class DecodeWithSampleIRS implements ImageResizeStrategy {

    /**
     * Byte budget used when a constructor is given no maxSize.
     */
    private static long DEFAULT_MAX_SIZE = 6710886;

    private InSampleSizeCalculator inSampleCalculator;
    private long maxSize;

    /**
     * Uses power-of-two sample sizes rounded up, which gives the smaller decoded image.
     */
    public DecodeWithSampleIRS(long maxSize) {
        this(InSampleSizeCalculator.NEAREST_SMALLER_POW, maxSize);
    }

    public DecodeWithSampleIRS(InSampleSizeCalculator sizeCalculationType) {
        this(sizeCalculationType, DEFAULT_MAX_SIZE);
    }

    public DecodeWithSampleIRS(InSampleSizeCalculator inSampleSizeCalculator, long maxSize) {
        this.inSampleCalculator = inSampleSizeCalculator;
        this.maxSize = maxSize;
    }

    @Override
    public Bitmap loadResizedImage(File imageFile, int maxWidth, int maxHeight, Options bounds) throws FileNotFoundException {
        // Estimates the full-size decode at 2 bytes per pixel, matching the RGB_565 config set
        // below.
        long resizedImageSizeInBytes = bounds.outHeight * bounds.outWidth * 2;
        Options resizeOptions = null;
        if (ImageUtils.shouldBeScaledDown(maxWidth, maxHeight, bounds.outWidth, bounds.outHeight)) {
            resizeOptions = new Options();
            resizeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            int[] framedSize = ImageUtils.calculateFramedSize(maxWidth, maxHeight, bounds.outWidth, bounds.outHeight);
            double scaleRatio = Math.max((double) bounds.outWidth / framedSize[0], (double) bounds.outHeight / framedSize[1]);
            // Example: 4000x3000 bounds, a 1000x1000 frame and maxSize 6,000,000 give an estimate
            // of 24,000,000, a framed size of 1000x750, scaleRatio 4 and minimumScaleRatio sqrt(4)
            // = 2; NEAREST_SMALLER_POW then yields inSampleSize 4.
            double minimumScaleRatio = Math.sqrt((double) resizedImageSizeInBytes / maxSize);
            if (resizedImageSizeInBytes * 25 < maxSize) {
                resizeOptions.inSampleSize = 1;
            } else {
                resizeOptions.inSampleSize = (inSampleCalculator.calculateSampleSize(scaleRatio, minimumScaleRatio));
            }
        }
        // With null options, an image already inside the frame is decoded at full size in the
        // default config.
        return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), resizeOptions);
    }

    public static enum InSampleSizeCalculator {
        NEAREST_BIGGER(false, false),
        NEAREST_BIGGER_POW(false, true),
        NEAREST_SMALLER(true, false),
        NEAREST_SMALLER_POW(true, true);

        private boolean decodeWithPowerOfTwo;
        private boolean ceil;

        private InSampleSizeCalculator(boolean ceil, boolean decodeWithPowerOfTwo) {
            this.decodeWithPowerOfTwo = decodeWithPowerOfTwo;
            this.ceil = ceil;
        }

        public boolean isDecodeWithPowerOfTwo() {
            return decodeWithPowerOfTwo;
        }

        /**
         * Rounds targetSampleSize up (ceil) or down, optionally to a power of two as 2^round(log2
         * t), then lifts the result to minimumSampleSize rounded the same upward way if it fell
         * below. Example with powers of two: t = 3 gives 4 rounded up or 2 rounded down, and with
         * a minimum of 2.5 a result of 2 is lifted to 4.
         */
        public int calculateSampleSize(double targetSampleSize, double minimumSampleSize) {
            int inSampleSize;
            if (ceil) {
                if (decodeWithPowerOfTwo) {
                    inSampleSize = (int) Math.pow(2, Math.ceil(Math.log(1.0f / targetSampleSize) / Math.log(0.5)));
                } else {
                    inSampleSize = (int) Math.ceil(targetSampleSize);
                }
            } else {
                if (decodeWithPowerOfTwo) {
                    inSampleSize = (int) Math.pow(2, Math.floor(Math.log(1.0f / targetSampleSize) / Math.log(0.5)));
                } else {
                    inSampleSize = (int) Math.floor(targetSampleSize);
                }
            }
            if (inSampleSize < minimumSampleSize) {
                if (decodeWithPowerOfTwo) {
                    inSampleSize = (int) Math.pow(2, Math.ceil(Math.log(1.0f / minimumSampleSize) / Math.log(0.5)));
                } else {
                    inSampleSize = (int) Math.ceil(minimumSampleSize);
                }
            }
            return inSampleSize;
        }
    }
}
