/*
 * Keeps a cache tree in step with scan-data directories and supplies the file operations that tree
 * needs. The static helpers copy, move, delete and create files and directories, and they set
 * permissions through Common.execRuntime chmod calls. The instance side works on one level at a
 * time: fileSearch3 or fileSearch5 compares one scan directory with its cache-listing directory
 * and sorts the cache paths into lists to add, delete, keep or report as failed. fileSearch4
 * repeats that for every level below, and fileSearchFilter runs either search and then narrows the
 * lists by keyword and file type. Each matched or new scan file also adds a FileStatus (time,
 * path, size text) to mFilestatus, which the index getters read. Nothing in this class empties the
 * file lists, so a second search on the same instance appends to the results of the first.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;

/**
 * ファイルの操作を行う<br>
 * ・ファイルの検索<br>
 * ・ファイルの削除<br>
 * などを行う
 */
public class FileControl {

	/**
	 * ファイルのパーミッションの設定
	 */
	public static final String PERMISSION = "755";

	/**
	 * Absolute paths of per-file cache directories that no scan file matched in a search pass.
	 * They are added at the end of each fileSearch3/fileSearch5 pass.
	 */
	private final List<String> delFileList = new ArrayList<String>();
	/**
	 * Cache paths that need building. These are new cache directories made for unseen scan files,
	 * and existing ones whose HTML file is missing or that ScanFileUtil.isUpdateScandata reports
	 * as outdated.
	 */
	private final List<String> addFileList = new ArrayList<String>();
	/**
	 * Absolute scan-file paths whose new cache directory could not be created because
	 * getFileStatus threw IOException.
	 */
	private final List<String> addFailFileList = new ArrayList<String>();
	/**
	 * "DIR-" cache directories that no scan subdirectory matched.
	 */
	private final List<String> delDirList = new ArrayList<String>();
	/**
	 * "DIR-" cache directories that createCacheDirectoryDir made during this search.
	 */
	private final List<String> addDirList = new ArrayList<String>();
	/**
	 * Every "DIR-" cache directory that pairs with a scan subdirectory, whether it was found or
	 * newly created. Each path in addDirList is also in this list.
	 */
	private final List<String> nowDirList = new ArrayList<String>();

	/**
	 * filesErase returns this when every entry was removed. A negative value cannot clash with a
	 * list index, which is the other possible result.
	 */
	private static final int ERASE_COMPLETE = -1;

	/**
	 * ファイル情報のリスト
	 */
	private ArrayList<FileStatus> mFilestatus;

	/**
	 * ディレクトリ名
	 */
	private String mDirname;

	/**
	 * 拡張子(byte)
	 */
	private String unit_byte = "byte";
	/**
	 * 拡張子(KB)
	 */
	private String unit_kb = "KB";
	/**
	 * 拡張子(MB)
	 */
	private String unit_mb = "MB";
	/**
	 * 拡張子(GB)
	 */
	private String unit_gb = "GB";

	/**
	 * コンストラクタ
	 */
	public FileControl() {
	}

	/**
	 * コンストラクタ
	 * @param dirname
	 * 				ディレクトリ名
	 */
	public FileControl(final String dirname) {
		// Only this constructor sets mDirname and creates mFilestatus. After the no-arg
		// constructor both stay null, so the searches and the index getters need this one.
		super();
		this.mDirname = dirname;
		// Collects FileStatus entries in the order the searches find them. The getters use these
		// positions, and fileSearchFilter removes entries by position.
		this.mFilestatus = new ArrayList<FileStatus>();
	}

	/**
	 * スキャンファイルの更新日時を比較用のファイルを生成する
	 *
	 * @param src
	 *            キャッシュファイル
	 * @param dest
	 *            キャッシュディレクトリ
	 */
	public static void createUpdatedateFile(final File src, final File dest) {
		// The timestamp is read from src, while the property set is opened for dest's path. The
		// scan file's modification time therefore ends up stored with the cache directory, and
		// save() writes it.
		Log.i("createUpdatedateFile", src.getName() + " = " + src.lastModified() + ";");
		// dest is passed as an absolute path, so the stored properties belong to that directory
		// regardless of the working directory.
		CacheProperties cacheProperties = new CacheProperties(dest.getAbsolutePath());
		cacheProperties.setLastModified(src.lastModified());
		cacheProperties.save();
	}

	/**
	 * スキャンデータディレクトリから一時的に作成しているキャッシュディレクトリの
	 * キャッシュ一覧ディレクトリを作成して返却する
	 *
	 * @param parentPath
	 *            作成先ディレクトリ
	 * @param targetDir
	 *            スキャンデータのキャッシュを作成するスキャンデータディレクトリ
	 * @return 作成したキャッシュ一覧ディレクトリのパス
	 * @throws IOException
	 *             ファイルもしくはフォルダー操作に失敗した場合
	 */
	private static String createCacheDirectoryDir(final String parentPath, final File targetDir) throws IOException {

		// ディレクトリ名を作成
		String newPath = "DIR-" + targetDir.getName();

		// スラッシュが必要なら追加して作成先ディレクトリを生成
		String targetParentPath = parentPath;
		// The separator is added only when it is missing. For example, parentPath "/x/cache" or
		// "/x/cache/" with targetDir "Docs" both give "/x/cache/DIR-Docs".
		if (!targetParentPath.endsWith(File.separator)) {
			targetParentPath = targetParentPath + File.separator;
		}
		File newDir = new File(targetParentPath + newPath);

		// ディレクトリを作成
		FileControl.makeDir(newDir);

		// makeDir either created or chmodded the directory, or it threw. Reaching this line
		// therefore means the path exists.
		return newDir.getAbsolutePath();
	}

