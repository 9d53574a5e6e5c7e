package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.printsystem.sharpdeskmobile.HostEvents;
import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileSearchSession;

/** Files that a user keeps in the app's storage, and the steps a user takes on the filer screens. */
final class Filer {

    private Filer() {
    }

    /**
     * A phone starts each run in a new process; here the sandbox keeps static state between tests:
     * the filer sessions of earlier tests and the file provider's roots in their folders go.
     */
    static void freshProcess() throws Exception {
        FileSearchSession.getInstance().getFileSearchSessionDataMap().clear();
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A 16 x 4 G4 strip: two white rows, then two rows black from x 4 to 11. */
    private static final byte[] G4 = {(byte) 0xcd, (byte) 0x8b, (byte) 0xe0, 0x02, 0x00, 0x20};

    static File jpeg(File dir, String name) throws Exception {
        return HostEvents.jpeg(new File(dir, name), 40, 30);
    }

    /** A one-page PDF whose page is the G4 strip. */
    static File pdf(File dir, String name) throws Exception {
        String c = "q 16 0 0 4 0 0 cm /Im0 Do Q";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n"
                + "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n3 0 obj\n<< /Type /Page /Parent 2 0 R"
                + " /MediaBox [0 0 16 4] /Resources << /XObject << /Im0 5 0 R >> >> /Contents 4 0 R >>\nendobj\n"
                + "4 0 obj\n<< /Length " + c.length() + " >>\nstream\r\n" + c + "\r\nendstream\nendobj\n5 0 obj\n"
                + "<< /Type /XObject /Subtype /Image /Width 16 /Height 4 /BitsPerComponent 1 /ColorSpace /DeviceGray"
                + " /Filter /CCITTFaxDecode /DecodeParms << /K -1 /Columns 16 /Rows 4 >> /Length 6 >>\nstream\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(G4);
        out.writeBytes("\r\nendstream\nendobj\ntrailer\n<< /Root 1 0 R >>\nstartxref\n0\n%%EOF\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        return write(dir, name, out.toByteArray());
    }

    /** A little-endian TIFF of the G4 strip at 200 dpi. */
    static File tiff(File dir, String name) throws Exception {
        int[][] tags = {{256, 3, 16}, {257, 3, 4}, {258, 3, 1}, {259, 3, 4}, {262, 3, 0}, {273, 4, 142},
            {278, 3, 4}, {279, 4, G4.length}, {282, 5, 134}, {283, 5, 134}};
        ByteBuffer b = ByteBuffer.allocate(142 + G4.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) tags.length);
        for (int[] t : tags) {
            b.putShort((short) t[0]).putShort((short) t[1]).putInt(1).putInt(t[2]);
        }
        b.putInt(0).putInt(200).putInt(1).put(G4);
        return write(dir, name, b.array());
    }

    static File write(File dir, String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Lets the screen's worker threads and the main looper run until no wait dialog shows and the
     * screens' thumbnail threads are done, as a user waits for the thumbnails (longer on a busy
     * machine; the 60 s only matter when something is broken).
     */
    static void settle() throws Exception {
        int quiet = 0;
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (quiet < 3 && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            quiet = !HostEvents.noProgress() || syncing() ? 0 : quiet + 1;
        }
    }

    /** The filer screens whose thread makes the thumbnails and previews (their createStatus). */
    private static final Class<?>[] SYNCING = {FilerActivity.class, SearchFilerActivity.class,
        DetailSearchFilerActivity.class, DeleteFilerActivity.class, DeleteSearchFilerActivity.class,
        DeleteDetailSearchFilerActivity.class};

    /** Whether a screen's thumbnail thread is still at work (its status is not FINISH, 2). */
    private static boolean syncing() {
        for (Class<?> screen : SYNCING) {
            if ((Integer) ReflectionHelpers.getStaticField(screen, "createStatus") != 2) {
                return true;
            }
        }
        return false;
    }

    /** The rows (not the group headers) that a filer's list or grid shows, by their name. */
    static Map<String, View> rows(Activity screen) {
        ViewGroup list = screen.findViewById(R.id.list);
        return rows(list != null && list.getVisibility() == View.VISIBLE ? list : screen.findViewById(R.id.grid), R.id.text1);
    }

    static Map<String, View> rows(ViewGroup list, int text) {
        Map<String, View> rows = new LinkedHashMap<String, View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(text);
            if (name != null) {
                rows.put(name.getText().toString(), list.getChildAt(i));
            }
        }
        return rows;
    }

    static View row(Activity screen, String name) {
        View row = rows(screen).get(name);
        assertNotNull(name + " in " + rows(screen).keySet(), row);
        return row;
    }

    /** Taps the row as a user does. */
    static void tap(View row) throws Exception {
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Hands the result that a finished screen set back to the screen that started it. */
    static void finish(Activity started, Activity starter) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started.isFinishing());
        shadowOf(starter).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        settle();
    }

    /** Long-presses the row and picks the item of its context menu. */
    static void menu(Activity screen, String name, int item) throws Exception {
        View row = row(screen, name);
        ((ViewGroup) row.getParent()).showContextMenuForChild(row);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(dialog()).clickOnItem(item);
        settle();
    }

    /** Types the text into the dialog's field and presses its positive button. */
    static void enter(AlertDialog dialog, int field, String text) throws Exception {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
