/*
 * Serves local files to other apps by treating the URI path as a file system path. query returns a
 * one-row cursor of media-style metadata for that file, and openFile hands out a read-only
 * descriptor for it. getType takes the MIME type from Common.checkPictureType on the path. Insert,
 * update and delete change nothing and report zero rows or a null URI.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

public class FileProvider extends ContentProvider {

	//----- Common -----
	public FileProvider() {
		super();
	}

	@Override
	public int delete(Uri uri, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
	    // The type is derived from the path string alone; the file itself is not opened here.
	    return Common.checkPictureType(uri.getPath());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sort) {
		int cIndex = 0;
		File file = new File(uri.getPath());
		// Every row reports id 0, because the cursor only ever describes the one file named by the
		// URI.
		Integer id = Integer.valueOf(0);
		MatrixCursor cursor = null;

		// With a caller projection, columns come back in the caller's order and names are matched
		// case-insensitively. Any name not recognised below stays null in the row, so projection
		// {"_display_name", "foo"} yields {file name, null}.
		if (null != projection) {
			cursor = new MatrixCursor(projection);
			Object row[] = new Object[projection.length];
			for (cIndex = 0; cIndex < projection.length; cIndex++) {
				if(MediaStore.MediaColumns._ID.equalsIgnoreCase(projection[cIndex])) {
					row[cIndex] = id;
				} else if(MediaStore.MediaColumns.DISPLAY_NAME.equalsIgnoreCase(projection[cIndex])) {
					row[cIndex] = file.getName();
				} else if(MediaStore.MediaColumns.SIZE.equalsIgnoreCase(projection[cIndex])) {
					// The long length is cast to int, the same cast the default-projection row
					// uses.
					row[cIndex] = (int) file.length();
				} else if(MediaStore.MediaColumns.DATA.equalsIgnoreCase(projection[cIndex])) {
					row[cIndex] = file.getAbsolutePath();
				} else if(MediaStore.MediaColumns.MIME_TYPE.equalsIgnoreCase(projection[cIndex])) {
					row[cIndex] = getType(uri);
				} else if(MediaStore.Images.Media.DATE_TAKEN.equalsIgnoreCase(projection[cIndex])) {
					// The date taken is the moment of the query, not a property of the file.
					row[cIndex] = System.currentTimeMillis();
				}
			}
			cursor.addRow(row);
		} else {
			// Without a projection, all six supported columns are returned in this fixed order.
			String[] projectionDefault = {
							MediaStore.MediaColumns._ID,
							MediaStore.MediaColumns.DISPLAY_NAME,
							MediaStore.MediaColumns.SIZE,
							MediaStore.MediaColumns.DATA,
							MediaStore.MediaColumns.MIME_TYPE,
							MediaStore.Images.Media.DATE_TAKEN };
			cursor = new MatrixCursor(projectionDefault);
			cursor.addRow(new Object[] {
							id,
							file.getName(),
							(int) file.length(),
							file.getAbsolutePath(),
							getType(uri),
							System.currentTimeMillis() });
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String arg2,
					  String[] arg3) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
							throws FileNotFoundException {
		File file = new File(uri.getPath());
		// The mode argument is ignored and the file is always opened read-only. A missing file
		// surfaces as FileNotFoundException from ParcelFileDescriptor.open.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

}
