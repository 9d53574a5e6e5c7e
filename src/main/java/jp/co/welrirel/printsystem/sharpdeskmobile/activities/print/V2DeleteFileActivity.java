/*
 * Lets the user reorder and delete the items of a print-preview session chosen by a key from the
 * intent. reloadFileList copies the session's items into two static parallel arrays of display
 * titles and cache directories, plus a check-state array, and binds them to a sortable list
 * through FileListAdapter. Dragging shifts all three arrays together and hides the row at the drag
 * position; on drop it tells the session to move the item. The delete button removes the checked
 * items from the session after confirmation and reloads. The other button returns RESULT_OK with
 * the incoming intent.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

public class V2DeleteFileActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/** リスト */
	private static String[] 	mFileTitle;
	/**
	 * Index i of mFileTitle, mCacheDirectory and mChecked always describes the same row; every
	 * drag step and reload keeps them the same length and order.
	 */
	private static String[] 	mCacheDirectory;
	/** リスト内項目状態 */
	private boolean[] 			mChecked;

	/** ListView */
	private SortableListView 	mListView;
	/** ドラッグ中の位置（ドラッグしていない場合は-1） */
	private int 				mDraggingPosition = -1;

	/**
	 * The position where the current drag began, passed to the session on drop.
	 */
	private int 				mFromDragPosition = 0;

	/**ファイル種別区分*/
	private int 				mId = 9;

	/**
	 * Stays null when the intent has no extras.
	 */
	private String 				mPrintPreviewSessionKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2deletefile_select);

		setTitle(getString(R.string.preview_arrenge_item1));

		final Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			// The type defaults to 9. Values 0 and 11 select storage-prefixed titles and 10
			// selects mail-prefixed titles; any other value shows only the file name.
			mId = extras.getInt("type", 9);
			mPrintPreviewSessionKey = extras.getString("PrintPreviewSessionKey");
		}

		findViewById(R.id.FILE_MULTI1).setOnClickListener(this);
		findViewById(R.id.FILE_MULTI2).setOnClickListener(this);

		// ボタンの表示制御
		final SharedPreferences sharedPtr = this.getSharedPreferences(
				"SharpdeskM", MODE_PRIVATE);

		final ProfileData tmpProfile = new ProfileData(sharedPtr, this.getString(R.string.profilesearch1st));

		// When names are hidden, both buttons lose their text and get a fixed height of 50
		// instead.
		if(tmpProfile.getshowButtonName()){
			((Button)findViewById(R.id.FILE_MULTI1)).setText(R.string.multi_arrangefiler_item1);
			((Button)findViewById(R.id.FILE_MULTI2)).setText(R.string.multi_arrangefiler_item2);
		}else{
			((Button)findViewById(R.id.FILE_MULTI1)).setText("");
			((Button)findViewById(R.id.FILE_MULTI2)).setText("");
			((Button)findViewById(R.id.FILE_MULTI1)).setHeight(50);
			((Button)findViewById(R.id.FILE_MULTI2)).setHeight(50);
		}
		reloadFileList(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false from both menu callbacks keeps this screen without an options menu.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * アイテム押下時の動作
	 *
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Tapping a row only flips its checkbox; the checkbox listener set in getView writes the
		// new state into mChecked, so a row tap and a checkbox tap update the same entry.
		CheckBox text = view.findViewById(R.id.sortcheckbox);

		if (mChecked[position]) {
			text.setChecked(false);
		} else {
			text.setChecked(true);
		}

	}

	/**
	 * Rebuilds every array from the session's current items, so it must run after any change to
	 * the session list.
	 */
	private void reloadFileList(boolean fromClicked) {
		final List<V2PrintPreviewItem> items =
				V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();

		mFileTitle = new String[items.size()];
		mCacheDirectory = new String[items.size()];
		for (int su = 0; su < mFileTitle.length; su++) {
			String filePath = items.get(su).getScandataFilepath();
			// ファイル種別区分に応じて表示名を作成
			if (mId == 0 || mId == 11) {
				String filePathPrefix;
				if(filePath.startsWith(PathConstants.DIR_SDCARD_HOME)){
					filePathPrefix = getString(R.string.filepathprefix_sdcard);
					// SDカードサブディレクトリを除去
					filePath = filePath.substring(PathConstants.DIR_SDCARD_HOME.length());
				} else {
					// Any path not under the SD card home takes the internal prefix and has the
					// length of DIR_INNER_HOME cut off.
					filePathPrefix = getString(R.string.filepathprefix_inner);
					// 内部ストレージサブディレクトリを除去
					filePath = filePath.substring(PathConstants.DIR_INNER_HOME.length());
				}
				// A remainder such as doc/a.pdf becomes /doc/a.pdf, so the title reads as the
				// prefix, a space, then a rooted path.
				if (!filePath.startsWith(File.separator)) {
					filePath = File.separator + filePath;
				}
				mFileTitle[su] = filePathPrefix + " " + filePath;
			} else if (mId == 10) {
				String filePathPrefix = getString(R.string.filepathprefix_mail);
				// メール作業ディレクトリを除去
				filePath = filePath.substring(PathConstants.DIR_MAILTEMP_HOME.length());
				if (!filePath.startsWith(File.separator)) {
					filePath = File.separator + filePath;
				}
				mFileTitle[su] = filePathPrefix + " " + filePath;
			} else {
				// For other types, only the last path segment is shown.
				File file = new File(filePath);
				filePath = file.getName();
				mFileTitle[su] = filePath;
			}

			mCacheDirectory[su] = items.get(su).getCacheDirectory();
		}

		mListView = (SortableListView) findViewById(R.id.DeleteFilelistView);
		final FileListAdapter adp = new FileListAdapter(this);
		// A fresh array clears every check mark on each reload, including the reload after a
		// deletion.
		mChecked = new boolean[mFileTitle.length];

		mListView.setDragListener(new DragListener(mPrintPreviewSessionKey));
		mListView.setSortable(true);

		mListView.setAdapter(adp);

		mListView.setOnItemClickListener(this);

		// Every call shown passes false; true would also scroll the list to its end.
		if (fromClicked) {
			this.onContentChanged();
			mListView.setSelection(mFileTitle.length);
		}
	}

	@Override
	public void onClick(final View view) {
		// 連打対策
		final List<View> viewList = Common.getViewsAndSetClickableFalse(this,
				new Integer[] {R.id.FILE_MULTI1, R.id.FILE_MULTI2});

		// The two buttons stay unclickable while the click is handled and are re-enabled after a
		// delay.
		onClickDetail(view);

		Common.setClickableTrueDelay(viewList);
	}

	/**
	 * アイテム選択用ボタン押下
	 *
	 * @param view
	 */
	private void onClickDetail(final View view) {
		switch (view.getId()) {
		case R.id.FILE_MULTI1:
			if (this.mChecked != null) {
				final int count = this.mChecked.length;
				// 選択されたアイテムが有るかチェック
				for (int su1 = 0; su1 < count; su1++) {
					// The loop only needs one checked entry. It shows a single confirm dialog and
					// returns, while finding none, or a null mChecked, falls through to the
					// selection-required alert.
					if (this.mChecked[su1]) {
						final AlertDialog.Builder build =
								new AlertDialog.Builder(this);
						build.setMessage(getString(R.string.MSG_DEL_FILE_CONFIRM));
						build.setCancelable(false);
						build.setPositiveButton(
								getString(R.string.ok_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which){
										final List<V2PrintPreviewItem> items =
												V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();
										// Removing from the highest index down keeps earlier
										// indices valid; with four items and 1 and 3 checked,
										// removing 3 then 1 leaves the original items 0 and 2.
										for (int su4 = V2DeleteFileActivity.this.mChecked.length
												- 1; su4 >= 0; su4--) {
											if (V2DeleteFileActivity.this.mChecked[su4]) {
												items.remove(su4);
											}
										}
										// Reloading rebuilds the titles from the shortened session
										// list and clears every check.
										reloadFileList(false);
										// 完了
										Common.showSimpleAlertDialog(
												R.string.MSG_DEL_COMPLETE,
												V2DeleteFileActivity.this);
									}
								});
						build.setNegativeButton(
								getString(R.string.cancel_msg),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which){
										// キャンセルする
									}
								});
						build.create();
						final AlertDialog alert = build.show();
						// Together with setCancelable(false), only OK or Cancel can close the
						// dialog.
						alert.setCanceledOnTouchOutside(false);
						return;
					}
				}
				// アイテムの選択が0件
			}
			Common.showSimpleAlertDialog(R.string.MSG_FILE_DEL_REQUIRED, this);

			break;
		case R.id.FILE_MULTI2:
			// The incoming intent is handed back unchanged as the result.
			this.setResult(RESULT_OK, this.getIntent());
			this.finish();

			break;
		default:
			break;
		}
	}

	private class FileListAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		public FileListAdapter(final Context context) {
			super();
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mFileTitle.length;
		}

		@Override
		public String getItem(int position) {
			return mFileTitle[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			FileViewHolder viewHolder = null;
			Log.i("LISTVIEW","getView : "+Integer.toString(position));

			// convertViewがnullの場合は、viewを新規作成する
			if (convertView == null) {
				viewHolder = new FileViewHolder();
				convertView = mInflater.inflate(R.layout.v2fileitem_list, null);

				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.icon);
				viewHolder.textView  = (TextView) convertView.findViewById(R.id.text1);
				viewHolder.checkBox  = (CheckBox) convertView.findViewById(R.id.sortcheckbox);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (FileViewHolder) convertView.getTag();
			}
			viewHolder.textView.setText(mFileTitle[position]);

			// The thumbnail and scan file paths are derived from the row's cache directory. The
			// thumbnail is decoded only if its file exists; otherwise an icon is chosen from the
			// scan file's type.
			final File cacheDirectory = new File(mCacheDirectory[position]);

			Bitmap bitmap = null;

			// キャッシュディレクトリからサムネイルファイルパスを取得
			final String scandataFilepath =
					ScanFileUtil.getScandataFilenameFromCacheDirectory(cacheDirectory);
			final String thumbnailFilepath =
					ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheDirectory);

			final File thumbnailFile = new File(thumbnailFilepath);
			if (thumbnailFile.exists()) {
				bitmap = new PictureCtrl().getThumbnailBMP(thumbnailFilepath);
			}

			if (bitmap != null) {
				viewHolder.imageView.setImageBitmap(bitmap);
			} else {
				final Common.FILE_TYPE category = Common.checkFiletype(scandataFilepath);

				Common.setFileIcon(viewHolder.imageView, category);
			}

			// The listener is replaced on every bind because rows are recycled; without this, a
			// reused checkbox would write into the check state of its old position.
			viewHolder.checkBox.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							V2DeleteFileActivity.this.mChecked[position] = isChecked;
						}
					});

			// 移動先を確認するための列を表示しない
			if (position == mDraggingPosition) {
				// Hiding the row at the drag position leaves a blank slot showing where the
				// dragged item will land.
				viewHolder.imageView.setVisibility(View.INVISIBLE);
				viewHolder.textView.setVisibility(View.INVISIBLE);
				viewHolder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.imageView.setVisibility(View.VISIBLE);
				viewHolder.textView.setVisibility(View.VISIBLE);
				viewHolder.checkBox.setVisibility(View.VISIBLE);

				viewHolder.checkBox.setChecked(V2DeleteFileActivity.this.mChecked[position]);
			}
			return convertView;
		}
	}

	private class FileViewHolder {
		ImageView imageView;
		TextView  textView;
		CheckBox  checkBox;
	}

	private class DragListener extends SortableListView.DeviceDragListener {

		private String mPrintPreviewSessionKey;

		public DragListener(String printPreviewSessionKey) {
			mPrintPreviewSessionKey = printPreviewSessionKey;
		}

		@Override
		public int onStartDrag(int position) {
			Log.i("LISTVIEW","onStartDrag : "+Integer.toString(position));
			// Records where the drag began for onStopDrag, and hides the picked row at once.
			mFromDragPosition = position;
			mDraggingPosition = position;
			mListView.invalidateViews();
			return position;
		}

		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			int temp = 0;
			boolean checkBoxState = false;
			String tempFileTitle = "";
			String tempCacheDirectory = "";

			// 移動元と移動先が同じ、または位置が無効の場合は何もしない
			if (positionFrom < 0 || positionTo < 0 || positionFrom == positionTo) {
				// Returning positionFrom keeps the item where it is.
				return positionFrom;
			}

			// Moving down shifts the rows in between up by one. For example, moving from 1 to 3 in
			// [A,B,C,D] saves B, moves C to 1 and D to 2, and puts B at 3, giving [A,C,D,B]. The
			// upward branch does the reverse: moving from 3 to 1 gives [A,D,B,C].
			if (positionFrom < positionTo) {

				// ボタンの情報を保持
				checkBoxState = mChecked[positionFrom];
				// 画像パスの情報を保持
				tempFileTitle = mFileTitle[positionFrom];
				tempCacheDirectory = mCacheDirectory[positionFrom];

				// 移動先への表示を行う
				for (temp = positionFrom; temp < positionTo; temp++) {
					// ボタンの情報を1つ下にずらす
					mChecked[temp] = mChecked[temp + 1];
					// 画像パスの情報を1つ下にずらす
					mCacheDirectory[temp] = mCacheDirectory[temp + 1];
					mFileTitle[temp] = mFileTitle[temp + 1];
				}

				// ボタン情報を更新
				mChecked[positionTo] = checkBoxState;
				// 画像情報を更新
				mFileTitle[positionTo] = tempFileTitle;
				mCacheDirectory[positionTo] = tempCacheDirectory;
			} else if (positionFrom > positionTo) {

				// ボタンの情報を保持
				checkBoxState = mChecked[positionFrom];
				// 画像パスの情報を保持
				tempFileTitle = mFileTitle[positionFrom];
				tempCacheDirectory = mCacheDirectory[positionFrom];

				// 移動先への表示を行う
				for (temp = positionFrom; temp > positionTo; temp--) {
					// ボタンの情報を1つ上にずらす
					mChecked[temp] = mChecked[temp - 1];
					// 画像パスの情報を1つ上にずらす
					mCacheDirectory[temp] = mCacheDirectory[temp - 1];
					mFileTitle[temp] = mFileTitle[temp - 1];
				}

				// ボタン情報を更新
				mChecked[positionTo] = checkBoxState;
				// 画像情報を更新
				mFileTitle[positionTo] = tempFileTitle;
				mCacheDirectory[positionTo] = tempCacheDirectory;
			}
			// The hidden slot follows the moved item, and positionTo is returned as the item's new
			// position.
			mDraggingPosition = positionTo;
			mListView.invalidateViews();
			return positionTo;
		}

		@Override
		public boolean onStopDrag(int positionFrom, int positionTo) {
			// Resetting to -1 makes every row visible again.
			mDraggingPosition = -1;
			mListView.invalidateViews();

			// The session receives the drag's start position and the positionFrom reported on
			// drop, so it is changed once per drag while the arrays changed on every step.
			V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).update(mFromDragPosition, positionFrom);

			return super.onStopDrag(positionFrom, positionTo);
		}
	}
}
