/*
 * Splits a multi-page TIFF into one output file per page, either as a resized JPEG or as the
 * page's raw strip data with its size and resolution. A public split method first calls readTIFF,
 * which counts the pages by walking the IFD chain, then checks the header and parses each IFD's
 * tags into an IFD record. Each page's strip bytes are then copied from the shared
 * RandomAccessFile into a new file. In JPEG mode, non-JPEG data is converted, then corrected for
 * aspect and orientation. The random-access file is closed when a split finishes, so each instance
 * supports only one split call.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;

/**
 * TIFFファイルを分割する。<br>
 * <br>
 * 現時点で対応している圧縮形式はNone(1)、JPEG(7)、CCITTグループ4およびCCITTグループ3形式のみ<br>
 * 上記以外のTIFFを分割しようとした場合、分割失敗として扱う<br>
 */
public class TIFF {

  /**
   * Source file; its name also supplies the prefix for output names.
   */
  private final File tiffSrc;
  /**
   * Shared read handle; every read helper seeks on it, so callers must not rely on the file
   * pointer across helper calls.
   */
  private RandomAccessFile tiffFile;
  /**
   * Output directory, verified to be a directory in the constructor.
   */
  private File destFolder;
  /**
   * Source file name without its last four characters; for example, "scan.tif" gives "scan".
   */
  private String filePrefix;

  // TIFF Structure member
  private int firstIFDOffset;
  /**
   * Page count from getNumberOfPages; ifds has exactly this many entries.
   */
  private int numberOfPages;
  /**
   * One parsed IFD per page, in file order.
   */
  private IFD[] ifds;

  /**
   * Tag values of one page that writeJpeg and writeRaw need, filled by checkIFD from the raw tags.
   */
  private class IFD {

    public long offsetSrc;
    public final long offsetData;
    public Tag[] tags;

    public int nImageLength;
    public int nRowsPerStrip;
    public int nStripOffset;
    public int nStripByteCounts;
    public int nCompression;
    public int nImageWidth;
    public int nFillOrder;
    /**
     * Offset of the X resolution rational; the numerator and denominator read from there are kept
     * in the next two fields.
     */
    public int nXResolusion;
    public int nXResolusionMolecule;
    public int nXResolusionDenominator;
    public int nYResolusion;
    public int nYResolusionMolecule;
    public int nYResolusionDenominator;
    public int nResolutionUnit;
    public int nOrientation;

    public IFD() {
      offsetSrc = 0;
      offsetData = 0;
      tags = null;

      nImageLength = 0;
      nRowsPerStrip = 0;
      nStripOffset = 0;
      nStripByteCounts = 0;
      nCompression = 0;
      nImageWidth = 0;
      nFillOrder = 0;
      nXResolusion = 0;
      nXResolusionMolecule = 0;
      nXResolusionDenominator = 0;
      nYResolusion = 0;
      nYResolusionMolecule = 0;
      nYResolusionDenominator = 0;
      // Kept at this default when the IFD has no resolution unit tag.
      nResolutionUnit = 2;
      nOrientation = 0;
    }

    @Override
    public String toString() {
      String s = "";

      s += "nImageLength: " + Integer.toString(nImageLength) + ", ";
      s += "nRowsPerStrip: " + Integer.toString(nRowsPerStrip) + ", ";
      s += "nStripOffset: " + Integer.toString(nStripOffset) + ", ";
      s += "nStripByteCounts: " + Integer.toString(nStripByteCounts) + ", ";
      s += "nCompression: " + Integer.toString(nCompression) + ", ";
      s += "nOrientation: " + Integer.toString(nOrientation);

      return s;
    }
  }

  /**
   * Raw 12-byte IFD entry, with each field stored byte-reversed so the big-endian helpers yield
   * the file's little-endian value.
   */
  private class Tag {

    /**
     * Filled from the last index back to index 0, so the first file byte lands at the end of the
     * array.
     */
    private final byte[] byteTagID = new byte[2];
    private final byte[] byteFieldType = new byte[2];
    private final byte[] byteNumberOfValues = new byte[4];
    private final byte[] byteOffset = new byte[4];
    private short tagID;
    private short tagType;
    private int nNumberOfValues;
    /**
     * Four-byte value-or-offset field; a small value such as SHORT 7 stored as 07 00 00 00 decodes
     * to 7.
     */
    private int nOffSet;

    public Tag() {
    }

