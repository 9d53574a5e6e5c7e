package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.EncryptSecurityException;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.ForceCloseException;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.exception.NotSupportedPdfException;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf.PdfArrayValue;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf.PdfDictionaryValue;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf.PdfObj;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf.PdfObjs;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf.PdfStringValue;

/**
 * Splits an image PDF (a scan, or a PDF that the app merged) into one image per page.<br>
 * <br>
 * Each page is read from its image XObjects: DCTDecode (JPEG, also under FlateDecode),
 * CCITTFaxDecode G4 (K=-1) and G3 (K=0), and uncompressed or FlateDecode images with one bit
 * (0 is black) or eight bits of DeviceGray or DeviceRGB per pixel. A page with one image uses that
 * image; a page with several images or with image masks is drawn from them.<br>
 * Return codes, as for TIFF: the page count on success, -1 no page found, -5 a page could not be
 * converted, -7 encrypted PDF, -10 a page that is not such an image page.
 */
public class PDF {

  private static final Pattern OBJ_START = Pattern.compile("^\\d+\\s+\\d+\\s+obj\\b");
  private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+\\s+\\d+\\s+R)");
  private static final byte[] ENDSTREAM = "endstream".getBytes();

  private final File destFolder;
  private final String filePrefix;
  private final PdfRandomAccessFile pdfFile;
  private PdfObjs objs;

  /**
   * @param src - path of the PDF
   * @param dest - folder for the page files; null means the PDF's own folder
   * @throws FileNotFoundException - the PDF does not exist
   * @throws IOException - the PDF cannot be opened
   * @throws IllegalArgumentException - dest is not a folder
   */
  public PDF(final String src, final String dest) throws IOException, FileNotFoundException,
  IllegalArgumentException {
    final File pdfSrc = new File(src);
    final String name = pdfSrc.getName();
    filePrefix = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    destFolder = new File(dest == null ? pdfSrc.getParent() : dest);
    if (!destFolder.isDirectory()) {
      throw new IllegalArgumentException(dest + " is not a directory.");
    }
    pdfFile = new PdfRandomAccessFile(pdfSrc);
  }

  /**
   * Writes each page as a JPEG of at most 1024 pixels a side, turned by the page's /Rotate.
   * @param imageFiles - gets the JPEG paths, dest/name_001.jpg, ...
   * @return the page count, or -1, -5, -7, -10; on an error no page file is left
   * @throws FileNotFoundException - a page file cannot be written
   */
  public int splitToJpeg(final ArrayList<String> imageFiles)
      throws IOException, SecurityException, ForceCloseException {
    final ArrayList<String> written = new ArrayList<String>();
    int n = -9999;
    try {
      final List<PdfObj> pages = readPdf();
      if (pages.isEmpty()) {
        n = -1;
        return n;
      }
      for (int i = 0; i < Math.min(pages.size(), 999); i++) {
        final PdfObj page = pages.get(i);
        final String base = pageBase(i);
        final String out = base + ".jpg";
        written.add(out);
        final PdfDictionaryValue xObject = getXObject(page);
        if (isDrawn(page, xObject)) {
          final Bitmap bmp = draw(page, xObject, base, 1024);
          if (bmp == null) {
            n = -5;
            return n;
          }
          saveJpeg(bmp, out);
        } else {
          final PdfObj image = objs.getImage(page, xObject.value.keySet().iterator().next());
          if (!toJpeg(image, base, writeRaw(image, base), 1024)) {
            n = -5;
            return n;
          }
        }
        final Matrix m = new Matrix();
        m.postRotate(getRotate(page));
        ConvertJpeg.resizeJpeg(out, out, 1024, 1024, m);
        imageFiles.add(out);
      }
      n = imageFiles.size();
    } catch (EncryptSecurityException e) {
      n = -7;
    } catch (NotSupportedPdfException e) {
      n = -10;
    } finally {
      pdfFile.close();
      if (n <= 0) {
        deleteFiles(written);
        imageFiles.clear();
      }
    }
    return n;
  }

  /**
   * Writes each page's image data in the form that ImageProcessing's mergeJpegToPdf,
   * mergeG4ToPdf, mergeG3ToPdf and mergeNonCompToPdf take: dest/name_001.jpg (JPEG), .g4 or .g3
   * (CCITT data) or .nocomp (one bit a pixel, rows padded to whole bytes, 0 is black).
   * @param imageFiles - gets the page files
   * @param imageWidthList - gets the image widths in pixels
   * @param imageHeightList - gets the image heights in pixels
   * @param pdfWidthList - gets the page (MediaBox) widths in points
   * @param pdfHeightList - gets the page (MediaBox) heights in points
   * @return the page count, or -1, -5, -7 (encrypted), -10; on an error the lists are cleared
   *         and no page file is left
   */
  public int splitToRaw(final ArrayList<String> imageFiles,
      final ArrayList<Integer> imageWidthList,
      final ArrayList<Integer> imageHeightList,
      final ArrayList<Integer> pdfWidthList,
      final ArrayList<Integer> pdfHeightList) throws IOException, ForceCloseException {
    final ArrayList<String> written = new ArrayList<String>();
    int n = -9999;
    try {
      final List<PdfObj> pages = readPdf();
      if (pages.isEmpty()) {
        n = -1;
        return n;
      }
      for (int i = 0; i < Math.min(pages.size(), 999); i++) {
        final PdfObj page = pages.get(i);
        final String base = pageBase(i);
        final PdfDictionaryValue xObject = getXObject(page);
        final Double[] box = getMediaBox(page);
        String file;
        int width;
        int height;
        if (isDrawn(page, xObject)) {
          file = base + ".jpg";
          written.add(file);
          final Bitmap bmp = draw(page, xObject, base, 0);
          if (bmp == null) {
            n = -5;
            return n;
          }
          width = bmp.getWidth();
          height = bmp.getHeight();
          saveJpeg(bmp, file);
        } else {
          final PdfObj image = objs.getImage(page, xObject.value.keySet().iterator().next());
          file = base + writeRaw(image, base);
          written.add(file);
          width = (int) image.getWidth();
          height = (int) image.getHeight();
        }
        imageFiles.add(file);
        imageWidthList.add(width);
        imageHeightList.add(height);
        pdfWidthList.add((int) Math.round(box[2] - box[0]));
        pdfHeightList.add((int) Math.round(box[3] - box[1]));
      }
      n = imageFiles.size();
    } catch (EncryptSecurityException e) {
      n = -7;
    } catch (NotSupportedPdfException e) {
      n = -10;
    } finally {
      pdfFile.close();
      if (n <= 0) {
        deleteFiles(written);
        imageFiles.clear();
        imageWidthList.clear();
        imageHeightList.clear();
        pdfWidthList.clear();
        pdfHeightList.clear();
      }
    }
    return n;
  }

  /**
   * Reads every object of the file (and of its object streams) into objs and returns the pages in
   * order.
   * @throws EncryptSecurityException - the trailer (or cross-reference stream) names /Encrypt
   */
  private List<PdfObj> readPdf() throws IOException, ForceCloseException, EncryptSecurityException {
    objs = new PdfObjs();
    boolean encrypted = false;
    boolean inTrailer = false;
    String root = null;
    pdfFile.seek(0);
    while (!pdfFile.getEOF()) {
      final String line = pdfFile.readLine().trim();
      if (line.startsWith("trailer")) {
        inTrailer = true;
      }
      if (inTrailer && line.contains("/Encrypt")) {
        encrypted = true;
      }
      final Matcher rootRef = ROOT.matcher(line);
      if (inTrailer && rootRef.find()) {
        root = rootRef.group(1).replaceAll("\\s+", " ");
      }
      if (line.startsWith("startxref")) {
        inTrailer = false;
      }
      if (!OBJ_START.matcher(line).find()) {
        continue;
      }
      // the dictionary ends at "stream" or "endobj"
      final StringBuilder text = new StringBuilder(line);
      while (!text.toString().endsWith("stream") && text.indexOf("endobj") == -1
          && !pdfFile.getEOF()) {
        text.append(' ').append(pdfFile.readLine().trim());
      }
      final PdfObj obj = new PdfObj(text.toString(), pdfFile);
      if (text.toString().endsWith("stream")) {
        final long start = pdfFile.getFilePointer();
        final String length = getString(obj.map.get("/Length"));
        obj.setStreamStartPosition(start);
        if (length != null && length.matches("\\d+")
            && start + Long.parseLong(length) <= pdfFile.getCapacity()) {
          obj.setStreamEndPosition(start + Long.parseLong(length));
          pdfFile.seek(obj.getStreamEndPosition());
        } else {
          obj.setStreamEndPosition(findEndstream());
        }
      }
      // a cross-reference stream's dictionary stands for the trailer
      if (obj.map.containsKey("/Encrypt")) {
        encrypted = true;
      }
      if (obj.map.containsKey("/Root")) {
        root = getString(obj.map.get("/Root"));
      }
      objs.setPdfObj(obj);
    }
    if (encrypted) {
      throw new EncryptSecurityException();
    }
    for (PdfObj obj : new ArrayList<PdfObj>(objs.all.values())) {
      if (obj.isFlateObjectStream()) {
        readObjectStream(obj);
      }
    }

    // pages in order from the last trailer's catalog, or else from the first catalog
    PdfObj catalog = root == null ? null : objs.all.get(objs.convertRefToObj(root));
    for (PdfObj obj : objs.all.values()) {
      if (catalog == null && obj.type == PdfObj.Type.Catalog) {
        catalog = obj;
      }
    }
    final List<PdfObj> pages = new ArrayList<PdfObj>();
    if (catalog != null) {
      addKids(getRef(catalog.map.get("/Pages")), pages);
    }
    return pages;
  }

  /**
   * Returns the position where the stream data ends: before the "endstream" that follows, and
   * before the end of line in front of it.
   */
  private long findEndstream() throws ForceCloseException {
    while (!pdfFile.getEOF()) {
      final long lineStart = pdfFile.getFilePointer();
      final byte[] line = pdfFile.readLineBytes();
      for (int i = 0; i + ENDSTREAM.length <= line.length; i++) {
        int j = 0;
        while (j < ENDSTREAM.length && line[i + j] == ENDSTREAM[j]) {
          j++;
        }
        if (j == ENDSTREAM.length) {
          long end = lineStart + i;
          if (i == 0) {
            final long next = pdfFile.getFilePointer();
            final byte[] eol = new byte[2];
            pdfFile.seek(Math.max(0, end - 2));
            pdfFile.read(eol, 0, (int) Math.min(2, end));
            pdfFile.seek(next);
            if (end > 0 && eol[1] == '\n') {
              end--;
              if (end > 0 && eol[0] == '\r') {
                end--;
              }
            } else if (end > 0 && eol[1] == '\r') {
              end--;
            }
          }
          return end;
        }
      }
    }
    return pdfFile.getFilePointer();
  }

  /**
   * Adds the objects that a compressed object stream holds, unless the file holds them itself.
   */
  private void readObjectStream(final PdfObj objStm) throws IOException {
    final String s = new String(inflate(objStm.getStreamBytes()), "ISO-8859-1");
    final int first = objStm.getFirst();
    final String[] head = s.substring(0, first).trim().split("\\s+");
    for (int i = 0; i < objStm.getN() && 2 * i + 1 < head.length; i++) {
      final int start = first + Integer.parseInt(head[2 * i + 1]);
      final int end = 2 * i + 3 < head.length ? first + Integer.parseInt(head[2 * i + 3]) : s.length();
      final PdfObj obj = new PdfObj(head[2 * i] + " 0 obj " + s.substring(start, end).trim(), pdfFile);
      if (!objs.all.containsKey(obj.getKey())) {
        objs.setPdfObj(obj);
      }
    }
  }

  private void addKids(final PdfObj node, final List<PdfObj> pages) {
    if (node == null) {
      return;
    }
    if (node.type == PdfObj.Type.Page) {
      pages.add(node);
      return;
    }
    final Object kids = node.map.get("/Kids");
    if (kids instanceof PdfArrayValue) {
      for (Object kid : ((PdfArrayValue) kids).value) {
        addKids(getRef(kid), pages);
      }
    }
  }

  /**
   * The page's image XObjects.
   * @throws NotSupportedPdfException - the page draws no image, or draws something else too
   */
  private PdfDictionaryValue getXObject(final PdfObj page) throws NotSupportedPdfException {
    final PdfDictionaryValue xObject = objs.getResourcesXObject(page);
    if (xObject == null || xObject.value == null || xObject.value.isEmpty()) {
      throw new NotSupportedPdfException();
    }
    for (String tag : xObject.value.keySet()) {
      if (objs.getImage(page, tag) == null) {
        throw new NotSupportedPdfException();
      }
    }
    return xObject;
  }

  /**
   * A page is drawn from its images when it has more than one, or masks that paint in a colour.
   */
  private boolean isDrawn(final PdfObj page, final PdfDictionaryValue xObject) {
    return xObject.value.size() > 1 || objs.isContainMask(xObject);
  }

  /**
   * Draws the page's images, then its image masks in their fill colour, each where the content
   * stream places it (the whole MediaBox if it can't be read). maxSide 0 keeps the resolution of
   * the finest image.
   * @return the page, or null if an image could not be converted
   */
  private Bitmap draw(final PdfObj page, final PdfDictionaryValue xObject, final String base,
      final int maxSide) throws IOException, NotSupportedPdfException {
    final Double[] box = getMediaBox(page);
    final double pageWidth = box[2] - box[0];
    final double pageHeight = box[3] - box[1];
    final List<String> tags = new ArrayList<String>();
    for (String tag : xObject.value.keySet()) {
      if (!objs.getImage(page, tag).isImageMask()) {
        tags.add(tag);
      }
    }
    for (String tag : xObject.value.keySet()) {
      if (objs.getImage(page, tag).isImageMask()) {
        tags.add(tag);
      }
    }

    double scale = 0;
    for (String tag : tags) {
      final Double[] cm = getCm(page, tag, box);
      scale = Math.max(scale, objs.getImage(page, tag).getWidth() / Math.hypot(cm[0], cm[1]));
    }
    if (maxSide > 0) {
      scale = Math.min(scale, maxSide / Math.max(pageWidth, pageHeight));
    }
    final Bitmap bmp = Bitmap.createBitmap((int) Math.max(1, Math.round(pageWidth * scale)),
        (int) Math.max(1, Math.round(pageHeight * scale)), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bmp);
    canvas.drawColor(Color.WHITE);

    for (int i = 0; i < tags.size(); i++) {
      final PdfObj image = objs.getImage(page, tags.get(i));
      final String part = base + "_" + i;
      final boolean converted = toJpeg(image, part, writeRaw(image, part),
          maxSide > 0 ? maxSide : Integer.MAX_VALUE);
      final Bitmap src = converted ? BitmapFactory.decodeFile(part + ".jpg") : null;
      new File(part + ".jpg").delete();
      if (src == null) {
        bmp.recycle();
        return null;
      }
      // image unit square, then cm, then MediaBox points, then pixels (y down)
      final Double[] cm = getCm(page, tags.get(i), box);
      final Matrix m = new Matrix();
      m.setScale(1f / src.getWidth(), -1f / src.getHeight());
      m.postTranslate(0, 1);
      final Matrix placement = new Matrix();
      placement.setValues(new float[] {cm[0].floatValue(), cm[2].floatValue(), cm[4].floatValue(),
          cm[1].floatValue(), cm[3].floatValue(), cm[5].floatValue(), 0, 0, 1});
      m.postConcat(placement);
      m.postTranslate((float) -box[0], (float) -box[3]);
      m.postScale((float) scale, (float) -scale);

      final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      if (image.isImageMask()) {
        // black pixels take the fill colour, white ones stay transparent
        Double[] rg = objs.getRg(page, tags.get(i));
        if (rg == null) {
          rg = new Double[] {0d, 0d, 0d};
        }
        paint.setColorFilter(new ColorMatrixColorFilter(new float[] {
            0, 0, 0, 0, (float) (rg[0] * 255),
            0, 0, 0, 0, (float) (rg[1] * 255),
            0, 0, 0, 0, (float) (rg[2] * 255),
            -1, 0, 0, 0, 255}));
      }
      canvas.drawBitmap(src, m, paint);
      src.recycle();
    }
    return bmp;
  }

  /**
   * Writes the image's data as stored (JPEG, G4, G3, or one-bit rows) to base plus the returned
   * extension; eight-bit images are written as JPEG.
   */
  private String writeRaw(final PdfObj image, final String base)
      throws IOException, NotSupportedPdfException {
    switch (image.getFormat()) {
      case Jpeg:
        writeFile(base + ".jpg", image.getStreamBytes());
        return ".jpg";
      case ZipJpeg:
        writeFile(base + ".jpg", inflate(image.getStreamBytes()));
        return ".jpg";
      case G4:
      case G4Mask:
        writeFile(base + ".g4", image.getStreamBytes());
        return ".g4";
      case G3:
        writeFile(base + ".g3", image.getStreamBytes());
        return ".g3";
      case NoComp:
        break;
      default:
        throw new NotSupportedPdfException();
    }

    final List<String> filters = getStrings(image.map.get("/Filter"));
    byte[] data = image.getStreamBytes();
    if (filters.size() == 1 && filters.get(0).equals("/FlateDecode")) {
      data = inflate(data);
    } else if (!filters.isEmpty()) {
      throw new NotSupportedPdfException();
    }
    final int width = (int) image.getWidth();
    final int height = (int) image.getHeight();
    final String bits = getString(image.map.get("/BitsPerComponent"));
    if (image.isImageMask() || "1".equals(bits)) {
      if (data == null || data.length < (width + 7) / 8 * height) {
        throw new NotSupportedPdfException();
      }
      writeFile(base + ".nocomp", data);
      return ".nocomp";
    }

    final String colorSpace = getString(image.map.get("/ColorSpace"));
    final int components = "/DeviceRGB".equals(colorSpace) ? 3
        : "/DeviceGray".equals(colorSpace) ? 1 : 0;
    if (!"8".equals(bits) || components == 0 || data == null
        || data.length < width * height * components) {
      throw new NotSupportedPdfException();
    }
    final int[] pixels = new int[width * height];
    for (int i = 0; i < pixels.length; i++) {
      final int r = data[i * components] & 0xff;
      final int g = data[i * components + components / 2] & 0xff;
      final int b = data[i * components + components - 1] & 0xff;
      pixels[i] = Color.rgb(r, g, b);
    }
    saveJpeg(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), base + ".jpg");
    return ".jpg";
  }

  /**
   * Turns the file that writeRaw wrote into base.jpg, as TIFF does for its strips.
   */
  private boolean toJpeg(final PdfObj image, final String base, final String ext, final int maxSide) {
    final String src = base + ext;
    final String out = base + ".jpg";
    final int width = (int) image.getWidth();
    final int height = (int) image.getHeight();
    boolean result;
    switch (ext) {
      case ".g4":
        result = new ImageProcessing().convertTiffG4BinalyToJpeg(
            image.getStreamBytes(), width, height, out) == 1;
        break;
      case ".g3":
        final ConvertMonochromeG3 g3 = new ConvertMonochromeG3();
        result = g3.convertToJpeg(src, out, width, height, g3.getScale(width, height, maxSide));
        break;
      case ".nocomp":
        // 0 is black in a PDF
        final ConvertMonochromeNoCompress nocompress = new ConvertMonochromeNoCompress();
        nocompress.setFileType(Common.FILE_TYPE.PDF);
        result = nocompress.convertToJpeg(src, out, width, height,
            nocompress.getScale(width, height, maxSide));
        break;
      default:
        return true;
    }
    new File(src).delete();
    return result;
  }

  private Double[] getCm(final PdfObj page, final String tag, final Double[] box) {
    final Double[] cm = objs.getCm(page, tag);
    if (cm != null) {
      return cm;
    }
    return new Double[] {box[2] - box[0], 0d, 0d, box[3] - box[1], box[0], box[1]};
  }

  /**
   * The page's MediaBox, which may be inherited from its parents.
   */
  private Double[] getMediaBox(final PdfObj page) throws NotSupportedPdfException {
    PdfObj node = page;
    while (node != null && !(node.map.get("/MediaBox") instanceof PdfArrayValue)) {
      node = getRef(node.map.get("/Parent"));
    }
    if (node == null) {
      throw new NotSupportedPdfException();
    }
    final List<String> values = getStrings(node.map.get("/MediaBox"));
    final Double[] box = new Double[4];
    for (int i = 0; i < 4; i++) {
      box[i] = Double.valueOf(values.get(i));
    }
    return box;
  }

  private int getRotate(final PdfObj page) {
    final String rotate = getString(page.map.get("/Rotate"));
    return rotate == null ? 0 : (int) Double.parseDouble(rotate);
  }

  private PdfObj getRef(final Object value) {
    final String ref = getString(value);
    return ref == null ? null : objs.all.get(objs.convertRefToObj(ref));
  }

  private static String getString(final Object value) {
    return value instanceof PdfStringValue ? ((PdfStringValue) value).value : null;
  }

  private static List<String> getStrings(final Object value) {
    final List<String> strings = new ArrayList<String>();
    if (value instanceof PdfArrayValue) {
      for (Object v : ((PdfArrayValue) value).value) {
        strings.add(getString(v));
      }
    } else if (value instanceof PdfStringValue) {
      strings.add(getString(value));
    }
    return strings;
  }

  private String pageBase(final int page) {
    return destFolder.getAbsolutePath() + File.separator + filePrefix + "_"
        + String.format(Locale.US, "%03d", page + 1);
  }

  private static byte[] inflate(final byte[] data) throws IOException {
    final InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
    try {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) > 0) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }

  private static void writeFile(final String path, final byte[] data) throws IOException {
    final FileOutputStream out = new FileOutputStream(path);
    try {
      if (data != null) {
        out.write(data);
      }
    } finally {
      out.close();
    }
  }

  private static void saveJpeg(final Bitmap bmp, final String path) throws IOException {
    final FileOutputStream out = new FileOutputStream(path);
    try {
      bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
    } finally {
      out.close();
      bmp.recycle();
    }
  }

  private static void deleteFiles(final List<String> files) {
    for (String f : files) {
      try {
        FileControl.delete(new File(f));
      } catch (IOException e) {
      }
    }
  }
}
