/*
 * Turns a PDF, TIFF, JPEG or PNG file into a list of JPEG paths for display and reports the
 * outcome as an int code. convertJpeg checks the file, chooses by extension and delegates: PDF and
 * TIFF go to their classes' splitToJpeg, a JPEG path is added as is, and a PNG is written twice,
 * once at full quality into a PrintFile subfolder and once downsampled beside the source. Errors
 * thrown during conversion are mapped to codes at the top level. The sampling helpers pick
 * power-of-two decode factors, and convertMonochromeToJpeg rebuilds parallel path and size lists
 * in place.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;

/**
 * クラス名 : ConvertJpeg<br>
 * 画面名 : なし<br>
 * 機能概要 : PDF,TIFF,画像をJPEGに変換するクラス<br>
 */
public class ConvertJpeg {

    /**
     * システム 強制Closeフラグ;
     */
    public static boolean forceClose = false;

    /**
     * コンストラクタ<br>
     */
    private ConvertJpeg() {
    }

    /**
     * <br>////////////// ファイル共通 ///////////////////<br>
     * クラス名 : convertJpeg<br>
     * 機能概要 : PDF,TIFF,JPEG,PNGをJPEGに変換する<br>
     * 処理概要 : 1.PDF,TIFF,画像の判断<br>
     *          2.各変換モジュール処理<br>
     *          3.エラーが発生した場合、エラーコードを返す<br>
     * @param path
     *            変換元ファイルパス
     * @param viewImgList
     *            画像配列リスト
     * @return 1:成功（PDF,TIFFの場合は分割変換の結果）
     *         -2:変換エラー（画像メモリオーバー）
     *         -4:パス無効（無効なアドレスの指定）
     *         -5:ファイルを開けない
     *         -6:対象外のファイル
     *         -9999:その他エラー
     */
    public static int convertJpeg(String path, ArrayList<String> viewImgList)
            throws ForceCloseException {

        try {

            File realFile = new File(path);

            // ファイルでない、または読み込めない場合
            if (!realFile.isFile() || !realFile.canRead()) {
                // A missing path, a directory or an unreadable file all give -4.
                return -4;
            }

            // 拡張子で変換方法を判断する
            String[] s = realFile.getName().split("\\.");
            // For "scan.TIFF" the split gives ["scan", "TIFF"] and the last element is compared
            // without regard to case; a name of only dots splits to an empty array and gives
            // -9999.
            if (s.length > 0) {
                // Inside the outer test this is always true. A name without a dot, such as
                // "report", yields ["report"], matches no extension and falls through to -6.
                if (s.length >= 1) {
                    // PDFの場合
                    if ("pdf".equalsIgnoreCase(s[s.length - 1])) {

                        // PDF変換モジュール
                        int naReturn = convertPdfToJpeg(path, viewImgList);

                        return naReturn;
                    }
                    // TIFFの場合
                    else if ("tif".equalsIgnoreCase(s[s.length - 1])
                            || "tiff".equalsIgnoreCase(s[s.length - 1])) {

                        // TIFF変換モジュール
                        int naReturn = convertTiffToJpeg(path, viewImgList);

                        return naReturn;
                    }
                    // JPEGの場合
                    else if ("jpg".equalsIgnoreCase(s[s.length - 1])
                            || "jpeg".equalsIgnoreCase(s[s.length - 1])
                            || "jpe".equalsIgnoreCase(s[s.length - 1])
                            || "jfif".equalsIgnoreCase(s[s.length - 1])
                            || "pjpeg".equalsIgnoreCase(s[s.length - 1])
                            || "pjp".equalsIgnoreCase(s[s.length - 1])) {

                        // JPEG変換モジュール
                        int naReturn = convertJpegToJpeg(path, viewImgList);

                        return naReturn;
                    }
                    // png
                    else if ("png".equalsIgnoreCase(s[s.length - 1])) {
                        // png→jpeg100の画質
                        ConvertJpeg.convertPngToJpeg100(path);

                        //png→jpeg
                        return convertPngToJpeg(path, viewImgList);
                    }
                    // docx
                    else if ("docx".equalsIgnoreCase(s[s.length - 1])) {
                        // Office documents are recognised here but cannot be converted, so they
                        // get -5 rather than -6.
                        return -5;
                    }
                    // xlsx
                    else if ("xlsx".equalsIgnoreCase(s[s.length - 1])) {
                        return -5;
                    }
                    // pptx
                    else if ("pptx".equalsIgnoreCase(s[s.length - 1])) {
                        return -5;
                    }
                } else {
                    // 拡張子無の場合はエラー
                    return -6;
                }
            } else {
                // パス形式がおかしい場合はエラー
                return -9999;
            }
            // 対象外の拡張子
            return -6;

        } 
        catch (ForceCloseException e) {
            // Rethrown before the catch-all below, which would otherwise turn the forced close
            // into -9999.
            throw e;
        }
        catch (OutOfMemoryError e) {
            // An OutOfMemoryError from any converter becomes -2.
            return -2;

        } catch (SecurityException e) {
            // A SecurityException, for example from the isFile or canRead checks, becomes -6.
            return -6;

        } catch (Exception e) {
            return -9999;
        }
    }