    @Override
    public String toString() {
      String s = "";

      s += "TagID: " + Short.toString(shortValue(byteTagID)) + ", ";
      s += "FieldType: " + Short.toString(shortValue(byteFieldType)) + ", ";
      s += "Num of values: " + Integer.toString(intValue(byteNumberOfValues)) + ", ";
      if (intValue(byteNumberOfValues) == 1) {
        s += "Value: " + Integer.toString(intValue(byteOffset));
      } else {
        s += "Offset: " + Integer.toString(intValue(byteOffset));
      }

      return s;
    }
  }

  /**
   * コンストラクタ
   */
  public TIFF() {
    tiffSrc = null;
    tiffFile = null;
    destFolder = null;

    firstIFDOffset = 0;
    numberOfPages = 0;
    ifds = null;
  }

  /**
   * コンストラクタ
   * @param src - 入力TIFFファイルのパス
   * @param dest - 出力ディレクトリのパス。<br>
   *               出力ディレクトリとして指定されたパスがディレクトリでない場合IllegalArgumentExceptionをスロー<br>
   *               nullが指定された場合は入力TIFFファイルと同じディレクトリに出力する
   * @throws SecurityException - 出力ディレクトリ、または入力TIFFファイルのパスにアクセス権が無い場合にスロー
   * @throws FileNotFoundException - 入力TIFFファイルのパスが見つからない場合スロー
   * @throws IllegalArgumentException - 出力ディレクトリがディレクトリでない場合にスロー
   */
  public TIFF(final String src, final String dest) throws FileNotFoundException,
  IllegalArgumentException {
    // Opening the file here makes a missing source file fail with FileNotFoundException at
    // construction.
    tiffSrc = new File(src);
    tiffFile = new RandomAccessFile(tiffSrc, "r");
    filePrefix = tiffSrc.getName();
    filePrefix = filePrefix.substring(0, filePrefix.length() - 4);

    // With dest null, output goes beside the source file.
    if (dest == null) {
      destFolder = new File(tiffSrc.getParent());
    } else {
      destFolder = new File(dest);
    }

    if (!destFolder.isDirectory()) {
      try {
        // Closes the source handle before rejecting dest, so a failed constructor leaves no open
        // file.
        tiffFile.close();
      } catch (IOException e) {
      }
      throw new IllegalArgumentException(
          dest + "\u306f\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u3067\u306f\u3042\u308a\u307e\u305b\u3093\u3002");
    }
  }

  /**
   * TIFFヘッダーおよびTIFFディレクトリテーブルを読み込む
   * @return R: TRUE：正常、FALSE：異常
   * @throws IOException - 読込またはシークに失敗
   */
  private boolean readTIFF() throws IOException, ForceCloseException {
    // The page count is taken first because the IFD array is sized from it; this walk reads the
    // offset at byte 4 before readHeader validates the header.
    numberOfPages = getNumberOfPages();
    if (numberOfPages < 1) {
      return false;
    }

    // Seeks back to the start because readHeader reads the byte-order bytes from the current
    // position instead of seeking.
    tiffFile.seek(0);
    ifds = new IFD[numberOfPages];
    for (int n = 0; n < numberOfPages; n++) {
      ifds[n] = new IFD();
    }

    if (!readHeader()) {
      return false;
    }

    int nextIFDOffset = firstIFDOffset;

    // The first IFD is read from the header's offset; each later one starts at the next-IFD offset
    // returned by the previous readIFD.
    ifds[0].offsetSrc = firstIFDOffset;
    nextIFDOffset = readIFD(firstIFDOffset, ifds[0]);
    checkIFD(ifds[0]);

    // Reads exactly numberOfPages IFDs, so this follows the same chain that getNumberOfPages
    // counted.
    for (int n = 1; n < numberOfPages; n++)  {
      nextIFDOffset = readIFD(nextIFDOffset, ifds[n]);
      ifds[n].offsetSrc = nextIFDOffset;
      checkIFD(ifds[n]);
    }

    return true;
  }

  /**
   * TIFFヘッダーを読み込む
   * @return R: TRUE：正常、FALSE：異常
   * @throws IOException - 読込またはシークに失敗
   */
  private boolean readHeader() throws IOException {
    int result;
    final byte[] dataBuffer = new byte[2];

    // TIFFファイルに記載されているバイトオーダー情報を確認
    // バイトオーダーは0x49 0x49(Intel形式)である必要がある
    for (int i = 0; i < 2; i++) {
      // Reads one byte at a time from the current position, which must be offset 0; a short read
      // or any byte other than 0x49 rejects the file.
      result = tiffFile.read(dataBuffer, i, 1);
      if (result == -1) {
        return false;
      }

      if (result != 1 || dataBuffer[i] != (byte)0x49) {
        return false;
      }
    }

    // TIFFファイルに記載されているバージョン番号を確認
    int versionNumber = readShortValue(2);
    // The version must equal 0x002A, read little-endian from bytes 2 and 3.
    if (versionNumber != 0x002A) {
      return false;
    }

    firstIFDOffset = readIntValue(4);

    return true;
  }

