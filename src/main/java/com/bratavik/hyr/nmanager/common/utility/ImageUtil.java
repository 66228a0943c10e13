package com.bratavik.hyr.nmanager.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bratavik.hyr.nmanager.common.constant.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片缩放、保存与上传前的压缩
 */
public class ImageUtil {
    /** Longest side, in pixels, of a picture prepared for upload. */
    private static final int COMP_SIZE = 1280;

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true);
    }

    /**
     * Writes the bitmap as a JPEG file named fileName in the directory path, creating it if
     * needed.
     */
    public static File savePhotoToSDCard(Bitmap bitmap, String path, String fileName) {
        File dir = new File(path);
        dir.mkdirs();
        File file = new File(dir, fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Returns a copy of the picture at path, scaled down to COMP_SIZE at most and saved as
     * "comp_" + its name under APP_IMAGE_PATH. A file that does not decode is returned as it is.
     */
    public static File getCompFile(String path) {
        File src = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > COMP_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return src;
        }
        return savePhotoToSDCard(bitmap, Constants.APP_IMAGE_PATH, "comp_" + src.getName());
    }
}
