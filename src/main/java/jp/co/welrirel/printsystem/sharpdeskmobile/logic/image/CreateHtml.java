/*
 * Builds HTML preview pages as a table with one row per JPEG image, or one row holding a message,
 * between a shared header and footer. Both headers are built once into static strings; the
 * rotating one adds a script and four CSS classes that turn every image a quarter turn per call.
 * The display width for all rows comes from the first JPEG's pixel size so that it fits the
 * screen, and createHtmlFile maps the caller's status code to its return code. A separate method
 * rewrites an existing file, replacing each "white" with "black".
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;

/**
 * 
 * このクラスはHTMLファイルを生成するクラスです。<br>
 *
 */
public class CreateHtml {
	/** htmlヘッダー(回転なし) */
	private static final String STR_HTML_HEADER 
	= createHtmlHeader(false);
	
	/** htmlヘッダー(回転あり) */
	private static final String STR_HTML_HEADER_WITH_ROTATE 
	= createHtmlHeader(true);
	
	/** htmlボディー開始 */
	private static final String STR_HTML_BODY_START 
	= "<TR><TD align=center>";
	
	/** htmlボディー開始 */
	private static final String STR_HTML_BODY_START_ERR 
	= "<TR><TD align=left><Font Size=\"-1\" Color=\"black\">";
	
	/** htmlボディー終了 */
	private static final String STR_HTML_BODY_END 
	= "</TD></TR>";

	/** htmlボディー終了 */
	private static final String STR_HTML_BODY_END_ERR 
	= "</Font>" + STR_HTML_BODY_END;
	
	/** htmlフッター */
	private static final String STR_HTML_FOOTER 
	= "</TABLE></BODY></HTML>";
	
	/** imgタグ */
	private static final String STR_HTML_IMG 
	= "<IMG class=\"style1\" width = \"%s\" src=\"%s\" border=\"1\">";
	
	/** htmlヘッダー作成 引数が回転の場合回転用スクリプトを埋め込む 
	 * @param rotate 回転の有無
	 * @return 作成したヘッダー */
	private static String createHtmlHeader(boolean rotate) {
		// The viewport is pinned to the device size, and the header ends by opening a TABLE that
		// STR_HTML_FOOTER closes, so every body string must be whole TR rows.
		final StringBuilder str 
		= new StringBuilder(
				"<HTML><HEAD><meta name=\"viewport\"" 
			+ " content=\"width=device-width," 
			+ " height=device-height\">" 
			+ "<meta http-equiv=\"Content-Type\"" 
			+ " content=\"text/html; charset=UTF-8\">" 
			+ "<TITLE></TITLE>");
		
		if (rotate) {
			// Each rotate() call applies the next class in the cycle style2, style3, style4,
			// style1 (90, 180, 270, 0 degrees) to the first child of every TD, which is the IMG
			// that STR_HTML_IMG writes there. When i is 0 or 2 before the step, the image is
			// turning to 90 or 270 degrees, so the cell takes the image's height plus 20 as its
			// width and its width plus 20 as its height.
			str.append(
					"<script type=\"text/javascript\">"
				+ "var i = 0;"
			    + "function rotate() {"
			    + "var divs = document.getElementsByTagName(\"td\");"
			    + "for (j = 0; j < divs.length; j++) {"
			    + "var img = divs.item(j).childNodes.item(0);"
			    + "switch (i) {"
			    + "case 0:"
			    + "img.className = 'style2';"
			    + "break;"
			    + "case 1:"
			    + "img.className = 'style3';"
			    + "break;"
			    + "case 2:"
			    + "img.className = 'style4';"
			    + "break;"
			    + "case 3:"
			    + "img.className = 'style1';"
			    + "break;"
			    + "}"
			    + "var width = img.width;"
			    + "var height = img.height;"
			    + "if (i % 2 == 0) {"
			    + "width = img.height + 20;"
			    + "height = img.width + 20;"
			    + "}"
			    + "divs.item(j).style.width = width + 'px';"
			    + "divs.item(j).style.height = height + 'px';"
			    + "}"
			    + "switch (i) {"
			    + "case 0:"
			    + "i++;"
			    + "break;"
			    + "case 1:"
			    + "i++;"
			    + "break;"
			    + "case 2:"
			    + "i++;"
			    + "break;"
			    + "case 3:"
			    + "i = 0;"
			    + "break;"
			    + "}"
			    + "}"
			    + "//--></script>"
			    + "<style>"
			    + "<!--"
			    + ".style1 {"
			    + "-webkit-transform: rotate(0deg);"
			    + "}"
			    + ".style2 {"
			    + "-webkit-transform: rotate(90deg);"
			    + "}"
			    + ".style3 {"
			    + "-webkit-transform: rotate(180deg);"
			    + "}"
			    + ".style4 {"
			    + "-webkit-transform: rotate(270deg);"
			    + "}"
			    + "--></style>");
		}
		str.append("</HEAD><BODY><TABLE>");
		return str.toString();
	}
	
