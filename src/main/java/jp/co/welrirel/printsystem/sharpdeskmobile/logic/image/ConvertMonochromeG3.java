/*
 * Decodes a file of variable-length run codes into a black-on-white bitmap and saves it as a JPEG.
 * convertToJpeg resets the decoder state, sizes and scales a canvas, then feeds every input byte
 * to readFile. readFile pushes bits one at a time into value and count and looks them up in the
 * table that colorMap currently points to. A match either draws a black segment or skips a white
 * one, and then moves col. An end-of-line pattern moves to the next row. setColor keeps colorMap
 * in step with isWhite, and setMap fills the white and black tables once, at construction.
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
import java.util.HashMap;
import java.util.Map;

public class ConvertMonochromeG3 extends ConvertMonochrome {

    /**
     * Emptied at each end of line.
     */
    private final StringBuilder outputString = new StringBuilder(20);

    /**
     * Outer key is the number of bits read so far for the current code. Inner key is the value of
     * those bits, read most significant first. The mapped value is a run length in pixels.
     */
    private Map<Integer, Map<Integer, Integer>> whiteMap;
    private Map<Integer, Map<Integer, Integer>> blackMap;

    /**
     * Points at whiteMap or blackMap to match isWhite. It must be refreshed through setColor
     * whenever isWhite changes.
     */
    private Map<Integer, Map<Integer, Integer>> colorMap;
    private Paint paint;

    private Canvas canvas = null;

    /**
     * Decoder position in unscaled pixel coordinates. Every row starts at col 0 with a white run.
     */
    private int row = 0;
    private int col = 0;
    /**
     * count is the number of bits pending in value. Both are cleared after each matched code and
     * at each end of line.
     */
    private int count = 0;
    private int value = 0;
    private boolean isWhite = true;

    private int compressQuality = 80;

    /**
     * Extra multipliers on top of the scale argument. They stay 1 unless the two-argument
     * constructor sets them.
     */
    private float wScale = 1;
    private float hScale = 1;

    public int getCompressQuality() {
        return compressQuality;
    }

    public void setCompressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
    }

    public ConvertMonochromeG3() {
        super();
        setMap();
    }

    /**
     * The ints become size multipliers. For example, (2, 1) makes the bitmap twice as wide, with
     * runs stretched to fit.
     */
    public ConvertMonochromeG3(int fix_width, int fix_height) {
        super();
        setMap();
        wScale = fix_width;
        hScale = fix_height;
    }


    @Override
    public boolean convertToJpeg(String inFile, String outFile, int imgWidth, int imgHeight, float scale) {
        // All decoder state is reset here, so one instance can convert several files in turn.
        paint = new Paint();
        paint.setColor(Color.BLACK);
        isWhite = true;
        row = 0;
        col = 0;
        count = 0;
        value = 0;
        setColor();
        // For example, imgWidth 1728 with scale 0.5 and wScale 1 gives a bitmap 864 pixels wide.
        // The cast to int truncates any fraction.
        Bitmap bitmap = Bitmap.createBitmap(
                (int) (imgWidth * scale * wScale), (int) (imgHeight * scale * hScale), Bitmap.Config.ARGB_4444);

        canvas = new Canvas(bitmap);
        // Scaling the canvas lets readFile draw in source pixel units however large the bitmap is.
        canvas.scale(scale * wScale, scale * hScale);
        // Only black runs are drawn later, so white runs rely on this fill.
        canvas.drawColor(Color.WHITE);

        boolean result = true;

        Log.i("SDM", "start");

        try {
            FileInputStream fis = new FileInputStream(new File(inFile));
            try {
                // Bytes are fed one at a time, and the bit state lives in fields. A code split
                // across two bytes, or across two reads, therefore still decodes.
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

            // The output is opened only after the whole input has been decoded.
            FileOutputStream fos = new FileOutputStream(new File(outFile));

            try {
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            // Any I/O failure, including closing the output, makes the method return false.
            result = false;
        } finally {
            // Runs on success and on failure, so the bitmap's pixel memory is released in both
            // cases.
            bitmap.recycle();
        }
        Log.i("SDM", "end");

        return result;
    }

    /**
     * Consumes one byte, most significant bit first. It tries a table lookup after every bit, so
     * the shortest matching code wins.
     */
    private void readFile(byte b) {
        setColor();

        int bValue, resultValue;

        for (int i = 0; i < 8; i++) {
            // Shifting left by 24 + i puts bit 7 - i of the byte at the sign position, and >>> 31
            // isolates it. For i = 0 and byte 0x80, the result is 1. Sign extension of b does not
            // matter, because the upper bits are shifted out.
            bValue = b << (24 + i);
            resultValue = bValue >>> 31;

            value <<= 1;
            value += resultValue;
            count++;

            // Codes of different lengths can share a value, so lookup is keyed by count first. For
            // example, with the white table, four bits 0111 give count 4 and value 7, which
            // decodes to a run of 2.
            if (colorMap.get(count) != null && colorMap.get(count).containsKey(value)) {
                int length = colorMap.get(count).get(value);
                if (!isWhite) {
                    // White runs are not drawn, because the canvas is already white.
                    canvas.drawLine(col, row, col + length, row, paint);
                }

                col += length;
                value = 0;
                count = 0;
                // Runs of 64 or more keep the colour, so the next code extends the same run. Only
                // a shorter run switches colour.
                if (length < 64) {
                    isWhite ^= true;
                    setColor();
                }
            } else if (count > 8) {
                // end of line code (000000000001)
                if (value >>> 1 << 24 == 0 && value << 31 >>> 31 == 1) {
                    outputString.delete(0, outputString.length());
                    // A new row restarts at the left edge in white.
                    row++;
                    col = 0;
                    isWhite = true;
                    value = 0;
                    count = 0;
                    setColor();
                }
            }
        }
    }

    /**
     * Keeps colorMap in step with isWhite. Every change to isWhite is followed by a call here.
     */
    private void setColor() {
        if (isWhite) {
            colorMap = whiteMap;
        } else {
            colorMap = blackMap;
        }
    }

    /**
     * Builds both lookup tables. The entries with 11 and 12 bits for runs of 1792 and above are
     * repeated in blackMap, so they decode the same in either colour.
     */
    private void setMap() {
        Map<Integer, Integer> map;

        whiteMap = new HashMap<Integer, Map<Integer, Integer>>();

        map = new HashMap<Integer, Integer>();
        map.put(12, 5);
        map.put(14, 6);
        map.put(11, 4);
        map.put(8, 3);
        map.put(15, 7);
        map.put(7, 2);
        whiteMap.put(4, map);

        map = new HashMap<Integer, Integer>();
        map.put(7, 10);
        map.put(27, 64);
        map.put(8, 11);
        map.put(20, 9);
        map.put(18, 128);
        map.put(19, 8);
        whiteMap.put(5, map);

        map = new HashMap<Integer, Integer>();
        map.put(7, 1);
        map.put(24, 1664);
        map.put(3, 13);
        map.put(23, 192);
        map.put(52, 14);
        map.put(53, 15);
        map.put(8, 12);
        map.put(42, 16);
        map.put(43, 17);
        whiteMap.put(6, map);

        map = new HashMap<Integer, Integer>();
        map.put(4, 23);
        map.put(19, 26);
        map.put(23, 21);
        map.put(40, 24);
        map.put(55, 256);
        map.put(43, 25);
        map.put(39, 18);
        map.put(8, 20);
        map.put(3, 22);
        map.put(24, 28);
        map.put(36, 27);
        map.put(12, 19);
        whiteMap.put(7, map);

        map = new HashMap<Integer, Integer>();
        map.put(104, 576);
        map.put(26, 31);
        map.put(45, 44);
        map.put(27, 32);
        map.put(18, 33);
        map.put(19, 34);
        map.put(91, 58);
        map.put(90, 57);
        map.put(103, 640);
        map.put(11, 48);
        map.put(10, 47);
        map.put(82, 49);
        map.put(2, 29);
        map.put(83, 50);
        map.put(20, 35);
        map.put(21, 36);
        map.put(42, 41);
        map.put(43, 42);
        map.put(3, 30);
        map.put(36, 53);
        map.put(37, 54);
        map.put(50, 61);
        map.put(84, 51);
        map.put(22, 37);
        map.put(74, 59);
        map.put(23, 38);
        map.put(85, 52);
        map.put(75, 60);
        map.put(53, 0);
        map.put(52, 63);
        map.put(51, 62);
        map.put(55, 384);
        map.put(54, 320);
        map.put(40, 39);
        map.put(41, 40);
        map.put(88, 55);
        map.put(89, 56);
        map.put(4, 45);
        map.put(5, 46);
        map.put(100, 448);
        map.put(101, 512);
        map.put(44, 43);
        whiteMap.put(8, map);

        map = new HashMap<Integer, Integer>();
        map.put(153, 1536);
        map.put(217, 1280);
        map.put(211, 896);
        map.put(216, 1216);
        map.put(210, 832);
        map.put(214, 1088);
        map.put(205, 768);
        map.put(204, 704);
        map.put(215, 1152);
        map.put(152, 1472);
        map.put(213, 1024);
        map.put(212, 960);
        map.put(155, 1728);
        map.put(154, 1600);
        map.put(219, 1408);
        map.put(218, 1344);
        whiteMap.put(9, map);

        map = new HashMap<Integer, Integer>();
        map.put(13, 1920);
        map.put(12, 1856);
        map.put(8, 1792);
        whiteMap.put(11, map);

        map = new HashMap<Integer, Integer>();
        map.put(20, 2112);
        map.put(21, 2176);
        map.put(22, 2240);
        map.put(23, 2304);
        map.put(29, 2432);
        map.put(28, 2368);
        map.put(30, 2496);
        map.put(31, 2560);
        map.put(19, 2048);
        map.put(18, 1984);
        whiteMap.put(12, map);

        //黒

        blackMap = new HashMap<Integer, Map<Integer, Integer>>();

        map = new HashMap<Integer, Integer>();
        map.put(3, 2);
        map.put(2, 3);
        blackMap.put(2, map);

        map = new HashMap<Integer, Integer>();
        map.put(3, 4);
        map.put(2, 1);
        blackMap.put(3, map);


        map = new HashMap<Integer, Integer>();
        map.put(3, 5);
        map.put(2, 6);
        blackMap.put(4, map);

        map = new HashMap<Integer, Integer>();
        map.put(3, 7);
        blackMap.put(5, map);

        map = new HashMap<Integer, Integer>();
        map.put(4, 9);
        map.put(5, 8);
        blackMap.put(6, map);

        map = new HashMap<Integer, Integer>();
        map.put(4, 10);
        map.put(5, 11);
        map.put(7, 12);
        blackMap.put(7, map);

        map = new HashMap<Integer, Integer>();
        map.put(7, 14);
        map.put(4, 13);
        blackMap.put(8, map);

        map = new HashMap<Integer, Integer>();
        map.put(24, 15);
        blackMap.put(9, map);

        map = new HashMap<Integer, Integer>();
        map.put(15, 64);//0000001111

        map.put(55, 0);
        map.put(23, 16);
        map.put(8, 18);
        map.put(24, 17);
        blackMap.put(10, map);

        map = new HashMap<Integer, Integer>();
        map.put(103, 19);
        map.put(55, 22);
        map.put(24, 25);
        map.put(40, 23);

        // The same keys and lengths appear in whiteMap under 11 bits.
        map.put(13, 1920);
        map.put(12, 1856);
        map.put(8, 1792);

        map.put(23, 24);
        map.put(108, 21);
        map.put(104, 20);

        blackMap.put(11, map);

        map = new HashMap<Integer, Integer>();
        map.put(105, 31);
        map.put(106, 32);
        map.put(107, 33);
        map.put(205, 29);
        map.put(204, 28);
        map.put(40, 56);
        map.put(44, 60);
        map.put(51, 320);
        map.put(210, 34);
        map.put(211, 35);
        map.put(214, 38);
        map.put(215, 39);
        map.put(36, 52);
        map.put(200, 128);
        map.put(84, 44);
        map.put(218, 42);
        map.put(20, 2112);
        map.put(21, 2176);
        map.put(85, 45);
        map.put(219, 43);
        map.put(86, 46);
        map.put(87, 47);
        map.put(104, 30);

        // The same entries appear in whiteMap under 12 bits.
        map.put(22, 2240);
        map.put(23, 2304);

        map.put(91, 256);
        map.put(90, 61);
        map.put(213, 37);
        map.put(212, 36);
        map.put(201, 192);
        map.put(29, 2432);
        map.put(101, 49);
        map.put(28, 2368);
        map.put(100, 48);
        map.put(53, 448);
        map.put(52, 384);
        map.put(55, 53);

        map.put(203, 27);
        map.put(202, 26);
        map.put(39, 55);
        map.put(108, 40);
        map.put(109, 41);
        map.put(30, 2496);
        map.put(102, 62);
        map.put(31, 2560);
        map.put(103, 63);
        map.put(43, 59);
        map.put(82, 50);
        map.put(83, 51);
        map.put(56, 54);
        map.put(88, 57);
        map.put(19, 2048);
        map.put(18, 1984);
        map.put(89, 58);
        blackMap.put(12, map);

        map = new HashMap<Integer, Integer>();
        map.put(77, 832);
        map.put(76, 768);
        map.put(75, 704);
        map.put(74, 640);

        map.put(82, 1280);
        map.put(83, 1344);
        map.put(84, 1408);
        map.put(85, 1472);

        map.put(116, 1024);
        map.put(117, 1088);

        map.put(90, 1536);
        map.put(91, 1600);

        map.put(100, 1664);
        map.put(101, 1728);
        map.put(118, 1152);
        map.put(119, 1216);

        map.put(115, 960);
        map.put(114, 896);

        map.put(109, 576);
        map.put(108, 512);
        blackMap.put(13, map);

    }
}
