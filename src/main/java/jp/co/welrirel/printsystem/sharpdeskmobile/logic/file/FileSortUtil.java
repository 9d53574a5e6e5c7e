/*
 * Orders files for display in two independent ways. listSortedFiles lists a directory and returns
 * its entries sorted by case-sensitive name, using FileWrapper as the Comparable key for
 * Arrays.sort. fileSortResult reads one page of entries from a FileControl into parallel arrays
 * and derives a byte count, an extension and a scan-data name for each. It then sorts the page in
 * place by size, name, file type or time, and writes display labels into the caller's arrays. Its
 * path and byteSize arguments serve as both input and output, and every swap moves all parallel
 * arrays together so each row stays with one file.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * ファイル並び替えのUtilクラス
 *
 */
public class FileSortUtil {

	/**
	 * ファイルを並び替えて取得するメソッド.
	 * 
	 * @param dir ディレクトリパス
	 * @return ファイル名順に並んだファイル配列
	 */
    public static File[] listSortedFiles(File dir) {
        	/* 対象ディレクトリのFileを取得 */
        	File[] fileArray = dir.listFiles();
        	// File.listFiles returns null when dir is not a directory or cannot be read; swapping
        	// in an empty array makes the method return an empty result instead of failing.
        	if (fileArray == null) {
        		fileArray = new File[0];
        	}
            // Each File is wrapped so Arrays.sort can use FileWrapper.compareTo, which orders by
            // exact name text; for ASCII names uppercase sorts before lowercase, so "B.pdf" comes
            // before "a.pdf".
            FileWrapper[] wa = new FileWrapper[fileArray.length];

            for (int i = 0; i < fileArray.length ; i++) {
            	wa[i] = new FileWrapper(fileArray[i]);
            }
            /* ファイル名をもとに整列 */
       		Arrays.sort(wa);

       		/* 再びFile配列に入れて返す */
       		File[] sorte = new File[fileArray.length];
       		// Unwrapping in array order keeps the sorted order and the original length.
       		for (int i = 0; i < wa.length ; i++) {
           		sorte[i] = wa[i].getFile();
       		}

           return sorte;
    }

