/*
 * Static helpers decode, resize, border, save and cache photo bitmaps. The main path calls
 * loadImageBounds to read only the image size, then an ImageResizeStrategy decodes at a sampled
 * size, and writeBitmapToFile compresses the result to JPEG. loadImageThumbnail and
 * rotateAndScaleImageFile enter that path. The border paint and the temp folder are static state
 * shared by all callers, and the temp folder is resolved once from the first Context passed in.
 */
package com.lordetra.android.yakchat.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.lordetra.android.yakchat.exception.HttpErrorCodeException;
import com.lordetra.android.yakchat.exception.SdCardNotMountedException;
import com.lordetra.android.yakchat.service.UnexpectedServerException;
import com.lordetra.android.yakchat.utils.AppSettings;
import com.lordetra.android.yakchat.utils.ApplicationUtils;
import com.lordetra.android.yakchat.utils.FileUtils;
import com.lordetra.android.yakchat.utils.HttpException;
import com.lordetra.android.yakchat.utils.HttpUtil;
import com.lordetra.android.yakchat.utils.IOUtils;
import com.lordetra.android.yakchat.utils.PhotoReference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public final class ImageUtils {

    /**
     * Age in milliseconds (1000*60*60, one hour) past which clearOldImageTempFiles deletes a temp
     * file.
     */
    protected static final long TMP_MAX_AGE = 1000 * 60 * 60;
    public static final String THUMB_PREFIX = "thumb_";
    private static final String TEMP_IMAGE_PREFIX = "resizedimage_";
    private static final String TMP_IMAGE_SUFFIX = ".jpg";
    private static final float PHOTO_BORDER_WIDTH = 3.0F;
    private static final int PHOTO_BORDER_COLOR = 0;
    /**
     * Shared border stroke; scaleAndFrame and frame switch its anti-aliasing off only around their
     * drawRect call.
     */
    private static final Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        sStrokePaint.setStrokeWidth(PHOTO_BORDER_WIDTH);
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setColor(PHOTO_BORDER_COLOR);
    }

    /**
     * Maps MIME content types to file extensions for getExtension; both PNG types map to png.
     */
    private static final HashMap<String, String> contentTypeExtensionMap = new HashMap<String, String>(8);

    static {
        contentTypeExtensionMap.put("image/jpeg", "jpg");
        contentTypeExtensionMap.put("image/gif", "gif");
        contentTypeExtensionMap.put("image/png", "png");
        contentTypeExtensionMap.put("image/x-png", "png");
    }

    /**
     * Returns the input bitmap itself when degrees is zero, otherwise a new rotated, filtered
     * copy, so in the zero case recycling the input also recycles the result.
     */
    private static Bitmap rotate(Bitmap b, float degrees) {
        Matrix matrix = new Matrix();
        boolean rotate = degrees != 0f;
        if (rotate) {
            matrix.postRotate(degrees);
        }
        return rotate ? Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true) : b;
    }

    /**
     * Fits width x height inside maxW x maxH, keeping the aspect ratio, by dividing both sides by
     * the larger ratio; sizes already inside come back unchanged. Example: 4000x3000 into
     * 1000x1000 gives ratios 4 and 3, so {1000, 750}.
     */
    public static int[] calculateFramedSize(int maxW, int maxH, int width, int height) {
        boolean shouldBeScaled = shouldBeScaledDown(maxW, maxH, width, height);
        int[] framedSize;
        if (shouldBeScaled) {
            // An unlimited axis (a bound of zero or less) never sets the scale.
            double wRatio = maxW > 0 ? (double) width / maxW : 0;
            double hRatio = maxH > 0 ? (double) height / maxH : 0;
            if (wRatio > hRatio) {
                framedSize = new int[]{maxW, (int) (((double) height / wRatio))};
            } else {
                framedSize = new int[]{(int) (((double) width / hRatio)), maxH};
            }
        } else {
            framedSize = new int[]{width, height};
        }
        return framedSize;
    }

    /**
     * A bound of zero or less leaves that axis unlimited, so 0x0 bounds never trigger scaling.
     */
    public static boolean shouldBeScaledDown(int maxW, int maxH, int width, int height) {
        return (maxW > 0 && width > maxW) || (maxH > 0 && height > maxH);
    }

    /**
     * Scales by the smaller of the two ratios so the bitmap fits inside width x height, then draws
     * the border onto the scaled copy. Example: 800x600 into 400x400 gives ratios 0.5 and 0.667,
     * so 400x300.
     */
    public static Bitmap scaleAndFrame(Bitmap bitmap, int width, int height) {
        final int originalWidth = bitmap.getWidth();
        final int originalHeight = bitmap.getHeight();
        // Calcute the max changing amount and decide which dimension to use
        float widthRatio = (float) width / (float) originalWidth;
        float heightRatio = (float) height / (float) originalHeight;
        float ratio = Math.min(widthRatio, heightRatio);
        int calculatedWidth = (int) (originalWidth * ratio);
        int calculatedHeight = (int) (originalHeight * ratio);
        Bitmap decored = Bitmap.createScaledBitmap(bitmap, calculatedWidth, calculatedHeight, true);
        // Draw a border shifted by 1px into a bitmap
        Canvas canvas = new Canvas(decored);
        sStrokePaint.setAntiAlias(false);
        canvas.drawRect(1.0f, 1.0f, calculatedWidth - 1 - 1, calculatedHeight - 1 - 1, sStrokePaint);
        sStrokePaint.setAntiAlias(true);
        return decored;
    }

    /**
     * Decodes only the header, so outWidth and outHeight are filled without allocating pixels; an
     * unreadable file does not throw here, so callers check for sizes of zero or less.
     */
    public static BitmapFactory.Options loadImageBounds(File imageFile) throws FileNotFoundException {
        if (!imageFile.exists()) {
            throw new FileNotFoundException("ImageFile does not exists " + imageFile.getAbsolutePath());
        }
        BitmapFactory.Options checkSizeOptions = new BitmapFactory.Options();
        checkSizeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), checkSizeOptions);
        return checkSizeOptions;
    }

    /**
     * Returns null instead of throwing when the request fails, the status is not 200 or decoding
     * fails, because those exceptions are caught and dropped; the stream is closed whenever it was
     * opened.
     */
    public static Bitmap loadPhotoBitmap(String url, Context context, String contentType) throws HttpException, UnexpectedServerException, HttpErrorCodeException {
        Bitmap bitmap = null;
        HttpResponse response = null;
        try {
            response = HttpUtil.doGet(url, context);
        } catch (HttpException e) {
        }
        if (response != null && response.getStatusLine().getStatusCode() == 200) {
            InputStream is = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Without a contentType argument, the response's Content-Type header value is
                // used.
                opts.outMimeType = contentType == null ? response.getEntity().getContentType().getValue() : contentType;
                is = response.getEntity().getContent();
                bitmap = BitmapFactory.decodeStream(is, null, opts);
            } catch (Exception e) {
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        return bitmap;
    }

    public static Bitmap loadPhotoBitmap(String url, Context context) throws HttpException, UnexpectedServerException, HttpErrorCodeException {
        return loadPhotoBitmap(url, context, null);
    }

    /**
     * Draws the same border as scaleAndFrame directly onto the given bitmap, which must be mutable
     * for Canvas to accept it.
     */
    public static void frame(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        sStrokePaint.setAntiAlias(false);
        canvas.drawRect(1.0f, 1.0f, bitmap.getWidth() - 1 - 1, bitmap.getHeight() - 1 - 1, sStrokePaint);
        sStrokePaint.setAntiAlias(true);
    }

    /**
     * Same fit as calculateFramedSize on shorts, but the frame is always limited on both axes.
     * Example: 1000x500 into 400x400 gives scales 2.5 and 1.25, so width 400 and height
     * 400*500/1000 = 200.
     */
    public static short[] getFileScaleDimension(short frameWidth, short frameHeight, short fileWidth, short fileHeight) {
        short width;
        short height;
        if (fileWidth <= frameWidth && fileHeight <= frameHeight) {
            width = fileWidth;
            height = fileHeight;
        } else {
            double scaleX = (double) fileWidth / frameWidth;
            double scaleY = (double) fileHeight / frameHeight;
            if (scaleX > scaleY) {
                width = frameWidth;
                height = (short) ((double) (frameWidth * fileHeight) / (double) fileWidth);
            } else {
                height = frameHeight;
                width = (short) ((double) (frameHeight * fileWidth) / (double) fileHeight);
            }
        }
        return new short[]{width, height};
    }

    /**
     * Returns null for a content type not in the map.
     */
    public static String getExtension(String contentType) {
        return contentTypeExtensionMap.get(contentType);
    }

    /**
     * Example: "a/b?c" becomes "a_b_c".
     */
    public static String getPhotoName(String name) {
        return name.replace('/', '_').replace(':', '_').replace('?', '_').replace('&', '_');
    }

    /**
     * Set lazily by getImageTempDirectory and then reused.
     */
    private static File TMP_FOLDER = null;

    /**
     * The photo's image file serves both as the metadata source and as the image to decode.
     */
    public static File rotateAndScaleImageFile(PhotoReference photoRef, File targetFile, int frameWidth, int frameHeight, ImageResizeStrategy imageResizeStrategy) throws IOException {
        return rotateAndScaleToFile(photoRef.getImageFile(), photoRef.getImageFile(), targetFile, frameWidth, frameHeight, imageResizeStrategy);
    }

    /**
     * Fails with SdCardNotMountedException when no SD card is present, creates the images cache
     * folder if needed, and returns a new uniquely named file there.
     */
    public static File createTempFile(Context context) throws IOException, SdCardNotMountedException {
        if (!ApplicationUtils.isSdcardPresent()) {
            throw new SdCardNotMountedException();
        }
        File tempDirectory = ImageUtils.getImageTempDirectory(context);
        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }
        return File.createTempFile(TEMP_IMAGE_PREFIX, TMP_IMAGE_SUFFIX, tempDirectory);
    }

    protected static File getImageTempDirectory(Context context) {
        if (TMP_FOLDER == null) {
            // The first Context passed in fixes the folder; later contexts are ignored.
            TMP_FOLDER = new File(AppSettings.getYakChatCacheFolder(context).getAbsolutePath() + "/images/");
        }
        return TMP_FOLDER;
    }

    /**
     * Deletes only entries last modified more than TMP_MAX_AGE ago, leaving newer temp images in
     * place.
     */
    public static void clearOldImageTempFiles(Context context) {
        File tempDirectory = getImageTempDirectory(context);
        if (tempDirectory.exists()) {
            FileUtils.deleteTreeQuietly(tempDirectory, new FileUtils.DeleteFileCondition() {
                @Override
                public boolean isToDelete(File file) {
                    return (System.currentTimeMillis() - file.lastModified()) > TMP_MAX_AGE;
                }
            });
        }
    }

    /**
     * Removes the whole temp folder tree regardless of age.
     */
    public static void clearImageTempDirectory(Context context) {
        File tempDirectory = getImageTempDirectory(context);
        if (tempDirectory.exists()) {
            FileUtils.deleteTreeQuietly(tempDirectory);
        }
    }

    /**
     * Throws IOException when the header decode yields no positive size, then lets the strategy
     * decode a sampled bitmap sized for the frame, which the caller then owns.
     */
    public static Bitmap rotateAndScaleToBitmap(File metadataFile, File imageFile, int frameWidth, int frameHeight, ImageResizeStrategy imageResizeStrategy) throws IOException {
        BitmapFactory.Options bounds = ImageUtils.loadImageBounds(imageFile);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Failed to read image size");
        }
        Bitmap resizedImage = ImageUtils.loadResizedImage(imageFile, frameWidth, frameHeight, imageResizeStrategy, bounds);

        Log.i("YakChat", "No need to rotate image" + imageFile.getPath());
        Bitmap rotatedImage = resizedImage;
        if (rotatedImage != resizedImage) {
            resizedImage.recycle();
        }
        return rotatedImage;
    }

    private static File rotateAndScaleToFile(File metadataFile, File imageFile, File targetFile, int frameWidth, int frameHeight, ImageResizeStrategy imageResizeStrategy) throws IOException {
        Bitmap rotatedResizedImage = rotateAndScaleToBitmap(metadataFile, imageFile, frameWidth, frameHeight, imageResizeStrategy);
        // Passes recycle true, so the intermediate bitmap is freed once written and only the file
        // is returned.
        return writeBitmapToFile(targetFile, rotatedResizedImage, true);
    }

    /**
     * Creates the file if missing, writes JPEG at quality 90, and rethrows any IOException after
     * logging it; with recycle set, the finally block frees the bitmap even when the write fails.
     */
    public static File writeBitmapToFile(File targetFile, Bitmap rotatedResizedImage, boolean recycle) throws IOException {
        FileOutputStream output = null;
        try {
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }
            output = new FileOutputStream(targetFile);
            rotatedResizedImage.compress(Bitmap.CompressFormat.JPEG, 90, output);
            output.close();
        } catch (IOException e) {
            Log.e("YakChat", "Failed to write output file", e);
            throw e;
        } finally {
            IOUtils.closeQuietly(output);
            if (recycle) {
                rotatedResizedImage.recycle();
            }
        }
        return targetFile;
    }

    private static Bitmap loadResizedImage(File imageFile, int frameWidth, int frameHeight, ImageResizeStrategy imageResizeStrategy, BitmapFactory.Options bounds) throws FileNotFoundException {
        Log.i("YakChat", "Start to load image: " + imageFile.getPath());
        Bitmap bitmap = imageResizeStrategy.loadResizedImage(imageFile, frameWidth, frameHeight, bounds);
        return bitmap;
    }

    /**
     * Estimated bytes of a 2-byte-per-pixel bitmap after sampling both axes; casting to long first
     * keeps large dimensions from overflowing int. Example: 4000x3000 with sample 2 gives
     * 2*12,000,000/2/2 = 6,000,000.
     */
    public static long calculateImageSize(int width, int height, int sampleSize) {
        return 2 * (long)width * height / sampleSize / sampleSize;
    }

    /**
     * True only when the file exists and its header yields a positive width and height; a missing
     * file gives false instead of an exception.
     */
    public static boolean isImageSizeCanBeRead(File imageFile) {
        boolean canRead = false;
        try {
            BitmapFactory.Options options = loadImageBounds(imageFile);
            canRead = options.outWidth > 0 && options.outHeight > 0;
        } catch (FileNotFoundException e) {
        }
        return canRead;
    }

    /**
     * Decodes the chosen file with the closest-larger power-of-two strategy, so the sampled bitmap
     * tends not to fall below the thumb size, and returns null when decoding throws IOException.
     */
    public static Bitmap loadImageThumbnail(PhotoReference photoReference, int thumbWidth, int thumbHeight) {
        File thumbFile = photoReference.getThumbFile();
        File file = null;
        if (thumbFile != null && (thumbFile.exists() && thumbFile.length() > 43)) { //Smallest gif 43 bytes
            // An existing but unreadable thumbnail falls back to the full image too.
            if (ImageUtils.isImageSizeCanBeRead(thumbFile)) {
                file = thumbFile;
            } else {
                file = photoReference.getImageFile();
            }
        } else {
            file = photoReference.getImageFile();
        }
        Bitmap bitmap = null;
        try {
            // The full image stays the metadata source even when the thumbnail is the file
            // decoded.
            bitmap = rotateAndScaleToBitmap(photoReference.getImageFile(), file, thumbWidth, thumbHeight, ImageResizeStrategyFactory.getDecodeWithSampleClosestLarger(true));
        } catch (IOException e) {
            Log.e("YakChat", "failed to rotate and scale image", e);
        }
        return bitmap;
    }
}
