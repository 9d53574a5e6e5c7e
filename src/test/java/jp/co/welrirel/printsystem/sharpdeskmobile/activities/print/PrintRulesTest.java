package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules, branches and error paths that the print jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PrintRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void theEncryptionCheckSplitsAPdfWithoutLeavingPagesBesideIt() throws Exception {
        V2BasePrintPreviewActivity preview = Robolectric.buildActivity(V2BasePrintPreviewActivity.class).setup().get();
        File folder = temp.newFolder("Documents");
        File plain = new PrintJobsTest().pdfIn(temp, new File(folder, "plain.pdf"), 2);
        assertTrue(0 < preview.isEncryptedFile(Collections.singletonList(new V2PrintPreviewItem(folder.getPath(), plain.getPath()))));
        assertArrayEquals(new String[] {"plain.pdf"}, folder.list());

        File locked = new File(folder, "locked.pdf");
        Files.copy(plain.toPath(), locked.toPath());
        Files.write(locked.toPath(), "trailer\n<< /Root 1 0 R /Encrypt 9 0 R >>\n".getBytes(StandardCharsets.ISO_8859_1),
                StandardOpenOption.APPEND);
        assertEquals(-7, preview.isEncryptedFile(Collections.singletonList(new V2PrintPreviewItem(folder.getPath(), locked.getPath()))));
    }
}
