/*
 * Builds small PDF files byte by byte with the nested Pdf builder and checks how
 * ConvertJpeg.convertJpeg and PDF.splitToRaw take them apart. Each page's image becomes a file
 * named after the PDF with a page number, and counts, sizes and refusal codes come back through
 * return values and caller-supplied lists. The builder numbers objects in the order they are
 * written, so each test's Kids and XObject references must follow that order. One test also runs
 * ConvertNocompToG4 output through splitToRaw and ImageProcessing.mergeG4ToPdf and previews the
 * result again.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing.ImageProcessing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scanned and merged PDFs split into preview JPEGs and into raw pages for the print merges. */
@RunWith(RobolectricTestRunner.class)
public class PDFTest {

    /**
     * A fresh folder is made for each test and removed after it, so the file counts asserted below
     * see only that test's files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Objects 1 (catalog) and 2 (pages) unless kids is null, then the caller's objects from 3 on. */
    private static class Pdf {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Number of the last object written; page() and stream() raise it before writing, so with
         * the default 2 the first object written is 3, and a test can set it directly, as the
         * object-stream test does with 3.
         */
        int n = 2;

        /**
         * With kids null only the header is written and objects 1 and 2 must come from elsewhere;
         * otherwise kids goes verbatim into the Pages array and must name page objects by the
         * numbers page() will give them.
         */
        Pdf(String kids) {
            text("%PDF-1.4\n");
            if (kids != null) {
                text("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n2 0 obj\n<< /Type /Pages /Kids [" + kids
                        + "] >>\nendobj\n");
            }
        }

        /**
         * Uses two object numbers, the page n+1 and its content stream n+2: in the first preview
         * test the pages are 3 and 6, contents 4 and 7, and the images streamed after them 5 and
         * 8, hence Kids 3 0 R 6 0 R and the second page's 8 0 R.
         */
        Pdf page(String box, String xObjects, String contents) {
            text(++n + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [" + box
                    + "]\n/Resources << /XObject << " + xObjects + " >> >> /Contents " + (n + 1) + " 0 R >>\nendobj\n");
            return stream("", contents.getBytes(StandardCharsets.ISO_8859_1), true);
        }

        Pdf stream(String dict, byte[] data, boolean directLength) {
            // When directLength is false the Length refers to object 99, which this builder never
            // writes, so only the endstream keyword after the data marks where the stream ends.
            text(++n + " 0 obj\n<< " + dict + " /Length " + (directLength ? data.length : 99) + (directLength ? "" : " 0 R")
                    + " >>\nstream\r\n");
            out.write(data, 0, data.length);
            text("\r\nendstream\nendobj\n");
            return this;
        }

        File save(File file, String trailer) throws Exception {
            // No cross-reference table is written and startxref gives offset 0, the header; a null
            // trailer also leaves out the trailer dictionary, so /Root is named only where the
            // test itself puts it.
            text((trailer == null ? "" : "trailer\n<< /Root 1 0 R " + trailer + " >>\n") + "startxref\n0\n%%EOF\n");
            Files.write(file.toPath(), out.toByteArray());
            return file;
        }

        private void text(String s) {
            // ISO-8859-1 maps each char to one byte, so string lengths used as stream lengths or
            // offsets stay byte counts.
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
        }
    }

    /**
     * Encodes a solid-colour bitmap as JPEG at quality 90; tests pair it with dct() of the same
     * size and check decoded sizes, not colours.
     */
    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static String dct(int width, int height) {
        return "/Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode";
    }

    @Test
    public void previewSplitsAJpegPdfIntoOneJpegAPage() throws Exception {
        // Each page's image fills its whole MediaBox through the cm matrix; the second image's
        // length is given only indirectly.
        File pdf = new Pdf("3 0 R 6 0 R")
                .page("0 0 40 30", "/Im0 5 0 R", "q 40 0 0 30 0 0 cm /Im0 Do Q").stream(dct(40, 30), jpeg(40, 30, Color.BLUE), true)
                .page("0 0 20 50", "/Im0 8 0 R", "q 20 0 0 50 0 0 cm /Im0 Do Q").stream(dct(20, 50), jpeg(20, 50, Color.RED), false)
                .save(temp.newFile("scan.pdf"), "");

        ArrayList<String> pages = new ArrayList<String>();
        // convertJpeg returns the page count and appends each output path; outputs go beside the
        // PDF, named after it with a three-digit page number from 001.
        assertEquals(2, ConvertJpeg.convertJpeg(pdf.getPath(), pages));
        assertEquals(Arrays.asList(temp.getRoot() + "/scan_001.jpg", temp.getRoot() + "/scan_002.jpg"), pages);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pages.get(0), bounds);
        assertEquals(40, bounds.outWidth);
        assertEquals(30, bounds.outHeight);
        BitmapFactory.decodeFile(pages.get(1), bounds);
        assertEquals(20, bounds.outWidth);
        assertEquals(50, bounds.outHeight);
    }

