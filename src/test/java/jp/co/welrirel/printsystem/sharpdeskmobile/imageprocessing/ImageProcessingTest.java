/*
 * Calls ImageProcessing's PDF, BMP, JPEG and TIFF converters on small inputs in a TemporaryFolder
 * and checks the files they write. JPEG pages are blank 300 x 400 images made with ImageIO, and G4
 * pages are the G4 strip written to disk. pdf() reads an output back as text, checks startxref and
 * each cross-reference entry, and pages() counts its leaf pages. Layout checks parse the cm matrix
 * drawn before each image to find where that image was placed on the sheet.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native imaging library, called the way the print, preview and TIFF code call it. */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {

    /** A 16 x 4 G4 strip: two white rows, then two rows black from x 4 to 11. */
    private static final byte[] G4 = {(byte) 0xcd, (byte) 0x8b, (byte) 0xe0, 0x02, 0x00, 0x20};

    /**
     * The converters take paper size and n-up order as enum ordinals, so the ordinal is taken once
     * here.
     */
    private static final int A4 = ImageProcessing.paperSize.A4.ordinal();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ImageProcessing ip = new ImageProcessing();

    /**
     * Writes the bytes unchanged under the given name and returns the path as a String, the form
     * the converters take.
     */
    private String file(String name, byte[] data) throws IOException {
        File f = new File(temp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    private String jpeg(String name) throws IOException {
        File f = new File(temp.getRoot(), name);
        // A new TYPE_INT_RGB image is all black; only its 300 x 400 size matters to the PDF
        // checks.
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getPath();
    }

    /** Reads a PDF, checks its cross-reference offsets, and returns its text. */
    private static String pdf(StringBuilder path) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so string indices equal the byte offsets
        // the cross-reference table holds.
        String pdf = new String(Files.readAllBytes(new File(path.toString()).toPath()),
            StandardCharsets.ISO_8859_1);
        Matcher start = Pattern.compile("startxref\n(\\d+)").matcher(pdf);
        assertTrue(start.find());
        int xref = Integer.parseInt(start.group(1));
        // The startxref value must point exactly at the xref keyword.
        assertTrue(pdf.startsWith("xref\n", xref));
        Matcher entries = Pattern.compile("(\\d{10}) 00000 n").matcher(pdf.substring(xref));
        // In-use entries are numbered from 1 in order, so the first must point at "1 0 obj", the
        // second at "2 0 obj", and so on; the free entry 0 ends in "f" and is not matched.
        for (int num = 1; entries.find(); num++) {
            assertTrue(pdf.startsWith(num + " 0 obj", Integer.parseInt(entries.group(1))));
        }
        return pdf;
    }

    private static int pages(String pdf) {
        // The "[^s]" excludes the /Type /Pages tree node, so only the leaf pages are counted.
        Matcher m = Pattern.compile("/Type /Page[^s]").matcher(pdf);
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    @Test
    public void twoJpegsMakeTwoPagesOrOneSheetWhenTwoUp() throws Exception {
        List<String> jpegs = Arrays.asList(jpeg("preview_001.jpg"), jpeg("preview_002.jpg"));
        // One flag per page, all zero.
        int[] flags = new int[2];

        // Argument order as SplitBasePrintPreviewActivity passes it: pages per sheet, page order,
        // mirror, paper size, per-page flags.
        StringBuilder single = new StringBuilder(temp.getRoot() + "/single.pdf");
        assertEquals(1, ip.mergeJpegToPdf(jpegs, single, 1,
            ImageProcessing.nupOrder.LEFT_TO_RIGHT.ordinal(), false, A4, flags));
        String one = pdf(single);
        assertEquals(2, pages(one));
        // A4 portrait in points is 595 x 842, so each JPEG gets its own portrait sheet.
        assertTrue(one.contains("/MediaBox [0 0 595 842]"));
        assertTrue(one.contains("/Width 300 /Height 400 /ColorSpace /DeviceRGB"));
        assertTrue(one.contains("/Filter /DCTDecode"));

        // Portrait pages 2-up share one landscape sheet; right to left puts the first on the right.
        StringBuilder twoUp = new StringBuilder(temp.getRoot() + "/twoup.pdf");
        assertEquals(1, ip.mergeJpegToPdf(jpegs, twoUp, 2,
            ImageProcessing.nupOrder.RIGHT_TO_LEFT.ordinal(), false, A4, flags));
        String two = pdf(twoUp);
        assertEquals(1, pages(two));
        assertTrue(two.contains("/MediaBox [0 0 842 595]"));
        Matcher first = Pattern.compile("q \\S+ \\S+ \\S+ \\S+ (\\S+) \\S+ cm /Im0 Do").matcher(two);
        assertTrue(first.find());
        // The fifth cm operand is the x translation, and the right half of an 842-wide sheet
        // starts at 421, so a first image Im0 at x >= 421 shows the right-to-left order.
        assertTrue(Double.parseDouble(first.group(1)) >= 421);
    }

    @Test
    public void missingPageGivesNotFoundAndNoPdf() {
        StringBuilder out = new StringBuilder(temp.getRoot() + "/out.pdf");
        // A page that does not exist gives -4 and no output file, so a caller never picks up a
        // partial PDF.
        assertEquals(-4, ip.mergeJpegToPdf(Arrays.asList(temp.getRoot() + "/gone.jpg"), out, 1,
            0, false, A4, new int[1]));
        assertFalse(new File(out.toString()).exists());
    }

    @Test
    public void g4StripBecomesBmpThenJpegOfItsSize() throws Exception {
        String bmpPath = temp.getRoot() + "/page.bmp";
        // The caller supplies width and height, since the raw G4 data carries no header.
        assertEquals(1, ip.convertTiffG4BinalyToBmp(G4, 16, 4, bmpPath));
        BufferedImage bmp = ImageIO.read(new File(bmpPath));
        assertEquals(16, bmp.getWidth());
        assertEquals(4, bmp.getHeight());
        // Row 1 is white and row 2 is black at x 4, while x 12 lies past the black run in row 3.
        assertEquals(0xffffff, bmp.getRGB(4, 1) & 0xffffff);
        assertEquals(0, bmp.getRGB(4, 2) & 0xffffff);
        assertEquals(0xffffff, bmp.getRGB(12, 3) & 0xffffff);

        // As TIFF.writeJpeg does: the strip is written to the page's .jpg, which becomes the JPEG.
        String page = file("scan_001.jpg", G4);
        // The target path already holds the G4 bytes, and the converter replaces that file with a
        // JPEG under the same name.
        assertEquals(1, ip.convertTiffG4BinalyToJpeg(G4, 16, 4, page));
        BufferedImage jpeg = ImageIO.read(new File(page));
        assertEquals(16, jpeg.getWidth());
        assertEquals(4, jpeg.getHeight());
        // JPEG is lossy, so black is checked as a low blue channel rather than an exact 0.
        assertTrue((jpeg.getRGB(7, 3) & 0xff) < 80);
        // No intermediate .bmp is left beside the page.
        assertFalse(new File(temp.getRoot(), "scan_001.bmp").exists());
    }

    @Test
    public void g4PagesFourUpKeepTheirCcittData() throws Exception {
        List<String> g4 = Arrays.asList(file("a_001.g4", G4), file("a_002.g4", G4),
            file("a_003.g4", G4));
        int[] w = {16, 16, 16};
        int[] h = {4, 4, 4};
        // As V2BasePrintPreviewActivity passes it: image sizes, then the source pages' sizes.
        StringBuilder out = new StringBuilder(temp.getRoot() + "/g4.pdf");
        // Three pages at 4-up fit on one sheet, which is landscape.
        assertEquals(1, ip.mergeG4ToPdf(g4, out, 4,
            ImageProcessing.nupOrder.UPPERLEFT_TO_BOTTOM.ordinal(), false, A4, w, h, w, h,
            new int[3]));
        String pdf = pdf(out);
        assertEquals(1, pages(pdf));
        assertTrue(pdf.contains("/MediaBox [0 0 842 595]"));
        // K -1 marks two-dimensional Group 4 coding in the PDF CCITT filter; Columns and Rows come
        // from the width and height arrays.
        assertTrue(pdf.contains("/Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 16 /Rows 4"));
        // The strip is embedded byte for byte with its length of 6, not decoded and re-encoded.
        assertTrue(pdf.contains("/Length 6 >>\nstream\n" + new String(G4, StandardCharsets.ISO_8859_1)));
        // Down first: the second page sits under the first, in the left column.
        Matcher m = Pattern.compile("q \\S+ \\S+ \\S+ \\S+ (\\S+) (\\S+) cm /Im1 Do").matcher(pdf);
        assertTrue(m.find());
        // PDF y grows upward, so the second image sits below the first and in the left column when
        // its x is under 421 (half of 842) and its y is under 297.5 (half of 595).
        assertTrue(Double.parseDouble(m.group(1)) < 421 && Double.parseDouble(m.group(2)) < 297.5);
    }

    @Test
    public void g4PagesBecomeMultiPageTiff() throws Exception {
        List<String> g4 = Arrays.asList(file("t_001.g4", G4), file("t_002.g4", G4));
        String out = temp.getRoot() + "/PrintData.tiff";
        // As V2BasePrintPreviewActivity passes it: compression, resolutions, widths, heights,
        // page types, byte counts.
        assertEquals(1, ip.mergeTiffBinalyToMultiPageTiff(g4, 4, new int[] {200, 200},
            new int[] {16, 16}, new int[] {4, 4}, new int[] {1, 1}, new int[] {6, 6}, out));
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(out))) {
            reader.setInput(in);
            // With true, the reader walks the whole file, so both pages must be linked into the
            // TIFF.
            assertEquals(2, reader.getNumImages(true));
            BufferedImage second = reader.read(1);
            assertEquals(16, second.getWidth());
            // The second page decodes to the same strip, black in row 2 and white in row 1.
            assertEquals(0, second.getRGB(4, 2) & 0xffffff);
            assertEquals(0xffffff, second.getRGB(4, 1) & 0xffffff);
        }
    }
}
