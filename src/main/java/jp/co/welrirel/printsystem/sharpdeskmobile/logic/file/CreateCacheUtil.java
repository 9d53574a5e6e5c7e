/*
 * Builds or refreshes scan-data caches and prepares preview items and dialogs for them.
 * createCache decides per cache directory from ScanFileUtil's state. New or updated data is
 * rebuilt into a temp location and moved into place. HTML-only updates patch the HTML and mark the
 * metadata through CacheProperties. A deleted entry stops the batch unless it lies under the
 * scan-data temp path. The list overload runs these in order and stops at the first non-zero code,
 * and the preview setters append items to a named V2PrintPreviewSession.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewItem;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.V2PrintPreviewSession;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;

/**
 * スキャンキャッシュ作成用Util
 * 
 */
public class CreateCacheUtil {
	public static int resultCode;

	/**
	 * プレビューに渡すファイル情報を設定する
	 * 
	 * @param targetFile
	 *            プレビューするファイル(ファイルorディレクトリ)
	 */
	public static void setV2PrintPreviewItem(File targetFile, String session) {
		// プレビューの表示順にリストへ追加
		List<File> targetFileList = new ArrayList<File>();
		targetFileList.add(targetFile);
		setV2PrintPreviewItems(targetFileList,session);
	}

	/**
	 * プレビューに渡すファイル情報を設定する
	 * 
	 * @param targetFileList
	 *            プレビューするファイルのリスト(ファイルorディレクトリ混在可)
	 */
	public static void setV2PrintPreviewItems(List<File> targetFileList, String session) {
		List<V2PrintPreviewItem> targetItemList = V2PrintPreviewSession.getInstance(session).getItems();
		// Items are appended in list order without clearing those already in the session, so the
		// order of the input is the preview order.
		for (File targetFile : targetFileList) {
			// スキャンデータのキャッシュのディレクトパスを取得
			String strScandataPath = ScanFileUtil
					.getScandataFilepathFromCacheDirectory(targetFile);
			// プレビューアイテムを設定
			targetItemList.add(new V2PrintPreviewItem(
					targetFile.getAbsolutePath(), strScandataPath));
		}
	}

	/**
	 * キャッシュを作成する
	 * 
	 * @param cacheDirectoryFile
	 *            キャッシュ作成対象のdirs.xmlファイル
	 */
	public static int createCache(Context context, File cacheDirectoryFile) {
		ScanFileUtil.SCANDATA_STATE state = ScanFileUtil
				.getScandataState(cacheDirectoryFile);
		switch (state) {
		case NEW:
		case UPDATE: {
			// 対象スキャンデータのキャッシュをサーバからコピー
			int[] resultCode = new int[] { 0 };
			File scandataTempDir = new File(
					ScanFileUtil
							.getScandataFilepathFromCacheDirectory(cacheDirectoryFile));
			String fialepath = FileControl.createTemp(scandataTempDir, false,
					false, cacheDirectoryFile.getAbsolutePath(), context,
					resultCode, false, true);
			try {
				if (fialepath == null) {
					// A null path is turned into an IOException only to skip the move; the catch
					// swallows it and the method still returns 0.
					throw new IOException();
				} else {
					// The updated-date file is written only after the move call returns.
					FileControl.fileMove2(fialepath,
							cacheDirectoryFile.getParent());
					// 更新日時ファイル作成
					FileControl.createUpdatedateFile(scandataTempDir,
							cacheDirectoryFile);
				}
			} catch (IOException e) {
				// 失敗ダイアログは今のところ表示せず
			}
			break;
		}
		case UPDATE_HTML: {
			// HTMLファイルに限り回転機能が実装されていた場合は
			// メッセージ背景修正処理を非適応に修正します。
			String strHtmlFilepath = ScanFileUtil.getHtmlFilepathFromCacheDirectory(cacheDirectoryFile);

			// An unreadable HTML file counts as having no rotate function, so the background
			// rewrite is applied to it.
			if (!isRotateHtml(strHtmlFilepath)) {
				// メッセージ背景修正処理
				CreateHtml.replaceMessageHtmlForBackgroudWhite(strHtmlFilepath);
			}
			// 設定（メタデータ）を作り変えるだけ
			CacheProperties cacheProp = new CacheProperties(cacheDirectoryFile.getAbsolutePath());
			cacheProp.setV2_2_0CacheCreated(true);
			// save() also deletes the cache's encrypt-error and setting text files, after storing
			// their values in the XML.
			cacheProp.save();
			break;
		}
		case DELETE:
			//一時ファイルにある場合は処理中断しない
			if (!cacheDirectoryFile.getAbsolutePath().startsWith(PathConstants.DIR_SCANDATA_TEMP)) {
				return -1;
			}
			break;
		case NO_CHANGE:
			// 最新の状態
			// JPEG変換タスクが中断された可能性があるので、レンダリング途中のものがないかチェックする
			// ページjpegファイルがない場合
			if ("png".equalsIgnoreCase(cacheDirectoryFile.getPath().substring(cacheDirectoryFile.getPath().lastIndexOf("-")+1)) &&
				!new File(cacheDirectoryFile + "/" + ScanFileUtil.getFilenameFromCacheDirectory(cacheDirectoryFile) + ".jpg").exists()) {
				// 再レンダリングを行う
				int[] resultCode = new int[] { 0 };
				File scandataTempDir = new File(
						ScanFileUtil
								.getScandataFilepathFromCacheDirectory(cacheDirectoryFile));
				String fialepath = FileControl.createTemp(scandataTempDir, false,
						false, cacheDirectoryFile.getAbsolutePath(), context,
						resultCode, false, true);
				try {
					if (fialepath == null) {
						throw new IOException();
					} else {
						FileControl.fileMove2(fialepath,
								cacheDirectoryFile.getParent());
						// 更新日時ファイル作成
						FileControl.createUpdatedateFile(scandataTempDir,
								cacheDirectoryFile);
					}
				} catch (IOException e) {
					// 失敗は処理せず
				}
			}
			break;
		}
		return 0;
	}