  /**
   * TIFFディレクトリテーブルを読み込む
   * @param offset - IFDの開始オフセット位置
   * @param ifd - 読み込まれたIFDのインスタンス
   * @return 次のIFDのオフセット位置
   * @throws IOException - 読込またはシークに失敗
   */
  private int readIFD(final int offset, final IFD ifd) throws IOException {
    // The entry count is read with readShortValue, which leaves the file pointer at offset + 2,
    // where the first tag begins.
    int entryCount = readShortValue(offset);

    ifd.tags = new Tag[entryCount];
    for (int i = 0; i < entryCount; i++) {
      ifd.tags[i] = new Tag();
      // Each readTag consumes 12 bytes, so the file pointer after one tag is where the next tag
      // starts.
      readTag(tiffFile.getFilePointer(), ifd.tags[i]);
    }

    // The next-IFD offset follows the last entry; for example, an IFD at 8 with 10 entries has it
    // at 8 + 2 + 120 = 130.
    return readIntValue(offset + 2 + entryCount * 12);
  }

  /**
   * 総ページ数を数える
   * @return 総ページ数
   * @throws IOException - 読込またはシークに失敗
   */
  private int getNumberOfPages() throws IOException, ForceCloseException {
    int num = 0;
    // Starts from the first-IFD offset at byte 4; an offset of 0, or a failed read, which also
    // yields 0, gives zero pages.
    int nextIFDOffset = readIntValue(4);
    final HashSet<Integer> visitedOffsets = new HashSet<Integer>();

    // Only positive offsets are followed; a value read as negative also ends the walk.
    while (nextIFDOffset > 0) {
      // 変換強制キャンセル判定
      if(ConvertJpeg.forceClose){
        // Clears the shared cancel flag before throwing, so the next conversion does not start
        // already cancelled.
        ConvertJpeg.forceClose = false;
        throw new ForceCloseException();
      }
      // 既に読み込んだIFDを再度参照している場合は終端とみなす
      if (!visitedOffsets.add(Integer.valueOf(nextIFDOffset))) {
        // An offset seen before means the chain loops, so counting stops instead of running
        // forever.
        break;
      }
      num++;
      int entryCount = readShortValue(nextIFDOffset);
      if (entryCount < 0) {
        nextIFDOffset = 0;
        continue;
      }

      // Skips the two-byte entry count; the next offset sits 12 bytes per entry further on.
      nextIFDOffset += 2;
      nextIFDOffset = readIntValue(nextIFDOffset + entryCount * 12);
    }

    return num;
  }

  /**
   * IFDディレクトリテーブルを読み込む
   * @param offset - IFDの開始オフセット位置
   * @param tag - Tagのインスタンス
   * @return TRUE：正常、FALSE：異常
   * @throws IOException - 読込またはシークに失敗
   */
  private boolean readTag(final long offset, final Tag tag) throws IOException {
    int readByteCount;

    // Seeks explicitly so that a tag can be read from any position, not just the current one.
    tiffFile.seek(offset);

    // The decoded value is refreshed after each byte, so only the value after the last byte is
    // final.
    for (int i = tag.byteTagID.length - 1; i >= 0; i--) {
      readByteCount = tiffFile.read(tag.byteTagID, i, 1);
      tag.tagID = shortValue(tag.byteTagID);
      if (readByteCount == -1)
        return false;
    }

    for (int i = tag.byteFieldType.length - 1; i >= 0; i--) {
      readByteCount = tiffFile.read(tag.byteFieldType, i, 1);
      tag.tagType = shortValue(tag.byteFieldType);
      if (readByteCount == -1)
        return false;
    }

    for (int i = tag.byteNumberOfValues.length - 1; i >= 0; i--) {
      readByteCount = tiffFile.read(tag.byteNumberOfValues, i, 1);
      tag.nNumberOfValues = intValue(tag.byteNumberOfValues);
      if (readByteCount == -1)
        return false;
    }

    for (int i = tag.byteOffset.length - 1; i >= 0; i--) {
      readByteCount = tiffFile.read(tag.byteOffset, i, 1);
      tag.nOffSet = intValue(tag.byteOffset);
      if (readByteCount == -1)
        return false;
    }

    return true;
  }