	/**
	 * 指定したディレクトリ内に存在するファイル、ディレクトリを削除する。
	 *
	 * @param target
	 *            ファイル、ディレクトリを削除するディレクトリ
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public static void emptyDirectory(final File target) throws IOException {

		// A missing target or a regular file is left alone. Only the children are removed; the
		// target directory itself stays.
		if (target.exists() && target.isDirectory()) {
			for (String path : target.list()) {
				File f = new File(target, path);
				// A child directory is emptied first so that delete(f) meets an empty directory.
				if (f.isDirectory()) {
					emptyDirectory(f);
				}

				delete(f);
			}
		}
	}

	/**
	 * 指定したファイル、ディレクトリを削除する
	 *
	 * @param target
	 *            削除したいファイル、ディレクトリ
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public static void delete(final File target) throws IOException {

		// A path that does not exist counts as already deleted, so callers can delete without
		// checking first.
		if (!target.exists()) {
			return;
		}

		// Once a file is deleted it no longer exists, so the directory branch below is skipped for
		// it.
		if (target.isFile()) {
			if (!target.delete()) {
				throw new IOException();
			}
		}
		if (target.isDirectory()) {
			// ディレクトリの場合は、再帰的に子を削除する。
			File[] childFiles = target.listFiles();
			// A null listing is treated as having no children. The directory delete that follows
			// then throws if the directory is still not empty.
			if (childFiles != null) {
				for (File child : childFiles) {
					delete(child);
				}
			}

			// ディレクトリ自体を削除する。
			if (!target.delete()) {
				// Both failure paths throw an IOException with no message, so callers cannot tell
				// which entry failed.
				throw new IOException();
			}
		}
	}

	/**
	 * 指定したファイルをコピーする
	 *
	 * @param src
	 *            コピー元のファイル
	 * @param toPath
	 *            コピーしたファイルのパス
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public static void fileCopy(final File src, final String toPath) throws IOException {
		// Copies through FileChannel.transferTo. On failure it removes the partly written output,
		// and whenever the output was opened it applies chmod and the source timestamp. Any
		// IOException is rethrown only after every resource has been closed.
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		IOException occur = null;
		// flagFile turns true only after the output stream opens, that is, once toPath may have
		// been created or truncated. It controls both the cleanup of partial output and the chmod
		// step.
		boolean flagFile = false;

		try {
			fileInputStream = new FileInputStream(src);
			inChannel = fileInputStream.getChannel();
			File tempFile = new File(toPath);
			fileOutputStream = new FileOutputStream(tempFile);
			// If the source cannot be opened, flagFile stays false, so an existing file at toPath
			// is neither deleted nor chmodded.
			flagFile = true;

			outChannel = fileOutputStream.getChannel();

			// transferTo is called once and is not retried. Fewer bytes than the source size
			// counts as failure; for example, 8192 of 10000 bytes copied throws and deletes the
			// output.
			if (inChannel.transferTo(0, inChannel.size(), outChannel) != inChannel.size()) {
				throw new IOException();
			}

			// Each resource is closed in order and then set to null, so the finally block skips
			// resources that are already closed.
			outChannel.close();
			outChannel = null;
			fileOutputStream.flush();
			fileOutputStream.close();
			fileOutputStream = null;
			inChannel.close();
			inChannel = null;
			fileInputStream.close();
			fileInputStream = null;
		} catch (IOException e) {
			// The exception is kept so cleanup can finish before it is rethrown at the end of the
			// method.
			occur = e;

			// 出力先を閉じてから、作成途中のファイルを削除する
			try {
				// The output is closed before the delete below, so the file is not held open while
				// it is removed.
				if (outChannel != null && outChannel.isOpen()) {
					outChannel.close();
				}
			} catch (IOException e2) { /* 処理なし */ }
			outChannel = null;

			if (fileOutputStream != null) {
				try {
					fileOutputStream.flush();
				} catch (IOException e2) { /* 処理なし */ }
				try {
					fileOutputStream.close();
				} catch (IOException e2) { /* 処理なし */ }
				fileOutputStream = null;
			}

			// Only output this call opened is deleted. A failure to delete is ignored, and the
			// original exception still wins.
			if (flagFile) {
				try {
					delete(new File(toPath));
				} catch (IOException e2) { /* 処理なし */ }
			}
		} finally {
			// The finally block closes anything still open on every path. Close errors are ignored
			// so that they cannot replace the saved exception.
			try {
				if (inChannel != null && inChannel.isOpen()) {
					inChannel.close();
				}
			} catch (IOException e) { /* 処理なし */ }

			try {
				if (outChannel != null && outChannel.isOpen()) {
					outChannel.close();
				}
			} catch (IOException e) { /* 処理なし */ }

			if (fileOutputStream != null) {
				try {
					fileOutputStream.flush();
				} catch (IOException e) { /* 処理なし */ }
				try {
					fileOutputStream.close();
				} catch (IOException e) { /* 処理なし */ }
			}

			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) { /* 処理なし */ }

			// After a failed copy the catch block has usually removed the file, so this step
			// mostly affects successful copies or leftovers that could not be deleted.
			if (flagFile) {
				File getCacheFile = new File(toPath);
				if (getCacheFile.exists()) {
					Common.execRuntime(new String[] { "chmod", PERMISSION, toPath });
					// The copy gets the source's modification time, so its timestamp matches the
					// original rather than the time of copying.
					getCacheFile.setLastModified(src.lastModified());
				}
			}
		}

		// 例外の再スロー
		if (null != occur) {
			// Rethrown only after every stream and channel is closed.
			throw occur;
		}
	}

	/**
	 * ファイルを移動する
	 *
	 * @param src
	 *            移動元ファイル
	 * @param toPath
	 *            移動先ファイルのパス
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public static void move(final File src, final String toPath) throws IOException {
		// Moves by renaming only. There is no fallback to copying, so any false result from
		// renameTo, including a move to another file system, becomes an IOException.
		File dest = new File(toPath);

		// On failure the source stays where it was and no chmod is run.
		if (!src.renameTo(dest)) {
			throw new IOException();
		}

		// Directories get 700 and files get PERMISSION (755).
		String permission = "700";
		if (dest.isFile()) {
			permission = FileControl.PERMISSION;
		}

		Common.execRuntime(new String[] { "chmod", permission, toPath });
	}

	/**
	 * ディレクトリごとディレクトリを移動する
	 *
	 * @param fromPath
	 *            移動元のディレクトリ
	 * @param toPath
	 *            移動先のディレクトリ
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public static void fileMove(final String fromPath, final String toPath) throws IOException {
		// Moves the contents of fromPath into toPath one level at a time. Subdirectories are moved
		// by recursion, and files are copied and then deleted. If this fails, the method tries to
		// move everything in toPath back and then rethrows the original error.
		try {
			File fromFile = new File(fromPath);
			// listFiles returns null for a missing path or a non-directory. In that case the
			// method returns quietly and creates nothing.
			File[] files = fromFile.listFiles();
			if (files == null) {
				return;
			}

			File toFile = new File(toPath);
			if (!toFile.exists()) {
				FileControl.makeDir(toFile);
			}

			for (File file : files) {
				// A subdirectory is moved by recursion first. Its now-empty source directory is
				// then removed, and delete also clears anything left in it.
				if (file.isDirectory()) {
					FileControl.fileMove(file.getPath(), toPath + "/" + file.getName());
					delete(file);
				} else {
					// Any file already at the destination is removed first, so the moved file
					// replaces it.
					File destFile = new File(toFile.getPath() + "/" + file.getName());
					delete(destFile);
					FileControl.fileCopyAndDelete(file, destFile.getAbsolutePath());
				}
			}
		} catch (IOException e) {
			// The rollback moves every entry of toPath back into fromPath using the same steps.
			// This includes entries that were already in toPath before the call.
			try {
				File toFile = new File(toPath);
				File[] files = toFile.listFiles();
				if (files == null) {
					// If the destination cannot be listed, there is nothing to move back and the
					// original exception is thrown at once.
					throw e;
				}

				File fromFile = new File(fromPath);
				if (!fromFile.exists()) {
					FileControl.makeDir(fromFile);
				}

				// 移動先のファイルを移動元に戻す
				for (File file : files) {
					if (file.isDirectory()) {
						FileControl.fileMove(file.getPath(), fromPath + "/" + file.getName());
						delete(file);
					} else {
						File destFile = new File(fromFile.getPath() + "/" + file.getName());
						delete(destFile);
						FileControl.fileCopyAndDelete(file, destFile.getAbsolutePath());
					}
				}
			} catch (Exception e2) {
				/* 処理なし */
			}
			// Errors during rollback are ignored, so the caller always receives the first
			// IOException.
			throw e;
		}
	}

	/**
	 * キャッシュファイルのデータとスキャンファイルを移動する
	 *
	 * @param fromPath
	 *            移動元のファイル
	 * @param toPath
	 *            移動先のディレクトリ
	 */
	public static void fileMove2(final String fromPath, final String toPath) throws IOException {
		// Turns a cache directory name back into the scan file stored inside that directory and
		// moves or copies that file into toPath. An unsuitable fromPath does nothing and throws
		// nothing.
		File fromFile = new File(fromPath);

		// Only existing directories whose name has at least 19 characters are handled; anything
		// else is silently skipped.
		if (fromFile.exists() && fromFile.isDirectory() && fromFile.getName().length() >= 19) {
			String fromDirName = fromFile.getName();
			// This is the cache directory itself, not its parent, so the scan file is looked up
			// inside it.
			String fromParentPath = fromFile.getAbsolutePath();

			// The name is split at its first and last hyphens. For example,
			// "12345678901234-scan-pdf" gives "scan" and "pdf", so the method looks for
			// "scan.pdf". With "12345678901234-a-b-pdf" the file name is "a-b".
			int lastHyphenIndex = fromDirName.lastIndexOf("-");
			String fromFileName = fromDirName.substring(fromDirName.indexOf("-") + 1, lastHyphenIndex);
			String fromFileTypeName = fromDirName.substring(lastHyphenIndex + 1);
			File file = new File(fromParentPath + File.separator + fromFileName + "." + fromFileTypeName);

			File toDir = new File(toPath);
			File toFile = new File(toPath + File.separator + fromFileName + "." + fromFileTypeName);

			// makeDir also runs chmod on a destination that already exists.
			FileControl.makeDir(toDir);

			Log.i("fileMove2", "MovedCache:" + file.getName() + " = " + file.lastModified() + ";");

			// A JPEG is copied and the original stays in the cache directory. Every other type is
			// copied and then deleted, which moves it.
			if (Common.checkFiletype(file.getName()) == Common.FILE_TYPE.JPEG) {
				FileControl.fileCopy(file, toFile.getAbsolutePath());
			} else {
				FileControl.fileCopyAndDelete(file, toFile.getAbsolutePath());
			}

			// fileCopy has given toFile the source's modification time, so this log shows the
			// carried-over timestamp.
			Log.i("fileMove2", "SaveScanFile:" + toFile.getName() + " = " + toFile.lastModified() + ";");
		}
	}

	/**
	 *
	 * 送信したスキャンデータの中のキャッシュファイルを、指定したディレクトリに移動する。<br>
	 *
	 * @param fromFile
	 *            移動対象のファイル。この配下のツリー構造ごと、指定したディレクトリにコピーする
	 * @param scanDataDirectory
	 *            スキャン結果のキャッシュを移動するディレクトリ
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public static void fileMove3(final File fromFile, final String scanDataDirectory) throws IOException {
		// Moves fromFile into scanDataDirectory under the same name. Directories are merged into a
		// same-named directory by recursion, and each emptied source directory is deleted
		// afterwards.
		if (!fromFile.exists()) {
			// 存在しないファイルは処理対象外
			return;
		}

		// 移動先のキャッシュファイル
		String scanDataDirectoryPath = scanDataDirectory;
		// The separator is added only when missing. For example, "/b" with fromFile "/a/DIR-x"
		// gives "/b/DIR-x".
		if (!scanDataDirectoryPath.endsWith(File.separator)) {
			scanDataDirectoryPath += File.separator;
		}
		scanDataDirectoryPath += fromFile.getName();
		File cacheFile = new File(scanDataDirectoryPath);

		// A file with the same name is deleted first, so the moved file replaces it instead of
		// failing.
		if (fromFile.isFile()) {
			// ファイルの場合はファイルコピー
			if (cacheFile.exists()) {
				// 同じ名前のファイルが存在するときは、古いファイルを削除
				FileControl.delete(cacheFile);
			}

			// ファイル移動
			FileControl.fileCopyAndDelete(fromFile, scanDataDirectoryPath);
		} else {
			// An existing target directory is kept, and the children are merged into it.
			if (!cacheFile.exists()) {
				FileControl.makeDir(cacheFile); // ディレクトリの場合はディレクトリ作成
			}

			File[] files = fromFile.listFiles();
			// １ファイルずつ移動
			for (File file : files) {
				// Each child, file or directory, is handled by the same rules one level down, so
				// the whole subtree moves.
				FileControl.fileMove3(file, scanDataDirectoryPath);
			}

			// 空のディレクトリなので削除
			FileControl.delete(fromFile);
		}
	}

	/**
	 * スキャン結果のキャッシュ一覧ディレクトリ配下のキャッシュファイル、または
	 * キャッシュ一覧ディレクトリのみのどちらかを、他のスキャンデータディレクトリの
	 * キャッシュ一覧ディレクトリ配下に移動する
	 *
	 * @param fromFile
	 *            移動元のファイル（配下のファイル群、またはキャッシュ一覧ディレクトリのどちらかを指定）
	 * @param toFile
	 *            移動先のスキャンデータディレクトリ
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public static void moveCacheFiles(final File fromFile, File toFile) throws IOException {

		// 移動元のキャッシュ一覧ディレクトリのパスを解決
		String fromCacheDirectoryPath = "";
		// For a cache file, its cache-listing directory is found through
		// ScanFileUtil.getCacheFileDirectoryFromScanData. For a directory, the directory-level
		// cache path is looked up directly. Either way, the result is moved with fileMove3 into
		// the cache-listing directory of toFile.
		if (fromFile.isFile()) {
			// キャッシュファイルなので、その親ディレクトリから解決
			fromCacheDirectoryPath = ScanFileUtil.getCacheFileDirectoryFromScanData(fromFile);
			// An empty string means no cache-listing directory was found, so the file is skipped
			// without error.
			if (fromCacheDirectoryPath.length() == 0) {
				// 移動元のキャッシュ一覧ディレクトリが取得できなかったので処理対象外のファイル
				return;
			}
		} else {
			// キャッシュ一覧ディレクトリなので、直接解決
			fromCacheDirectoryPath = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(fromFile);
		}

		// 移動先のスキャンデータディレクトリのキャッシュ一覧ディレクトリのパスを解決
		String toCacheDirectoryDirectoryPath = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(toFile);

		// ファイルを移動
		FileControl.fileMove3(new File(fromCacheDirectoryPath), toCacheDirectoryDirectoryPath);
	}

	/**
	 * スキャン結果のキャッシュ一覧ディレクトリ配下のファイル、または
	 * キャッシュ一覧ディレクトリのみのどちらかを、更新日時比較用のプロパティに登録する。
	 * 実行後、配下のスキャンデータの更新日時がキャッシュ一覧ディレクトリと同じ
	 * 更新日時に変更される
	 *
	 * @param fromFile
	 *            更新日時を変更するファイル（配下のファイル群、またはキャッシュ一覧ディレクトリのどちらかを指定）
	 */
	public static void updateDateFiles(File fromFile) {
		// A file is mapped to its cache directory, and that scan file's timestamp is recorded
		// there. A directory is handled by recursing into each child, so every file beneath it
		// ends up in the file branch.
		String fromCacheDirectoryPathStr = "";

		// ファイルタイプを判定し、キャッシュディレクトリ一覧のパスを取得

		if (fromFile.isFile()) {
			// キャッシュファイルなので、その親ディレクトリから解決
			fromCacheDirectoryPathStr = ScanFileUtil.getCacheFileDirectoryFromScanData(fromFile);
			// An empty lookup result means the file has no cache-listing directory next to it, so
			// nothing is recorded.
			if (fromCacheDirectoryPathStr.length() == 0) {
				// 直下にキャッシュ一覧ディレクトリがない場合は処理対象外のファイル
				return;
			}
		} else {
			// キャッシュ一覧ディレクトリなので、直接解決
			fromCacheDirectoryPathStr = ScanFileUtil.getCacheDirectoryDirectoryFromScanDirectory(fromFile);
		}

		// キャッシュディレクトリのFileオブジェクトを作成
		File fromCacheDirectory = new File(fromCacheDirectoryPathStr);

		// For a file, the scan-data path is worked out back from the cache directory. That file's
		// modification time is then stored in the cache directory's properties through
		// createUpdatedateFile.
		if (fromFile.isFile()) {
			// スキャンデータディレクトリ配下のファイルを指定したパターン
			// 移動元ファイルのキャッシュ一覧ディレクトリの更新日時を取得
			FileControl.createUpdatedateFile(new File(ScanFileUtil.getScandataFilepathFromCacheDirectory(fromCacheDirectory)), fromCacheDirectory);
		} else {
			// キャッシュ一覧ディレクトリを指定したパターン
			// 配下の全ファイルについて実行する
			File[] files = fromFile.listFiles();
			// Each child, whether a file or a subdirectory, is passed back into this method.
			for (File file : files) {
				FileControl.updateDateFiles(file);
			}
		}

	}

	/**
	 * 指定したファイルのコピーを作成し、一時ディレクトリに保存する
	 *
	 * @param srcFile
	 *            コピー元のファイル
	 * @param useAllPath
	 *            フルパスフラグ
	 * @param useDateOnlyPath
	 *            日付のみのパスフラグ
	 * @param tempDirPath
	 *            一時ディレクトリのパス
	 * @param context
	 *            アプリケーションのコンテキスト
	 * @param copyFileCount
	 *            処理結果の格納先
	 * @param isGmail
	 *            Gmail添付の場合はtrue
	 * @param isExtChange
	 *            拡張子を変換する場合はtrue
	 * @return コピーした一時ファイルのパス
	 */
	public static String createTemp(File srcFile, boolean useAllPath, boolean useDateOnlyPath, String tempDirPath,
			Context context, int[] copyFileCount, boolean isGmail, boolean isExtChange) {

		// Every failure ends in a null return. The reason is left in copyFileCount[0], so the
		// caller reads that slot instead of catching an exception.
		try {
			String srcFilePath = srcFile.getAbsolutePath();

			ArrayList<String> targetFilePaths = new ArrayList<String>();
			// The result of Common.createTempPictureGroup goes into the caller's array, so the
			// caller sees it even when null is returned. The call also fills targetFilePaths.
			copyFileCount[0] = Common.createTempPictureGroup(srcFilePath, targetFilePaths, useAllPath, useDateOnlyPath,
					tempDirPath, context, isGmail, isExtChange);

			// エラーのうち、-7と-10以外は失敗とする
			int copyResult = copyFileCount[0];
			// Negative results count as failure, except -7 and -10, which still go on to build a
			// return path.
			if (copyResult < 0 && copyResult != -7 && copyResult != -10) {
				return null;
			}

			// Only the first target path is used. An empty list makes get(0) throw, and the catch
			// below turns that into -9999.
			String targetFilePath = targetFilePaths.get(0);

			// 条件を満たす場合はファイル名が一意になるように編集
			if (isExtChange && new File(srcFilePath).exists() && useAllPath) {
				// A unique file name is made with Common.getUniqueFilePath200 only when the
				// extension is being changed, the source still exists and the full-path option is
				// set.
				srcFilePath = Common.getUniqueFilePath200(srcFilePath);
			}

			// 返却するファイルパスを作成
			targetFilePath = targetFilePath.substring(0, targetFilePath.lastIndexOf("/") + 1)
					+ srcFilePath.substring(srcFilePath.lastIndexOf("/") + 1);

			// The result joins the directory of the first target with the source's file name. For
			// example, target "/tmp/t/a.jpg" and source "/s/b.heic" give "/tmp/t/b.heic".
			return targetFilePath;
		} catch (Exception e) {
			// Any exception, including runtime ones, is reported as -9999 in the result slot along
			// with a null path.
			copyFileCount[0] = -9999;
			return null;
		}
	}

	/**
	 * ディレクトリをコピーする
	 *
	 * @param fromPath
	 *            コピー元のファイル
	 * @param toPath
	 *            コピーしたファイル
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public static void directoryCopy(final String fromPath, final String toPath) throws IOException {
		// Copies the tree under fromPath into toPath and leaves the source in place. A missing or
		// unreadable source returns quietly. If a copy fails, entries are copied back from toPath
		// to fromPath and the original error is rethrown.
		try {
			File fromFile = new File(fromPath);
			// A null listing means fromPath is missing or not a directory, so nothing is copied.
			File[] files = fromFile.listFiles();
			if (files == null) {
				return;
			}

			File toFile = new File(toPath);
			if (!toFile.exists()) {
				FileControl.makeDir(toFile);
			}

			for (File file : files) {
				File destFile = new File(toFile.getPath() + "/" + file.getName());
				// An existing entry with the same name, file or whole directory, is removed first,
				// so the copy replaces it instead of merging into it.
				if (destFile.exists()) {
					FileControl.delete(destFile);
				}
				// Subdirectories are copied by recursion, and the recursive call creates the
				// target directory.
				if (file.isDirectory()) {
					FileControl.directoryCopy(file.getPath(), toPath + "/" + file.getName());
				} else {
					FileControl.fileCopy(file, destFile.getAbsolutePath());
				}
			}
		} catch (IOException e) {
			// The rollback copies each entry of toPath into fromPath, creating directories there
			// by name. Any IOException during this stops the rollback without notice.
			try {
				// ロールバック処理
				File toFile = new File(toPath);
				File[] files = toFile.listFiles();
				// If the destination cannot be listed, there is nothing to restore and the
				// original exception is thrown.
				if (files == null) {
					throw e;
				}

				File fromFile = new File(fromPath);
				if (!fromFile.exists()) {
					FileControl.makeDir(fromFile);
				}

				for (File file : files) {
					if (file.isDirectory()) {
						File directory = new File(fromPath + "/" + file.getName());
						FileControl.makeDir(directory);
					}

					File destFile = new File(fromFile.getPath() + "/" + file.getName());
					if (destFile.exists()) {
						destFile.delete();
					}
					FileControl.fileCopy(file, destFile.getAbsolutePath());
				}
			} catch (IOException e2) {
				/* 処理なし */
			}
			// The caller always receives the first failure, not any rollback error.
			throw e;
		}
	}

	/**
	 * ディレクトリを作成する
	 *
	 * @param target
	 *            作成したいディレクトリ
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public static void makeDir(final File target) throws IOException {
		// mkdirs also creates any missing parent directories. A false result for a path that did
		// not exist becomes an IOException.
		if (!target.exists()) {
			if (!target.mkdirs()) {
				throw new IOException();
			}
		}
		// chmod 700 runs even when the directory already existed.
		Common.execRuntime(new String[] { "chmod", "700", target.getAbsolutePath() });
	}

	/**
	 * src2をdst2にコピーし、src2を削除する
	 *
	 * @param src2
	 *            コピー元ファイル
	 * @param dst2
	 *            コピー先ファイルのパス
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public static void fileCopyAndDelete(File src2, String dst2) throws IOException {
		// The source is deleted only after the copy succeeds. If that delete fails, both files
		// remain and the IOException reaches the caller.
		fileCopy(src2, dst2);
		delete(src2);
	}

	/**
	 * 未取り込みファイルリストの取得
	 *
	 * @return 未取り込みファイルリスト
	 */
	public List<String> getAddFileList() {
		// Returns the stored list itself, so the caller and fileSearchFilter's removals both act
		// on the same results.
		return addFileList;
	}

	/**
	 * 不要ファイルリストの取得
	 *
	 * @return 不要ファイルリスト
	 */
	public List<String> getDelFileList() {
		return delFileList;
	}

	/**
	 * 取り込みに失敗したファイルリストの取得
	 *
	 * @return 取り込みに失敗したファイルリスト
	 */
	public List<String> getAddFailFileList() {
		return addFailFileList;
	}

	/**
	 * 取り込みの必要なディレクトリのリストの取得
	 *
	 * @return 取り込みの必要なディレクトリのリスト
	 */
	private List<String> getAddDirList() {
		// Private, because only fileSearchFilter reaches this list through a getter, when it
		// clears or narrows it.
		return addDirList;
	}

	/**
	 * 不要ディレクトリのリストの取得
	 *
	 * @return 不要ディレクトリのリスト
	 */
	public List<String> getDelDirList() {
		return delDirList;
	}

	/**
	 * 現在存在するディレクトリのリストの取得
	 *
	 * @return 現在存在するディレクトリのリスト
	 */
	public List<String> getNowDirList() {
		return nowDirList;
	}

	/**
	 * 拡張子設定(国際化対応用)
	 *
	 * @param byte_ 拡張子(byte)
	 * @param kb 拡張子(KB)
	 * @param Mb 拡張子(MB)
	 * @param Gb 拡張子(GB)
	 */
	public void setExtension(String byte_, String kb, String Mb, String Gb) {
		// These suffixes are added to the size text when each FileStatus is built. They must be
		// set before a search for its entries to use them.
		this.unit_byte = byte_;
		this.unit_kb = kb;
		this.unit_mb = Mb;
		this.unit_gb = Gb;
	}

	/**
	 * ファイルの検索
	 *
	 * @param fromPath
	 *            現在のキャッシュが存在するパス
	 * @param toPath
	 *            キャッシュ済みのキャッシュが存在するパス
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public void fileSearch3(final String fromPath, final String toPath) throws IOException {

		// スキャンファイルの取得
		File scanDirectory = new File(fromPath);
		// Accepts regular files of the listed document and image types. HEIC and HEIF are accepted
		// only on Android P or later; on older versions the case falls through to default and is
		// rejected.
		File[] scanFiles = scanDirectory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {

				// The filter gets the parent directory and a bare name, so the full path is
				// rebuilt to check that the entry is a file.
				boolean isFileCheck = (new File(dir.getAbsolutePath() + File.separator + filename)).isFile();
				if (!isFileCheck) {
					return false;
				}

				switch (Common.checkFiletype(filename)) {
				case JPEG:
				case TIFF:
				case PDF:
				case PNG:
				case WORD:
				case EXCEL:
				case POWERPOINT:
					return true;
				case HEIC:
				case HEIF:
					// Below Android P control falls through to default, which returns false.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						return true;
					}
				// Any other file type is not listed, so it gets no cache entry.
				default:
					return false;
				}
			}
		});

		// スキャンディレクトリの取得
		File[] scanDirectories = scanDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		// A null listing (missing or unreadable path) becomes an empty array, so the loops below
		// do nothing.
		if (scanDirectories == null) {
			scanDirectories = new File[0];
		}

		// キャッシュディレクトリの取得
		File cacheDirectory = new File(toPath);
		// In the cache directory, names without the "DIR-" prefix are per-file cache directories,
		// and "DIR-" names mirror scan subdirectories. The two filters split them into separate
		// arrays.
		File[] cashFiles = cacheDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() && !pathname.getName().startsWith("DIR-");
			}
		});
		if (cashFiles == null) {
			cashFiles = new File[0];
		}

		File[] cacheDirectories = cacheDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() && pathname.getName().startsWith("DIR-");
			}
		});

		// スキャンファイルの一意キーを生成
		List<String> fileList = new ArrayList<String>();
		// Starts from every per-file cache. Each match below is removed from it, and whatever
		// remains has no scan file and goes to delFileList.
		for (File file : cashFiles) {
			fileList.add(file.getAbsolutePath());
		}

		// スキャンファイルの分解ループ
		for (File scanFile : scanFiles) {
			// Each scan file is compared by name with the scan-file name held by each cache
			// directory. The first match wins, so the search grows with scan files times caches.
			boolean flag = false;
			// キャッシュファイルの分解ループ
			for (File cashFile : cashFiles) {
				// キャッシュファイル名とスキャンファイル名の比較
				if (ScanFileUtil.getScandataFilenameFromCacheDirectory(cashFile).equals(scanFile.getName())) {
					// htmlファイルの存在チェックと更新日時の確認
					File YNGTFile = new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(cashFile));
					// A match is rebuilt only if its HTML is missing or the scan data is newer. An
					// up-to-date match is kept without going into addFileList.
					if (!YNGTFile.exists() || ScanFileUtil.isUpdateScandata(scanFile, cashFile)) {
						addFileList.add(cashFile.getAbsolutePath());
					}
					// With an existing cache directory no folder is created. The status takes its
					// time from that directory's name.
					mFilestatus.add(getFileStatus(cashFile, scanFile));

					// Removing the matched path keeps it out of the delete list built after the
					// loop.
					fileList.remove(cashFile.getAbsolutePath());
					flag = true;
					break;
				}
			}

			// キャッシュファイルの分解ループにおいてスキャンファイルがキャッシュファイルに存在しない場合
			if (!flag) {
				// Without a match, getFileStatus with a null directory creates a new cache folder
				// under toPath through Common.createFolder. That path is then queued for building.
				try {
					// A non-numeric or hyphen-less folder name makes getFileStatus throw a runtime
					// exception, which this catch does not handle.
					FileStatus status = getFileStatus(null, scanFile, toPath);
					// 新規ファイルの取得
					mFilestatus.add(status);
					addFileList.add(status.path);
				} catch (IOException e) {
					addFailFileList.add(scanFile.getAbsolutePath());
				}
			}
		}
		// 追加されていないファイルは削除リストに追加する
		delFileList.addAll(fileList);

		// ディレクトリ一意キーを生成
		List<String> dirList = new ArrayList<String>();
		// Directory matching works like file matching. The "DIR-" caches that are left over go to
		// delDirList.
		for (File file : cacheDirectories) {
			dirList.add(file.getAbsolutePath());
		}
		// スキャンディレクトリの分解ループ
		for (File scanDir : scanDirectories) {
			// A scan subdirectory pairs with the first "DIR-" cache whose scan-directory name from
			// ScanFileUtil equals the subdirectory's name.
			boolean flag = false;

			// キャッシュディレクトリの分解ループ
			for (File cacheDir : cacheDirectories) {
				// キャッシュディレクトリ名とスキャンディレクトリ名の比較
				if (ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(cacheDir).equals(scanDir.getName())) {
					// 更新無し
					nowDirList.add(cacheDir.getAbsolutePath());
					// Nothing is rebuilt for a matched directory; it is only recorded as present.
					dirList.remove(cacheDir.getAbsolutePath());
					flag = true;
					break;
				}
			}

			// キャッシュディレクトリの分解ループにおいてスキャンディレクトリがキャッシュディレクトリに存在しない場合
			if (!flag) {
				// 新規ディレクトリの追加
				String newPath = createCacheDirectoryDir(toPath, scanDir);

				// 追加
				nowDirList.add(newPath);
				// A directory created here is in both nowDirList and addDirList.
				addDirList.add(newPath);
			}
		}
		// 追加されていないファイルは削除リストに追加する
		delDirList.addAll(dirList);
	}

	/**
	 * 検索開始ディレクトリ配下の全ディレクトリからファイルを検索する
	 *
	 * @param path
	 *            検索対象となるディレクトリのパス
	 * @param cacheDirectoryDirectoryPath
	 *            キャッシュが存在するディレクトリのパス
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	private void fileSearch4(final String path, final String cacheDirectoryDirectoryPath) throws IOException {

		// 検索対象を検索
		fileSearch3(path, cacheDirectoryDirectoryPath);

		// 配下のディレクトリ一覧を取得
		File topDir = new File(path);
		// Runs fileSearch3 on this level before going into subdirectories. A new subdirectory's
		// "DIR-" cache is therefore created at this level before its own contents are compared.
		// The results of every level collect in the same instance lists.
		File[] files = topDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});

		// NullPointerException回避用
		if (files == null) {
			files = new File[0];
		}

		// Each entry holds the cache path for the matching subdirectory. For example, path "/s"
		// with cache "/c" maps "/s/A" to "/c/DIR-A".
		File[] cashPaths = new File[files.length];

		// The separator is added once, so every child cache path has exactly one "/" before
		// "DIR-".
		String targetPath = cacheDirectoryDirectoryPath;
		// パスの末尾に/を付与
		if (!targetPath.endsWith(File.separator)) {
			targetPath += File.separator;
		}

		// 配下の全ディレクトリを対象に実施
		for (int i = 0; i < files.length; i++) {

			// キャッシュ一覧ディレクトリのパスを作成
			cashPaths[i] = new File(targetPath + "DIR-" + files[i].getName());

			// 再帰的に配下のファイルを全検索
			fileSearch4(files[i].getAbsolutePath(), cashPaths[i].getAbsolutePath());
		}
	}

	/**
	 * 検索条件を考慮してディレクトリ配下の全ファイル・フォルダを検索する
	 *
	 * @param path
	 *            検索対象となるスキャンデータディレクトリのパス
	 * @param cashPath
	 *            キャッシュデータが存在するディレクトリのパス
	 * @param keyword
	 *            フィルタリング条件となるキーワード（フォルダ名）
	 * @param isNoFilter
	 *            trueの場合配下の全ディレクトリを再帰的に検索する
	 * @param retainDirectory
	 * 				falseの場合ディレクトリの一覧を空にする
	 * @param isPreviewCheckPDF
	 *            ファイルフィルタ条件：trueの場合PDFファイルを対象に含める
	 * @param isPreviewCheckTiff
	 *            ファイルフィルタ条件：trueの場合TIFFファイルを対象に含める
	 * @param isPreviewCheckImage
	 *            ファイルフィルタ条件：trueの場合画像ファイル（JPEG、PNG形式）を対象に含める
	 * @param isPreviewCheckOffice
	 *            ファイルフィルタ条件：trueの場合WORD、Excel、PowerPoint形式のファイルを対象に含める
	 * @throws IOException
	 *             キャッシュデータの検索結果ファイルを操作する際に入出力エラーが発生した場合
	 */
	public void fileSearchFilter(final String path, final String cashPath, final String keyword, final boolean isNoFilter,
			final boolean retainDirectory,
			final boolean isPreviewCheckPDF, final boolean isPreviewCheckTiff, final boolean isPreviewCheckImage,
			final boolean isPreviewCheckOffice) throws IOException {
		// isNoFilter selects the recursive search over all levels; otherwise only the given
		// directory is compared.
		if (isNoFilter) {
			// 配下の全ディレクトリを再帰的に検索
			fileSearch4(path, cashPath);
		} else {
			// 指定ディレクトリのみ検索
			fileSearch3(path, cashPath);
		}

		// Clears the directory lists through their getters, which affects the stored lists.
		// Directory entries found by the search are dropped, but the "DIR-" directories it created
		// stay on disk.
		if (!retainDirectory) {
			// ディレクトリを残すチェックが入っていない場合は
			// ディレクトリの一覧をすべて無視する
			getNowDirList().clear();
			getAddDirList().clear();
			getDelDirList().clear();
		}

		// The keyword is matched case-insensitively as a substring. A null or empty keyword skips
		// every keyword pass.
		if (keyword != null && keyword.length() > 0) {
			// キーワード検索ありの場合対象リストにヒットしない条件のものはすべて外す

			// 既に取得済みのキャッシュ一覧ディレクトリのリストを検索および削除
			for (int i = getNowDirList().size() - 1; i > -1; i--) {
				// Each pass runs from the last index down, so remove(i) only shifts entries
				// already checked. For example, removing index 3 of 5 leaves indices 0 to 2 still
				// to be checked.
				File dirPath = new File(getNowDirList().get(i));
				// The name that is compared is the scan directory's name recovered from the cache
				// path, not the "DIR-" name.
				String dirName = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(dirPath).toLowerCase();
				if (!dirName.contains(keyword.toLowerCase())) {
					getNowDirList().remove(i);
				}
			}

			// 新規追加したキャッシュ一覧ディレクトリのリストを検索および削除
			for (int i = getAddDirList().size() - 1; i > -1; i--) {
				File dirPath = new File(getAddDirList().get(i));
				String dirName = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(dirPath).toLowerCase();
				if (!dirName.contains(keyword.toLowerCase())) {
					getAddDirList().remove(i);
				}
			}

			// 削除予定のキャッシュ一覧ディレクトリのリストを検索および削除
			for (int i = getDelDirList().size() - 1; i > -1; i--) {
				File dirPath = new File(getDelDirList().get(i));
				String dirName = ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(dirPath).toLowerCase();
				if (!dirName.contains(keyword.toLowerCase())) {
					getDelDirList().remove(i);
				}
			}

			// 新規追加したキャッシュファイルのリストを検索および削除
			for (int i = getAddFileList().size() - 1; i > -1; i--) {
				File filePath = new File(getAddFileList().get(i));
				// The file lists hold cache directory paths, so the scan file name is recovered
				// from each path before the keyword test.
				String fileName = ScanFileUtil.getScandataFilenameFromCacheDirectory(filePath).toLowerCase();
				if (!fileName.contains(keyword.toLowerCase())) {
					getAddFileList().remove(i);
				}
			}

			// 削除予定のキャッシュファイルのリストを検索および削除
			for (int i = getDelFileList().size() - 1; i > -1; i--) {
				File filePath = new File(getDelFileList().get(i));
				String fileName = ScanFileUtil.getScandataFilenameFromCacheDirectory(filePath).toLowerCase();
				if (!fileName.contains(keyword.toLowerCase())) {
					getDelFileList().remove(i);
				}
			}

			// すべての取得済みのキャッシュファイルのリストを検索および削除
			for (int i = mFilestatus.size() - 1; i > -1; i--) {
				// mFilestatus is narrowed by the same rule, so the index getters only show entries
				// that pass the keyword.
				File filePath = new File(mFilestatus.get(i).path);
				String fileName = ScanFileUtil.getScandataFilenameFromCacheDirectory(filePath).toLowerCase();
				if (!fileName.contains(keyword.toLowerCase())) {
					mFilestatus.remove(i);
				}
			}
		}

		// 新規追加したキャッシュファイルのリストをファイルタイプに応じて削除
		for (int i = getAddFileList().size() - 1; i > -1; i--) {
			// Type filtering runs whether or not a keyword was given. The type comes from the
			// recovered scan file name, and types with no flag, such as HEIC, always stay.
			File filePath = new File(getAddFileList().get(i));
			String fileName = ScanFileUtil.getScandataFilenameFromCacheDirectory(filePath);

			// Only one branch can match each entry, so each entry is removed at most once per
			// pass.
			Common.FILE_TYPE file_type = Common.checkFiletype(fileName);
			if (!isPreviewCheckPDF && file_type == Common.FILE_TYPE.PDF) {
				// PDFファイルの表示が許可されていない場合はPDFファイルのファイル名をすべて削除
				getAddFileList().remove(i);
			} else if (!isPreviewCheckTiff && file_type == Common.FILE_TYPE.TIFF) {
				// TIFFファイルの表示が許可されていない場合はTiffファイルのファイル名をすべて削除
				getAddFileList().remove(i);
			} else if (!isPreviewCheckImage && (file_type == Common.FILE_TYPE.JPEG || file_type == Common.FILE_TYPE.PNG)) {
				// 画像ファイルの表示が許可されていない場合はjpeg, png ファイルのファイル名をすべて削除
				getAddFileList().remove(i);
			} else if (!isPreviewCheckOffice
					&& (file_type == Common.FILE_TYPE.WORD || file_type == Common.FILE_TYPE.EXCEL
							|| file_type == Common.FILE_TYPE.POWERPOINT)) {
				// OFFICE ファイルの表示が許可されていない場合はWORD, Excel, PowerPoint ファイルのファイル名をすべて削除
				getAddFileList().remove(i);
			}
		}

		// 削除予定のキャッシュファイルのリストをファイルタイプに応じて削除
		for (int i = getDelFileList().size() - 1; i > -1; i--) {
			// The delete list is narrowed by the same type rules, so files of a hidden type are
			// not queued for deletion.
			File filePath = new File(getDelFileList().get(i));
			String fileName = ScanFileUtil.getScandataFilenameFromCacheDirectory(filePath);

			Common.FILE_TYPE file_type = Common.checkFiletype(fileName);
			if (!isPreviewCheckPDF && file_type == Common.FILE_TYPE.PDF) {
				// PDFファイルの表示が許可されていない場合はPDFファイルのファイル名をすべて削除
				getDelFileList().remove(i);
			} else if (!isPreviewCheckTiff && file_type == Common.FILE_TYPE.TIFF) {
				// TIFFファイルの表示が許可されていない場合はTiffファイルのファイル名をすべて削除
				getDelFileList().remove(i);
			} else if (!isPreviewCheckImage && (file_type == Common.FILE_TYPE.JPEG || file_type == Common.FILE_TYPE.PNG)) {
				// 画像ファイルの表示が許可されていない場合はjpeg, png ファイルのファイル名をすべて削除
				getDelFileList().remove(i);
			} else if (!isPreviewCheckOffice
					&& (file_type == Common.FILE_TYPE.WORD || file_type == Common.FILE_TYPE.EXCEL
							|| file_type == Common.FILE_TYPE.POWERPOINT)) {
				// OFFICE ファイルの表示が許可されていない場合はWORD, Excel, PowerPoint ファイルのファイル名をすべて削除
				getDelFileList().remove(i);
			}
		}

		// すべて取得済みのキャッシュファイルのリストをファイルタイプに応じて一覧から削除
		for (int i = mFilestatus.size() - 1; i > -1; i--) {
			// The same type rules apply to mFilestatus, so the entries shown and the add and
			// delete lists stay in line.
			File filePath = new File(mFilestatus.get(i).path);
			String fileName = ScanFileUtil.getScandataFilenameFromCacheDirectory(filePath);

			Common.FILE_TYPE file_type = Common.checkFiletype(fileName);
			if (!isPreviewCheckPDF && file_type == Common.FILE_TYPE.PDF) {
				// PDFファイルの表示が許可されていない場合はPDFファイルのファイル名をすべて削除
				mFilestatus.remove(i);
			} else if (!isPreviewCheckTiff && file_type == Common.FILE_TYPE.TIFF) {
				// TIFFファイルの表示が許可されていない場合はTiffファイルのファイル名をすべて削除
				mFilestatus.remove(i);
			} else if (!isPreviewCheckImage && (file_type == Common.FILE_TYPE.JPEG || file_type == Common.FILE_TYPE.PNG)) {
				// 画像ファイルの表示が許可されていない場合はjpeg, png ファイルのファイル名をすべて削除
				mFilestatus.remove(i);
			} else if (!isPreviewCheckOffice
					&& (file_type == Common.FILE_TYPE.WORD || file_type == Common.FILE_TYPE.EXCEL
							|| file_type == Common.FILE_TYPE.POWERPOINT)) {
				// OFFICE ファイルの表示が許可されていない場合はWORD, Excel, PowerPoint ファイルのファイル名をすべて削除
				mFilestatus.remove(i);
			}
		}
	}

	/**
	 * ファイルの検索（zipファイルもディレクトリと同様に扱う）
	 *
	 * @param path
	 *            検索対象となるディレクトリのパス
	 * @param cashDirectoryDirectoryPath
	 *            キャッシュが存在するディレクトリのパス
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	public void fileSearch5(final String path, final String cashDirectoryDirectoryPath) throws IOException {

		// スキャンファイルの取得
		File scanDirectory = new File(path);
		// Unlike fileSearch3, HEIC and HEIF files are never accepted here.
		File[] scanFiles = scanDirectory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {

				boolean isFileCheck = (new File(dir.getAbsolutePath() + File.separator + filename)).isFile();
				if (!isFileCheck) {
					return false;
				}

				switch (Common.checkFiletype(filename)) {
				case JPEG:
				case TIFF:
				case PDF:
				case PNG:
				case WORD:
				case EXCEL:
				case POWERPOINT:
					return true;
				default:
					return false;
				}
			}
		});

		// スキャンディレクトリの取得
		File[] scanDirectories = scanDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// A regular file ending in ".zip" in any case is listed with the directories. It
				// is matched and given a "DIR-" cache like a subdirectory; for example, an
				// unmatched "Pack.ZIP" gets "DIR-Pack.ZIP".
				return pathname.isDirectory() || pathname.isFile() && pathname.getName().toLowerCase().endsWith(".zip") || pathname.isDirectory();
			}
		});
		// A missing scan directory gives empty arrays and no new cache entries.
		if (scanDirectories == null) {
			scanDirectories = new File[0];
		}

		// キャッシュディレクトリの取得
		File cacheDirectory = new File(cashDirectoryDirectoryPath);
		File[] cashFiles = cacheDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() && !pathname.getName().startsWith("DIR-");
			}
		});
		if (cashFiles == null) {
			cashFiles = new File[0];
		}

		File[] cacheDirectories = cacheDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() && pathname.getName().startsWith("DIR-");
			}
		});

		// スキャンファイルの一意キーを生成
		List<String> fileList = new ArrayList<String>();
		for (File file : cashFiles) {
			fileList.add(file.getAbsolutePath());
		}

		// スキャンファイルの分解ループ
		for (File scanFile : scanFiles) {
			boolean flag = false;
			// キャッシュファイルの分解ループ
			for (File cashFile : cashFiles) {
				// キャッシュファイル名とスキャンファイル名の比較
				if (ScanFileUtil.getScandataFilenameFromCacheDirectory(cashFile).equals(scanFile.getName())) {
					// htmlファイルの存在チェックと更新日時の確認
					File YNGTFile = new File(ScanFileUtil.getHtmlFilepathFromCacheDirectory(cashFile));
					if (!YNGTFile.exists() || ScanFileUtil.isUpdateScandata(scanFile, cashFile)) {
						addFileList.add(cashFile.getAbsolutePath());
					}
					mFilestatus.add(getFileStatus(cashFile, scanFile));

					fileList.remove(cashFile.getAbsolutePath());
					flag = true;
					break;
				}
			}

			// キャッシュファイルの分解ループにおいてスキャンファイルがキャッシュファイルに存在しない場合
			if (!flag) {
				try {
					// New cache folders are created under the given cache-listing path, as in
					// fileSearch3.
					FileStatus status = getFileStatus(null, scanFile, cashDirectoryDirectoryPath);
					// 新規ファイルの取得
					mFilestatus.add(status);
					addFileList.add(status.path);
				} catch (IOException e) {
					addFailFileList.add(scanFile.getAbsolutePath());
				}
			}
		}
		// 追加されていないファイルは削除リストに追加する
		delFileList.addAll(fileList);

		// ディレクトリ一意キーを生成
		List<String> dirList = new ArrayList<String>();
		for (File file : cacheDirectories) {
			dirList.add(file.getAbsolutePath());
		}

		// スキャンディレクトリの分解ループ
		for (File scanDir : scanDirectories) {
			boolean flag = false;

			// キャッシュディレクトリの分解ループ
			for (File cacheDir : cacheDirectories) {
				// キャッシュディレクトリ名とスキャンディレクトリ名の比較
				if (ScanFileUtil.getScandataDirectoryNameFromCacheDirectory(cacheDir).equals(scanDir.getName())) {
					// 更新無し
					nowDirList.add(cacheDir.getAbsolutePath());
					dirList.remove(cacheDir.getAbsolutePath());
					flag = true;
					break;
				}
			}

			// キャッシュディレクトリの分解ループにおいてスキャンディレクトリがキャッシュディレクトリに存在しない場合
			if (!flag) {
				// 新規ディレクトリの追加
				String newPath = createCacheDirectoryDir(cashDirectoryDirectoryPath, scanDir);

				// 追加
				nowDirList.add(newPath);
				addDirList.add(newPath);
			}
		}
		// 追加されていないファイルは削除リストに追加する
		delDirList.addAll(dirList);

	}

	/**
	 * スキャンファイルのファイルステータスを取得
	 *
	 * @param cacheDirectory
	 *            キャッシュディレクトリ（nullの場合は新規作成）
	 * @param scanFile
	 *            スキャンファイル
	 * @return スキャンファイルのファイルステータス
	 * @throws IOException
	 *             操作に失敗した場合
	 */
	private FileStatus getFileStatus(File cacheDirectory, File scanFile) throws IOException {

		// スキャンデータの存在するディレクトリからキャッシュディレクトリがあるディレクトリを決定する
		String scandataPath = scanFile.getAbsolutePath();
		// Picks the root for a new cache folder from the start of the scan file's path. The
		// SD-card home is checked first, then the mail temp home, and anything else goes to the
		// internal root.
		String cacheDirPath;
		// The chosen root is used only when cacheDirectory is null. For an existing cache
		// directory it has no effect.
		if (scandataPath.startsWith(PathConstants.DIR_SDCARD_HOME)) {
			cacheDirPath = PathConstants.DIR_SCANDATA;
		} else if (scandataPath.startsWith(PathConstants.DIR_MAILTEMP_HOME)) {
			cacheDirPath = PathConstants.DIR_SCANDATA_MAILTEMP;
		} else {
			cacheDirPath = PathConstants.DIR_SCANDATA_INNER;
		}
		// ファイルステータス形に直す
		return getFileStatus(cacheDirectory, scanFile, cacheDirPath);
	}

	/**
	 * スキャンファイルのファイルステータスを取得
	 *
	 * @param cacheDirectory
	 *            キャッシュディレクトリ（nullの場合は新規作成）
	 * @param scanFile
	 *            スキャンファイル
	 * @param cacheDir
	 *            キャッシュディレクトリを作成するディレクトリ
	 * @return スキャンファイルのファイルステータス
	 * @throws IOException
	 *             キャッシュ作成に失敗した場合
	 */
	private FileStatus getFileStatus(File cacheDirectory, File scanFile, String cacheDir) throws IOException {
		// Builds one status entry. The path is the cache directory, the time is the number before
		// its first hyphen, and the size is the scan file's length in readable units.
		FileStatus status = new FileStatus();

		// キャッシュ一覧ディレクトリのFileオブジェクトが渡された場合はそれをそのまま設定
		String dirName = "";
		if (cacheDirectory == null) {
		    // Common.createFolder returns the path of the folder it made, and that path becomes
		    // both the status path and the source of the time.
		    dirName = Common.createFolder(scanFile.getAbsolutePath(), cacheDir);
		    cacheDirectory = new File(dirName);
		} else {
			dirName = cacheDirectory.getAbsolutePath();
		}

		// ステータスに設定
		status.path = dirName;

		final String name = cacheDirectory.getName();

		// 最初の-（ハイフン）の位置を取得して、それ以前の文字列を数値に変換して設定
		int count = cacheDirectory.getName().indexOf("-");
		// A name without a hyphen makes substring(0, -1) throw, and a non-numeric prefix throws
		// NumberFormatException. Both are runtime exceptions, so callers catching IOException do
		// not handle them.
		status.time = Long.valueOf(name.substring(0, count));

		// ファイルサイズを取得
		int ext = 0;
		// The size is divided by 1024 while it is above 1024. For example, 1536 bytes gives 1.5
		// with one step, shown as "1.5" plus the KB suffix. Exactly 1024 bytes stays in bytes.
		double scansize = scanFile.length();
		// キロバイト、メガバイト、ギガバイトの場合には、単位を変更
		while (scansize > 1024) {
			scansize /= 1024;
			ext++;
		}
		// Three or more divisions all get the GB suffix. String.format uses the default locale, so
		// the decimal mark may be a comma.
		switch (ext) {
		case 0:
			status.size = String.format("%.1f", scansize) + unit_byte;
			break;
		case 1:
			status.size = String.format("%.1f", scansize) + unit_kb;
			break;
		case 2:
			status.size = String.format("%.1f", scansize) + unit_mb;
			break;
		default:
			status.size = String.format("%.1f", scansize) + unit_gb;
			break;
		}
		return status;
	}

	/**
	 * ファイルの検索
	 */
	public void fileSearch() {

		// フォルダ指定
		File Dir = new File(mDirname);

		// Lists mDirname through FileSortUtil.listSortedFiles and adds a FileStatus for each cache
		// directory that has a readable name and an existing scan file. Entries are added in the
		// sorted order.
		File[] dirFiles = null;
		int _dirNum = 0;
		File dirFile = null;
		String _dirPath = "";
		String _dirName = "";
		FileStatus _status = null;
		double _scansize = 0;
		int _ext = 0;

		// フォルダ取得
		dirFiles = FileSortUtil.listSortedFiles(Dir);

		// The whole loop is inside this try. A null listing or a rethrown runtime exception
		// therefore ends the scan in the catches below, which log it, and entries already added
		// stay in mFilestatus.
		try {

			// フォルダ数ループ
			for (_dirNum = 0; _dirNum < dirFiles.length; _dirNum++) {

				// ファイル取得
				dirFile = dirFiles[_dirNum];

				// フォルダではない
				if (!(dirFile.isDirectory())) {
					continue;
				}
				// パスの取得・分割
				_dirPath = dirFile.getAbsolutePath();
				_dirName = dirFile.getName();
				// フォルダ名が正しくない場合チェックしない
				if (dirFile.getName().length() < 19) {
					continue;
				}
				// フォルダ名ログ
				Log.d("FILE", "PATH:" + _dirName);
				// ファイル情報を構造体に格納
				try {
					_status = new FileStatus();

					int _count = _dirName.indexOf("-");
					// The time is the number before the first hyphen, parsed as in the other
					// status builders.
					_status.time = Long.valueOf(_dirName.substring(0, _count));

					_count = _dirName.lastIndexOf("-");
					// The scan file name lies between the first and last hyphens, and the
					// extension follows the last hyphen. For example, "12345678901234-scan-pdf"
					// gives "scan.pdf" inside the directory.
					String filename = _dirName.substring(_dirName.indexOf("-") + 1, _count);
					String ext = _dirName.substring(_count + 1);
					_status.path = _dirPath + "/" + filename + "." + ext;

					File file = new File(_status.path);
					// If the scan file is missing, no entry is added at all. getFileStatus(String)
					// instead returns a status without a size in that case.
					if (!file.exists()) {
						continue;
					}
					_scansize = file.length();
					_ext = 0;

				} catch (NumberFormatException e) {
					// A directory whose prefix is not numeric is skipped; later entries are still listed.
					continue;
				} catch (RuntimeException e) {
					// Other runtime exceptions are rethrown and end the whole scan.
					throw e;
				} catch (Exception e) {
					// Checked exceptions skip only the current directory, and the scan goes on.
					continue;
				}

				// The unit is chosen the same way as in getFileStatus, by dividing by 1024 while
				// the value is above 1024.
				while (_scansize > 1024) {
					_scansize /= 1024;
					_ext++;
				}
				try {

					switch (_ext) {
					case 0:
						// Byte sizes use Double.toString, so 512 bytes shows as "512.0", while the
						// larger units use one decimal place from String.format.
						_status.size = Double.toString(_scansize) + unit_byte;
						break;
					case 1:
						_status.size = String.format("%.1f", _scansize) + unit_kb;
						break;
					case 2:
						_status.size = String.format("%.1f", _scansize) + unit_mb;
						break;
					default:
						_status.size = String.format("%.1f", _scansize) + unit_gb;
						break;
					}

					// The status is added only after its size is set, so every entry from this
					// method has all three fields filled.
					mFilestatus.add(_status);

				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					continue;
				}
			}

		} catch (NullPointerException e) {
			// Nullで取得された場合
			Log.d("FILE", Dir.getName() + " が有りません。");
		} catch (IllegalArgumentException e) {
			// 引数が不正
			Log.d("FILE EXCEPTION", e.getMessage());
		} catch (SecurityException e) {
			// 権限が有りません
			Log.d("FILE", Dir.getName() + " 検索権限が有りません。");
			Log.d("FILE EXCEPTION", e.getMessage());
		} catch (Exception e) {
			// 例外（その他想定外）
			Log.d("FILE EXCEPTION", e.getMessage());
		}
	}

	/**
	 * スキャンした全ファイル取得
	 *
	 * @param position
	 *            取得したいスキャンファイルの位置
	 * @return スキャンデータ（ファイルパス）
	 * @throws IndexOutOfBoundsException
	 *             ファイルサイズを超えた位置を指定した場合
	 */
	public String getFilePath2(int position) {

		// Only the upper bound is checked here. A negative position is passed on, and
		// ArrayList.get throws IndexOutOfBoundsException for it.
		if (position >= mFilestatus.size()) {
			throw new IndexOutOfBoundsException();
		}
		return mFilestatus.get(position).path;
	}

	/**
	 * スキャンした全ファイルのサイズ取得
	 *
	 * @return スキャンした全ファイルの数
	 */
	public int getListSize2() {
		// This count reflects the filters fileSearchFilter has applied, so callers should use it
		// with the positions given to the getters.
		return mFilestatus.size();
	}

	/**
	 * スキャンした全ファイルの日時取得
	 *
	 * @param position
	 *            日付を取得したいスキャンファイルの位置
	 * @return 日時
	 * @throws IndexOutOfBoundsException
	 *             ファイルサイズを超えた位置を指定した場合
	 */
	public long getFileTime(int position) {

		// The time is the numeric prefix of the cache directory name, not the file's modification
		// time.
		if (position >= mFilestatus.size()) {
			throw new IndexOutOfBoundsException();
		}
		return mFilestatus.get(position).time;
	}

	/**
	 * スキャンした全ファイルのファイルサイズ取得
	 *
	 * @param position
	 *            ファイルサイズを取得したいスキャンファイルの位置
	 * @return ファイルサイズ
	 * @throws IndexOutOfBoundsException
	 *             ファイルサイズを超えた位置を指定した場合
	 */
	public String getFileSize(int position) {

		// The size text may be null for an entry built by getFileStatus(String) when its scan file
		// was missing.
		if (position >= mFilestatus.size()) {
			throw new IndexOutOfBoundsException();
		}
		return mFilestatus.get(position).size;
	}

	/**
	 * 指定されたファイルを削除
	 *
	 * @param deleteList
	 *            削除するファイルのリスト
	 * @return 削除に失敗したファイルの位置（すべて成功した場合は -1）
	 */
	public int filesErase(ArrayList<String> deleteList) {
		// Stops at the first failure and returns its index. Earlier entries have already been
		// removed and later ones are not attempted; for example, a failure on the second of three
		// entries returns 1.
		int i = 0;
		for (i = 0; i < deleteList.size(); i++) {
			if (!fileErase(deleteList.get(i))) {
				return i;
			}
		}
		return ERASE_COMPLETE;
	}

	/**
	 * 指定されたファイルを削除
	 *
	 * @param file
	 *            削除するファイルのパス
	 * @return 成功ならtrue、失敗ならfalse
	 */
	public boolean fileErase(String file) {
		try {
			// Removes the directory that contains the given path, not just the file. For example,
			// "/x/123-a-pdf/a.pdf" deletes "/x/123-a-pdf" with everything in it. A path without
			// "/" makes substring throw, and that is not caught here.
			File targetFile = new File(file.substring(0, file.lastIndexOf("/")));
			delete(targetFile);

		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * 指定されたファイル、フォルダを削除する
	 *
	 * @param delDirectory
	 *            削除するファイル、フォルダのファイルパス
	 * @return 成功ならtrue、失敗ならfalse
	 */
	public boolean directoryErase(String delDirectory) {
		try {
			// A path that does not exist returns true, because delete treats it as already
			// removed.
			File targetFile = new File(delDirectory);
			delete(targetFile);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * スキャンデータファイルのステータスを取得する
	 *
	 * @param dirPath
	 *            ディレクトリパス
	 * @return ファイルステータス
	 */
	public FileStatus getFileStatus(final String dirPath) {
		// Returns null for a path that is not an existing directory or whose name is shorter than
		// 19 characters. A name that passes that check but has a non-numeric prefix throws
		// NumberFormatException instead.
		File dir = new File(dirPath);
		FileStatus status = new FileStatus();
		// 条件を満たしていない場合はnullを返す
		if (!dir.exists() || !dir.isDirectory() || dir.getName().length() < 19) {
			// The FileStatus created above is dropped in this case.
			return null;
		}
		final String dirName = dir.getName();
		final String absPath = dir.getAbsolutePath();
		int count = dirName.indexOf("-");
		status.time = Long.valueOf(dirName.substring(0, count));
		count = dirName.lastIndexOf("-");
		final String filename = dirName.substring(dirName.indexOf("-") + 1, count);
		final String ext = dirName.substring(count + 1);
		// The scan file path is put together inside the directory from the name parts between the
		// first and last hyphens.
		status.path = absPath + "/" + filename + "." + ext;

		File file = new File(status.path);
		if (!file.exists()) {
			// If the scan file is missing, the status comes back with path and time set but a null
			// size.
			return status;
		}
		// 容量セット
		int ext2 = 0;
		// Scaled the same way as in fileSearch. Bytes use Double.toString, and the other units use
		// one decimal place.
		double scansize = file.length();
		while (scansize > 1024) {
			scansize /= 1024;
			ext2++;
		}
		switch (ext2) {
		case 0:
			status.size = Double.toString(scansize) + unit_byte;
			break;
		case 1:
			status.size = String.format("%.1f", scansize) + unit_kb;
			break;
		case 2:
			status.size = String.format("%.1f", scansize) + unit_mb;
			break;
		default:
			status.size = String.format("%.1f", scansize) + unit_gb;
			break;
		}
		return status;
	}

	/**
	 * 保存されているスキャンデータをv1.1以降のデータ仕様に変換する
	 * ただし、キャッシュ一覧ディレクトリに加工する前のデータ構造となっているバージョン1.0以前のデータのみに有効
	 */
	public void convertVersion1_0to1_1() {

		// Moves each scan file out of its cache directory under DIR_SCANDATA into DIR_INNER_HOME,
		// using moveScanData, then makes the SD-card home directory if an SD card is present.
		int i = 0;
		File scandata_dir;// 旧スキャンデータ保存ディレクトリ
		File inner_dir; // 新スキャンデータ保存ディレクトリ
		File[] subfiles; // スキャンデータ一式配下に存在するディレクトリ、ファイル（ディレクトリが格納されていることを想定）

		// 旧スキャンデータ保存ディレクトリ
		scandata_dir = new File(PathConstants.DIR_SCANDATA);
		// 新スキャンデータ保存ディレクトリ
		File inner_home = new File(PathConstants.DIR_INNER_HOME);
		// 新スキャンデータ保存ディレクトリを作成
		inner_home.mkdir();
		// mkdir creates only the last path level, and its result is not checked. An existing
		// directory is simply reused.
		inner_dir = inner_home;

		// Every entry of the old directory is treated as a cache directory holding one scan file.
		subfiles = scandata_dir.listFiles();

		for (i = 0; i < subfiles.length; i++) {

			File getScanData;
			File getCacheDir;

			getCacheDir = subfiles[i];
			// The scan file path for each cache directory comes from
			// ScanFileUtil.getScandataCacheFilepathFromCacheDirectory.
			getScanData = new File(ScanFileUtil.getScandataCacheFilepathFromCacheDirectory(getCacheDir));

			moveScanData(getCacheDir, getScanData, inner_dir);// スキャン画像を新スキャンデータ保存ディレクトリに移動
		}

		// v1.1以降として、外部ストレージの設定を変更
		if (Common.isExistsSDCard()) {
			// Created only when Common.isExistsSDCard reports a card. The mkdir result is ignored
			// here too.
			File sdcard_home = new File(PathConstants.DIR_SDCARD_HOME);
			sdcard_home.mkdir();
		}

	}

	/**
	 * 単一のスキャン画像をデータを維持した状態で指定したディレクトリに移動する<br>
	 * 該当ディレクトリに同名ファイルが存在する場合、ファイル名とキャッシュディレクトリ名に連番を付与して処理する<br>
	 * ただし上限は99個までとする
	 *
	 * @param getCacheDir
	 *            スキャン対象のキャッシュファイル
	 * @param getScanData
	 *            スキャンデータファイル
	 * @param save_dir
	 *            スキャンファイルの移動先
	 */
	private void moveScanData(File getCacheDir, File getScanData, File save_dir) {
		// ファイルの取得
		if (!getScanData.exists()) {
			// When the plain path does not exist, the name produced by Common.fileNameEscape is
			// tried. If that also fails, the copy below throws and the method returns.
			getScanData = new File(Common.fileNameEscape(getScanData.getAbsolutePath()));
		}

		File savefile; // 新保存ファイル
		File cachefile; // 旧キャッシュファイル
		// The target keeps the scan file's name inside save_dir.
		savefile = new File(save_dir.getAbsolutePath() + File.separator + getScanData.getName());
		// On a name clash the file is saved as "name(i).ext" for the first free i from 1 to 99,
		// and its cache directory is renamed to match. If all 99 are taken, nothing is moved or
		// recorded.
		if (savefile.exists()) {
			// 同名ファイルが存在する場合、ファイル名に連番を付与して移動先に保存し、キャッシュディレクトリ名にも連番を付与して保存終了
			File newScanData;
			File newCacheDir;
			String newScanDataName;
			// For example, if "scan.pdf" and "scan(1).pdf" both exist, the file is saved as
			// "scan(2).pdf".
			for (int i = 1; i < 100; i++) {
				newScanDataName = getFilenameWithNumber(getScanData.getName(), i);
				newScanData = new File(save_dir.getAbsolutePath() + File.separator + newScanDataName);
				if (!newScanData.exists()) {
					// A JPEG is copied and the source kept; any other type is copied and then
					// deleted. A copy error ends the method before the cache directory is renamed.
					if (Common.checkFiletype(getScanData.getAbsolutePath()) == Common.FILE_TYPE.JPEG) {
						try {
							FileControl.fileCopy(getScanData, newScanData.getAbsolutePath());
						} catch (IOException e) {
							return;
						}
					} else {
						try {
							FileControl.fileCopyAndDelete(getScanData, newScanData.getAbsolutePath());
						} catch (IOException e) {
							return;
						}
					}

					// The cache directory gets the same number so it stays paired with the scan
					// file. The rename result is ignored; a copy error returns before this point.
					cachefile = new File(getCacheDir.getParent() + File.separator + getCacheDirnameWithNumber(getCacheDir.getName(), i));
					getCacheDir.renameTo(cachefile);

					// Records the new file's timestamp in the renamed cache directory.
					FileControl.createUpdatedateFile(newScanData, cachefile);

					break;
				}
			}
		} else {
			// ファイルが存在しない場合はそのまま保存する
			if (Common.checkFiletype(getScanData.getAbsolutePath()) == Common.FILE_TYPE.JPEG) {
				try {
					FileControl.fileCopy(getScanData, savefile.getAbsolutePath());
				} catch (IOException e) {
					return;
				}
			} else {
				try {
					FileControl.fileCopyAndDelete(getScanData, savefile.getAbsolutePath());
				} catch (IOException e) {
					return;
				}
			}
			// Without a clash the cache directory keeps its name, and the saved file's timestamp
			// is recorded there.
			FileControl.createUpdatedateFile(savefile, getCacheDir);
		}
	}

	/**
	 * ファイル名からファイルタイプを除去して返す
	 *
	 * @param filename
	 *            タイプを除去するファイル名
	 * @return 除去後のファイル名（除去する拡張子がない場合は空文字を返す）
	 */
	private String getFilenameWithoutExtention(String filename) {
		// lastIndexOf('.') must be greater than 0, so a name with no dot or only a leading dot
		// counts as having no extension and gives "".
		if (filename.lastIndexOf('.') > 0) {
			return filename.substring(0, filename.lastIndexOf('.'));
		} else {
			return "";
		}
	}

	/**
	 * ファイル名から拡張子を返す
	 *
	 * @param filename
	 *            拡張子を取得するファイル名
	 * @return 拡張子（存在しない場合は空文字を返す）
	 */
	private String getExtentionFromFilename(String filename) {
		// Uses the same rule, so this and getFilenameWithoutExtention always agree on where the
		// name is split.
		if (filename.lastIndexOf('.') > 0) {
			return filename.substring(filename.lastIndexOf('.') + 1);
		} else {
			return "";
		}
	}

	/**
	 * ファイル名[filename.filetype]の拡張子の前に(num)を加える<br>
	 * 例)文字列:test.jpg 文字番号：3 の場合、返される文字列は「：test(3).jpg」となる
	 *
	 * @param filename
	 *            元となるファイル名
	 * @param num
	 *            挿入する番号
	 * @return 変換後の文字列
	 */
	private String getFilenameWithNumber(String filename, int num) {
		String fileNameString;

		// For example, "scan.pdf" with 2 gives "scan(2).pdf", and "a.b.pdf" gives "a.b(2).pdf",
		// since only the last dot marks the extension.
		fileNameString = getFilenameWithoutExtention(filename) + "(" + num + ")" + "." + getExtentionFromFilename(filename);

		return fileNameString;
	}

	/**
	 * ディレクトリ名の最後の-（ハイフン）の前に(num)を加える<br>
	 * 例） dir文字列:aa-bb-cc-dd 文字番号：3 の場合、返される文字列は「:aa-bb-cc(3)-dd」となる
	 *
	 * @param dir
	 *            元となるディレクトリ名
	 * @param num
	 *            挿入する番号
	 * @return 変換後の文字列
	 */
	private String getCacheDirnameWithNumber(String dir, int num) {
		// The first and last hyphen-separated tokens are kept as they are. The middle tokens are
		// joined back with hyphens and the number goes after them, so "123-my-doc-pdf" with 2
		// gives "123-my-doc(2)-pdf".
		String[] tokens = dir.split("-");
		String category = tokens[1];
		for (int i = 2; i < tokens.length - 1; i++) {
			category = category + "-";
			category = category + tokens[i];
		}
		// A name with no hyphen yields a single token, and reading tokens[1] above then throws
		// ArrayIndexOutOfBoundsException.
		return tokens[0] + "-" + category + "(" + num + ")" + "-" + tokens[tokens.length - 1];
	}

	/**
	 * 内部クラス(FileStatus). ファイルの日時、パス及びサイズを
	 * 保持するクラスです。
	 */
	private class FileStatus {

		/**
		 * 日時
		 */
		private long time;

		/**
		 * パス
		 */
		private String path;

		/**
		 * ファイルサイズ
		 */
		private String size;
	}
}