    @Test
    public void printSplitsAG4PageIntoG4DataThatTheMergeTakes() throws Exception {
        // 16 x 2 pixels, 1 is white
        File raw = temp.newFile("page.raw");
        // 16 pixels at one bit make 2 bytes a row, so these 4 bytes are two rows: FF 00 gives 8
        // white then 8 black, F0 0F gives 4 white, 8 black, 4 white.
        Files.write(raw.toPath(), new byte[] {(byte) 0xFF, 0x00, (byte) 0xF0, 0x0F});
        File g4File = new File(temp.getRoot(), "page.g4data");
        // The last argument is the row width in pixels, 16, matching the raw rows above.
        assertTrue(new ConvertNocompToG4(Common.FILE_TYPE.PDF).convertG4(raw.getPath(), g4File.getPath(), 16));
        byte[] g4 = Files.readAllBytes(g4File.toPath());
        // The G4 bytes are embedded as a CCITT image with K -1, Group 4, at the same 16 x 2 size,
        // with an indirect length as in the first test.
        File pdf = new Pdf("3 0 R")
                .page("0 0 595 842", "/Im0 5 0 R", "q 595 0 0 842 0 0 cm /Im0 Do Q")
                .stream("/Type /XObject /Subtype /Image /Width 16 /Height 2 /BitsPerComponent 1 /ColorSpace /DeviceGray"
                        + " /Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 16 /Rows 2 >>", g4, false)
                .save(temp.newFile("merged.pdf"), "");
        File out = temp.newFolder("print");

        ArrayList<String> files = new ArrayList<String>();
        ArrayList<Integer> widths = new ArrayList<Integer>();
        ArrayList<Integer> heights = new ArrayList<Integer>();
        ArrayList<Integer> pdfWidths = new ArrayList<Integer>();
        ArrayList<Integer> pdfHeights = new ArrayList<Integer>();
        assertEquals(1, new PDF(pdf.getPath(), out.getPath()).splitToRaw(files, widths, heights, pdfWidths, pdfHeights));

        assertEquals(Arrays.asList(out + "/merged_001.g4"), files);
        // The page file must hold exactly the embedded G4 bytes, so the merge below takes it as it
        // takes G4 data straight from the converter.
        assertArrayEquals(g4, Files.readAllBytes(new File(files.get(0)).toPath()));
        // Pixel size comes from the image dictionary, 16 x 2, while the pdf sizes come from the
        // MediaBox, 595 x 842 points, A4.
        assertEquals(Arrays.asList(16), widths);
        assertEquals(Arrays.asList(2), heights);
        assertEquals(Arrays.asList(595), pdfWidths);
        assertEquals(Arrays.asList(842), pdfHeights);

        // merged as the print preview does for one page a sheet, then previewed again
        ImageProcessing ip = new ImageProcessing();
        StringBuilder printData = new StringBuilder(out + "/PrintData.pdf");
        // The per-page arrays match the single page split above; afterwards the test reads
        // printData as the merged file's path.
        assertEquals(1, ip.mergeG4ToPdf(files, printData, 1, ImageProcessing.nupOrder.LEFT_TO_RIGHT.ordinal(), false,
                ImageProcessing.paperSize.A4.ordinal(), new int[] {16}, new int[] {2}, new int[] {595}, new int[] {842},
                new int[] {0}));
        ArrayList<String> pages = new ArrayList<String>();
        assertEquals(1, ConvertJpeg.convertJpeg(printData.toString(), pages));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pages.get(0), bounds);
        assertEquals(16, bounds.outWidth);
        assertEquals(2, bounds.outHeight);
    }

    @Test
    public void encryptedAndNonImagePdfsAreRefusedWithTheirCodes() throws Exception {
        File pdf = new Pdf("3 0 R")
                .page("0 0 40 30", "/Im0 5 0 R", "q 40 0 0 30 0 0 cm /Im0 Do Q").stream(dct(40, 30), jpeg(40, 30, Color.BLUE), true)
                .save(temp.newFile("locked.pdf"), "/Encrypt 9 0 R");
        ArrayList<String> pages = new ArrayList<String>();
        // The encrypted file is refused with -7 and no page path is added.
        assertEquals(-7, ConvertJpeg.convertJpeg(pdf.getPath(), pages));
        assertTrue(pages.isEmpty());

        // as the print preview checks a file before printing
        ArrayList<String> inList = new ArrayList<String>(Arrays.asList(pdf.getPath()));
        ArrayList<Integer> zero = new ArrayList<Integer>(Arrays.asList(0));
        // Only the return code is checked; the pre-filled lists are not inspected afterwards.
        assertEquals(-7, new PDF(pdf.getPath(), temp.getRoot().getPath()).splitToRaw(inList, zero,
                new ArrayList<Integer>(Arrays.asList(0)), new ArrayList<Integer>(), new ArrayList<Integer>()));
        // Only the input file is in the folder, so the refused split wrote nothing.
        assertEquals(Arrays.asList("locked.pdf"), Arrays.asList(temp.getRoot().list()));

        File text = new Pdf("3 0 R").page("0 0 40 30", "", "BT /F1 12 Tf (text) Tj ET").save(temp.newFile("text.pdf"), "");
        // A page that only draws text, with an empty XObject dictionary, is refused with -10; the
        // list reused from above stays empty.
        assertEquals(-10, ConvertJpeg.convertJpeg(text.getPath(), pages));
        assertTrue(pages.isEmpty());
    }

    @Test
    public void printDrawsAPageWithAColourMaskIntoOneJpegAtTheImageResolution() throws Exception {
        // A 40 x 40 point page covered by an 80 x 80 white JPEG, plus an 8 x 8 mask filled red (1
        // 0 0 rg) over the 10 x 10 point square at x 0, y 30, the top-left corner since PDF y runs
        // upward.
        File pdf = new Pdf("3 0 R")
                .page("0 0 40 40", "/Im0 5 0 R /Im1 6 0 R",
                        "q 40 0 0 40 0 0 cm /Im0 Do Q q 1 0 0 rg 10 0 0 10 0 30 cm /Im1 Do Q")
                .stream(dct(80, 80), jpeg(80, 80, Color.WHITE), true)
                .stream("/Type /XObject /Subtype /Image /Width 8 /Height 8 /ImageMask true", new byte[8], true)
                .save(temp.newFile("compact.pdf"), "");

        ArrayList<String> files = new ArrayList<String>();
        ArrayList<Integer> widths = new ArrayList<Integer>();
        ArrayList<Integer> heights = new ArrayList<Integer>();
        ArrayList<Integer> pdfWidths = new ArrayList<Integer>();
        // A null output folder puts the result beside the PDF, and this page comes back as one
        // JPEG rather than raw data.
        assertEquals(1, new PDF(pdf.getPath(), null).splitToRaw(files, widths, heights, pdfWidths, new ArrayList<Integer>()));
        assertEquals(Arrays.asList(temp.getRoot() + "/compact_001.jpg"), files);
        // 80 x 80 is the JPEG's pixel size, not the 40-point page, so the drawn page keeps the
        // image's resolution.
        assertEquals(Arrays.asList(80), widths);
        assertEquals(Arrays.asList(80), heights);
        assertEquals(Arrays.asList(40), pdfWidths);
        // the parts' files are gone
        assertEquals(2, temp.getRoot().list().length);
    }

    @Test
    public void previewReadsTheCatalogAndPageFromACompressedObjectStream() throws Exception {
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 40 30] /Resources << /XObject << /Im0 5 0 R >> >> /Contents 4 0 R >>"};
        StringBuilder head = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            // The header pairs each object number with its offset in the body: the catalog string
            // is 33 chars and the Pages one 32, each plus a space, so the header reads 1 0 2 34 3
            // 67 and is 14 chars long, which becomes /First.
            head.append(i + 1).append(' ').append(body.length()).append(' ');
            body.append(objects[i]).append(' ');
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
        deflater.write((head.toString() + body).getBytes(StandardCharsets.ISO_8859_1));
        deflater.close();
        // objects 1 to 3 in the object stream 6, the root named by the cross-reference stream 7
        Pdf builder = new Pdf(null);
        // Set to 3 so the next four streams become objects 4 to 7, the contents and image numbers
        // the packed page refers to.
        builder.n = 3;
        File pdf = builder.stream("", "q 40 0 0 30 0 0 cm /Im0 Do Q".getBytes(StandardCharsets.ISO_8859_1), true)
                .stream(dct(40, 30), jpeg(40, 30, Color.BLUE), true)
                .stream("/Type /ObjStm /N 3 /First " + head.length() + " /Filter /FlateDecode", packed.toByteArray(), true)
                .stream("/Type /XRef /Root 1 0 R /Size 8", new byte[0], true)
                .save(temp.newFile("compressed.pdf"), null);

        ArrayList<String> pages = new ArrayList<String>();
        assertEquals(1, ConvertJpeg.convertJpeg(pdf.getPath(), pages));
        assertEquals(Arrays.asList(temp.getRoot() + "/compressed_001.jpg"), pages);
    }
}
