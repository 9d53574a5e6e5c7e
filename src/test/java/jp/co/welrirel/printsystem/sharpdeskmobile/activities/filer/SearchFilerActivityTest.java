/*
 * Drives the keyword search and the detailed search of the file manager as a user would, and acts
 * on their results: deletes through the multi-select form and through a result's preview, and a
 * move through the detailed search's multi-select form. Each action screen finishes with
 * Filer.finish, which hands its result back to the screen that started it so that screen relists.
 * Results are compared sorted, since the checks are about which names are found, not their order.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.ArrengePreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;

/** Job 12: search by keyword from the file manager, then the detailed search with its filters, and what is done to the results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class SearchFilerActivityTest {

    @Before
    public void freshProcess() throws Exception {
        Filer.freshProcess();
    }

    @Test
    public void searchAndDetailSearch() throws Exception {
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        File home = new File(PathConstants.DIR_INNER_HOME);
        Filer.pdf(home, "report.pdf");
        Filer.jpeg(home, "report.jpg");
        Filer.tiff(home, "sub/report.tif");
        Filer.jpeg(home, "other.jpg");
        new File(home, "reports").mkdir();
        top.findViewById(R.id.TopFileButton).performClick();
        FilerActivity filer = Launcher.follow(top, FilerActivity.class);
        Filer.settle();

        // keyword: the names that hold it, in every folder below
        shadowOf(filer).clickMenuItem(R.id.FILER_MULTI4);
        // The keyword is typed in upper case against lower-case names, so the match ignores case.
        Filer.enter(Filer.dialog(), R.id.searchinputdialog_edittext, "REPORT");
        SearchFilerActivity search = Launcher.follow(filer, SearchFilerActivity.class);
        Filer.settle();
        // Four matches: the two files in the root, report.tif in sub and the folder "reports", so
        // the search goes into subfolders and matches folders; other.jpg is left out.
        assertEquals(String.format(search.getString(R.string.search_title), "\"REPORT\"", 4), search.getTitle().toString());
        assertEquals(Arrays.asList("report.jpg", "report.pdf", "report.tif", "reports"), sorted(search));

        // the multi-select form deletes a result
        search.findViewById(R.id.FILER_MULTI1).performClick();
        DeleteSearchFilerActivity select = Launcher.follow(search, DeleteSearchFilerActivity.class);
        Filer.settle();
        Filer.tap(Filer.row(select, "report.jpg"));
        select.findViewById(R.id.ARRANGE_MULTI1).performClick();
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Filer.settle();
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Filer.finish(select, search);
        assertFalse(new File(home, "report.jpg").exists());
        assertEquals(Arrays.asList("report.pdf", "report.tif", "reports"), sorted(search));

        // a result's preview deletes it
        Filer.tap(Filer.row(search, "report.pdf"));
        ArrengePreviewActivity preview = Launcher.follow(search, ArrengePreviewActivity.class);
        // The preview's delete button asks first, then shows its completion message; closing it
        // finishes the preview.
        preview.findViewById(R.id.DeletePreview1).performClick();
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Filer.settle();
        assertEquals(preview.getString(R.string.MSG_DEL_COMPLETE), Filer.message(Filer.dialog()));
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Filer.finish(preview, search);
        assertFalse(new File(home, "report.pdf").exists());
        assertEquals(Arrays.asList("report.tif", "reports"), sorted(search));

        // detailed search: no folders, no PDF
        shadowOf(search).clickMenuItem(R.id.FILER_MULTI5);
        AlertDialog filters = Filer.dialog();
        ((CheckBox) filters.findViewById(R.id.detailsearchinputdialog_filterfolder)).setChecked(false);
        ((CheckBox) filters.findViewById(R.id.detailsearchinputdialog_filterpdf)).setChecked(false);
        filters.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DetailSearchFilerActivity detail = Launcher.follow(search, DetailSearchFilerActivity.class);
        Filer.settle();
        assertEquals(Arrays.asList("report.tif"), sorted(detail));

        // its multi-select form moves the result into a folder
        detail.findViewById(R.id.FILER_MULTI1).performClick();
        DeleteDetailSearchFilerActivity pick = Launcher.follow(detail, DeleteDetailSearchFilerActivity.class);
        Filer.settle();
        Filer.tap(Filer.row(pick, "report.tif"));
        // ARRANGE_MULTI3 opens the move screen for the checked rows.
        pick.findViewById(R.id.ARRANGE_MULTI3).performClick();
        MoveFilerActivity move = Launcher.follow(pick, MoveFilerActivity.class);
        Filer.tap(Filer.rows(move.findViewById(R.id.MoveFilerList), R.id.title_text).get("reports"));
        move.findViewById(R.id.MoveFiler2).performClick();
        Filer.settle();
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The move screen and the form each finish in turn, so the results travel back to the
        // detailed search one screen at a time.
        Filer.finish(move, pick);
        Filer.finish(pick, detail);
        assertTrue(new File(home, "reports/report.tif").exists());
        assertFalse(new File(home, "sub/report.tif").exists());
        // The result keeps its name after moving into "reports", so the list is unchanged.
        assertEquals(Arrays.asList("report.tif"), sorted(detail));
    }

    private static List<String> sorted(android.app.Activity screen) {
        List<String> names = new ArrayList<String>(Filer.rows(screen).keySet());
        java.util.Collections.sort(names);
        return names;
    }
}
