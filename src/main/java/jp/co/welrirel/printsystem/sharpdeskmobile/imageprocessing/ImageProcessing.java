/*
 * Wraps a native imaging library, loaded when the class is first initialized, and adds Java steps
 * around it. To make a JPEG from raw G4, G3 or uncompressed TIFF data, or from PDF pages, a native
 * call first writes a BMP beside the target. convertBitmapToJpeg then turns that BMP into a .jpg
 * through another native call, and the BMP is deleted. The merge methods copy a path list into an
 * array for a native PDF or multi-page TIFF builder. writeJpg instead decodes a 24-bit BMP in Java
 * and writes a scaled JPEG. Results are int codes: 1 or a page count for success, native negatives
 * passed through, -1 for empty merge input, -2 out of memory, -3 I/O, -4 a missing file or path,
 * and -9999 for anything else.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageProcessing {

    /**
     * Sizes the path arrays given to cnvG4BMP and cnvBMPJPEG and is read on each call; the Java
     * loops read only as many entries as the native call's returned count.
     */
    public int TIFF_PAGE_MAX = 99; // 最大ページ数

    public int convertPdfToJpeg(String filePath, List<String> outPath) {

        // 返却用Path
        outPath.add(new File(filePath).getParent() + File.separator + "out"
            + ".jpeg");

        return 1;
    }

    public int convertTiffG4BinalyToJpeg(byte[] inByte, int imgWidth,
        int imgHeight, String outPath) {
        // Uses a resolution of 1 in both directions, passed through to the native BMP writer.
        return convertTiffG4BinalyToJpeg(inByte, imgWidth, imgHeight, outPath,
            1, 1);
    }

    /**
     * The temporary BMP path comes from outPath by swapping the extension, and the JPEG path comes
     * from the BMP path the same way. For example, /d/p1.jpeg gives /d/p1.bmp and then /d/p1.jpg,
     * so the written file always ends in .jpg whatever extension outPath has.
     */
    public int convertTiffG4BinalyToJpeg(byte[] inByte, int imgWidth,
        int imgHeight, String outPath, int xRes, int yRes) {
        List<String> resPathList = new ArrayList<String>();
        try {
            // bmpファイルを出力し、それをjpegへ変換します。
            int index = -1;
            index = outPath.lastIndexOf(".");
            // Only a dot at the very start is rejected here; a path with no dot gives -1,
            // substring then throws, and the catch returns -9999.
            if (index == 0) {
                return -4;
            }
            String imgPath = outPath.substring(0, index) + ".bmp";
            int ret = cnvG4BMPFromData(inByte, imgWidth, imgHeight, imgPath,
                xRes, yRes);
            // A negative native result is returned unchanged and the JPEG step is skipped.
            if (ret < 0) {
                return ret;
            }
            // resPathList receives the derived JPEG path but is discarded when this method
            // returns.
            int res = convertBitmapToJpeg(imgPath, resPathList);
            if (res != 1) {
                return res;
            }

            // 一時ファイル削除
            File bitmap = new File(imgPath);
            // Reached only after both steps succeed, so any early return or exception leaves the
            // BMP on disk.
            if (bitmap.exists()) {
                bitmap.delete();
            }

            return 1;
        } catch (FileNotFoundException e) {
            return -4;
        } catch (IOException e) {
            return -3;
        } catch (OutOfMemoryError e) {
            return -2;
        } catch (Exception e) {
            return -9999;
        }
    }

    /**
     * Writes the BMP straight to outPath at resolution 1 by 1 with no JPEG step; only
     * out-of-memory and exceptions are mapped here, and other results come from the native call.
     */
    public int convertTiffG4BinalyToBmp(byte[] inByte, int imgWidth, int imgHeight,
        String outPath) {
        try {
            return cnvG4BMPFromData(inByte, imgWidth, imgHeight, outPath, 1, 1);
        } catch (OutOfMemoryError e) {
            return -2;
        } catch (Exception e) {
            return -9999;
        }
    }

    /**
     * Same BMP-then-JPEG flow as the G4 version; stride is handed to the native writer as its
     * bytePerLine argument.
     */
    public int convertTiffNoCompBinalyToJpeg(byte[] inByte, int imgWidth,
        int imgHeight, int stride, String outPath) {
        List<String> resPathList = new ArrayList<String>();
        try {
            // bmpファイルを出力し、それをjpegへ変換します。
            int index = -1;
            index = outPath.lastIndexOf(".");
            if (index == 0) {
                return -4;
            }
            String imgPath = outPath.substring(0, index) + ".bmp";
            int ret = cnvNoCompBMPFromData(inByte, imgWidth, imgHeight, stride,
                imgPath);
            if (ret < 0) {
                return ret;
            }
            int res = convertBitmapToJpeg(imgPath, resPathList);
            if (res != 1) {
                return res;
            }

            // 一時ファイル削除
            File bitmap = new File(imgPath);
            if (bitmap.exists()) {
                bitmap.delete();
            }

            return 1;
        } catch (FileNotFoundException e) {
            return -4;
        } catch (IOException e) {
            return -3;
        } catch (OutOfMemoryError e) {
            return -2;
        } catch (Exception e) {
            return -9999;
        }
    }

    /**
     * Same flow again for G3 data, with no stride or resolution arguments.
     */
    public int convertTiffG3BinalyToJpeg(byte[] inByte, int imgWidth,
        int imgHeight, String outPath) {
        List<String> resPathList = new ArrayList<String>();
        try {
            // bmpファイルを出力し、それをjpegへ変換します。
            int index = -1;
            index = outPath.lastIndexOf(".");
            if (index == 0) {
                return -4;
            }
            String imgPath = outPath.substring(0, index) + ".bmp";
            int ret = cnvG3BMPFromData(inByte, imgWidth, imgHeight, imgPath);
            if (ret < 0) {
                return ret;
            }
            int res = convertBitmapToJpeg(imgPath, resPathList);
            if (res != 1) {
                return res;
            }

            // 一時ファイル削除
            File bitmap = new File(imgPath);
            if (bitmap.exists()) {
                bitmap.delete();
            }

            return 1;
        } catch (FileNotFoundException e) {
            return -4;
        } catch (IOException e) {
            return -3;
        } catch (OutOfMemoryError e) {
            return -2;
        } catch (Exception e) {
            return -9999;
        }

    }

    /**
     * Produces JPEGs. cnvG4BMP writes one BMP per page into outBmPaths and returns the page count.
     * Each BMP then becomes a .jpg whose path is appended to outPath, and the BMP is deleted. The
     * page count is returned.
     */
    public int convertPdfToTiff(String filePath, List<String> outPath) {
        String[] outBmPaths = new String[TIFF_PAGE_MAX];
        List<String> jpegPaths = new ArrayList<String>();

        try {
            // 入力ファイル存在チェック
            File chkFile = new File(filePath);
            // Checked up front so a missing PDF gives -4 before any native call.
            if (!chkFile.exists()) {
                return -4;
            }

            // PDFをBmpに変換します。
            int pageCnt = 0;
            pageCnt = cnvG4BMP(filePath, outBmPaths);
            if (pageCnt < 0) {
                return pageCnt;
            }

            // 変換された場合のみ取得します
            for (int i = 0; i < pageCnt; i++) {

                // bmpファイルをJpegファイルへ変換します
                int res = convertBitmapToJpeg(outBmPaths[i], jpegPaths);
                // A failure on one page returns at once; JPEG paths for earlier pages stay in
                // outPath and BMPs for later pages stay on disk.
                if (res != 1) {
                    return res;
                }

                if (jpegPaths.equals(null)) {
                    return -3;
                }

                // convertBitmapToJpeg appends exactly one path per call, before converting, so
                // entry i of jpegPaths belongs to page i.
                outPath.add(jpegPaths.get(i));

                // 一時ファイル削除
                File bitmap = new File(outBmPaths[i]);
                if (bitmap.exists()) {
                    bitmap.delete();
                }

            }

            // Zero pages returns 0 with outPath unchanged.
            return pageCnt;
        } catch (FileNotFoundException e) {
            return -4;
        } catch (IOException e) {
            return -3;
        } catch (OutOfMemoryError e) {
            return -2;
        } catch (Exception e) {
            return -9999;
        }
    }

    /**
     * Turns one BMP into a .jpg beside it through cnvBMPJPEG, so /d/a.bmp becomes /d/a.jpg. The
     * path is added to outPath before conversion, so it is present even when a negative native
     * code is returned; success returns 1.
     */
    public int convertBitmapToJpeg(String filePath, List<String> outPath)
        throws Exception {

        String[] outjpegPaths = new String[TIFF_PAGE_MAX];

        int pageParm = 0;
        int index = -1;
        // A path without a dot makes index -1, so substring throws, and this method passes the
        // exception to its caller.
        index = filePath.lastIndexOf(".");
        String jpegpath = filePath.substring(0, index) + ".jpg";
        outPath.add(jpegpath);

        // Returns a count and that many entries of outjpegPaths, which the loop below deletes as
        // temporary files.
        pageParm = cnvBMPJPEG(filePath, jpegpath, outjpegPaths);
        if (pageParm < 0) {
            return pageParm;
        }

        // 一時ファイル削除
        for (int i = 0; i < pageParm; i++) {
            File bitmap = new File(outjpegPaths[i]);
            if (bitmap.exists()) {
                bitmap.delete();
            }
        }

        // 正常終了
        return 1;
    }

    public String writeJpg(String path, List<String> outPath) throws Exception {
        // ファイル作成
        BitmapFactory.Options opt = new BitmapFactory.Options();
        int index = path.lastIndexOf(".");
        String jpegpath = path.substring(0, index) + ".jpg";

        // サイズのみ読み込み
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);  // DecodeBounds=TRUEの為、null返却
        // Only the header was decoded, so outWidth and outHeight give the source size without
        // loading pixels.
        int maxSize = Math.max(opt.outWidth, opt.outHeight);

        // 出力サイズ設定
        float scale = 1;
        if (maxSize > 1024) {
        	// Example: a 2048 by 1536 BMP gives maxSize 2048 and scale 0.5, so the bitmap is 1024
        	// by 768; images of 1024 or less keep scale 1.
        	scale = 1024 / (float)maxSize;
        }

        int width = (int)(opt.outWidth * scale);
        int height = (int)(opt.outHeight * scale);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas mcanvas = new Canvas(bmp);
        // Points are drawn in source coordinates, and this canvas scale maps each source pixel
        // onto the smaller bitmap.
        mcanvas.scale(scale, scale);
        // Starts all white so only black pixels need drawing.
        mcanvas.drawColor(Color.WHITE);

        Paint point = new Paint();
        point.setColor(Color.BLACK);
        point.setStrokeWidth(1);

        // 2値bmpファイルオープン
        FileInputStream fs = new FileInputStream(new File(path));
        // ヘッダ情報を取得
        byte[] bmpHeader = new byte[54];
        // These 54 bytes are the standard BMP file header plus the 40-byte info header; rows are
        // read straight after them, which matches only files whose pixel data starts at byte 54.
        fs.read(bmpHeader);
        // A positive height in the header means rows are stored bottom-up.
        boolean bottomUp = bmpHeader[25] >= 0;
        // 1ライン分取得 (each stored row is padded to a multiple of 4 bytes)
        byte[] line = new byte[(opt.outWidth * 3 + 3) & ~3];

        // Each read takes one padded row: a width of 5 gives 15 pixel bytes, rounded up to 16.
        int y = 0;
        while (fs.read(line) != -1) {
            // 1ラインずつBitmapに書き込み
            for (int x = 0; x < opt.outWidth * 3; x++) {
                // Only the first byte of each 3-byte pixel is tested, which is the blue byte in
                // BMP order; a zero there counts as black and other pixels stay white.
                if (x % 3 == 0) {
                    if (line[x] == 0) {
                        // Bottom-up rows are flipped, so with outHeight 4 the first row read (y 0)
                        // is drawn at row 3.
                        mcanvas.drawPoint(x / 3, bottomUp ? opt.outHeight - 1 - y : y, point);
                    }
                }
            }
            y++;
            // Stops after outHeight rows even if the file has more bytes; a shorter file ends the
            // loop at end of stream.
            if (y >= opt.outHeight) {
                break;
            }
        }
        fs.close();

        // ファイル出力
        FileOutputStream out = new FileOutputStream(new File(jpegpath));
        // Quality is on the 0 to 100 scale, so 80 trades some detail for file size.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.flush();
        out.close();

        // メモリ開放
        bmp.recycle();

        // 正常終了
        return jpegpath;
    }

    /**
     * PDF化
     *
     * @param inFilePath  PDFイメージファイルパス
     * @param outFilePath 出力ファイルパス
     * @param paperSize   PDF化の用紙サイズ
     * @param lrFlip      PDF左右反転
     * @param pageOrder   ページ順
     *                    左上から右へ：LEFT_TO_RIGHT
     *                    右上から左へ：RIGHT_TO_LEFT
     *                    左上から下へ：UPPERLEFT_TO_RIGHT
     *                    左下から上へ：UPPERLEFT_TO_BOTTOM
     *                    右上から下へ：UPPERRIGHT_TO_LEFT
     *                    右下から上へ：UPPERRIGHT_TO_BOTTOM
     * @param shitfXY     ページごとのシフト指定
     * @return 変換結果
     ***/
    public int mergeJpegToPdf(List<String> inFilePath, StringBuilder outFilePath,
        int paperSize, int param, boolean lrFlip, int pageOrder, int[] shitfXY) {
        // A null or empty list returns -1 without calling native code.
        if (inFilePath == null) {
            return -1;
        }
        int ret = 0;
        try {
            int paramSize = inFilePath.size();
            if (paramSize == 0) {
                return -1;
            }
            String[] filePathStr = new String[paramSize];
            for (int i = 0; i < paramSize; i++) {
                filePathStr[i] = inFilePath.get(i);
            }
            // Arguments pass by position: pageOrder goes to the native nupOrder, paperSize to
            // size, param to rotate, and lrFlip to rotateFlg. An exception is swallowed and leaves
            // ret at 0.
            ret = mergeJpegToPdfImple(filePathStr, outFilePath.toString(),
                pageOrder, paperSize, param, lrFlip, shitfXY);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * PDF化(G4)
     *
     * @param inFilePath   圧縮TIFFイメージファイルパス
     * @param outFilePath  出力ファイルパス
     * @param nup          NUP
     * @param rotate       画像回転
     * @param rotateFlg    画像回転フラグ
     * @param nupOrder     ページ順
     * <ul>
     * <li>左上から右へ：LEFT_TO_RIGHT</li>
     * <li>右上から左へ：RIGHT_TO_LEFT</li>
     * <li>左上から下へ：UPPERLEFT_TO_RIGHT</li>
     * <li>左下から上へ：UPPERLEFT_TO_BOTTOM</li>
     * <li>右上から下へ：UPPERRIGHT_TO_LEFT</li>
     * <li>右下から上へ：UPPERRIGHT_TO_BOTTOM</li>
     * </ul>
     * @param shiftXY      ページごとのシフト指定
     * @param fileSize     PDF用紙サイズ
     * @param positionX    2in1の左右位置指定
     * @param directionX   2in1の左右向き指定
     * @param rotateAngleX 2in1の左右回転指定
     * @return 変換結果
     */
    public int mergeG4ToPdf(List<String> inFilePath, StringBuilder outFilePath, int nup,
        int rotate, boolean rotateFlg, int nupOrder, int[] shiftXY, int[] fileSize, int[] positionX,
        int[] directionX, int[] rotateAngleX) {
        if (inFilePath == null) {
            return -1;
        }
        int ret = 0;
        try {
            int paramSize = inFilePath.size();
            if (paramSize == 0) {
                return -1;
            }
            String[] filePathStr = new String[paramSize];
            for (int i = 0; i < paramSize; i++) {
                filePathStr[i] = inFilePath.get(i);
            }
            // Java takes nup before nupOrder but the native method takes nupOrder first, so the
            // order here lines them up; any exception leaves the result 0.
            ret = mergeG4ToPdfImple(filePathStr, outFilePath.toString(), nupOrder, nup, rotate,
                rotateFlg, shiftXY, fileSize, positionX, directionX, rotateAngleX);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 圧縮TIFFイメージをPDF化します。
     *
     * @param inFilePath   圧縮TIFFイメージファイルパス
     * @param outFilePath  出力ファイルパス
     * @param nup          NUP
     * @param rotate       画像回転
     * @param rotateFlg    画像回転フラグ
     * @param nupOrder     ページ順
     *                     <li>左上から右へ：LEFT_TO_RIGHT</li>
     *                     <li>右上から左へ：RIGHT_TO_LEFT</li>
     *                     <li>左上から下へ：UPPERLEFT_TO_RIGHT</li>
     *                     <li>左下から上へ：UPPERLEFT_TO_BOTTOM</li>
     *                     <li>右上から下へ：UPPERRIGHT_TO_LEFT</li>
     *                     <li>右下から上へ：UPPERRIGHT_TO_BOTTOM</li>
     * @param shiftXY      ページごとのシフト指定
     * @param fileSize     PDF用紙サイズ
     * @param positionX    2in1の左右位置指定
     * @param directionX   2in1の左右向き指定
     * @param rotateAngleX 2in1の左右回転指定
     * @return 変換結果
     **/
    public int mergeG3ToPdf(List<String> inFilePath, StringBuilder outFilePath, int nup,
        int rotate, boolean rotateFlg, int nupOrder, int[] shiftXY, int[] fileSize, int[] positionX,
        int[] directionX, int[] rotateAngleX) {
        if (inFilePath == null) {
            return -1;
        }
        int ret = 0;
        try {
            int paramSize = inFilePath.size();
            if (paramSize == 0) {
                return -1;
            }
            String[] filePathStr = new String[paramSize];
            for (int i = 0; i < paramSize; i++) {
                filePathStr[i] = inFilePath.get(i);
            }
            // Same reordering and zero-on-exception as the G4 merge.
            ret = mergeG3ToPdfImple(filePathStr, outFilePath.toString(), nupOrder, nup, rotate,
                rotateFlg, shiftXY, fileSize, positionX, directionX, rotateAngleX);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 圧縮無しTIFFイメージをPDF化します。
     *
     * @param inFilePath     圧縮無しTIFFイメージファイルパス
     * @param outFilePath    出力ファイルパス
     * @param nup            NUP
     * @param rotate         画像回転
     * @param rotateFlg      画像回転フラグ
     * @param nupOrder       ページ順
     *                       <li>左上から右へ：LEFT_TO_RIGHT</li>
     *                       <li>右上から左へ：RIGHT_TO_LEFT</li>
     *                       <li>左上から下へ：UPPERLEFT_TO_RIGHT</li>
     *                       <li>左下から上へ：UPPERLEFT_TO_BOTTOM</li>
     *                       <li>右上から下へ：UPPERRIGHT_TO_LEFT</li>
     *                       <li>右下から上へ：UPPERRIGHT_TO_BOTTOM</li>
     * @param shiftXY        ページごとのシフト指定
     * @param fileSize       PDF用紙サイズ
     * @param positionX      2in1の左右位置指定
     * @return 変換結果
     **/
    public int mergeNonCompToPdf(List<String> inFilePath, StringBuilder outFilePath,
        int nup, int rotate, boolean rotateFlg, int nupOrder, int[] shiftXY, int[] fileSize,
        int[] positionX) {
        if (inFilePath == null) {
            return -1;
        }
        int ret = 0;
        try {
            int paramSize = inFilePath.size();
            if (paramSize == 0) {
                return -1;
            }
            String[] filePathStr = new String[paramSize];
            for (int i = 0; i < paramSize; i++) {
                filePathStr[i] = inFilePath.get(i);
            }
            // Same reordering, without the direction and rotation arrays.
            ret = mergeNonCompToPdfImple(filePathStr, outFilePath.toString(), nupOrder, nup,
                rotate, rotateFlg, shiftXY, fileSize, positionX);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * 圧縮無しイメージを結合しマルチページTIFFを作成します。
     *
     * @param inFilePath  圧縮無しイメージファイルパス
     * @param mergeAlign  結合時の幅指定
     * @param posX        各ページの左右方向位置指定
     * @param posY        各ページの上下方向位置指定
     * @param pageWidth   各ページの横幅ピクセルサイズ
     * @param pageHeight  各ページの縦幅ピクセルサイズ
     * @param dataOffset  イメージデータ開始バイト位置
     * @param outFilePath 出力ファイル名
     * @return 変換結果
     **/
    public int mergeTiffBinalyToMultiPageTiff(List<String> inFilePath, int mergeAlign,
        int[] posX, int[] posY, int[] pageWidth, int[] pageHeight, int[] dataOffset,
        String outFilePath) {
        if (inFilePath == null) {
            return -1;
        }
        int ret = 0;
        try {
            int paramSize = inFilePath.size();
            if (paramSize == 0) {
                return -1;
            }
            String[] filePathStr = new String[paramSize];
            for (int i = 0; i < paramSize; i++) {
                filePathStr[i] = inFilePath.get(i);
            }
            // The arrays pass straight through, and outFilePath is already a String here, unlike
            // in the PDF merges; an exception leaves the result 0.
            ret = mergeTiffBinalyToMultiPageTiffImple(filePathStr, mergeAlign, posX, posY,
                pageWidth, pageHeight, dataOffset, outFilePath);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Names match the page orders listed in the merge docs; the merge methods take the order as a
     * plain int, so the mapping is set by callers and the native code.
     */
    public enum nupOrder {
        LEFT_TO_RIGHT,       // 左上から右へ
        RIGHT_TO_LEFT,       // 右上から左へ
        UPPERLEFT_TO_RIGHT,  // 左上から下へ
        UPPERLEFT_TO_BOTTOM, // 左下から上へ
        UPPERRIGHT_TO_LEFT,  // 右上から下へ
        UPPERRIGHT_TO_BOTTOM // 右下から上へ
    }

    /**
     * Paper sizes as names only; the merge methods take size as an int or int arrays and do not
     * reference this enum.
     */
    public enum paperSize {
        A3WIDE, // A3ワイド
        A3,     // A3
        A4,     // A4
        A5,     // A5
        B4,     // B4
        B5,     // B5
        LEDGER, // Ledger
        LETTER, // Letter
        LEGAL,  // Legal
        EXECUTIVE, // Executive
        INVOICE, // Invoice
        FOOLSCAP, // Foolscap
        S8k, // 8K
        S16k, // 16K
        DL, // DL
        C5, // C5
        COM10, // Com10
        MONARCH, // Monarch
        JPOST, // JPOST
        KAKUGATA2, // 角2
        CHOKEI3, // 長3
        YOKEI2, // 洋2
        YOKEI4  // 洋4
    }

    // 画像処理ネイティブメソッド
    public native int cnvG4BMP(String strSrcPdf, String[] strDstBmps);

    /**
     * Returns a count or a negative error; convertBitmapToJpeg treats a negative as failure and
     * otherwise deletes that many entries of the out array.
     */
    public native int cnvBMPJPEG(String strSrcBmps,
        String strDstJpegs, String[] strOutJpeg);

    /**
     * xRes and yRes arrive as 1 from the shorter G4 overload.
     */
    public native int cnvG4BMPFromData(byte[] inByte, int imgWidth,
        int imgHeight, String strDstBmps, int xRes, int yRes);

    public native int cnvG3BMPFromData(byte[] inByte, int imgWidth,
        int imgHeight, String strDstBmps);

    /**
     * bytePerLine receives the stride argument of convertTiffNoCompBinalyToJpeg.
     */
    public native int cnvNoCompBMPFromData(byte[] inByte, int imgWidth,
        int imgHeight, int bytePerLine, String strDstBmps);

    public native int mergeJpegToPdfImple(String[] inFilePath, String outFilePath,
        int nupOrder, int size, int rotate, boolean rotateFlg, int[] shiftXY);

    public native int mergeG4ToPdfImple(String[] inFilePath, String outFilePath, int nupOrder,
        int nup, int rotate, boolean rotateFlg, int[] shiftXY, int[] size,
        int[] positionX, int[] direction, int[] rotateAngle);

    public native int mergeG3ToPdfImple(String[] inFilePath, String outFilePath, int nupOrder,
        int nup, int rotate, boolean rotateFlg, int[] shiftXY, int[] size,
        int[] positionX, int[] direction, int[] rotateAngle);

    public native int mergeNonCompToPdfImple(String[] inFilePath, String outFilePath,
        int nupOrder, int nup, int rotate, boolean rotateFlg, int[] shiftXY, int[] size,
        int[] positionX);

    public native int mergeTiffBinalyToMultiPageTiffImple(String[] inFilePath,
        int mergeAlign, int[] posX, int[] posY,
        int[] pageWidth, int[] pageHeight, int[] dataOffset, String outFilePath);

    // ネイティブライブラリ読み込み
    static {
        // Runs once at class initialization, before any native method can be called; a missing
        // library makes initialization fail with an UnsatisfiedLinkError.
        System.loadLibrary("SharpDeskMobileUtility");
    }

}