	/**
	 * createMessageHtml
	 * @param message 表示メッセージ表示用html 
	 * @return message html code
	 */
	public static String createMessageHtml(final String message) {
		// The message is inserted as is, so any markup it holds is rendered rather than shown as
		// text.
		return STR_HTML_HEADER
			+ STR_HTML_BODY_START_ERR
			+ message
			+ STR_HTML_BODY_END_ERR
			+ STR_HTML_FOOTER;
	}
	
	/**HTMLファイル生成.
	 * @param fileName 出力ファイル名
	 * @param htmlFileName HTMLファイル名
	 * @param mIsRotateDisp 回転表示を行うか
	 * @param jpgList jpgファイルリスト
	 * @param status ステータス
	 * @param mContext コンテキスト
	 * @param tempDir カレントディレクトリ
	 * @return エラー種別
	 */
	public static int createHtmlFile(
		final String fileName, 
		final String htmlFileName, 
		final boolean mIsRotateDisp, 
		ArrayList<String> jpgList, 
		final int status, 
		Context mContext,
		String tempDir) {
		// This value is returned only if the try block never reaches its end and no catch assigns
		// a value.
		int ret = -6;
		
		FileWriter fw= null;

		try {
			fw = new FileWriter(htmlFileName);
			final StringBuilder strBody = new StringBuilder(); 
			int result = 0;
			// In rotate mode the page holds a single row, and fileName is used directly as both
			// the size source and the img src.
			if(mIsRotateDisp) {
				fw.write(STR_HTML_HEADER_WITH_ROTATE);
				
				strBody.append(STR_HTML_BODY_START);
				strBody.append(String.format(
						STR_HTML_IMG, getWidthSize(fileName), fileName));
				strBody.append(STR_HTML_BODY_END);

			} else {
				// A positive status builds one row per JPEG in jpgList; here fileName is a
				// directory that holds those images.
				if (status > 0) {
					fw.write(STR_HTML_HEADER_WITH_ROTATE);
					strBody.append(createBody(fileName, jpgList, tempDir));
				} else {
					fw.write(STR_HTML_HEADER);
					
					// The -10 and -7 cases show the preview error and return the status itself;
					// the 0, -5, -3 and -2 cases show the same message but return 0.
					if (status == -10 || status == -7) {
						// エラーメッセージ表示(ステータスをそのまま返す)
						strBody.append(STR_HTML_BODY_START_ERR);
						strBody.append(mContext.getString(
								R.string.MSG_PREVIEW_ERR));
						strBody.append(STR_HTML_BODY_END_ERR);
						result = status;
					} else if (status == 0 
							|| status == -5 
							|| status == -3 
							|| status == -2) {
						// エラーメッセージ表示
						strBody.append(STR_HTML_BODY_START_ERR);
						strBody.append(
								mContext.getString(R.string.MSG_PREVIEW_ERR));
						strBody.append(STR_HTML_BODY_END_ERR);
					} else if (status == -6) {
						// -6 writes a header and footer with an empty body and returns -6.
						result = -6;
					} else {
						result = -9999;
					}
				}
			}
			// The body is assembled in memory first, so an exception from createBody leaves only
			// the header in the file.
			fw.write(strBody.toString());
			
			fw.write(STR_HTML_FOOTER);
			fw.close();

			// The result becomes the return value only after the footer is written and the file
			// closed.
			ret = result;
		} catch (SecurityException e) {
			// createBody turns a NullPointerException from thumbnail creation into a
			// SecurityException, so that case returns -6 as well.
			ret = -6;
		} catch (Exception e) {
			ret = -1;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (Exception e) {
				}
			}
		}
		
