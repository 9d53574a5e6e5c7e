/*
 * Makes small PNG thumbnails of image files and loads stored thumbnails with a grey border.
 * setThumbnailPicPiece decodes the image: a full decode for HEIC/HEIF on API 28 and later, a
 * quarter-scale decode otherwise. getThumbnailPic then shrinks it so its longer side is about 50
 * pixels. saveBmpPIC writes the result into a thumbnail folder beside the source file, named from
 * the parent folder's name. getThumbnailBMP works on its own: it loads a mutable bitmap through
 * Common.getMutableBitmap and draws a one-pixel outline on it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PictureCtrl {

    public void setThumbnailPicPiece(String filePath, String pnFileExtensionName) throws OutOfMemoryError,
            NullPointerException {

        Bitmap bmp = null;
        if (Build.VERSION.SDK_INT >= 28) {

            // On API 28 and later, BitmapFactory can decode HEIC/HEIF streams. A decode failure is
            // only printed, which leaves bmp null, and getThumbnailPic then returns null.
            if (pnFileExtensionName.equalsIgnoreCase("HEIC") || pnFileExtensionName.equalsIgnoreCase("HEIF")) {

                File file = new File(filePath);
                try {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        bmp = BitmapFactory.decodeStream(fis);
                    } finally {
                        fis.close();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
                saveBmpPIC(getThumbnailPic(bmp), filePath);


            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inSampleSize 4 decodes a quarter of each side, one sixteenth of the pixels; for
                // example 4000x3000 becomes 1000x750.
                opts.inSampleSize = 4;
                bmp = BitmapFactory.decodeFile(filePath, opts);
                saveBmpPIC(getThumbnailPic(bmp), filePath);
            }
        } else {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 4;
            bmp = BitmapFactory.decodeFile(filePath, opts);
            saveBmpPIC(getThumbnailPic(bmp), filePath);
        }
        // If decoding gave null, this call throws NullPointerException, which the method declares
        // to its caller.
        bmp.recycle();
    }

    private Bitmap getThumbnailPic(Bitmap srcBmp) {
        Bitmap bmp = srcBmp;
        if (bmp == null) {
            return null;
        }

        // rate is the floored longer side divided by 50. A 1000x750 bitmap gives rate 20 and a
        // 50x37 result. A longer side under 50 gives rate 0, and that bitmap is returned unscaled.
        double rate = 1;
        if (bmp.getWidth() < bmp.getHeight()) {
            rate = Math.floor(bmp.getHeight() / 50F);
        } else {
            rate = Math.floor(bmp.getWidth() / 50F);
        }

        if (rate < 1) {
            return bmp;
        }

        Bitmap resized = Bitmap.createScaledBitmap(bmp,
                (int) Math.floor(bmp.getWidth() / rate),
                (int) Math.floor(bmp.getHeight() / rate),
                true
        );
        Bitmap resizedCrop;
        Matrix mtx = new Matrix();
        mtx.reset();
        mtx.postRotate(0);

        // The identity matrix (rotation 0) makes this a same-size copy of resized.
        resizedCrop = Bitmap.createBitmap(
                resized, 0, 0,
                resized.getWidth(), resized.getHeight(),
                mtx, true);

        return resizedCrop;
    }

    private void saveBmpPIC(Bitmap srcBmp, String filePath) throws OutOfMemoryError {
        final int sepPos = filePath.lastIndexOf('/');

        String FILEPATHdivided[] = filePath.split("/");

        // The thumbnail name is the part of the parent folder name between its first and last hyphen
        String FOLDERDividedAccessPoint0 = FILEPATHdivided[FILEPATHdivided.length - 2];
        // For a parent folder "a-photo-1" this yields "photo", so the file is "photo.png". A
        // folder name with fewer than two hyphens makes lastIndexOf return -1, and substring then
        // throws StringIndexOutOfBoundsException before anything is written.
        String FOLDERDividedAccessPoint1 = FOLDERDividedAccessPoint0.substring(FOLDERDividedAccessPoint0.indexOf('-') + 1);
        String FOLDERDividedAccessPoint2 = FOLDERDividedAccessPoint1.substring(0, FOLDERDividedAccessPoint1.lastIndexOf('-'));
        String REPLACEFILEPateXT = FOLDERDividedAccessPoint2 + ".png";

        // For /x/a-photo-1/img.jpg the target is /x/a-photo-1/thumbnail/photo.png. mkdir creates
        // only the last level, and if it fails nothing is written.
        String saveF = filePath.substring(0, sepPos + 1) + PathConstants.THUMBNAIL_FOLDER;
        File saveFolder = new File(saveF);
        if (!saveFolder.exists()) {
            if (!saveFolder.mkdir()) {
                return;
            }
        }

        FileOutputStream output = null;
        try {
            output = new FileOutputStream(filePath.substring(0, sepPos + 1) + PathConstants.THUMBNAIL_FOLDER + REPLACEFILEPateXT);
            // PNG is lossless, so the quality value has no effect. srcBmp is recycled right after,
            // so callers must not draw it once saveBmpPIC returns.
            srcBmp.compress(Bitmap.CompressFormat.PNG, 100, output);
            srcBmp.recycle();
        } catch (Exception e) {
            // a thumbnail that cannot be written is skipped
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (Exception ex) {
                    // If flush or close failed, close is tried once more so the file handle is
                    // released.
                    try {
                        output.close();
                    } catch (Exception ex2) {
                        // nothing more to do
                    }
                }
            }
        }
    }

    public Bitmap getThumbnailBMP(String filePath) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        Bitmap bmp1 = null;
        bmp1 = Common.getMutableBitmap(filePath, options);

        if (bmp1 != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(193, 193, 193));

            Canvas canvas = new Canvas(bmp1);
            // Ending the rectangle at width-1 and height-1 keeps the one-pixel stroke on the
            // outermost pixels; on a 50-wide image it runs from 0 to 49.
            canvas.drawRect(0, 0, bmp1.getWidth() - 1, bmp1.getHeight() - 1, paint);
        }

        return bmp1;
    }

}