    /**
     * クラス名 : convertPdfToJpeg<br>
     * 機能概要 : PDFをJPEGに変換する<br>
     * 処理概要 : 1.PDFファイルを開く<br>
     *          2.PDF変換モジュール処理<br>
     * @param path
     *            PDF ファイルパス
     * @param viewImgList
     *            画像配列リスト
     * @return PDF変換モジュールの結果
     *         -4:パス無効（無効なアドレスの指定）
     *         -9999:その他エラー
     */
    private static int convertPdfToJpeg(String path,
            ArrayList<String> viewImgList) throws SecurityException, 
                                         OutOfMemoryError,
                                         ForceCloseException {
        int naReturn = 0;
        PDF pdf = null;
        File file = new File(path);
        // PDFファイルを開く
        try {
            String folderName = file.getParent();
            // The source file's directory is passed to the PDF object along with the path.
            pdf = new PDF(path, folderName);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException, its superclass, so that it
            // keeps the separate code -4.
            return -4;
        } catch (IOException e) {
            return -9999;
        } catch (IllegalArgumentException e) {
            return -9999;        
        }
        
        try {
            // splitToJpeg fills viewImgList and its code is returned unchanged.
            naReturn = pdf.splitToJpeg(viewImgList);
            
        } catch (ForceCloseException e) {
            // 強制Close
            throw e;

        } catch (FileNotFoundException e) {
            // 変換結果のファイル存在しない
            naReturn = -4;

        } catch (SecurityException e) {
            // セキュリティエラー
            throw e;

        } catch (Exception e) {
            // その他の例外
            naReturn = -9999;
        }
        return naReturn;
    }

    /**
     * クラス名 : convertTiffToJpeg<br>
     * 機能概要 : TIFFをJPEGに変換する<br>
     * 処理概要 : 1.TIFFファイルを開く<br>
     *          2.TIFF変換モジュール処理<br>
     * @param path
     *            TIFF ファイルパス
     * @param viewImgList
     *            画像配列リスト
     * @return TIFF変換モジュールの結果
     *         -4:パス無効（無効なアドレスの指定）
     *         -9999:その他エラー
     * */
    private static int convertTiffToJpeg(String path,
            ArrayList<String> viewImgList) throws SecurityException, 
                                         OutOfMemoryError,
                                         IllegalArgumentException,
                                         ForceCloseException {
        int naReturn = 0;

        TIFF tiff = null;
        File file = new File(path);

        try {
            String folderName = file.getParent();
            tiff = new TIFF(path, folderName);
            
        } catch (FileNotFoundException e) {
            // TIFFファイルが存在しない
            return -4;
        }  catch (IllegalArgumentException e) {
            return -9999;
        }

        // TIFFファイルのJPEGファイル変換モジュール
        naReturn = tiff.splitToJpeg(viewImgList);

        return naReturn;
    }

    /**
     * クラス名 : convertJpegToJpeg<br>
     * 機能概要 : JPEGをそのまま画像配列リストに追加する<br>
     * @param path JPEG ファイルパス
     * @param viewImgList 画像配列リスト
     * @return 1:成功
     * */
    private static int convertJpegToJpeg(String path,
            ArrayList<String> viewImgList) throws OutOfMemoryError {

        // No conversion is done; the original file is shown directly.
        viewImgList.add(path);

        return 1;
    }
    