		return ret;
	}

	/**HTMLファイルに書き込むbody部分文字列作成.
	 * @param fileName 出力ファイル名
	 * @param jpgList jpgfileリスト
	 * @param tempDir カレントディレクトリ
	 * @return HTMLファイルボディー
	 */
	private static StringBuilder createBody(
		final String fileName, 
		ArrayList<String> jpgList, 
		final String tempDir) {
		// IOエラーは上位層でチェックするので例外は呼び出し側でcatch
		StringBuilder body = new StringBuilder();
		// Only the first JPEG is measured, and every row reuses its width.
		String strWidthSize = "";
		int count = 0;
		for (int i = 0; i < jpgList.size(); i++) {
			// The extension after the last dot is put after a fixed prefix and passed to
			// Common.checkFiletype; names with no dot are skipped.
			int separatorIndex = jpgList.get(i).lastIndexOf(".");
			String separatorCheckName = (separatorIndex != -1)
					? "xxxx" + jpgList.get(i).substring(separatorIndex) : "";
			if ((separatorIndex != -1) && (Common.checkFiletype(separatorCheckName) == Common.FILE_TYPE.JPEG)) {
				final File jpgFile = new File(jpgList.get(i));  
				if (count == 0) {
					strWidthSize = getWidthSize(fileName + "/" + jpgFile.getName());
					try {
						// サムネイル用の画像を作成しておく
						// (OOMが発生する場合があるのでtry～catchで回避 メインの処理は継続)
						PictureCtrl pictureCtrl = new PictureCtrl();
						Log.d("FILE", "--------" + fileName + "/" + jpgFile.getName() + "-------");
						// Thumbnail creation runs once, for the first JPEG only; an
						// OutOfMemoryError is ignored so that the rows are still written.
						pictureCtrl.setThumbnailPicPiece(fileName + "/" + jpgFile.getName(), tempDir);
					} catch (OutOfMemoryError e) {
					} catch (NullPointerException e) {
						throw new SecurityException();
					}
					count++;
				}
				body.append(STR_HTML_BODY_START);
				// The src is "./" plus the last segment of the file's URI, so "/tmp/p 1.jpg"
				// becomes "./p%201.jpg", which is relative to the HTML file's folder.
				body.append(String.format(STR_HTML_IMG, strWidthSize, 
						"./" + jpgFile.toURI().toString().
						substring(jpgFile.toURI().toString().
								lastIndexOf("/") + 1)));
				body.append(STR_HTML_BODY_END);
			}
		}
		return body;
	}
	
	/**HTML表示の背景色を白背景から黒背景に変更
	 * @param fileName HTMLファイル名
	 * @return 処理結果
	 */
	public static boolean replaceMessageHtmlForBackgroudWhite(final String fileName) {
		StringBuilder strBuf = new StringBuilder();
		FileWriter fw = null;
		BufferedReader br = null;
		try {
			String strBufData = "";
			String whiteLetter = "white";
			String blackLetter = "black";
			br = new BufferedReader(
				new InputStreamReader(new FileInputStream(fileName)));
			// readLine drops the line terminators, so the lines are joined with no separator and
			// the rewritten file is a single line.
			while ((strBufData = br.readLine()) != null) {
				strBuf.append(strBufData);
			}
			// Every occurrence of "white" is replaced, not only the one in the Font tag.
			final String strReplacedData = strBuf.toString()
				.replace(whiteLetter,blackLetter);
			// The file is reopened for writing only after the whole content has been read, because
			// opening it truncates the file.
			fw = new FileWriter(fileName);
			fw.write(strReplacedData);
			
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
	
	/**HTMLファイル生成.
	 * @param htmlFileName HTMLファイル名
	 * @param jpgList jpgfileリスト
	 * @return HTMLファイル生成結果
	 */
	public static int createHtmlFileForSplit(
			final String htmlFileName, 
			ArrayList<String> jpgList) {
		// 回転表示
		FileWriter fw = null;
		try {
			fw = new FileWriter(htmlFileName);
			
			// The same row layout as createBody is used, but with no thumbnail step, and the width
			// comes from each entry's own absolute path.
			fw.write(STR_HTML_HEADER_WITH_ROTATE);

			final StringBuilder strBody = 
				new StringBuilder(createBodyForSplit(jpgList));
			
			fw.write(strBody.toString());
			
			fw.write(STR_HTML_FOOTER);
		} catch (IOException e) {
			// Only an IOException is caught here; unchecked exceptions from building the body go
			// to the caller.
			return -1;
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				
			}
		}
		
		return 0;
	}
	
	/**HTMLファイルに書き込むbody部分文字列作成（画像分割用）.
	 * @param jpgList jpgfileリスト
	 * @return HTMLファイルボディー
	 */
	private static StringBuilder createBodyForSplit(
			ArrayList<String> jpgList) {
		// IOエラーは上位層でチェックするので例外は呼び出し側でcatch
		StringBuilder body = new StringBuilder();
		String strWidthSize = "";
		int countResFile = 0;
		for (int i = 0; i < jpgList.size(); i++) {
			int separatorIndex = jpgList.get(i).lastIndexOf(".");
			String separatorCheckName = (separatorIndex != -1)
					? "xxxx" + jpgList.get(i).substring(separatorIndex) : "";
			if ((separatorIndex != -1) && (Common.checkFiletype(separatorCheckName) == Common.FILE_TYPE.JPEG)) {
				final File jpgFile = new File(jpgList.get(i));
				if (countResFile == 0) {
					strWidthSize = getWidthSize(jpgFile.getAbsolutePath());
					countResFile++;
				}
				body.append(STR_HTML_BODY_START);
				body.append(String.format(STR_HTML_IMG, strWidthSize, 
						"./" + jpgFile.toURI().toString().
						substring(jpgFile.toURI().toString().
								lastIndexOf("/") + 1)));
				body.append(STR_HTML_BODY_END);
				
			}
		}
		return body;
	}
	
	/**画像表示幅取得.
	 * @param fileName 出力ファイル名
	 * @return 画面に収まるよう調整した画像の表示幅
	 */
	private static String getWidthSize(final String fileName) {
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in, and no bitmap is
		// allocated.
		BitmapFactory.decodeFile(fileName, options);
		final double imageWidth = options.outWidth;
		final double imageHeight = options.outHeight;
		double rate = 0;
		
		// The smaller of two ratios is used: the screen width over the image width, and the screen
		// height minus 175 over the image height. For a 1080x1920 screen and a 2000x3000 image
		// that gives min(0.54, 0.5817) = 0.54.
		if (((Common.heightDisp 
				- 75.0 
				- 100.0)
			/ imageHeight) >= (Common.widthDisp / imageWidth)) {
			rate = Common.widthDisp / imageWidth; 
		} else {
			rate = (Common.heightDisp 
				- 75.0 
				- 100.0) / imageHeight;
		}
		
		// The width is returned as a double string; in the example above it is "1080.0", which
		// goes straight into the width attribute.
		return String.valueOf(rate * imageWidth);
	}
	
	
}
