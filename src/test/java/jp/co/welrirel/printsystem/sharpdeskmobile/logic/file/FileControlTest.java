/*
 * Tests FileControl's mirror of the home folder into the scan-data cache, its filtered searches
 * and FileSortUtil's orders, using files created in the PathConstants folders. Each test creates
 * files with set sizes and modification times and runs a search that fills FileControl's add,
 * delete and folder lists with cache paths. ScanFileUtil maps those paths back to names. A cache
 * folder names a file as <time>-<name>-<ext> and a folder with a DIR- prefix, and the assertions
 * rely on that naming.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;

/** The rules under the file manager: the cache mirror of the stored files, the search filters, and the list orders. */
@RunWith(RobolectricTestRunner.class)
public class FileControlTest {

    private File home;
    private File cache;

    @Before
    public void folders() {
        // Both folders are made before each test, since searches read the home folder and write
        // under the cache.
        home = new File(PathConstants.DIR_INNER_HOME);
        cache = new File(PathConstants.DIR_SCANDATA_INNER);
        home.mkdirs();
        cache.mkdirs();
    }

    private static File file(File dir, String name, int size, long time) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        // The time is set after writing, because writing resets it; it feeds the cache folder
        // name, the change check and the date order.
        f.setLastModified(time);
        return f;
    }

    private FileControl search() throws Exception {
        FileControl fs = new FileControl(cache.getPath());
        // fileSearch3 compares home with the cache and fills the add, delete and folder lists that
        // the tests read.
        fs.fileSearch3(home.getPath(), cache.getPath());
        return fs;
    }

    private static List<String> names(List<String> cachePaths, boolean folders) {
        List<String> names = new ArrayList<String>();
        for (String path : cachePaths) {
            File f = new File(path);
            // Cache paths encode time, name and extension, and the ScanFileUtil helpers recover
            // the display name; sorting the names gives a fixed order to compare.
            names.add(folders ? ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(f)
                    : ScanFileUtil.getScandataFilenameFromCacheDirectory(f));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void aScanFolderWithAnOddNameHidesNoLaterScan() throws Exception {
        // This folder does not follow the <time>-<name>-<ext> form; the valid scan after it must
        // still be counted, giving a size of 1.
        new File(cache, "0abc-defghij-klmnop-jpg").mkdirs();
        file(cache, "1500000000000-scan-jpg/scan.jpg", 10, 1_500_000_000_000L);
        FileControl fs = new FileControl(cache.getPath());
        fs.fileSearch();
        assertEquals(1, fs.getListSize2());
    }

    @Test
    public void theCacheFollowsNewChangedAndRemovedFiles() throws Exception {
        File scan = file(home, "my-scan.v2.jpg", 10, 1_600_000_000_000L);
        new File(home, "sub").mkdir();
        FileControl fs = search();
        // a new file gets a cache folder named <time>-<name>-<ext>, a new folder a DIR- one
        File mirror = new File(cache, "1600000000000-my-scan.v2-jpg");
        // Only the last dot splits off the extension, so the name part stays "my-scan.v2" in
        // 1600000000000-my-scan.v2-jpg.
        assertEquals(Arrays.asList(mirror.getPath()), fs.getAddFileList());
        assertEquals(Arrays.asList(new File(cache, "DIR-sub").getPath()), fs.getNowDirList());
        assertEquals(scan.getPath(), ScanFileUtil.getScandataFilepathFromCacheDirectory(mirror));
        assertEquals(mirror.getPath(), ScanFileUtil.getCacheFileDirectoryFromScanData(scan));

        // once made (as the file manager makes it), the cache is current
        FileControl.createTemp(scan, false, false, mirror.getPath(), RuntimeEnvironment.getApplication(), new int[1], false, true);
        FileControl.createUpdatedateFile(scan, mirror);
        assertTrue(new File(mirror, "my-scan.v2.html").exists());
        assertEquals(Collections.emptyList(), search().getAddFileList());
        // a change within 5 seconds is none; a later one is
        scan.setLastModified(1_600_000_005_000L);
        assertEquals(Collections.emptyList(), search().getAddFileList());
        scan.setLastModified(1_600_000_005_001L);
        assertEquals(Arrays.asList(mirror.getPath()), search().getAddFileList());

        // removed files and folders leave their cache to be deleted
        scan.delete();
        new File(home, "sub").delete();
        fs = search();
        // The delete lists hold cache paths, and the caller removes those paths.
        assertEquals(Arrays.asList(mirror.getPath()), fs.getDelFileList());
        assertEquals(Arrays.asList(new File(cache, "DIR-sub").getPath()), fs.getDelDirList());
    }

    @Test
    public void searchFiltersByKeywordTypeAndDepth() throws Exception {
        file(home, "Report.pdf", 1, 0);
        file(home, "report.tif", 1, 0);
        file(home, "photo.jpg", 1, 0);
        file(home, "REPORTS/report.png", 1, 0);
        file(home, "REPORTS/deep/report.docx", 1, 0);

        FileControl fs = new FileControl(cache.getPath());
        // The keyword is "report", and every flag is on; the last four flags select PDF, TIFF,
        // image and Office types, as the two narrower calls below show.
        fs.fileSearchFilter(home.getPath(), cache.getPath(), "report", true, true, true, true, true, true);
        assertEquals(Arrays.asList("REPORTS"), names(fs.getNowDirList(), true));
        // The match ignores case and reaches subfolders, so report.docx two levels down is found,
        // while the "deep" folder is not listed because its name lacks the keyword.
        assertEquals(Arrays.asList("Report.pdf", "report.docx", "report.png", "report.tif"), names(fs.getAddFileList(), false));

        // this folder only, no folders, no PDF, no images
        fs = new FileControl(cache.getPath());
        fs.fileSearchFilter(home.getPath(), cache.getPath(), "", false, false, false, true, false, true);
        assertEquals(Collections.emptyList(), fs.getNowDirList());
        assertEquals(Arrays.asList("report.tif"), names(fs.getAddFileList(), false));
        // The list size counts the single file found, since no folders are listed.
        assertEquals(1, fs.getListSize2());

        // no TIFF, no Office, in every folder
        fs = new FileControl(cache.getPath());
        fs.fileSearchFilter(home.getPath(), cache.getPath(), "", true, true, true, false, true, false);
        // With an empty keyword, folders at every depth are listed.
        assertEquals(Arrays.asList("REPORTS", "deep"), names(fs.getNowDirList(), true));
        assertEquals(Arrays.asList("Report.pdf", "photo.jpg", "report.png"), names(fs.getAddFileList(), false));
    }

    /** Sorts the files after one folder slot, as the file manager does; returns names, or the group labels. */
    private String sort(FileControl fs, int type, boolean asc, boolean labels) {
        // Slot 0 of each array is kept for a folder entry, so files fill slots 1 to n-1.
        int n = fs.getListSize2() + 1;
        String[] title = new String[n], time = new String[n], path = new String[n], size = new String[n];
        FileSortUtil.fileSortResult(1, n - 1, fs, title, time, path, size, type, asc, RuntimeEnvironment.getApplication());
        List<String> out = new ArrayList<String>();
        for (int i = 1; i < n; i++) {
            out.add(labels ? title[i] : ScanFileUtil.getScandataFilenameFromCacheDirectory(new File(path[i])));
        }
        return String.join(",", out);
    }

    @Test
    public void listOrdersBreakTiesByNameAndLabelTheirGroups() throws Exception {
        file(home, "b.pdf", 100, 1_600_000_000_000L);
        file(home, "A.pdf", 100, 1_500_000_000_000L);
        file(home, "c.jpg", 100, 1_600_000_000_000L);
        file(home, "d.tif", 2000, 1_700_000_000_000L);
        FileControl fs = new FileControl(cache.getPath());
        fs.setExtension("byte", "KB", "MB", "GB");
        fs.fileSearch3(home.getPath(), cache.getPath());
        String file = RuntimeEnvironment.getApplication().getString(jp.co.welrirel.printsystem.sharpdeskmobile.R.string.SUBMSG_FILE);

        // Type 3 orders by name and labels every row with the SUBMSG_FILE string.
        assertEquals("A.pdf,b.pdf,c.jpg,d.tif", sort(fs, 3, true, false));
        assertEquals("d.tif,c.jpg,b.pdf,A.pdf", sort(fs, 3, false, false));
        assertEquals(String.join(",", file, file, file, file), sort(fs, 3, false, true));
        // Type 4 groups by file type, and within the PDF group the tie is broken by name in the
        // same direction, so b.pdf comes before A.pdf when descending.
        assertEquals("c.jpg,d.tif,b.pdf,A.pdf", sort(fs, 4, false, false));
        assertEquals("JPEG,TIFF,PDF,PDF", sort(fs, 4, false, true));
        // Type 2 puts the 2000-byte d.tif first; the three 100-byte files tie and fall back to
        // descending name, giving c, b, A.
        assertEquals("d.tif,c.jpg,b.pdf,A.pdf", sort(fs, 2, false, false));
        assertEquals("d.tif", sort(fs, 1, false, false).split(",")[0]);
        // Date order labels each row with its year and month, each with a leading space.
        assertEquals(" 2017/07, 2020/09, 2020/09, 2023/11", sort(fs, 1, true, true));
    }
}