    /**
     * クラス名 : convertPngToJpeg<br>
     * 機能概要 : PNG→JPEGに変換する<br>
     * 処理概要 : 1.縮小してPNGを読み込む<br>
     *          2.同じフォルダにJPEGとして保存する<br>
     * @param path PNG ファイルパス
     * @param viewImgList 画像配列リスト
     * @return 1:成功
     *         -4:パス無効（無効なアドレスの指定）
     *         -9999:その他エラー
     * */
    private static int convertPngToJpeg(String path,
            ArrayList<String> viewImgList) throws SecurityException, 
                                                  OutOfMemoryError {

        //拡張子を変更
        String jpegPath = path.substring(0, path.lastIndexOf("."));
        // "/sd/pic.png" becomes "/sd/pic.jpg", written next to the source.
        jpegPath += ".jpg";
        // bitmap生成
        // sdcardからbitmapファイルを取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the decoder only fills outWidth and outHeight and returns
        // no pixels.
        Bitmap bitmap = BitmapFactory.decodeFile(path,options);
        // inSampleSizeを設定し、再度読み込む
        options.inJustDecodeBounds = false;
        // Bounds the decode near 1024x1024. A 4000x3000 PNG gets factor 4 and decodes to 1000x750.
        options.inSampleSize = calculateInSampleSize(options, 1024, 1024);

        try {
            bitmap = BitmapFactory.decodeFile(path,options);
        } catch (OutOfMemoryError e) {
            // メモリ不足の場合はエラー
            return -9999;
        }
        // decodeFile returns null for data it cannot decode.
        if (bitmap == null) {
            // 読み込めない場合は出力ファイルを作らずエラー
            return -9999;
        }

        // JPEG変換
        FileOutputStream fileOutputStream = null;
        try {
            // ファイル出力
            fileOutputStream = new FileOutputStream(jpegPath);

            // bitmap→bitmapファイル保存
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            // Recycling frees the pixel memory as soon as the JPEG has been written.
            bitmap.recycle();

            // ファイル出力を切断
            fileOutputStream.flush();
            fileOutputStream.close();

            //ファイルリスト追加
            viewImgList.add(jpegPath);

            // The path is added only after the file has been written and closed, so on any failure
            // the list is left unchanged.
            return 1;
        } catch (FileNotFoundException e) {
            return -4;
        } catch (Exception e) {
            return -9999;
        } finally {
            // Covers an exception thrown before the close in the try block; after a successful
            // close, closing again has no effect.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * クラス名 : convertPngToJpeg100<br>
     * 機能概要 : 編集用PNG→PrintFileフォルダにJPEG100の画質で生成する<br>
     * 引数 : path<br>
     *          PNG ファイルパス<br>
     * 戻り値 : 1:成功<br>
     *          -4:出力ファイルを開けない<br>
     *          -9999:その他エラー <br>
     * @param path PNG ファイルパス
     * @return 1:成功
     *         -4:出力ファイルを開けない
     *         -9999:その他エラー
     * */
    private static int convertPngToJpeg100(String path) {
        File file = new File(path);
        String fileName = file.getName();
        // "/sd/pic.png" gives "/sd/PrintFile/pic.jpg".
        String outPath = file.getParent() + File.separator + "PrintFile" + "/";
        outPath += fileName.substring(0,fileName.lastIndexOf('.')) + ".jpg";

        return convertPngToJpeg100(path, outPath);
    }

    /**
     * クラス名 : convertPngToJpeg100<br>
     * 機能概要 : 編集用PNG→指定パスにJPEG100の画質で生成する<br>
     * 引数 : path<br>
     *          PNG ファイルパス<br>
     *        outPath<br>
     *          出力JPEGファイルパス<br>
     * 戻り値 : 1:成功<br>
     *          -4:出力ファイルを開けない<br>
     *          -9999:その他エラー <br>
     * @param path PNG ファイルパス
     * @param outPath 出力JPEGファイルパス
     * @return 1:成功
     *         -4:出力ファイルを開けない
     *         -9999:その他エラー
     * */
    public static int convertPngToJpeg100(String path, String outPath) {

        File outFile = new File(outPath);
        // An existing output is kept as is and is not regenerated from the PNG.
        if( outFile.exists() ){
            // 既に生成済みの場合
            return 1;
        }

        // フォルダを生成
        try {
            // Creates the output folder, for example PrintFile, before the stream is opened.
            FileControl.makeDir( outFile.getParentFile() );

        } catch (IOException e) {
            return -9999;
        }

        // bitmap取得
        Bitmap bitmap;
        try {
            // Decodes at full resolution without sampling, so a large PNG can run out of memory
            // here, which gives -9999.
            bitmap = BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            // メモリ不足の場合はエラー
            return -9999;
        }
        if (bitmap == null) {
            // 読み込めない場合は出力ファイルを作らずエラー
            return -9999;
        }

        // JPEG変換
        FileOutputStream fileOutputStream = null;
        try {
            // ファイル出力
            fileOutputStream = new FileOutputStream(outPath);

            // bitmap→bitmapファイル保存
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            bitmap.recycle();

            // ファイル出力を切断
            fileOutputStream.flush();
            fileOutputStream.close();

            return 1;
        } catch (FileNotFoundException e) {
            return -4;
        } catch (Exception e) {
            return -9999;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * クラス名 : resizeJpeg<br>
     * 機能概要 : JPEGサイズを変換する<br>
     * @param inPath 入力JPEGファイルパス
     * @param outPath 出力JPEGファイルパス
     * @param width 横幅
     * @param height 縦幅
     * @param matrix 変換行列
     * @return true:変換成功
     * false:変換失敗
     */
    public static boolean resizeJpeg(String inPath, String outPath, int width, int height, Matrix matrix) {

        boolean ret = true;

        // Decoded with a power-of-two reduction chosen from width and height, and the matrix is
        // then applied to the whole decoded bitmap.
        Bitmap canvasBmp = getSampleSizeBitmap(inPath, width, height);

        Bitmap bitmapResise = Bitmap.createBitmap(canvasBmp, 0, 0,
                canvasBmp.getWidth(), canvasBmp.getHeight(), matrix, true);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(outPath);
            // Quality 80 here, while the PNG conversions use 100.
            bitmapResise.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
            bitmapResise.recycle();
            fileOutputStream.flush();

        } catch (RuntimeException e) {
            // Runtime exceptions propagate to the caller; only checked failures from opening or
            // flushing give false.
            throw e;
        } catch (Exception e) {
            ret = false;
        } finally{
            if (fileOutputStream!=null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
       }

        return ret;
    }

    /**********************************************
     * JPEGから縮小Bitmapの取得
     * @param path JPEGファイルパス
     * @param width 要求する横幅
     * @param height 要求する縦幅
     * @return 縮小したBitmap
     **********************************************/
    public static Bitmap getSampleSizeBitmap(final String path, final int width,
            final int height) {
        // bitmap生成
        // sdcardからbitmapファイルを取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The bounds-only pass fills outWidth and outHeight, which calculateInSampleSize reads.
        BitmapFactory.decodeFile(path, options);

        // inSampleSizeを設定し、再度読み込む
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        // Returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    /**********************************************
     * 要求サイズに合わせたinSampleSizeを計算する
     * @param options 画像サイズを読み込んだオプション
     * @param reqWidth 要求する横幅
     * @param reqHeight 要求する縦幅
     * @return 2の乗数に調整したinSampleSize
     **********************************************/
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example with 4000x3000 and a request of 1024x1024: heightRatio rounds 2.93 to 3,
        // widthRatio rounds 3.91 to 4, and the smaller ratio, 3, is taken.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // 縦横比に対する倍率
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            final float totalPixels = width * height;
            // The cap is twice the requested area, 2,097,152 for 1024x1024. 12,000,000/9 is about
            // 1,333,333, so 3 stays, and pow then raises it to 4.
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // 総ピクセル数が上限を超える間はサンプルサイズを増やす
            while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        // inSampleSizeが2の乗数でない場合は2の乗数になるように調整
        if (inSampleSize != pow(inSampleSize)) {
            // Only logs the adjustment; the value returned is always the rounded one.
            Log.i("SDM", "inSampleSize=" + inSampleSize + ", pow="
                    + pow(inSampleSize));
        }

        // An image that already fits keeps 1, and pow(1) is 1.
        return pow(inSampleSize);
    }

    /**********************************************
     * n以上で最小の2の乗数を探す
     * 引数 : 調べたい値 (nが1以下の場合はnを返す)<br>
     *
     * @param n. int型
     * @return 戻り値 n以上で最小の2の乗数を返す. int型
     **********************************************/
    private static int pow(int n) {

        // すでに1以下の場合は引数のnを返す
        if (n <= 1) {
            // 1 is returned as is, and so is 0 or a negative number.
            return n;

        } else {

            // 2の乗数を保持する
            double pow = 0;

            // 繰り返し回数をパワーとする
            int current = 0;

            double before = 0;
            // n=3: first before=1, pow=2, and 3 does not fit; then before=2, pow=4, and 3 fits, so
            // 4 is returned. n=2 stops at once with 2.
            do {
                before = Math.pow(2, current);
                current++;
                pow = Math.pow(2, current);

                // nを範囲に含み（< n<=の範囲 ではない）　かつ　最小の2の乗数をpowに代入
            } while (!(before <= n && n <= pow));

            return (int) pow;
        }

    }

    /**
     * Swaps in monochrome paths and rebuilds the size lists. monoPathList and the pa lists must
     * line up index by index with imgList for every entry whose values they supply.
     */
    public static void convertMonochromeToJpeg(List<String> imgList, List<String> monoPathList,
                                                        Common.FILE_TYPE type,
                                                        List<Integer> paWidthList,
                                                        List<Integer> paHeightList,
                                                        List<Integer> paDpiList,
                                                        List<Integer> paSizeList) {
        List<String> imgTempList = new ArrayList<String>();
        List<Integer> paHeightTempList = new ArrayList<Integer>();
        List<Integer> paWidthTempList = new ArrayList<Integer>();
        List<Integer> paDpiTempList = new ArrayList<Integer>();
        List<Integer> paSizeTempList = new ArrayList<Integer>();

        for (int i = 0; i < imgList.size(); i++) {
            String path = imgList.get(i);
            String[] s = path.split("\\.");
            // Despite its name, this holds the path's extension; "page1.g4" gives "g4".
            String dpi = s[s.length - 1];

            // 圧縮形式の拡張子の場合はモノクロ変換後のパスを使う
            switch (dpi) {
                case "g3":
                case "g4":
                case "nocomp":
                    // Falls through into the empty default, which is harmless.
                    path = monoPathList.get(i);
                    // no break

                default:
                    // do nothing
                    // no break
            }

            // Paths with any other extension are kept unchanged.
            imgTempList.add(path);

            if (type == Common.FILE_TYPE.TIFF) {

                switch (dpi) {
                    case "g3":
                    case "g4":
                    case "nocomp": {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // Only the bounds are decoded, because width and height are all that is
                        // needed here.
                        BitmapFactory.decodeFile(path, options);

                        int width = options.outWidth;
                        int height = options.outHeight;

                        // Substituted entries always get 200 as their dpi, since their new files
                        // carry no value from the lists.
                        int defaultDpi = 200;
                        paWidthTempList.add(width);
                        paHeightTempList.add(height);
                        paDpiTempList.add(defaultDpi);
                        File f = new File(path);
                        // The file length is cast to int, so the size is the byte count of the
                        // monochrome file.
                        paSizeTempList.add((int)f.length());
                    }
                    break;

                    default: {
                        paHeightTempList.add(paHeightList.get(i));
                        paWidthTempList.add(paWidthList.get(i));
                        paDpiTempList.add(paDpiList.get(i));
                        paSizeTempList.add(paSizeList.get(i));
                    }
                    break;
                }

            } else {
                // For types other than TIFF only width and height are copied, so paDpiList and
                // paSizeList end up empty after the refill.
                paWidthTempList.add(paWidthList.get(i));
                paHeightTempList.add(paHeightList.get(i));
            }
        }

        // The originals are read throughout the loop, so they can be cleared only afterwards. They
        // are refilled in place, so callers holding these lists see the new content.
        imgList.clear();
        paHeightList.clear();
        paWidthList.clear();
        paDpiList.clear();
        paSizeList.clear();
        
        imgList.addAll(imgTempList);
        paWidthList.addAll(paWidthTempList);
        paHeightList.addAll(paHeightTempList);
        paDpiList.addAll(paDpiTempList);
        paSizeList.addAll(paSizeTempList);
    }
}