  /**
   * TIFFファイルから4バイト読み出してIntの値に変換する
   * @param offset - 読み出し始めるオフセット位置
   * @return 変換されたint値
   * @throws IOException - 読込またはシークに失敗
   */
  private int readIntValue(final int offset) throws IOException {
    int result;
    byte[] dataBuffer = new byte[4];

    tiffFile.seek(offset);

    // Reversing the byte order here turns the file's little-endian bytes into the big-endian order
    // intValue expects; for example, file bytes 08 00 00 00 decode to 8.
    for (int i = dataBuffer.length - 1; i >= 0; i--) {
      result = tiffFile.read(dataBuffer, i, 1);
      if (result == -1) {
        // End of file yields 0, which callers treat as "no next IFD" or as a zero value.
        return 0;
      }
    }

    return intValue(dataBuffer);
  }

  /**
   * TIFFファイルから2バイト読み出してIntの値に変換する
   * @param offset - 読み出し始めるオフセット位置
   * @return 変換されたint値
   * @throws IOException - 読込またはシークに失敗
   */
  private int readShortValue(final int offset) throws IOException {
    int result;
    final byte[] dataBuffer = new byte[2];

    tiffFile.seek(offset);
    for (int i = dataBuffer.length - 1; i >= 0; i--) {
      result = tiffFile.read(dataBuffer, i, 1);
      if (result == -1) {
        return 0;
      }
    }

    // Masking with 0xffff returns the 16-bit value unsigned, so 0xFFFF becomes 65535 and never a
    // negative number.
    return (shortValue(dataBuffer) & 0xffff);
  }

  /**
   * ビッグエンディアンに従いShortの値に変換する
   * @param bytes - 変換するバイトの値
   * @return 変換されたShort値
   */
  private short shortValue(final byte[] bytes) {
    // Combines bytes[0] as the high byte and bytes[1] as the low one; for example, {0x01, 0x02}
    // gives 0x0102.
    return (short) ((((int)bytes[0] & 0xff) << 8) | ((int)bytes[1] & 0xff));
  }

  /**
   * ビッグエンディアンに従いintの値に変換する
   * @param bytes - 変換するバイトの値
   * @return 変換されたint値
   */
  private int intValue(final byte[] bytes) {
    // Combines bytes[0] through bytes[3] from most to least significant, shifting eight bits per
    // step.
    return ((((((((int)bytes[0] & 0xff) << 8) | ((int)bytes[1] & 0xff)) << 8) | ((int)bytes[2] & 0xff)) << 8) | ((int)bytes[3] & 0xff));
  }