	/**
	 * ListViewにセットする静的ファイル一覧を取得するメソッド.
	 *
	 * @param index 開始位置
	 * @param size 総数
	 */
	public static void fileSortResult(final int index, final int size, FileControl fileControl, final String[] name, final String[] time, final String[] path, final String[] byteSize, int sortType, boolean asc, Context context) {
		// The work arrays are sized index+size, and only slots index to pageSize-1 are used. The
		// caller's name, time, path and byteSize arrays must therefore be at least that long.
		// Slot i holds item i-index of fileControl.
		int pageSize = index + size;
		// Work arrays hold per-row sort keys the caller never sees: modification time, scan-data
		// name, size in bytes, unit text and extension.
		long[] time_s_file = new long[pageSize];
		String[] name_s_file = new String[pageSize];
		double[] byteSize_b_file = new double[pageSize];
		String[] ext_gb_mb_kb = new String[pageSize];
		String[] ext_file = new String[pageSize];

		/* 時間を取得 */
		for (int i = index; i < pageSize; i++) {
			// Row i is loaded from fileControl item i-index. The time is later formatted through a
			// date format, which treats a Number as milliseconds since the epoch.
			time_s_file[i] = fileControl.getFileTime(i - index);
			// path holds the file path, not a size. It is swapped along with the other arrays so
			// that each row keeps its own file.
			path[i] = fileControl.getFilePath2(i - index);
			// byteSize is display text made of a number and a unit string; below it is turned into
			// a comparable byte count by removing the unit, turning a decimal comma into a point
			// and scaling by 1000 per step. For example "1,5" followed by the KB unit becomes 1.5
			// × 1000 = 1500.
			byteSize[i] = fileControl.getFileSize(i - index);
			// キャッシュディレクトリのファイルからスキャンデータファイル名を取得
			name_s_file[i] = ScanFileUtil.getScandataFilenameFromCacheDirectory(new File(path[i]));

			// KB,MB,GB変換
			if(byteSize[i].endsWith(context.getString(R.string.unit_byte))){
				// 小数点を「,」ではなく「.」として数値変換
				byteSize_b_file[i] = Double.parseDouble(byteSize[i].replaceAll(context.getString(R.string.unit_byte), "").replaceAll(",", "."));
				ext_gb_mb_kb[i] = context.getString(R.string.unit_byte);
			} else if(byteSize[i].endsWith(context.getString(R.string.unit_kb))){
				// 小数点を「,」ではなく「.」として数値変換
				byteSize_b_file[i] = Double.parseDouble(byteSize[i].replaceAll(context.getString(R.string.unit_kb), "").replaceAll(",", ".")) * 1000;
				ext_gb_mb_kb[i] = context.getString(R.string.unit_kb);
			}else if(byteSize[i].endsWith(context.getString(R.string.unit_mb))){
				// 小数点を「,」ではなく「.」として数値変換
				byteSize_b_file[i] = Double.parseDouble(byteSize[i].replaceAll(context.getString(R.string.unit_mb), "").replaceAll(",", ".")) * 1000000;
				ext_gb_mb_kb[i] = context.getString(R.string.unit_mb);
			}else if(byteSize[i].endsWith(context.getString(R.string.unit_gb))){
				// 小数点を「,」ではなく「.」として数値変換
				byteSize_b_file[i] = Double.parseDouble(byteSize[i].replaceAll(context.getString(R.string.unit_gb), "").replaceAll(",", ".")) * 1000000000;
				ext_gb_mb_kb[i] = context.getString(R.string.unit_gb);
			} else {
				// Text ending in none of the four units counts as 0 bytes, so in the size view it
				// sorts first ascending and last descending, with empty unit text.
				byteSize_b_file[i] = 0;
				ext_gb_mb_kb[i] = "";
			}

			// 拡張子を取得
			int point_index = name_s_file[i].lastIndexOf(".");
			// lastIndexOf gives -1 when the name has no dot, so substring(0) keeps the whole name
			// as the extension; "scan.PDF" gives "PDF".
			ext_file[i] = name_s_file[i].substring(point_index + 1);
			Log.i("FILE", "DATE:" + Long.toString(time_s_file[i]));
		}

		// The date style is a SimpleDateFormat pattern, spaces included; the label steps below cut
		// this formatted text to its first 20 or first 8 characters.
		MessageFormat sdf = new MessageFormat("{0,date, yyyy/MM/dd HH:mm:ss }");
		/* ソート */
		Log.d("FILE", "------------ SORT!!! 0");

		// Only 2, 3 and 4 have their own cases; any other sortType sorts by time, wherever default
		// sits among the labels. Every case ends in break, so none falls through.
		switch(sortType){
		case 3:

			// Exchange sort: each outer pass compares slot i with every later slot and swaps when
			// they are out of order, so after the pass slot i holds the smallest remaining key
			// (largest when descending) and is final. Ascending sizes 300,100,200 in slots 0-2:
			// i=0 swaps with slot 1, giving 100,300,200; i=1 swaps with slot 2, giving
			// 100,200,300.
			for (int i = index; i < pageSize - 1; i++) {
				for (int j = i + 1; j < pageSize; j++) {
					if(asc){
						// Ascending by byte count; equal counts fall back to case-insensitive name
						// order.
						if (byteSize_b_file[i] > byteSize_b_file[j] ) {
							// All arrays are swapped together so the row's name, keys, path and
							// size text stay with the same file.
							String name_s_work = name_s_file[j];
							name_s_file[j] = name_s_file[i];
							name_s_file[i] = name_s_work;

							double byteSize_b_work = byteSize_b_file[j];
							byteSize_b_file[j] = byteSize_b_file[i];
							byteSize_b_file[i] = byteSize_b_work;

							String ext_gb_mb_kb_work = ext_gb_mb_kb[j];
							ext_gb_mb_kb[j] = ext_gb_mb_kb[i];
							ext_gb_mb_kb[i] = ext_gb_mb_kb_work;

							long swap = time_s_file[j];
							time_s_file[j] = time_s_file[i];
							time_s_file[i] = swap;

							String path_work = path[j];
							path[j] = path[i];
							path[i] = path_work;

							String byteSize_work = byteSize[j];
							byteSize[j] = byteSize[i];
							byteSize[i] = byteSize_work;

						} else if (byteSize_b_file[i] == byteSize_b_file[j] ) {
							if(name_s_file[i].compareToIgnoreCase(name_s_file[j]) > 0){
								String name_s_work = name_s_file[j];
								name_s_file[j] = name_s_file[i];
								name_s_file[i] = name_s_work;

								double byteSize_b_work = byteSize_b_file[j];
								byteSize_b_file[j] = byteSize_b_file[i];
								byteSize_b_file[i] = byteSize_b_work;

								String ext_gb_mb_kb_work = ext_gb_mb_kb[j];
								ext_gb_mb_kb[j] = ext_gb_mb_kb[i];
								ext_gb_mb_kb[i] = ext_gb_mb_kb_work;

								long swap = time_s_file[j];
								time_s_file[j] = time_s_file[i];
								time_s_file[i] = swap;

								String path_work = path[j];
								path[j] = path[i];
								path[i] = path_work;

								String byteSize_work = byteSize[j];
								byteSize[j] = byteSize[i];
								byteSize[i] = byteSize_work;
							}
						}
					} else {
						// Descending mirrors the ascending branch, and equal sizes then order
						// names Z to A.
						if (byteSize_b_file[i] < byteSize_b_file[j]) {
							String name_s_work = name_s_file[j];
							name_s_file[j] = name_s_file[i];
							name_s_file[i] = name_s_work;

							double byteSize_b_work = byteSize_b_file[j];
							byteSize_b_file[j] = byteSize_b_file[i];
							byteSize_b_file[i] = byteSize_b_work;

							String ext_gb_mb_kb_work = ext_gb_mb_kb[j];
							ext_gb_mb_kb[j] = ext_gb_mb_kb[i];
							ext_gb_mb_kb[i] = ext_gb_mb_kb_work;

							long swap = time_s_file[j];
							time_s_file[j] = time_s_file[i];
							time_s_file[i] = swap;

							String path_work = path[j];
							path[j] = path[i];
							path[i] = path_work;

							String byteSize_work = byteSize[j];
							byteSize[j] = byteSize[i];
							byteSize[i] = byteSize_work;

						} else if (byteSize_b_file[i] == byteSize_b_file[j]) {
							if(name_s_file[i].compareToIgnoreCase(name_s_file[j]) < 0){
								String name_s_work = name_s_file[j];
								name_s_file[j] = name_s_file[i];
								name_s_file[i] = name_s_work;

								double byteSize_b_work = byteSize_b_file[j];
								byteSize_b_file[j] = byteSize_b_file[i];
								byteSize_b_file[i] = byteSize_b_work;

								String ext_gb_mb_kb_work = ext_gb_mb_kb[j];
								ext_gb_mb_kb[j] = ext_gb_mb_kb[i];
								ext_gb_mb_kb[i] = ext_gb_mb_kb_work;

								long swap = time_s_file[j];
								time_s_file[j] = time_s_file[i];
								time_s_file[i] = swap;

								String path_work = path[j];
								path[j] = path[i];
								path[i] = path_work;

								String byteSize_work = byteSize[j];
								byteSize[j] = byteSize[i];
								byteSize[i] = byteSize_work;
							}
						}
					}
				}
				// Slot i is final once its inner loop ends, so its labels are written now: the
				// fixed SUBMSG_FILE text as the name and the first 20 characters of the formatted
				// date as the time.
				Object [] sample = new Object[] { time_s_file[i], };
				name[i] = context.getString(R.string.SUBMSG_FILE);
				time[i] = sdf.format(sample).substring(0, 20);
			}

			// The outer loop stops before the last slot, which is already in place after the final
			// pass, so it is labelled here. The size > 0 check skips this for an empty page, where
			// pageSize-1 would be index-1.
			if(size > 0){
				Object [] sample = new Object[] { time_s_file[pageSize-1], };
				name[pageSize-1] = context.getString(R.string.SUBMSG_FILE);
				time[pageSize-1] = sdf.format(sample).substring(0, 20);
			}

			break;
		default:

			// Time order compares only the timestamps and has no name tie-break; the size and
			// extension work arrays are not read after this sort, so they are not swapped.
			for (int i = index; i < pageSize - 1; i++) {
				for (int j = i + 1; j < pageSize; j++) {
					if(asc){
						if (time_s_file[i] > time_s_file[j] ) {
							String name_s_work = name_s_file[j];
							name_s_file[j] = name_s_file[i];
							name_s_file[i] = name_s_work;

							long swap = time_s_file[j];
							time_s_file[j] = time_s_file[i];
							time_s_file[i] = swap;

							String path_work = path[j];
							path[j] = path[i];
							path[i] = path_work;

							String byteSize_work = byteSize[j];
							byteSize[j] = byteSize[i];
							byteSize[i] = byteSize_work;
						}
					} else {
						if (time_s_file[i] < time_s_file[j]) {
							String name_s_work = name_s_file[j];
							name_s_file[j] = name_s_file[i];
							name_s_file[i] = name_s_work;

							long swap = time_s_file[j];
							time_s_file[j] = time_s_file[i];
							time_s_file[i] = swap;

							String path_work = path[j];
							path[j] = path[i];
							path[i] = path_work;

							String byteSize_work = byteSize[j];
							byteSize[j] = byteSize[i];
							byteSize[i] = byteSize_work;
						}
					}
				}
				Object [] sample = new Object[] { time_s_file[i], };
				// In the time view the name label is the first 8 characters of the same formatted
				// date that supplies the 20-character time label.
				name[i] = sdf.format(sample).substring(0, 8);
				time[i] = sdf.format(sample).substring(0, 20);
			}

			if(size > 0){
				Object [] sample = new Object[] { time_s_file[pageSize-1], };
				name[pageSize-1] = sdf.format(sample).substring(0, 8);
				time[pageSize-1] = sdf.format(sample).substring(0, 20);
			}

			break;
		case 4:

			// priority_file ranks types as pdf 1, tif/tiff 2, JPEG variants 3, png 4, docx 5, xlsx
			// 6, pptx 7 and anything else 8. It is indexed like the other work arrays.
			long[] priority_file = new long[pageSize];
			for (int i = index; i < pageSize; i++) {
				//pdf、tif、jpg、png、docx、xlsx、pptx、その他の順
				//・ファイル名の大文字小文字は区別しない
				//・複数ある場合はファイル名順に並ぶようにする
				if(ext_file[i].equalsIgnoreCase("pdf")){
					ext_file[i] = ext_file[i];
					priority_file[i] = 1;
				} else if(ext_file[i].equalsIgnoreCase("tif") || ext_file[i].equalsIgnoreCase("tiff")) {
					// TIFF and JPEG variants are normalised to one label, so "tif" and "tiff"
					// files show the same type name; the other types keep the extension text as
					// found.
					ext_file[i] = "TIFF";
					priority_file[i] = 2;
				} else if(ext_file[i].equalsIgnoreCase("jpg") ||
						  ext_file[i].equalsIgnoreCase("jpeg") ||
						  ext_file[i].equalsIgnoreCase("jpe") ||
						  ext_file[i].equalsIgnoreCase("jfif") ||
						  ext_file[i].equalsIgnoreCase("pjpeg") ||
						  ext_file[i].equalsIgnoreCase("pjp")
						) {
					ext_file[i] = "JPEG";
					priority_file[i] = 3;
				} else if(ext_file[i].equalsIgnoreCase("png")){
					ext_file[i] = ext_file[i];
					priority_file[i] = 4;
				} else if(ext_file[i].equalsIgnoreCase("docx")){
					ext_file[i] = ext_file[i];
					priority_file[i] = 5;
				} else if(ext_file[i].equalsIgnoreCase("xlsx")){
					ext_file[i] = ext_file[i];
					priority_file[i] = 6;
				} else if(ext_file[i].equalsIgnoreCase("pptx")){
					ext_file[i] = ext_file[i];
					priority_file[i] = 7;
				} else {
					ext_file[i] = ext_file[i];
					priority_file[i] = 8;
				}

			}

			for (int i = index; i < pageSize - 1; i++) {
				for (int j = i + 1; j < pageSize; j++) {
					if(asc){
						// Ascending by rank, then by case-insensitive name within a rank.
						// priority_file and ext_file move with the row because later comparisons
						// and labels read them.
						if (priority_file[i] > priority_file[j] ) {
							String name_s_work = name_s_file[j];
							name_s_file[j] = name_s_file[i];
							name_s_file[i] = name_s_work;

							String ext_file_work = ext_file[j];
							ext_file[j] = ext_file[i];
							ext_file[i] = ext_file_work;

							long priority_work = priority_file[j];
							priority_file[j] = priority_file[i];
							priority_file[i] = priority_work;

							long swap = time_s_file[j];
							time_s_file[j] = time_s_file[i];
							time_s_file[i] = swap;

							String path_work = path[j];
							path[j] = path[i];
							path[i] = path_work;

							String byteSize_work = byteSize[j];
							byteSize[j] = byteSize[i];
							byteSize[i] = byteSize_work;
						} else if (priority_file[i] == priority_file[j]) {
							if(name_s_file[i].compareToIgnoreCase(name_s_file[j]) > 0){
								String name_s_work = name_s_file[j];
								name_s_file[j] = name_s_file[i];
								name_s_file[i] = name_s_work;

								String ext_file_work = ext_file[j];
								ext_file[j] = ext_file[i];
								ext_file[i] = ext_file_work;

								long priority_work = priority_file[j];
								priority_file[j] = priority_file[i];
								priority_file[i] = priority_work;

								long swap = time_s_file[j];
								time_s_file[j] = time_s_file[i];
								time_s_file[i] = swap;

								String path_work = path[j];
								path[j] = path[i];
								path[i] = path_work;

								String byteSize_work = byteSize[j];
								byteSize[j] = byteSize[i];
								byteSize[i] = byteSize_work;
							}
						}
					} else {
						// Descending reverses both the rank order and the name order within a
						// rank.
						if (priority_file[i] < priority_file[j]) {
							String name_s_work = name_s_file[j];
							name_s_file[j] = name_s_file[i];
							name_s_file[i] = name_s_work;

							String ext_file_work = ext_file[j];
							ext_file[j] = ext_file[i];
							ext_file[i] = ext_file_work;

							long priority_work = priority_file[j];
							priority_file[j] = priority_file[i];
							priority_file[i] = priority_work;

							long swap = time_s_file[j];
							time_s_file[j] = time_s_file[i];
							time_s_file[i] = swap;

							String path_work = path[j];
							path[j] = path[i];
							path[i] = path_work;

							String byteSize_work = byteSize[j];
							byteSize[j] = byteSize[i];
							byteSize[i] = byteSize_work;
						} else if (priority_file[i] == priority_file[j]) {
							if(name_s_file[i].compareToIgnoreCase(name_s_file[j]) < 0){
								String name_s_work = name_s_file[j];
								name_s_file[j] = name_s_file[i];
								name_s_file[i] = name_s_work;

								String ext_file_work = ext_file[j];
								ext_file[j] = ext_file[i];
								ext_file[i] = ext_file_work;

								long priority_work = priority_file[j];
								priority_file[j] = priority_file[i];
								priority_file[i] = priority_work;

								long swap = time_s_file[j];
								time_s_file[j] = time_s_file[i];
								time_s_file[i] = swap;

								String path_work = path[j];
								path[j] = path[i];
								path[i] = path_work;

								String byteSize_work = byteSize[j];
								byteSize[j] = byteSize[i];
								byteSize[i] = byteSize_work;
							}
						}
					}
				}
				Object [] sample = new Object[] { time_s_file[i], };
				// The type view's name label is the row's extension in upper case, so "pdf" shows
				// as "PDF".
				name[i] = ext_file[i].toUpperCase();
				time[i] = sdf.format(sample).substring(0, 20);
			}

			if(size > 0){
				Object [] sample = new Object[] { time_s_file[pageSize-1], };
				name[pageSize-1] = ext_file[pageSize-1].toUpperCase();
				time[pageSize-1] = sdf.format(sample).substring(0, 20);
			}

			break;
		case 2:

			// Name order alone: compareToIgnoreCase on the scan-data names, A to Z ascending and Z
			// to A descending.
			for (int i = index; i < pageSize - 1; i++) {
				for (int j = i + 1; j < pageSize; j++) {
					if(asc){
						if (name_s_file[i].compareToIgnoreCase(name_s_file[j]) > 0) {
							String name_s_work = name_s_file[j];
							name_s_file[j] = name_s_file[i];
							name_s_file[i] = name_s_work;

							long swap = time_s_file[j];
							time_s_file[j] = time_s_file[i];
							time_s_file[i] = swap;

							String path_work = path[j];
							path[j] = path[i];
							path[i] = path_work;

							String byteSize_work = byteSize[j];
							byteSize[j] = byteSize[i];
							byteSize[i] = byteSize_work;
						}
					} else {
						if (name_s_file[i].compareToIgnoreCase(name_s_file[j]) < 0) {
							String name_s_work = name_s_file[j];
							name_s_file[j] = name_s_file[i];
							name_s_file[i] = name_s_work;

							long swap = time_s_file[j];
							time_s_file[j] = time_s_file[i];
							time_s_file[i] = swap;

							String path_work = path[j];
							path[j] = path[i];
							path[i] = path_work;

							String byteSize_work = byteSize[j];
							byteSize[j] = byteSize[i];
							byteSize[i] = byteSize_work;
						}
					}
				}
				Object [] sample = new Object[] { time_s_file[i], };
				name[i] = context.getString(R.string.SUBMSG_FILE);
				time[i] = sdf.format(sample).substring(0, 20);
			}

			if(size > 0){
				Object [] sample = new Object[] { time_s_file[pageSize-1], };
				name[pageSize-1] = context.getString(R.string.SUBMSG_FILE);
				time[pageSize-1] = sdf.format(sample).substring(0, 20);
			}

			break;
		}
	}
}
