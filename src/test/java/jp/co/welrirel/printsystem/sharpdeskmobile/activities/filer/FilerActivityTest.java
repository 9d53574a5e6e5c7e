/*
 * Drives the file manager as a user would, over files written into the inner home folder before
 * the screen opens: listing, sorting, grid view, new folders, renames, moves, previews, deletes,
 * and switching between the inner storage and the SD card. Each step goes through the Filer
 * helpers, which tap, long-press or fill a dialog and then settle the main looper and the
 * thumbnail threads, so each check sees the screen after its background work. Besides the listed
 * rows, the checks read the files on disk and their cache mirror, whose folders are named from
 * last-modified time, base name and extension ("1600000000000-b-pdf") or "DIR-" and a folder name.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.Launcher;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.TopMenueActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview.ArrengePreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;

/** Job 11: the file manager that the top menu's file button opens (type 4), on files in the app's storage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class FilerActivityTest {

    /**
     * Runs before each test, so no test sees the filer sessions or file provider roots that an
     * earlier one left in the sandbox.
     */
    @Before
    public void freshProcess() throws Exception {
        Filer.freshProcess();
    }

    /**
     * One long scenario: each step starts from the folder, sort order and view mode that the step
     * before left, so the steps cannot be reordered or run alone.
     */
    @Test
    public void manageFiles() throws Exception {
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        File home = new File(PathConstants.DIR_INNER_HOME);
        File cache = new File(PathConstants.DIR_SCANDATA_INNER);
        // The three times are distinct, b oldest, then a, then c, so they fix the date order the
        // listing is checked against and the time part of each cache folder name.
        Filer.pdf(home, "b.pdf").setLastModified(1_600_000_000_000L);
        Filer.jpeg(home, "a.jpg").setLastModified(1_600_000_100_000L);
        Filer.tiff(home, "c.tif").setLastModified(1_600_000_200_000L);
        new File(home, "sub").mkdir();

        top.findViewById(R.id.TopFileButton).performClick();
        FilerActivity filer = Launcher.follow(top, FilerActivity.class);
        Filer.settle();
        assertEquals(filer.getString(R.string.filepathprefix_inner) + " /",
                ((TextView) filer.findViewById(R.id.FilerPath)).getText().toString());
        // Folders come first; the files then follow ascending modification time: b at
        // 1600000000000, a at 1600000100000, c at 1600000200000.
        assertEquals(Arrays.asList("sub", "b.pdf", "a.jpg", "c.tif"), names(filer));
        for (String made : new String[] {"1600000000000-b-pdf/thumbnail/b.png", "1600000200000-c-tif/thumbnail/c.png",
                "1600000100000-a-jpg/thumbnail/a.png", "DIR-sub"}) {
            // Thumbnails and the "DIR-sub" mirror are made on the screen's threads, so each path
            // is polled until it appears rather than checked once.
            HostEvents.until(made, new File(cache, made)::exists);
        }
        // the PDF's and the TIFF's G4 pages, decoded by the native library, and the HTML previews of all three
        for (String page : new String[] {"1600000000000-b-pdf/b_001.jpg", "1600000200000-c-tif/c_001.jpg"}) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(cache, page).getPath(), size);
            // Width and height are packed into one number to compare with one assertion: a 16 x 4
            // page gives 16 * 10 + 4 = 164.
            assertEquals(page, 16 * 10 + 4, size.outWidth * 10 + size.outHeight);
        }
        for (String html : new String[] {"1600000000000-b-pdf/b.html|b_001.jpg", "1600000200000-c-tif/c.html|c_001.jpg",
                "1600000100000-a-jpg/a.html|a.jpg"}) {
            String[] page = html.split("\\|");
            // Each entry is "html path|image name"; split takes a regex, so the pipe is escaped,
            // and the page must refer to its image by a relative "./" path.
            assertTrue(html, new String(Files.readAllBytes(new File(cache, page[0]).toPath())).contains("src=\"./" + page[1] + "\""));
        }

        // sort by each key, then list as a grid
        Object[][] sorts = {{R.id.sortdialog_sort2, true, "a.jpg", "b.pdf", "c.tif"},
            {R.id.sortdialog_sort3, true, "c.tif", "b.pdf", "a.jpg"},
            {R.id.sortdialog_sort4, true, "b.pdf", "c.tif", "a.jpg"},
            {R.id.sortdialog_sort1, false, "c.tif", "a.jpg", "b.pdf"}};
        // Each row gives the sort key's radio button, whether ascending, and the three files in
        // the order expected; the last, descending, row lists c, a, b, newest first by the times
        // set above.
        for (Object[] sort : sorts) {
            shadowOf(filer).clickMenuItem(R.id.FILER_MULTI6);
            AlertDialog dialog = Filer.dialog();
            ((RadioGroup) dialog.findViewById(R.id.sortdialog_sortgroup)).check((Integer) sort[0]);
            ((RadioGroup) dialog.findViewById(R.id.sortdialog_sortascdescgroup))
                    .check((Boolean) sort[1] ? R.id.sortdialog_sortasc : R.id.sortdialog_sortdesc);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Filer.settle();
            // "sub" leads under every key, so folders stay ahead of files whatever the sort.
            assertEquals(Arrays.asList("sub", sort[2], sort[3], sort[4]), names(filer));
        }
        // FILER_MULTI7 switches to the grid; rows() then reads the grid because the list is no
        // longer visible, and the last sort order carries over.
        shadowOf(filer).clickMenuItem(R.id.FILER_MULTI7);
        Filer.settle();
        assertEquals(Arrays.asList("sub", "c.tif", "a.jpg", "b.pdf"), names(filer));

        // new folder: an empty name is refused with its message, then "new" is made with its cache mirror
        filer.findViewById(R.id.FILER_MULTI2).performClick();
        AlertDialog input = Filer.dialog();
        // An empty name leaves the dialog open with its error in the dialog's text view, so the
        // same dialog takes the next name.
        Filer.enter(input, R.id.inputdialog_edittext, "");
        assertEquals(String.format(filer.getString(R.string.MSG_REQUIRED_ERR), filer.getString(R.string.SUBMSG_FOLDERNAME_ERR)),
                ((TextView) input.findViewById(R.id.inputdialog_textview)).getText().toString());
        Filer.enter(input, R.id.inputdialog_edittext, "new");
        assertEquals(filer.getString(R.string.MSG_CREATEFOLDER_COMPLETE), Filer.message(Filer.dialog()));
        // Making a folder also makes its mirror "DIR-new" in the cache.
        assertTrue(new File(home, "new").isDirectory() && new File(cache, "DIR-new").isDirectory());
        assertEquals(Arrays.asList("sub", "new", "c.tif", "a.jpg", "b.pdf"), names(filer));

        // into a folder and up again
        Filer.tap(Filer.row(filer, "sub"));
        assertEquals(filer.getString(R.string.filepathprefix_inner) + " /sub",
                ((TextView) filer.findViewById(R.id.FilerPath)).getText().toString());
        // The up-folder button returns to the root with the same rows, so the sort order survives
        // leaving and entering a folder.
        filer.findViewById(R.id.purefilergridlayout_updir).performClick();
        Filer.settle();
        assertEquals(Arrays.asList("sub", "new", "c.tif", "a.jpg", "b.pdf"), names(filer));

        // rename a.jpg: the file, its cache mirror and its thumbnail follow
        Filer.menu(filer, "a.jpg", 0);
        input = Filer.dialog();
        // The extension is shown apart from the name field, so only "pic" is typed and the file
        // becomes pic.jpg.
        assertEquals(".jpg", ((TextView) input.findViewById(R.id.inputdialog_extension)).getText().toString());
        Filer.enter(input, R.id.inputdialog_edittext, "pic");
        assertEquals(filer.getString(R.string.MSG_CHANGENAME_FILENAME_COMPLETE), Filer.message(Filer.dialog()));
        assertFalse(new File(home, "a.jpg").exists());
        // Paths are relative to home; the cache mirror keeps the time part 1600000100000 while its
        // name and extension parts, its HTML and its thumbnail take the new name.
        for (String made : new String[] {"pic.jpg", "../scandata_inner/1600000100000-pic-jpg/pic.jpg",
                "../scandata_inner/1600000100000-pic-jpg/pic.html", "../scandata_inner/1600000100000-pic-jpg/thumbnail/pic.png"}) {
            HostEvents.until(made, new File(home, made)::exists);
        }
        // pic.jpg keeps a.jpg's modification time, so it takes a.jpg's place in the order.
        assertEquals(Arrays.asList("sub", "new", "c.tif", "pic.jpg", "b.pdf"), names(filer));

        // move b.pdf into sub
        Filer.menu(filer, "b.pdf", 1);
        MoveFilerActivity move = Launcher.follow(filer, MoveFilerActivity.class);
        // The move screen shows a grid here, after the filer switched to grid; its rows are keyed
        // by title_text, not text1.
        Filer.tap(Filer.rows(move.findViewById(R.id.MoveFilerGrid), R.id.title_text).get("sub"));
        move.findViewById(R.id.MoveFiler2).performClick();
        Filer.settle();
        assertEquals(move.getString(R.string.MSG_MOVE_COMPLETE), Filer.message(Filer.dialog()));
        // Closing the completion message finishes the move screen; finish() then hands its result
        // back so the filer relists without b.pdf.
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Filer.finish(move, filer);
        // The moved file's cache folder moves with it, under "DIR-sub".
        assertTrue(new File(home, "sub/b.pdf").exists() && new File(cache, "DIR-sub/1600000000000-b-pdf/b.html").exists());
        assertEquals(Arrays.asList("sub", "new", "c.tif", "pic.jpg"), names(filer));

        // preview: the HTML page that the cache holds, titled with its page count
        Filer.tap(Filer.row(filer, "pic.jpg"));
        ArrengePreviewActivity preview = Launcher.follow(filer, ArrengePreviewActivity.class);
        // The title carries the page count, 1 for a JPEG.
        assertEquals(preview.getString(R.string.arrenge_title) + " (" + String.format(preview.getString(R.string.title_page), 1) + ")",
                preview.getTitle().toString());
        // The WebView loads the HTML page that the cache already holds, by its file URI.
        assertEquals(new File(cache, "1600000100000-pic-jpg/pic.html").toURI().toString(),
                shadowOf((WebView) preview.findViewById(R.id.webview)).getLastLoadedUrl());
        preview.finish();

        // delete one
        Filer.menu(filer, "c.tif", 2);
        // Item 2 of the context menu deletes, after this confirmation.
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Filer.settle();
        assertEquals(filer.getString(R.string.MSG_DEL_COMPLETE), Filer.message(Filer.dialog()));
        assertFalse(new File(home, "c.tif").exists());
        assertEquals(Arrays.asList("sub", "new", "pic.jpg"), names(filer));

        // delete several
        filer.findViewById(R.id.FILER_MULTI1).performClick();
        // FILER_MULTI1 opens the selection screen; each tap checks a row, and ARRANGE_MULTI1
        // deletes what is checked.
        DeleteFilerActivity select = Launcher.follow(filer, DeleteFilerActivity.class);
        Filer.settle();
        Filer.tap(Filer.row(select, "new"));
        Filer.tap(Filer.row(select, "pic.jpg"));
        select.findViewById(R.id.ARRANGE_MULTI1).performClick();
        // The first positive button confirms the delete, the second closes the completion message
        // and finishes the screen.
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Filer.settle();
        assertEquals(filer.getString(R.string.MSG_DEL_COMPLETE), Filer.message(Filer.dialog()));
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Filer.finish(select, filer);
        assertEquals(Arrays.asList("sub"), names(filer));
        // The checked folder "new" is deleted along with the file.
        assertFalse(new File(home, "new").exists() || new File(home, "pic.jpg").exists());

        // the SD card (the phone's: mounted through the host) and back to the inner storage
        HostEvents.storageMounted();
        Filer.jpeg(new File(PathConstants.DIR_SDCARD_HOME), "card.jpg");
        // FILER_MULTI3 switches storage each time, to the card here and back to the inner storage
        // below.
        shadowOf(filer).clickMenuItem(R.id.FILER_MULTI3);
        Filer.settle();
        assertEquals(filer.getString(R.string.filepathprefix_sdcard) + " /",
                ((TextView) filer.findViewById(R.id.FilerPath)).getText().toString());
        assertEquals(Arrays.asList("card.jpg"), names(filer));
        shadowOf(filer).clickMenuItem(R.id.FILER_MULTI3);
        Filer.settle();
        assertEquals(Arrays.asList("sub"), names(filer));
    }

    /** Opens the file manager from the top menu on the files already stored. */
    private static FilerActivity open() throws Exception {
        TopMenueActivity top = Launcher.agree(Launcher.start(), TopMenueActivity.class);
        top.findViewById(R.id.TopFileButton).performClick();
        FilerActivity filer = Launcher.follow(top, FilerActivity.class);
        Filer.settle();
        return filer;
    }

    /**
     * Validation messages show inside the input dialog, which stays open, so each refusal is read
     * from its text view.
     */
    private static String error(AlertDialog input) {
        return ((TextView) input.findViewById(R.id.inputdialog_textview)).getText().toString();
    }

    @Test
    public void mistakesAreToldAndFoldersRenameWithTheirCache() throws Exception {
        File home = new File(PathConstants.DIR_INNER_HOME);
        File cache = new File(PathConstants.DIR_SCANDATA_INNER);
        Filer.pdf(home, "a.pdf");
        Filer.pdf(home, "b.pdf");
        Filer.jpeg(home, "sub/in.jpg");
        FilerActivity filer = open();

        filer.findViewById(R.id.FILER_MULTI2).performClick();
        AlertDialog input = Filer.dialog();
        String folder = filer.getString(R.string.SUBMSG_FOLDERNAME_ERR);
        // Each row is a typed name and the message it must bring: a colon in a path, 201
        // characters, an emoji written as a surrogate pair, and the name of a folder that exists.
        String[][] refused = {
            {"a:b", String.format(filer.getString(R.string.MSG_CHAR_TYPE_PATH_ERR), folder)},
            {"x".repeat(201), String.format(filer.getString(R.string.MSG_FILEFOLDER_LENGTH_ERR), folder)},
            {"\uD83D\uDE00", String.format(filer.getString(R.string.MSG_CHAR_TYPE_ERR), folder, filer.getString(R.string.SUBMSG_EMOJI))},
            {"sub", String.format(filer.getString(R.string.MSG_EXISTS_FOLDERNAME_ERR), folder)}};
        for (String[] name : refused) {
            Filer.enter(input, R.id.inputdialog_edittext, name[0]);
            assertEquals(name[0], name[1], error(input));
        }
        // Nothing was made, so the dialog is closed by hand.
        input.dismiss();

        // a file: the name part is required, a taken name is refused, the same name just closes
        Filer.menu(filer, "b.pdf", 0);
        input = Filer.dialog();
        String file = filer.getString(R.string.SUBMSG_FILENAME_ERR);
        Filer.enter(input, R.id.inputdialog_edittext, "");
        assertEquals(String.format(filer.getString(R.string.MSG_REQUIRED_ERR), file), error(input));
        // "a" becomes "a.pdf" with the extension shown apart, a name that exists, so it is
        // refused.
        Filer.enter(input, R.id.inputdialog_edittext, "a");
        assertEquals(String.format(filer.getString(R.string.MSG_EXISTS_FILENAME_ERR), file), error(input));
        // Keeping the same name closes the dialog with no completion message, so the latest dialog
        // is still the input one.
        Filer.enter(input, R.id.inputdialog_edittext, "b");
        assertFalse(input.isShowing());
        assertTrue(input == Filer.dialog());

        // a folder: its cache folder follows
        Filer.menu(filer, "sub", 0);
        // Renaming a folder renames its cache mirror "DIR-sub" to "DIR-docs" and keeps its
        // contents.
        Filer.enter(Filer.dialog(), R.id.inputdialog_edittext, "docs");
        assertEquals(filer.getString(R.string.MSG_CHANGENAME_FOLDERNAME_COMPLETE), Filer.message(Filer.dialog()));
        assertTrue(new File(home, "docs/in.jpg").exists());
        assertTrue(new File(cache, "DIR-docs").isDirectory() && !new File(cache, "DIR-sub").exists());
        assertTrue(names(filer).contains("docs"));

        // no SD card to switch to: told, and the inner storage stays
        shadowOf(filer).clickMenuItem(R.id.FILER_MULTI3);
        assertEquals(filer.getString(R.string.MSG_DISABLE_SDCARD), Filer.message(Filer.dialog()));
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Filer.settle();
        assertEquals(filer.getString(R.string.filepathprefix_inner) + " /",
                ((TextView) filer.findViewById(R.id.FilerPath)).getText().toString());
        assertTrue(names(filer).contains("docs"));
    }

    @Test
    public void movesThatCannotBeAreRefusedAndAnOverwriteIsAsked() throws Exception {
        File home = new File(PathConstants.DIR_INNER_HOME);
        Filer.pdf(home, "a.pdf");
        // A file of "old" bytes already at the target, so an overwrite can be told from a refusal
        // by its content.
        Filer.write(home, "sub/a.pdf", "old".getBytes());
        Filer.pdf(home, "c.pdf");
        // A folder named like the file c.pdf, so moving c.pdf into sub meets a folder of the same
        // name.
        new File(home, "sub/c.pdf").mkdirs();
        FilerActivity filer = open();

        // Moving the folder sub into itself is refused as parent into child; the message shows on
        // the click, with no settle needed.
        Filer.menu(filer, "sub", 1);
        MoveFilerActivity move = Launcher.follow(filer, MoveFilerActivity.class);
        Filer.tap(Filer.rows(move.findViewById(R.id.MoveFilerList), R.id.title_text).get("sub"));
        move.findViewById(R.id.MoveFiler2).performClick();
        assertEquals(move.getString(R.string.MSG_MOVE_PARENTCHILD), Filer.message(Filer.dialog()));
        // Going up and confirming targets sub's own parent, which is refused as the same folder.
        move.findViewById(R.id.movefiler_updir).performClick();
        move.findViewById(R.id.MoveFiler2).performClick();
        assertEquals(move.getString(R.string.MSG_MOVE_SAMEDIR), Filer.message(Filer.dialog()));
        // MoveFiler1 leaves the move screen without moving, and finish() hands the filer its
        // result.
        move.findViewById(R.id.MoveFiler1).performClick();
        Filer.finish(move, filer);

        Filer.menu(filer, "c.pdf", 1);
        move = Launcher.follow(filer, MoveFilerActivity.class);
        Filer.tap(Filer.rows(move.findViewById(R.id.MoveFilerList), R.id.title_text).get("sub"));
        move.findViewById(R.id.MoveFiler2).performClick();
        assertEquals(move.getString(R.string.MSG_MOVE_FILEDIRECTORYSAME), Filer.message(Filer.dialog()));
        move.findViewById(R.id.MoveFiler1).performClick();
        Filer.finish(move, filer);

        // The source bytes are kept to prove the overwrite wrote them over "old".
        byte[] moved = java.nio.file.Files.readAllBytes(new File(home, "a.pdf").toPath());
        Filer.menu(filer, "a.pdf", 1);
        move = Launcher.follow(filer, MoveFilerActivity.class);
        Filer.tap(Filer.rows(move.findViewById(R.id.MoveFilerList), R.id.title_text).get("sub"));
        move.findViewById(R.id.MoveFiler2).performClick();
        assertEquals(move.getString(R.string.MSG_MOVE_PATHEXISTS), Filer.message(Filer.dialog()));
        // Confirming the overwrite question runs the move and brings its completion message.
        Filer.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Filer.settle();
        assertEquals(move.getString(R.string.MSG_MOVE_COMPLETE), Filer.message(Filer.dialog()));
        assertFalse(new File(home, "a.pdf").exists());
        assertTrue(java.util.Arrays.equals(moved, java.nio.file.Files.readAllBytes(new File(home, "sub/a.pdf").toPath())));
    }

    /**
     * Rows come from a LinkedHashMap filled in child order, so the list is in the order the screen
     * shows.
     */
    private static java.util.List<String> names(FilerActivity filer) {
        return new java.util.ArrayList<String>(Filer.rows(filer).keySet());
    }
}
