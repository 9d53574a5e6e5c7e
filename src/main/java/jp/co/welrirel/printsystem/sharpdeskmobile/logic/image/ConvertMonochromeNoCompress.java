/*
 * Renders an uncompressed one-bit-per-pixel raster file as black lines on a white bitmap and saves
 * it as a JPEG. convertToJpeg pads the row width to a multiple of 8 and then streams every byte
 * into readFile. readFile walks the bits, opens a black run at the first black pixel, and draws it
 * when a white pixel or the row end closes it. Which bit value means black depends on file_type,
 * via isBlack and isWhite.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

public class ConvertMonochromeNoCompress extends ConvertMonochrome {

	/**
	 * startX is the column where the open black run began, or -1 when none is open. width is the
	 * padded row length in pixels.
	 */
	private Canvas canvas = null;
    private Paint blackPaint;

    private int row = 0;
    private int col = 0;
    private int startX = -1;
    private int width = 0;
    
	private int compressQuality = 80;

	public int getCompressQuality() {
		return compressQuality;
	}

	public void setCompressQuality(int compressQuality) {
		this.compressQuality = compressQuality;
	}

	@Override
	public boolean convertToJpeg(String inFile, String outFile, int imgWidth, int imgHeight, float scale) {

	    Log.i("SDM","start");
        
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        row = 0;
        col = 0;
        startX = -1;

        // 横幅を8の倍数に
        width = (imgWidth / 8 + ((imgWidth%8>0)? 1:0));
        width *= 8;
        // The bitmap uses the padded width, so padding pixels appear at the right edge.
        Bitmap bitmap = Bitmap.createBitmap((int) (width * scale), (int) (imgHeight * scale), Bitmap.Config.ARGB_4444);
        
        canvas = new Canvas(bitmap);
        canvas.scale(scale, scale);
        canvas.drawColor(Color.WHITE);
        
        boolean result = true;

        try {

            FileInputStream fis = new FileInputStream(new File(inFile));

            try {

                byte[] buf = new byte[0x80000];
                while (true) {
                    int readSize = fis.read(buf);
                    if (readSize == -1) {
                        break;
                    }
                    for (int i = 0; i < readSize; i++) {
                        readFile(buf[i]);
                    }
                }
            } finally {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }

            FileOutputStream fos = new FileOutputStream(new File(outFile));
            try {
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);
            } finally {
                fos.close();
            }

        } catch (IOException e) {
            result = false;
        } finally {
            bitmap.recycle();
        }

	    Log.i("SDM","end");

        return result;
    }
    
    private void readFile(byte b) {

        // Masking drops the sign extension, so temp holds 0 to 255.
        int temp = (int) b & 0xff;
        
        for (int i = 0; i < 8; i++) {

            // Moves bit 7 - i to the top, and the next shift isolates it.
            int p = temp << (24 + i);

            p = p >>> 31;
            
            // A white pixel ends the run at the previous column, col - 1, because the current
            // pixel is not black.
            if (startX == -1 && isBlack(p)) {
                startX = col;
            } else if (startX != -1 && isWhite(p)) {
                canvas.drawLine(startX, row, col - 1, row, blackPaint);
                startX = -1;
            }
            
            // A run still open at the last column is drawn through that column, so runs never wrap
            // into the next row.
            if (startX != -1 && col+1 >= width ) {
                canvas.drawLine(startX, row, col, row, blackPaint);
                startX = -1;
            }
            
            col++;
            
            // Wrapping at the padded width keeps each row aligned to a byte boundary.
            if (col >= width) {
                row++;
                col = 0;
            }
        }
    }
    
    /**
     * PDF input treats bit 1 as white, and TIFF input treats bit 0 as white. For any other
     * file_type, both methods return false, so no runs are drawn.
     */
    private boolean isWhite(int p) {
        if ((Common.FILE_TYPE.PDF == this.file_type) && p == 1) {
            return true;
        }
        if ((Common.FILE_TYPE.TIFF == this.file_type) && p == 0) {
            return true;
        }
        return false;
    }

    private boolean isBlack(int p) {
        if ((Common.FILE_TYPE.PDF == this.file_type) && p == 0) {
            return true;
        }
        if ((Common.FILE_TYPE.TIFF == this.file_type) && p == 1) {
            return true;
        }
        return false;
    }

}
