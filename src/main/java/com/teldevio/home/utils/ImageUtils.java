package com.teldevio.home.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.IOException;

/**
 * Image loading (through Universal Image Loader, set up in Application) and photo processing.
 */
public class ImageUtils {

    /**
     * Loads url into imageView with corners of radius px; defaultRes shows while loading and when
     * the url is empty or fails. Only web images are kept in memory, since a local file may be
     * rewritten under the same name.
     */
    public static void setRoundedImage(String url, int radius, int defaultRes, ImageView imageView) {
        boolean web = url != null && url.startsWith("http");
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultRes)
                .showImageForEmptyUri(defaultRes)
                .showImageOnFail(defaultRes)
                .cacheInMemory(web)
                .cacheOnDisk(web)
                .displayer(new RoundedBitmapDisplayer(radius))
                .build();
        ImageLoader.getInstance().displayImage(url, imageView, options);
    }

    /**
     * Shows the drawable resId with corners of radius px.
     */
    public static void setLocalRoundedImage(int resId, int radius, ImageView imageView) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(radius))
                .build();
        ImageLoader.getInstance().displayImage("drawable://" + resId, imageView, options);
    }

    /**
     * Scales bitmap down, keeping its proportions, to fit within width x height. A bitmap that
     * already fits is returned as it is.
     */
    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Turns bitmap upright by the EXIF orientation of the photo file at path.
     */
    public static Bitmap rotateImage(String path, Bitmap bitmap) throws IOException {
        if (bitmap == null) {
            return null;
        }
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
