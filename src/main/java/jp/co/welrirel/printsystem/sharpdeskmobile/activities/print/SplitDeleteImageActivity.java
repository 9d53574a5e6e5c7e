/*
 * Lets the user pick preview JPEGs to delete from the folder that holds a given HTML file, then
 * renumbers the remaining images and rebuilds that HTML. The HTML file comes from the intent data.
 * A worker thread lists the JPEGs in its folder into mPath and mChecked, which are parallel arrays
 * indexed by grid position, and then posts grid setup to the UI thread. Checkbox changes write
 * into mChecked. A confirmed delete runs on another worker that reports back through
 * progressResult, which the progress dialog's dismiss listener reads to choose the closing alert.
 * NFC is denied while either worker runs, and each exit path returns the HTML file URI or a
 * non-file URI to the caller.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.NFCAcceptedDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.CreateHtml;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

public class SplitDeleteImageActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/** エラーコード：成功 */
	private static final int ERR_CD_OK = 0;
	
	/** エラーコード：失敗 */
	private static final int ERR_CD_NG = -1;

	/**
	 * Created with the activity on the UI thread, so worker threads use it to run view work on the
	 * main looper.
	 */
	private final Handler mHandler = new Handler();
	private GridAddImageAdapter adapter;
	private GridView mGrid;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	/**
	 * Stays null until getFileInfo runs, which is why onClickDelete checks it before scanning.
	 */
	private boolean[] mChecked;
	private String[] mPath;
	/**
	 * Parsed from the intent data; its parent directory is the folder scanned for images and
	 * renumbered after deletes.
	 */
	private File mFilePath;
	
	/**
	 * Gives the anonymous Runnables a reference to the activity, because inside them `this` is the
	 * Runnable.
	 */
	private final Activity thisActivity = this;

	private int progressResult = 0; // 処理結果(0=正常／1以上=残りファイル数／-1=エラー)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deletegridlayout);
		// On failure getFilePath has already called finish(); the return stops onCreate from
		// building buttons for a null file.
		mFilePath = getFilePath(getIntent());
		if (null == mFilePath) {
			finish();
			return;
		}
		
		SharedPreferences outerPrefs = getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		
		ProfileData profile1 = new ProfileData(outerPrefs,getString(R.string.profilesearch1st));

		findViewById(R.id.ARRANGE_MULTI1).setOnClickListener(this);
		findViewById(R.id.ARRANGE_MULTI2).setOnClickListener(this);
		// When labels are hidden, both buttons get empty text and an explicit height of 50 pixels.
		if (profile1.getshowButtonName()) {
			((Button)findViewById(R.id.ARRANGE_MULTI1)).setText(R.string.multi_arrangefiler_item1);
			((Button)findViewById(R.id.ARRANGE_MULTI2)).setText(R.string.multi_arrangefiler_item2);
		} else {
			((Button)findViewById(R.id.ARRANGE_MULTI1)).setText("");
			((Button)findViewById(R.id.ARRANGE_MULTI2)).setText("");
			((Button)findViewById(R.id.ARRANGE_MULTI1)).setHeight(50);
			((Button)findViewById(R.id.ARRANGE_MULTI2)).setHeight(50);
		}

		// Returns at once; the grid is filled later when the worker posts back to mHandler.
		getFileInfoWait();

	}

	/**
	 * Shows a non-cancelable wait dialog, runs getFileInfo on a worker thread with NFC denied, and
	 * dismisses the dialog from that thread afterwards.
	 */
	private void getFileInfoWait() {
		@SuppressWarnings("deprecation")
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.MSG_WAITING));
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		
		new Thread(new Runnable() {
			public void run() {
				// 現在の状態がNFC接続禁止でなければ接続禁止にする
				boolean currentState = NFCAcceptedDialogActivity.isDenyNfc();
				if (!currentState) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}

				try {
					try {
						// A half-second pause before scanning; if the sleep is interrupted, the
						// scan simply starts early.
						Thread.sleep(500);
					} catch (InterruptedException e1) {
					}
					getFileInfo();
				} finally {
					// NFC接続禁止にしていた場合のみ許可に戻す
					if (!currentState) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}

				pDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Runs on the worker thread and fills mPath and mChecked before posting adapter creation, so
	 * the adapter never sees unset arrays.
	 */
	private void getFileInfo(){
		File daFile = mFilePath;
		File preViewImageFolder = daFile.getParentFile();
 		// setTitlePage posts its own UI work, which counts the image tags in this HTML file for
 		// the title.
 		setTitlePage(daFile);
		List<String> fileList = new ArrayList<String>();
		// Only names that Common.checkFiletype classifies as JPEG are kept, so the HTML file
		// itself is excluded.
		File[] files = preViewImageFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (Common.checkFiletype(name) == Common.FILE_TYPE.JPEG)
					return true;
				else
					return false;
			}
		});
		for (File ff : files) {
			fileList.add(ff.getAbsolutePath());
		}
		// Plain string order on full paths; with the three-digit padding used when renaming,
		// "preview_002.jpg" sorts before "preview_010.jpg".
		Collections.sort(fileList);
		
		mPath = new String[fileList.size()];
		// Java zero-fills the new array, so every image starts unchecked.
		mChecked = new boolean[fileList.size()];
		for(int i=0; i < fileList.size(); i++){
			mPath[i] = fileList.get(i);
		}
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				adapter = new GridAddImageAdapter(thisActivity);
				mGrid = (GridView) findViewById(R.id.grid);
				mGrid.setAdapter(adapter);
				mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Only the checkbox is toggled here; mChecked changes through the
						// onCheckedChanged callback that this triggers.
						CheckBox c = (CheckBox) view.findViewById(R.id.checkbox);
						if (mChecked[position]) {
							c.setChecked(false);
						} else {
							c.setChecked(true);
						}
					}
				});
			}
		});

	}

	/**
	 * Each cell inflates album_deletegrid and shows a checkbox bound to mChecked plus a thumbnail
	 * of mPath at the same position.
	 */
	public class GridAddImageAdapter extends BaseAdapter {
		public GridAddImageAdapter(Context c) {
			// Stores the context in the activity's mContext; getView casts it to
			// OnCheckedChangeListener, so it must be this activity.
			mContext = c;
		}

		@Override
		public int getCount() {
			return mPath.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.album_deletegrid, null);
			} else {
				view = convertView;
			}

			String fullPath = mPath[position];
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			checkBox.setVisibility(View.VISIBLE);
			checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) mContext);
			// The tag is replaced before setChecked, so on a recycled view any callback fired by
			// setChecked writes to the new position, and it writes the value already held there.
			checkBox.setTag(R.id.checked, String.valueOf(position));
			checkBox.setChecked(mChecked[position]);

			ImageView imageView = (ImageView) view.findViewById(R.id.rowicon);
			imageView.setTag(fullPath);

			// Each bind decodes the file again on the UI thread, sampled to about 200 by 200.
			Bitmap bmp = ConvertJpeg.getSampleSizeBitmap(fullPath, 200, 200);
			imageView.setImageBitmap(bmp);

			return view;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag holds the grid position as a string; a checkbox with no tag is ignored.
		String sPos = (String) buttonView.getTag(R.id.checked);
		if (sPos != null) {
			int pos = Integer.parseInt(sPos);
			mChecked[pos] = isChecked;
		}
	}

	/**
	 * ボタン押下時の動作
	 */
	@Override
	public void onClick(View v) {
		// ボタンの連打による不正動作を防ぐためviewを保持し、クリックを無効にする
		List<View> targetViews =  Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.ARRANGE_MULTI1,R.id.ARRANGE_MULTI2});
		// Common disables both buttons before the action and re-enables them after a delay, so
		// repeated taps cannot start a second action.
		onClickDetail(v);
		// 上記の処理から遅れて戻ってくる場合を考慮して、クリックの無効期間を延長
		Common.setClickableTrueDelay(targetViews);
	}
	private void onClickDetail(View v){
		switch (v.getId()) {
		case R.id.ARRANGE_MULTI1:
			onClickDelete();
			break;
		case R.id.ARRANGE_MULTI2:
			onClickComplete();
			break;
		default:
			break;
		}
	}
	/**
	 * Requires at least one checked image; otherwise it shows an alert and never opens the
	 * confirmation dialog.
	 */
	private void onClickDelete() {
		boolean isDel = false;
		// Null means the grid has not loaded yet, which counts as nothing checked.
		if (mChecked != null) {
			int count = mChecked.length;
			for (int i = 0; i < count; ++i) {
				if (mChecked[i]) {
					isDel = true;
					break;
				}
			}
		}
		if (!isDel) {
			Common.showSimpleAlertDialog(getString(R.string.MSG_DEL_REQUIRED), this);
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.MSG_PREVIEW_DELETE_CONFIRM);
		dialog.setCancelable(false);
		// OKボタン
		dialog.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onClickDeleteDetail();
			}
		});

		// CANCELボタン
		dialog.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.create();
		// The dialog returned by show() is the one on screen, so outside-touch cancelling is
		// turned off on it.
		AlertDialog alertDialog = dialog.show();
		alertDialog.setCanceledOnTouchOutside(false);

	}

	/**
	 * Shows a spinner, then a worker deletes the checked files, renumbers the rest and rewrites
	 * the HTML; dismissing the spinner triggers the closing alert.
	 */
	private void onClickDeleteDetail() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.MSG_DEL_DOING));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A value above zero means images remain, so the file URI is returned; zero means
				// the folder was removed; -1 reports an error but still returns the file URI.
				if (progressResult >= 0) {
					showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_COMPLETE), progressResult > 0 ? true : false);

				} else {
					showSimpleAlertDialogFinish(getString(R.string.MSG_DEL_ERR), true);
				}

			}
		});
		
		mProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				// 現在の状態がNFC接続禁止でなければ接続禁止にする
				boolean currentState = NFCAcceptedDialogActivity.isDenyNfc();
				if (!currentState) {
					NFCAcceptedDialogActivity.setDenyNfc(true);
				}

				try {
					ArrayList<String> checkList = new ArrayList<String>();
					ArrayList<String> checkNotList = new ArrayList<String>();
					
					for (int i=0; i < mChecked.length; i++){
						if(mChecked[i]){
							checkList.add(mPath[i]);
						} else {
							checkNotList.add(mPath[i]);
						}
					}
					
					// Survivor count is stored first; for example, 5 images with 2 checked gives
					// progressResult 3 and 2 paths to delete.
					progressResult = checkNotList.size();

					for (int i=0; i < checkList.size(); i++){
						File PreViewFile = new File(checkList.get(i));
						try {
							FileControl.delete(PreViewFile);
						} catch (Exception e){
							// The first failed delete stops the loop and skips renumbering and
							// HTML rebuilding.
							progressResult = ERR_CD_NG;
							break;
						}
					}

					if(progressResult >= ERR_CD_OK){
						// 完了
						ArrayList<String> savePathList = new ArrayList<String>();
						File fudaFile = mFilePath;
						File pppFolder = fudaFile.getParentFile();
						// Survivors are renamed in sorted order to consecutive names; for example,
						// keeping preview_001, preview_003 and preview_005 leaves 001 in place,
						// moves 003 to 002 and moves 005 to 003.
						for (int i=0; i < checkNotList.size(); i++){
							File PreViewFile = new File(checkNotList.get(i));
							String count = Integer.toString(i+1);
							// Left-pads with zeros to three digits, so 7 becomes "007".
							while (count.length() < 3) {
								count = "0" + count;
							}
							File savePreViewFile = new File(pppFolder,String.format("preview_%s.jpg",count));
							// A file that already has its target name (ignoring case) is not
							// moved.
							if (!PreViewFile.getName().equalsIgnoreCase(savePreViewFile.getName())){
								try{
									// A failed move is ignored, and the target path is still added
									// to the list passed to the HTML builder.
									FileControl.move(PreViewFile, savePreViewFile.getAbsolutePath());
								} catch(IOException e) {
								}
							} 
							savePathList.add(savePreViewFile.getAbsolutePath());
						}
						// With no survivors, the whole folder is deleted and progressResult is 0,
						// so the caller gets no file URI.
						if (savePathList.size() == 0){
							try {
								FileControl.delete(pppFolder);
							} catch (IOException e) {
							}
						} else {
							CreateHtml.createHtmlFileForSplit(fudaFile.getAbsolutePath(), savePathList);
						}
					}

				} finally {
					// NFC接続禁止にしていた場合のみ許可に戻す
					if (!currentState) {
						NFCAcceptedDialogActivity.setDenyNfc(false);
					}
				}
				// Runs after the NFC restore and fires the dismiss listener that reads
				// progressResult.
				mProgressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Returns RESULT_OK with the HTML file URI as data, whether or not anything was deleted.
	 */
	private void onClickComplete() {
		Intent intent = getIntent();
		setResult(RESULT_OK, intent);
		intent.setData(Uri.fromFile(mFilePath));
		finish();
	}

	/**
	 * タイトルバーにページ数を設定
	 * 
	 * @param file
	 */
	private void setTitlePage(final File file) {
		// Reads the HTML on the UI thread and counts occurrences of "<IMG " (case-sensitive) in
		// the joined lines; for example, three tags put 3 into title_page. A read error leaves the
		// title unchanged.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

					// htmlファイルから、書き換え前のコンテンツの枚数を取得する
					String line;
					StringBuilder b = new StringBuilder();
					while ((line = br.readLine()) != null) {
						b.append(line);
					}

					Pattern p = Pattern.compile("<IMG ");
					Matcher m = p.matcher(b.toString());
					int pos = 0;
					int count = 0;
					while (m.find(pos)) {
						++count;
						// Each search starts at the end of the previous match, so a match is never
						// counted twice.
						pos = m.end();
					}
					setTitle(String.format(getString(R.string.title_page), count));

				} catch (IOException e) {

				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * The intent data must parse as a java.net.URI; otherwise this finishes the activity and
	 * returns null. java.io.File accepts only an absolute file: URI here.
	 */
	private File getFilePath(Intent intent) {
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
		return new File(uriinfo);
	}

	/**
	 * シンプルなアラートダイアログを表示。
	 * アラートダイアログのOKボタンをタップすると親アクティビティにインテントを返す
	 *
	 * @param message
	 */
	private void showSimpleAlertDialogFinish(String message, boolean existFile) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				// True returns the HTML file URI; false sets a non-file http URI, so the caller
				// gets no file location.
				if (existFile) {
					intent.setData(Uri.fromFile(mFilePath));
				} else {
					intent.setData(Uri.parse("http://www.google.com/"));
				}
				finish();
			}
		});
		dialog.create();
		AlertDialog alertDialog = dialog.show();
		alertDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ハードウェアｷｰのバックボタン押下時
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The back key's down event is consumed, and its up event finishes with
			// RESULT_CANCELED and the HTML file URI.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// Intentに戻り値,呼び出し元画面を設定
				Intent intent = getIntent();
				setResult(RESULT_CANCELED, intent);
				intent.setData(Uri.fromFile(mFilePath));
				finish();
				return true;

			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	// menu button not displayed
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false from both menu callbacks keeps the options menu from showing.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

}