	/**
	 * HTML回転処理判定 ・HTMLコード内に function rotate() を検出するか否かを判定します。
	 * 
	 * @param targetPath
	 *            指定HTMLファイルのパス
	 * @return 回転処理が含まれる場合は true を、それ以外の場合は false を返します。
	 */
	private static boolean isRotateHtml(String targetPath) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(targetPath)));
			String line;
			// Lines are joined without separators before matching, so the search sees the file as
			// one string.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			Pattern pattern = Pattern.compile("function rotate()");
			Matcher matcher = pattern.matcher(sb.toString());
			return matcher.find();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			// 問題にならないので error handling なし
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

	/**
	 * 複数個のキャッシュを作成する。
	 * 
	 * @param targetFileList
	 *            キャッシュ作成対象のdirs.xmlファイルのリスト
	 * @return 実行結果のステータス
	 */
	public static int createCache(Context context, List<File> targetFileList) {
		int resultCode = 0;
		// キャッシュを作成
		for (File cacheDirs : targetFileList) {
			// Processing stops at the first non-zero code, so later files are left untouched; an
			// empty list returns 0.
			resultCode = CreateCacheUtil.createCache(context, cacheDirs);
			if (resultCode != 0) {
				break;
			}
		}
		return resultCode;
	}

	/**
	 * 作成すべきスキャンデータがないダイアログを表示
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public static void showNoScanDataDialog(Context context) {
		Common.showSimpleAlertDialog(R.string.MSG_PREVIEW_ERR, context);
	}

	/**
	 * キャッシュ作成中の待ち状態ダイアログを作成する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 作成された待ち状態ダイアログ
	 */
	public static ProgressDialog createWaitProgressDialog(Context context) {
		// キャッシュ作成待ち状態にする
		ProgressDialog progDlg = new ProgressDialog(context);
		progDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDlg.setMessage(context.getString(R.string.MSG_WAITING));
		// Neither back nor an outside touch dismisses the dialog, so the caller must dismiss it
		// when the cache work ends; it is returned without being shown.
		progDlg.setCancelable(false);
		progDlg.setCanceledOnTouchOutside(false);
		return progDlg;
	}
}
