/*
 * Shows details for the first preview page next to an HTML file, and builds preview titles.
 * setPreviewImageView shows a spinner and starts a worker with NFC denied; the worker posts view
 * work to mHandler that reads preview_001.jpg from the HTML file's folder. That work fills in the
 * image, file name, date and pixel size, or blanks them if the file is missing, and sets
 * isVertical. getUri and getFilePath turn intent data into a File, and createTitleString combines
 * the printer name with a page count.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;

/**
 * 印刷プレビュー用のActivity
 */
public class SplitPreviewActivity extends AppCompatActivity {
	private final Handler mHandler = new Handler();
	private ProgressDialog mProgressDialog;
	/**
	 * Becomes false only when the preview is wider than it is tall; a missing image resets it to
	 * true.
	 */
	boolean isVertical = true;
	/**
	 * 画面初期化
	 */

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Blocks on join until the worker ends, but the worker only posts view work to mHandler, so
	 * the views update when that handler's looper next runs.
	 */
	void setPreviewImageView(File htmlFile) {
		// ProgressDialogを生成する
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_WAITING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});

		final File htmlfile = htmlFile;

		mProgressDialog.show();

		final Runnable runnable = new Runnable() {
			public void run() {
				// 現在の状態がNFC接続禁止でなければ接続禁止にする
				boolean currentState = NFCAcceptedDialogActivity.isDenyNfc();
				if (!currentState) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}

				try {
					getPreviewImageExec(htmlfile);
				} finally {
					// NFC接続禁止にしていた場合のみ許可に戻す
					if (!currentState) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								NFCAcceptedDialogActivity.setDenyNfc(false);
							}
						});
					}
				}

				// Dismissed once the NFC restore is queued after the view work. This is skipped if
				// getPreviewImageExec throws.
				mProgressDialog.dismiss();
			}
		};

		Thread pThread = new Thread(runnable);
		pThread.start();

		try {
			// An interrupt ends the wait early and is ignored.
			pThread.join();

		} catch (InterruptedException e) {
		}

	}

	private void getPreviewImageExec(final File htmlfile){
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				// イメージビュー設定
				ImageView imageView = (ImageView) findViewById(R.id.image);

				String imagepath = null;
				File imagefile = null;
				if (htmlfile != null) {
					// Always the first page, named with the three-digit numbering used for split
					// previews.
					imagepath = htmlfile.getParent() + File.separator + "preview_001" + ".jpg";
					imagefile = new File(imagepath);
				}

				TextView fileText = (TextView) findViewById(R.id.filename_value);
				if (imagefile != null){
					fileText.setText(imagefile.getName());
				}

				// The existence check is needed because imagefile is built even when no such file
				// is on disk.
				if ((imagefile != null) && (imagefile.exists())) {
					Bitmap imageBitmap = loadImage(imagepath);
					imageView.setImageBitmap(imageBitmap);
				} else {
					imageView.setImageResource(R.drawable.icon_picture_blank);
				}

				if ((imagefile != null) && (imagefile.exists())) {
					// Date only, no time, taken from the file's last-modified time.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					Date lastDate = new Date(imagefile.lastModified());

					// 更新日時設定
					TextView dateText = (TextView) findViewById(R.id.date_value);
					String updateStr = sdf.format(lastDate);
					dateText.setText(updateStr);

					// 画像のサイズ
					TextView sizeText = (TextView) findViewById(R.id.size_value);
					BitmapFactory.Options options = new BitmapFactory.Options();
					// With inJustDecodeBounds set, only the width and height are read, not the
					// pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imagepath, options);
					String size = options.outWidth + "×" + options.outHeight;
					sizeText.setText(size);

					// For example, 1200×1600 or a square image gives true, and 1600×1200 gives
					// false.
					isVertical = (options.outWidth > options.outHeight ? false : true);
				} else {

					fileText.setText("");

					// 更新日時設定
					TextView dateText = (TextView) findViewById(R.id.date_value);
					dateText.setText("");

					// 画像のサイズ
					TextView sizeText = (TextView) findViewById(R.id.size_value);
					sizeText.setText("");

					isVertical = true;
				}

			}
		});

	}
	/**
	 * 画像ファイルから画像を読み込む
	 * 
	 * @param filepath
	 *            画像ファイルの場所
	 */
	private Bitmap loadImage(String filepath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);
		// The sample size comes from the larger of the width/200 and height/150 ratios plus one;
		// for example, 1600×1200 gives 8 and 8, so the sample size is 9. An image smaller than
		// 200×150 gets 1.
		int widthRatio = options.outWidth / 200;
		int heightRatio = options.outHeight / 150;

		int ratio = heightRatio > widthRatio ? heightRatio : widthRatio;
		ratio++;
		options.inJustDecodeBounds = false;
		options.inSampleSize = ratio;

		return BitmapFactory.decodeFile(filepath, options);
	}

	/**
	 * 表示対象のファイルパス取得
	 * 
	 * @param intent
	 * @return
	 */
	File getFilePath(Intent intent) {
		// Returns null when the intent has no usable URI or when File rejects it, for example
		// because it has a non-file scheme.
		URI uri = getUri(intent);
		if (uri == null){
			return null;
		}

		File returnFile = null;
		try{
			returnFile = new File(uri);
		} catch (Exception e){
			returnFile = null;
		}		
		return returnFile;
	}

	/**
	 * 表示対象のURI取得
	 * 
	 * @param intent
	 * @return
	 */
	URI getUri(Intent intent) {
		// Finishing does not stop this call; callers still receive null and must handle it.
		if (intent.getData() == null) {
			finish();
			return null;
		}

		Uri uri = intent.getData();
		URI uriinfo = null;
		try {
			uriinfo = new URI(uri.toString());
		} catch (URISyntaxException e) {
			finish();
			return null;
		}
		return uriinfo;
	}

	/**
	 * イベント取得
	 * 
	 * @param event
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// ハードウェアｷｰのバックボタン押下時
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back finishes with RESULT_CANCELED and no data; the down event is consumed so only
			// the up event acts.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// Intentに戻り値,呼び出し元画面を設定
				Intent intent = getIntent();
				setResult(RESULT_CANCELED, intent);
				finish();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	String createTitleString(PrinterData data, int count) {
		Object[] array = new Object[1];
		// The printer name is wrapped in double quotes before it is formatted into preview_print.
		array[0] = "\"" + data.getnameWithoutPrefix() + "\"";

		String title = String.format(getString(R.string.preview_print), array);
		return createTitleString(title, count);
	}

	private String createTitleString(String title, int count) {

		// A count of zero or less leaves the title without the bracketed page count; a count of 3
		// appends title_page formatted with 3 in parentheses.
		if(count <= 0){
			return title;
		}		
		// ページ数がある場合、括弧書きでページ数を表示する
		String str = title + " ("
				+ String.format(getString(R.string.title_page), count) + ")";
		return str;
	}

}
