package com.norvolin.haccp.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.norvolin.haccp.application.handlers.InHouseAppHandler;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.io.File;
import java.io.IOException;

/**
 * Creates photo files and prepares the current photo for display.
 */
public class ImageHandler {

    /**
     * Creates a new, uniquely named jpg file in dir and makes it the handler's current photo.
     */
    public static File createImageFile(File dir) throws IOException {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String timeStamp = DateTimeFormat.forPattern("yyyyMMdd_HHmmss").print(new DateTime());
        File image = File.createTempFile("IMG_" + timeStamp + "_", ".jpg", dir);

        InHouseAppHandler.getInstance().setCurrentPhotoPath(image.getAbsolutePath());
        return image;
    }

    public static int getExifOrientation(ExifInterface exif) {
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * Decodes the current photo sampled down to about the given size.
     */
    public static Bitmap getDecodedBitmap(int width, int height) {
        return BitmapHelper.decodeFile(InHouseAppHandler.getInstance().getCurrentPhotoPath(), width, height);
    }

    /**
     * Rotates the bitmap upright for an EXIF orientation of 90, 180 or 270 degrees; any other
     * orientation returns it unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