  /**
   * IFDの情報を確認する
   * @param ifd - IFD
   * @return 常にTRUE
   */
  private boolean checkIFD(final IFD ifd) {
    // Later duplicates of a tag ID overwrite earlier ones, because every tag is visited and each
    // match simply assigns.
    for (int i = 0; i < ifd.tags.length; i++) {
      if (ifd.tags[i].tagID ==  (short) 0x0116) {
        // Each match copies the entry's value field as a plain int; for the strip offset and strip
        // byte count tags, that field is used as the data position and length.
        ifd.nRowsPerStrip = ifd.tags[i].nOffSet;
      } else if (ifd.tags[i].tagID ==  (short) 0x0111) {
        ifd.nStripOffset = ifd.tags[i].nOffSet;
      } else if (ifd.tags[i].tagID ==  (short) 0x0117) {
        ifd.nStripByteCounts = ifd.tags[i].nOffSet;
      } else if (ifd.tags[i].tagID ==  (short) 0x0100) {
        ifd.nImageWidth = ifd.tags[i].nOffSet;
      } else if (ifd.tags[i].tagID ==  (short) 0x0101) {
        ifd.nImageLength = ifd.tags[i].nOffSet;
      } else if (ifd.tags[i].tagID ==  (short) 0x0103) {
        ifd.nCompression = ifd.tags[i].nOffSet;
      } else if (ifd.tags[i].tagID ==  (short) 0x010A) {
        ifd.nFillOrder = ifd.tags[i].nOffSet;
      } else if (ifd.tags[i].tagID ==  (short) 0x011A) {
        ifd.nXResolusion = ifd.tags[i].nOffSet;
        try {
          // The resolution entry's field is an offset to two four-byte integers: the numerator,
          // then the denominator four bytes later.
          ifd.nXResolusionMolecule = readIntValue(ifd.nXResolusion);
          ifd.nXResolusionDenominator = readIntValue(ifd.nXResolusion + 4);
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else if (ifd.tags[i].tagID ==  (short) 0x011B) {
        ifd.nYResolusion = ifd.tags[i].nOffSet;
        try {
          ifd.nYResolusionMolecule = readIntValue(ifd.nYResolusion);
          ifd.nYResolusionDenominator = readIntValue(ifd.nYResolusion + 4);
        } catch (IOException e) {
        }
      } else if (ifd.tags[i].tagID ==  (short) 0x0128) {
        // Replaces the default set in the IFD constructor.
        ifd.nResolutionUnit = ifd.tags[i].nOffSet;
      } else if (ifd.tags[i].tagID ==  (short) 0x0112) {
        ifd.nOrientation = ifd.tags[i].nOffSet;
      }
    }

    return true;
  }

  /**
   * TIFFファイルから画像データブロックを読み込み、JPEGファイルを生成する
   * @param imageFiles - 出力JPEGファイルリスト
   * @return 出力JPEGファイル数<br>
   * TIFFの読み込みに失敗した場合 -1<br>
   * 分割に失敗した際 -5
   * @throws IllegalArgumentException - ファイルを操作する際、不正な引数が渡された
   * @throws SecurityException - ファイルへのアクセス権がない
   */
  public int splitToJpeg(final ArrayList<String> imageFiles)
      throws IllegalArgumentException, SecurityException,  ForceCloseException {
    int n = -9999;

    try {
      // A false return, meaning no pages or a bad header, gives -1 without creating any files.
      if (!readTIFF()) {
        return -1;
      }

      int nTempPage = 0;
      // At most 999 pages are converted, matching the three-digit sequence numbers below.
      int nNumberOfPages1 = Math.min(numberOfPages, 999);

      // 各ページを変換
      for (;nTempPage < nNumberOfPages1; nTempPage++) {
        // 変換強制キャンセル判定
        if(ConvertJpeg.forceClose){
          ConvertJpeg.forceClose = false;
          throw new ForceCloseException();
        }
        String seq = Integer.toString(nTempPage + 1);
        // Pads page numbers to three digits; for example, page 7 becomes "007" and page 42 becomes
        // "042".
        if (seq.length() == 2) {
          seq = "0" + seq;
        } else if (seq.length() == 1) {
          seq = "00" +seq;
        }

        // Output names follow the pattern prefix_NNN.jpg in destFolder; for example,
        // "scan_001.jpg".
        String jpgDest = destFolder.getAbsolutePath() + File.separator + filePrefix + "_"
            + seq + ".jpg";

        // On the first page that cannot be written, files already listed are deleted and the list
        // is emptied, so the caller sees either every page or none.
        if (!writeJpeg(jpgDest, ifds[nTempPage])) {
          for (String f : imageFiles) {
            try {
              FileControl.delete(new File(f));
            } catch (IOException e) {
            }
          }
          imageFiles.clear();
          tiffFile.close();
          return -5;
        }
        imageFiles.add(jpgDest);
      }

      tiffFile.close();
      n = imageFiles.size();
    } catch ( ForceCloseException e) {
      // Cancellation is rethrown unchanged instead of being turned into -5 by the generic handler
      // below.
      throw e;
    } catch (Exception e) {
      // Any other exception, including OutOfMemoryError's siblings that are Exceptions, removes
      // the already listed files and returns -5.
      e.printStackTrace();
      for (String f : imageFiles) {
        try {
          FileControl.delete(new File(f));
        } catch (IOException e1) {
        }
      }
      imageFiles.clear();
      n = -5;
    } finally {
      // Closing again here covers paths that left the try early; closing an already closed
      // RandomAccessFile has no effect.
      try {
        tiffFile.close();
      } catch (IOException e) {
      }
    }

    return n;
  }

  /**
   * JPEGファイルを生成する
   * @param out - 出力JPEGファイルのパス
   * @param ifd - 変換するIFD
   * @return out引数のパスにJPEGファイルの生成<br>
   * @throws OutOfMemoryError - メモリ不足
   */
  private boolean writeJpeg(final String out, final IFD ifd)
      throws IOException, OutOfMemoryError  {
    // Only compression values 1, 3, 4 and 7 are accepted, the formats handled in the conversion
    // switch below.
    if ((ifd.nCompression != 7) && (ifd.nCompression != 3)
        && (ifd.nCompression != 1) && (ifd.nCompression != 4)) {
      return false;
    }

    // Fill order 2 is rejected.
    if (ifd.nFillOrder == 2) {
      return false;
    }

    // A zero or negative byte count means there is no strip data to copy.
    if (ifd.nStripByteCounts <= 0) {
      return false;
    }

    FileOutputStream destFileStream = new FileOutputStream(out);

    // データブロックをJPEGファイルに書き込む
    try {

      // Copies the byte count in 1024-byte chunks followed by a remainder; for example, 2500 bytes
      // gives two full chunks and a final read of 452.
      int nLoop = ifd.nStripByteCounts / 1024;
      tiffFile.seek(ifd.nStripOffset);

      int i = 0;
      int nReadByteCount;
      final byte[] buffer = new byte[1024];
      for (i=0; i < nLoop; i++) {
        nReadByteCount = tiffFile.read(buffer, 0, 1024);
        destFileStream.write(buffer, 0, nReadByteCount);
      }

      // The remainder read may be zero bytes.
      nLoop = ifd.nStripByteCounts % 1024;
      nReadByteCount = tiffFile.read(buffer, 0, nLoop);
      destFileStream.write(buffer, 0, nReadByteCount);

      destFileStream.flush();
    } finally {
      try {
        destFileStream.close();
      } catch (IOException e) {
      }
    }

    // 生成したJPEGファイルをリサイズ
    final int width = ifd.nImageWidth;
    final int height = ifd.nImageLength;
    final int compression = ifd.nCompression;


    // Each branch reads the copied strip from out and overwrites out with a JPEG; case 7 data is
    // already JPEG and is kept as is.
    switch (compression) {
      case 7:
        // JPEG形式の場合はそのまま使用する
        break;
      case 1:
        // 無圧縮の場合
        ConvertMonochromeNoCompress nocompress = new ConvertMonochromeNoCompress();

        // 変換元区分にTIFFを設定
        nocompress.setFileType(Common.FILE_TYPE.TIFF);

        // No compressionで作られたTIFFファイルをJPEGに変換する
        nocompress.convertToJpeg(out, out, width, height, nocompress.getScale(width, height, 1024.0F));

        break;
      case 3:
        // G3で格納されている場合
        ConvertMonochromeG3 convertG3ToRaw = new ConvertMonochromeG3();

        convertG3ToRaw.convertToJpeg(out, out, width, height, convertG3ToRaw.getScale(width, height, 1024.0F));

        break;
      case 4:
        // G4で格納されている場合
        File g4File = new File(out);
        // For G4, the whole copied strip file is read into memory and decoded using the IFD's
        // width and height.
        FileInputStream g4FileStream = new FileInputStream(g4File);
        BufferedInputStream g4Bis = new BufferedInputStream(g4FileStream);

        try {
          // G4バイナリの長さからバイナリデータを一括で取得
          byte[] g4Buffer = new byte[(int)g4File.length()];
          g4Bis.read(g4Buffer);
          ImageProcessing convertP = new ImageProcessing();
          convertP.convertTiffG4BinalyToJpeg(g4Buffer, width, height, out);
        } finally {
          try {
            g4Bis.close();
          } catch (IOException e) {
          }
        }
        break;
    }

    // 解像度の確認
    final float numberOfDarkScanLines = (float)ifd.nYResolusionMolecule / ifd.nYResolusionDenominator;
    final float numberOfBrightScanLines = (float)ifd.nXResolusionMolecule / ifd.nXResolusionDenominator;

    // 解像度（横方向）、解像度（縦方向）の比率を比べ、解像度の補正が必要な場合のみ、補正を行う
    if (ifd.nYResolusionDenominator != 0 && ifd.nXResolusionDenominator != 0
        && numberOfDarkScanLines > 0 && numberOfBrightScanLines > 0
        && numberOfDarkScanLines != numberOfBrightScanLines) {
      // 指定されたファイルからBitmapを生成
      Bitmap bmp = BitmapFactory.decodeFile(out);
      if (bmp == null) {
        return false;
      }
      Matrix matrix = new Matrix();

      // 参照用の横幅、高さ
      int src_w = bmp.getWidth();
      int src_h = bmp.getHeight();

      // 横方向(X)、縦方向(Y)の解像度を元に、計算方法を分ける
      if (numberOfBrightScanLines < numberOfDarkScanLines) {
        // When Y resolution exceeds X, the height is shrunk by the ratio; for example, X 100 and Y
        // 200 give 2, so height is scaled by 0.5.
        float ration = numberOfDarkScanLines / numberOfBrightScanLines;

        // 解像度（縦）が解像度（横）より高い場合、縦方向を縮小して解像度（横）に合わせる
        matrix.postScale(1, 1 / ration);
      } else {
        // Otherwise the width is shrunk instead; for example, X 200 and Y 100 scale the width by
        // 0.5.
        float ration = numberOfBrightScanLines / numberOfDarkScanLines;

        // 解像度（横）が解像度（縦）より高い場合、横方向を縮小して解像度（縦）に合わせる
        matrix.postScale(1 / ration, 1);
      }

      // Bitmapを複写
      Bitmap outBmp = Bitmap.createBitmap(bmp, 0, 0, src_w, src_h,  matrix, true);
      // Overwrites out with the corrected bitmap at quality 100 before the orientation step reads
      // it again.
      FileOutputStream outStream = new FileOutputStream(out);
      outBmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
      outStream.flush();
      outStream.close();
      outBmp.recycle();
    }

    // 向きを合わせる
    Matrix m = new Matrix();
    // Builds the transform for the orientation tag value; 0, 1 or any unlisted value leaves the
    // matrix as identity.
    switch (ifd.nOrientation) {
      case 1:
        break;
      case 2:

        m.postScale(-1, 1);
        break;
      case 3:

        m.postScale(-1, -1);
        break;
      case 4: // 上下反転

        m.postScale(1, -1);
        break;
      case 5:

        // Rotation is applied first and the mirror second, because post-concatenation makes order
        // matter.
        m.postRotate(90);
        m.postScale(-1, 1);
        break;
      case 6:

        m.postRotate(90);
        break;
      case 7:

        m.postRotate(270);
        m.postScale(-1, 1);  // 左右反転

        break;
      case 8:

        m.postRotate(270);
        break;
    }

    // Final pass that applies m and the 1024 by 1024 bound, writing back to out.
    ConvertJpeg.resizeJpeg(
        out, out, 1024, 1024, m);

    return true;
  }

  /**
   * RAWイメージファイルを生成する
   * @param imageFiles - 分割後のRAWイメージファイルリスト
   * @param imageWidthList - 分割後のRAWイメージ横幅リスト
   * @param imageHeightList - 分割後のRAWイメージ縦幅リスト
   * @param imageResolutionList - 分割後のRAWイメージ解像度リスト
   * @param rawByteCount - 分割後のRAWイメージサイズリスト
   * @return RAWイメージファイル数<br>
   * TIFFの読み込みに失敗した場合 -1<br>
   * 分割に失敗した際 -5
   * @throws IllegalArgumentException - ファイルを操作する際、不正な引数が渡された
   * @throws SecurityException - ファイルへのアクセス権がない
   */
  public int splitToRawImage(final ArrayList<String> imageFiles,
      final ArrayList<Integer> imageWidthList,
      final ArrayList<Integer> imageHeightList,
      final ArrayList<Integer> imageResolutionList,
      final ArrayList<Integer> rawByteCount)
      throws IllegalArgumentException, SecurityException {
    int n = -9999;

    try {
      // Unlike splitToJpeg, this method has no ForceCloseException handler, so cancellation inside
      // readTIFF is caught by the generic handler and returns -5.
      if (!readTIFF()) {
        return -1;
      }

      int nTempPage = 0;
      int nNumberOfPages1 = Math.min(numberOfPages, 999);
      // 各ページを変換
      for (;nTempPage < nNumberOfPages1; nTempPage++) {
        String seq = Integer.toString(nTempPage + 1);
        if (seq.length() == 2) {
          seq = "0" + seq;
        } else if (seq.length() == 1) {
          seq = "00" +seq;
        }

        // Receives width, height, resolution and byte count, in that order, from writeRaw.
        final int[] imageDetail = new int[4];
        String jpgDest = destFolder.getAbsolutePath() + File.separator + filePrefix + "_"
            + seq;

        // The base name has no extension; writeRaw appends one based on the compression type.
        String tempFile = writeRaw(jpgDest, ifds[nTempPage], imageDetail);
        if (tempFile == null) {
          // On failure, all five output lists are cleared together so that their indexes stay
          // aligned.
          for (String f : imageFiles) {
            try {
              FileControl.delete(new File(f));
            } catch (IOException e) {
            }
          }
          imageFiles.clear();
          imageWidthList.clear();
          imageHeightList.clear();
          imageResolutionList.clear();
          rawByteCount.clear();
          tiffFile.close();
          return -5;
        }
        // The four lists are appended in step, so index i in each describes page i + 1.
        imageFiles.add(tempFile);
        imageWidthList.add(imageDetail[0]);
        imageHeightList.add(imageDetail[1]);
        imageResolutionList.add(imageDetail[2]);
        rawByteCount.add(Integer.valueOf(imageDetail[3]));
      }

      tiffFile.close();
      n = imageFiles.size();
    } catch (Exception e) {
      e.printStackTrace();
      for (String f : imageFiles) {
        try {
          FileControl.delete(new File(f));
        } catch (IOException e1) {
        }
      }
      imageFiles.clear();
      imageWidthList.clear();
      imageHeightList.clear();
      imageResolutionList.clear();
      rawByteCount.clear();
      n = -5;
    } finally {
      try {
        tiffFile.close();
      } catch (IOException e) {
      }
    }

    return n;
  }

  /**
   * RAWイメージファイルを生成する
   * @param out - 分割後のRAWイメージファイルパス
   * @param ifd - 分割後のRAWイメージ形式
   * @param imageDetail - IFDを変換して出した分割後のRAWイメージ詳細情報
   * @return out引数のパスにRAWイメージファイル
   * @throws OutOfMemoryError - メモリ不足
   */
  private String writeRaw(final String out, final IFD ifd, final int[] imageDetail)
      throws IOException, OutOfMemoryError {
    // Uses the same acceptance checks as writeJpeg, with null as the failure result.
    if ((ifd.nCompression != 7) && (ifd.nCompression != 3)
        && (ifd.nCompression != 1) && (ifd.nCompression != 4)) {
      return null;
    }

    if (ifd.nFillOrder == 2) {
      return null;
    }

    if (ifd.nStripByteCounts <= 0) {
      return null;
    }

    // Extension by compression; for example, compression 4 turns "scan_001" into "scan_001.g4".
    String tempOut = out;
    switch (ifd.nCompression) {
      case 1:
        // 無圧縮(None)の場合
        tempOut += ".nocomp";
        break;
      case 3:
        // CCITT グループ3 の場合
        tempOut += ".g3";
        break;
      case 4:
        // CCITT グループ4 の場合
        tempOut += ".g4";
        break;
      case 7:
        // JPEG形式の場合
        tempOut += ".jpg";
        break;
      default:
        break;
    }

    FileOutputStream destFileStream = new FileOutputStream(tempOut);

    // データブロックをファイルに書き込む
    try {

      // Uses the same chunked copy as writeJpeg; the data is written unchanged, without decoding.
      int nLoop = ifd.nStripByteCounts / 1024;
      tiffFile.seek(ifd.nStripOffset);

      int i = 0;
      int nReadByteCount;
      final byte[] buffer = new byte[1024];
      for (i=0; i < nLoop; i++) {
        nReadByteCount = tiffFile.read(buffer, 0, 1024);
        destFileStream.write(buffer, 0, nReadByteCount);
      }

      nLoop = ifd.nStripByteCounts % 1024;
      nReadByteCount = tiffFile.read(buffer, 0, nLoop);
      destFileStream.write(buffer, 0, nReadByteCount);

      destFileStream.flush();
    } finally {
      try {
        destFileStream.close();
      } catch (IOException e) {
      }
    }

    // 分割後のRAWイメージ横幅設定
    imageDetail[0] = ifd.nImageWidth;

    // 分割後のRAWイメージ縦幅設定
    imageDetail[1] = ifd.nImageLength;

    // 分割後のRAWイメージ解像度計算
    final float numberOfDarkScanLines = (float)ifd.nYResolusionMolecule / (float)ifd.nYResolusionDenominator;
    // X and Y resolution here are numerator over denominator of each rational, such as 300/1
    // giving 300.
    final float numberOfBrightScanLines = (float)ifd.nXResolusionMolecule / (float)ifd.nXResolusionDenominator;

    // The lower of the two resolutions, truncated to int, is reported; for example, X 200 and Y
    // 400 report 200.
    if (numberOfBrightScanLines <= numberOfDarkScanLines) {
      // 分割後のRAWイメージ解像度設定
      imageDetail[2] = (int)numberOfBrightScanLines;
    } else {
      // 分割後のRAWイメージ解像度設定
      imageDetail[2] = (int)numberOfDarkScanLines;
    }

    // 分割後のRAWイメージサイズ設定
    imageDetail[3] = ifd.nStripByteCounts;

    // Returns the full path with extension; the caller stores it and later deletes it on failure.
    return tempOut;
  }
}
