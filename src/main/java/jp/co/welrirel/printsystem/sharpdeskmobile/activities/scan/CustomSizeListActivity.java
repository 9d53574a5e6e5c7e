/*
 * Shows the stored custom scan sizes as a list where rows can be dragged to reorder, ticked and
 * deleted, or tapped to open CustomSizeListPropertyActivity for editing, with a separate button to
 * add a new size. reloadCustomSizeList reads the sizes from the "SharpdeskM" preferences through
 * CustomSizeDataManager into parallel arrays of titles, stored indexes, tick states and enabled
 * states. The adapter draws rows from those arrays, and the drag listener shifts them in place
 * before saving the new order. The list is rebuilt on creation, whenever the property screen
 * returns, and after a deletion, which also resets the saved and session original size if it
 * pointed at a removed custom size.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

/**
 * Item clicks on the list open an existing entry for editing, while clicks on the three buttons
 * are routed through onClick.
 */
public class CustomSizeListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/** 追加指定 **/
	private final static int CUSTOMSIZEADD_RETURN = 7000;
	/** 編集指定 **/
	private final static int CUSTOMSIZEMOD_RETURN = 7001;
	/**
	 * Row titles in display order; the drag listener rearranges this array in place during a drag.
	 */
	private static String[] mCustomSizeTitle ;
	/**
	 * Stored zero-based indexes of the entries in load order; they are passed to the data manager
	 * with 1 added, and they are not shifted during a drag.
	 */
	private static int[] mCustomSizeIndex;
	/**
	 * Tick state per row, always allocated with the same length as the title array; each reload
	 * replaces it, so every tick is cleared.
	 */
	private boolean[] mChecked;
	/**
	 * False for the row whose key equals the session's current original size, so that row's
	 * checkbox cannot be ticked for deletion; rows beyond the key list keep the default false.
	 */
	private boolean[] mEnabled;
	/** リストID **/
	private SortableListView mListView;
	/**
	 * Row currently being dragged, or -1 when no drag is active; getView hides that row's text and
	 * checkbox.
	 */
	private int mDraggingPosition = -1;
	/**
	 * Row where the current drag began, read again on drop to find the entry being moved.
	 */
	private int mFromDragPosition = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customsize_select);
		setTitle(getString(R.string.customsize_regist));

		findViewById(R.id.remotescanstart_customsizeregistnew).setOnClickListener(this);
		findViewById(R.id.remotescanstart_customsizedelete).setOnClickListener(this);
		findViewById(R.id.remotescanstart_customsizefinish).setOnClickListener(this);

		// 設定ファイル読み込み
		SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
		ProfileData profiledata = new ProfileData(preferences, getString(R.string.profilesearch1st));
		// With labels turned off, the buttons get empty text and a fixed height of 50 pixels
		// instead.
		if (profiledata.getshowButtonName()) {
			((Button)findViewById(R.id.remotescanstart_customsizeregistnew)).setText(R.string.customsize_registnew);
			((Button)findViewById(R.id.remotescanstart_customsizedelete)).setText(R.string.customsize_delete);
			((Button)findViewById(R.id.remotescanstart_customsizefinish)).setText(R.string.remotescanstart_finish);
		} else {
			((Button)findViewById(R.id.remotescanstart_customsizeregistnew)).setText("");
			((Button)findViewById(R.id.remotescanstart_customsizedelete)).setText("");
			((Button)findViewById(R.id.remotescanstart_customsizefinish)).setText("");
			((Button)findViewById(R.id.remotescanstart_customsizeregistnew)).setHeight(50);
			((Button)findViewById(R.id.remotescanstart_customsizedelete)).setHeight(50);
			((Button)findViewById(R.id.remotescanstart_customsizefinish)).setHeight(50);
		}

		// Passing false builds the list without scrolling it.
		reloadCustomSizeList(false);
	}

	/************************************************************************************************************
	 * Function Name : onCreateOptionsMenu
	 * Description : オプションメニュー作成
	 * Parameters : Menu:オプションメニュー
	 * Return value : 次の処理の継続
	 ************************************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/************************************************************************************************************
	 * Function Name : onPrepareOptionsMenu
	 * Description : オプションメニュー作成
	 * Parameters : Menu:オプションメニュー
	 * Return value : 次の処理の継続
	 ************************************************************************************************************/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/************************************************************************************************************
	 * Function Name : onItemClick
	 * Description : 項目クリック時の処理
	 * Parameters :
	 *			parent : Viewオブジェクト
	 *			view : View
	 *			position : 0～n
	 *			id : 行ID
	* Return value : なし
	************************************************************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row position goes to the property screen as "PROPERTY"; the add button sends
		// no such extra, which is how the two requests differ.
		Intent intentCustomSizeSetting = new Intent(this, CustomSizeListPropertyActivity.class);
		intentCustomSizeSetting.putExtra("PROPERTY", position);
		this.startActivityForResult(intentCustomSizeSetting, CUSTOMSIZEMOD_RETURN);
	}

	/************************************************************************************************************
	 * Function Name : reloadCustomSizeList
	 * Description : リスト再読み込み
	 * Parameters :
	 *			needUpdateSelection : 選択位置調整のフラグ
	* Return value : なし
	************************************************************************************************************/
	private void reloadCustomSizeList(boolean needUpdateSelection) {
		SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);

		CustomSizeDataManager customSizeDataManager = new CustomSizeDataManager(preferences);
		// 用紙サイズ
		mCustomSizeTitle = customSizeDataManager.getFormatNameList(preferences, this);
		// An empty result is swapped for another empty array; a null result would already throw on
		// the length check.
		if (mCustomSizeTitle.length <= 0) {
			mCustomSizeTitle = new String[0];
		}
		mCustomSizeIndex = customSizeDataManager.getIndexList();
		if (mCustomSizeIndex.length <= 0) {
			mCustomSizeIndex = new int[0];
		}

		Button registbtn = (Button)findViewById(R.id.remotescanstart_customsizeregistnew);
		// New sizes are capped at five, for example four titles leave the button enabled and five
		// disable it.
		registbtn.setEnabled(!(mCustomSizeTitle.length >= 5));

		mListView = (SortableListView)findViewById(R.id.CustomSizelistView);

		//リストアイテムとアダプタを関連付け
		MyCustomSizeListAdapter adapter = new MyCustomSizeListAdapter(this);

		// Fresh arrays are sized from the title count, so their length always matches getCount.
		mChecked = new boolean[mCustomSizeTitle.length];
		mEnabled = new boolean[mCustomSizeTitle.length];
		String[] keyList = customSizeDataManager.getKeyList(preferences);
		RemoteScanSession session = RemoteScanSession.getInstance();
		// Enabled state is matched to title rows by position only, so the key list must not be
		// longer than the title list or this loop overruns mEnabled.
		for (int i = 0; i < keyList.length; i++) {
			mEnabled[i] = !keyList[i].equals(session.getOriginalSize());
		}

		// The drag listener, sort mode and adapter are re-attached on every reload because each
		// reload creates a new adapter over the new arrays.
		mListView.setDragListener(new MyDragListener());
		mListView.setSortable(true);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		// When requested, the list is refreshed and scrolled to a position at the end of the
		// titles.
		if (needUpdateSelection) {
			onContentChanged();
			mListView.setSelection(mCustomSizeTitle.length);
		}
	}
	/************************************************************************************************************************
	 * Inner Class Name : MyDragListener
	 * 説明 : D&Dのイベントリスナ定義
	 ************************************************************************************************************************/
	private class MyDragListener extends SortableListView.DeviceDragListener {
		@Override
		public int onStartDrag(int viewIndex) {
			Log.i("LISTVIEW", "onStartDrag : " + Integer.toString(viewIndex));
			// The start position is kept for the save on drop, and marking the row as dragged
			// makes the next redraw show a blank gap there.
			mFromDragPosition = viewIndex;
			mDraggingPosition = viewIndex;
			mListView.invalidateViews();

			return viewIndex;
		}

		@Override
		public int onDuringDrag(int from, int to) {
			// Negative or unchanged positions leave the arrays untouched and report the row as
			// still at from.
			if ((from < 0) || (to < 0) || (from == to)) {
				return from;
			}

			String tmpLabel;
			// Moving down shifts the rows between from and to up by one and puts the dragged row
			// at to, for example from 1 to 3 turns A,B,C,D into A,C,D,B.
			if (from < to) {
				int count = from;
				tmpLabel = mCustomSizeTitle[from];
				boolean tmpChecked = mChecked[from];
				boolean tmpEnabled = mEnabled[from];
				while (count < to) {
					mChecked[count] = mChecked[count+1];
					mEnabled[count] = mEnabled[count+1];
					mCustomSizeTitle[count] = mCustomSizeTitle[count+1];
					count++;
				}
				mCustomSizeTitle[count] = tmpLabel;
				mChecked[count] = tmpChecked;
				mEnabled[count] = tmpEnabled;
			} else if (from > to) {
				int count = from;
				tmpLabel = mCustomSizeTitle[from];
				boolean tmpChecked = mChecked[from];
				boolean tmpEnabled = mEnabled[from];
				while (count > to) {
					mChecked[count] = mChecked[count-1];
					mEnabled[count] = mEnabled[count-1];
					mCustomSizeTitle[count] = mCustomSizeTitle[count-1];
					count--;
				}
				mCustomSizeTitle[count] = tmpLabel;
				mChecked[count] = tmpChecked;
				mEnabled[count] = tmpEnabled;
			}

			// The blank gap follows the dragged row to its new position, and the returned value
			// reports where it now sits.
			mDraggingPosition = to;
			mListView.invalidateViews();

			return to;
		}

		@Override
		public boolean onStopDrag(int from, int to) {
			// Clearing the drag marker makes every row visible again on the redraw.
			mDraggingPosition = -1;
			mListView.invalidateViews();

			SharedPreferences preferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
			CustomSizeDataManager customSizeDataManager = new CustomSizeDataManager(preferences);
			// Because mCustomSizeIndex still follows load order, the stored indexes at the drag
			// start and at from are looked up there and passed with 1 added, for example a start
			// of 0 and a from of 2 over indexes 0,1,2 gives update(prefs, 1, 3).
			customSizeDataManager.update(preferences, mCustomSizeIndex[mFromDragPosition] + 1, mCustomSizeIndex[from] + 1);
			// インデックス情報を再取得
			mCustomSizeIndex = customSizeDataManager.getIndexList();
			if (mCustomSizeIndex.length <= 0) {
				mCustomSizeIndex = new int[0];
			}

			return super.onStopDrag(from, to);
		}
	}

	/************************************************************************************************************
	 * Function Name : onActivityResult
	 * Description : アクティビティ復帰の処理
	 * Parameters :
	 *			requestCode : 復帰要求コード
	 *			resultCode : 復帰理由
	 *			data : 復帰データ
	 * Return value : なし
	 ************************************************************************************************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes reload the list whatever the result code, so a cancelled add or edit
		// also triggers a reload.
		if (requestCode == CUSTOMSIZEADD_RETURN) {
			// アダプタ再作成
			reloadCustomSizeList(false);
		} else if (requestCode == CUSTOMSIZEMOD_RETURN) {
			// アダプタ再作成
			reloadCustomSizeList(false);
		}
	}

	/************************************************************************************************************
	* Function Name : onClick
	* Description : ボタンをクリックした時の処理
	* Parameters : v View
	* Return value : なし
	************************************************************************************************************/
	@Override
	public void onClick(View v) {
		// All three buttons are made unclickable while the click is handled and become clickable
		// again after a delay set in Common, so a second tap cannot start another action straight
		// away.
		List<View> views = Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.remotescanstart_customsizedelete, R.id.remotescanstart_customsizefinish, R.id.remotescanstart_customsizeregistnew});
		onClickDetail(v);
		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(View v) {
		switch (v.getId()) {
			case R.id.remotescanstart_customsizedelete:
				// 選択されたｶｽﾀﾑｻｲｽﾞをﾁｪｯｸ
				boolean isCheck = false;
				// Deletion needs at least one ticked row; otherwise an alert is shown and the
				// switch ends without a confirmation dialog.
				if (mChecked != null) {
					for (boolean b : mChecked) {
						if (b == true) {
							isCheck = true;
							break;
						}
					}
				}
				// empty check
				if(!isCheck){
					// ｴﾗｰﾒｯｾｼﾞ表示
					Common.showSimpleAlertDialog(R.string.MSG_SETTING_DEL_CUSTOMSIZE_REQUIRED,this);
					break;
				}

				final Context context = this;
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setMessage(getString(R.string.MSG_DEL_CUSTOMSIZE_CONFIRM));
				// Together with setCanceledOnTouchOutside below, the confirmation can only be
				// closed with one of its two buttons.
				ad.setCancelable(false);
				// =============================================
				// ｶｽﾀﾑｻｲｽﾞ削除処理
				// =============================================
				ad.setPositiveButton(getString(R.string.ok_msg),
						new DialogInterface.OnClickListener(){
						//ＯＫボタンクリック処理
						public void onClick(DialogInterface dialog, int which){
							SharedPreferences prefs = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
							CustomSizeDataManager customSizeDataManager = new CustomSizeDataManager(prefs);
							// 項目削除
							for (int i = mChecked.length - 1; i >= 0; i--) {
								if (mChecked[i]) {
									customSizeDataManager.delete(prefs, mCustomSizeIndex[i] + 1);
								}
							}
							// An empty default matches none of the custom size keys, so nothing is
							// reset when no original size is saved.
							String currentName = prefs.getString("remotescan_originalSize", "");
							// 現在設定されているｶｽﾀﾑｻｲｽﾞが削除された場合、初期値に設定
							if ("CustomSize1".equals(currentName)
									|| "CustomSize2".equals(currentName)
									|| "CustomSize3".equals(currentName)
									|| "CustomSize4".equals(currentName)
									|| "CustomSize5".equals(currentName)) {
								// An index of -1 means the saved custom size no longer exists, so
								// the saved choice is removed.
								int index = customSizeDataManager.getCustomSizeIndexForKey(currentName);
								if (index == -1) {
									SharedPreferences.Editor editor = prefs.edit();
									editor.remove("remotescan_originalSize");
									editor.commit();
								}
							}
							RemoteScanSession session = RemoteScanSession.getInstance();
							// 現在設定されているｶｽﾀﾑｻｲｽﾞが削除された場合、初期値に設定
							if ("CustomSize1".equals(session.getOriginalSize())
									|| "CustomSize2".equals(session.getOriginalSize())
									|| "CustomSize3".equals(session.getOriginalSize())
									|| "CustomSize4".equals(session.getOriginalSize())
									|| "CustomSize5".equals(session.getOriginalSize())) {
								// When the session's custom size was deleted, the session falls
								// back to the first key in the iteration order of its capable
								// options map.
								int index = customSizeDataManager.getCustomSizeIndexForKey(session.getOriginalSize());
								if (index == -1) {
									for (String key : session.getOriginalSizeCapableOptions(CustomSizeListActivity.this).keySet()) {
										session.setOriginalSize(key);
										break;
									}
								}
							}
							// アダプタ更新
							reloadCustomSizeList(false);
							// 削除完了メッセージ表示
							Common.showSimpleAlertDialog(R.string.MSG_DEL_COMPLETE, CustomSizeListActivity.this);
						}
				});
				// =============================================
				// キャンセル処理
				// =============================================
				ad.setNegativeButton(getString(R.string.cancel_msg),
						new DialogInterface.OnClickListener(){
						//キャンセルボタンクリック処理
						public void onClick(DialogInterface dialog, int which){
						}
				});
				ad.create();
				ad.show().setCanceledOnTouchOutside(false);
				break;
			case R.id.remotescanstart_customsizefinish:
				// Finishing returns RESULT_OK with the same intent that started this screen.
				this.setResult(RESULT_OK, this.getIntent());
				this.finish();
				break;
			case R.id.remotescanstart_customsizeregistnew:
				// The add request carries no "PROPERTY" extra, and its return is told apart by
				// CUSTOMSIZEADD_RETURN.
				Intent intentCustomSizeSetting = new Intent(CustomSizeListActivity.this, CustomSizeListPropertyActivity.class);
				this.startActivityForResult(intentCustomSizeSetting, CUSTOMSIZEADD_RETURN);
				break;
			default:
				break;
		}
	}
	/***********************************************************************************************************************
	* Inner Class Name : MyCustomSizeListAdapter
	* 説明 : リスト複数行表示の際のアダプタクラス定義
	*			getCount : 行数の返却
	*			getItem : 行の内容返却
	*			getItemId : 行IDの返却
	*			getView : テキスト、チェックボックスプロパティ付与
	***********************************************************************************************************************/
	private class MyCustomSizeListAdapter extends BaseAdapter {
		/** 変数定義 **/
		private final LayoutInflater mInflater;
		/****************************************************************************************
		* Function Name :MyCustomSizeListAdapter
		* 説明:コンストラクタ
		* 引数 :
		*			context： コンテキスト参照
		****************************************************************************************/
		public MyCustomSizeListAdapter(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		/****************************************************************************************
		 * Function Name :getCount
		 * 説明:行数を返却する
		 ****************************************************************************************/
		@Override
		public int getCount() {
			// Reading the shared arrays at draw time lets the in-place drag shifts appear after
			// invalidateViews without rebuilding the adapter.
			return mCustomSizeTitle.length;
		}

		/****************************************************************************************
		 * Function Name :getItem
		 * 説明:行の内容を返却する
		 * 引数：position：行番号
		 ****************************************************************************************/
		@Override
		public String getItem(int position) {
			return mCustomSizeTitle[position];
		}

		/****************************************************************************************
		 * Function Name :getItemId
		 * 説明:行IDを返却する
		 * 引数：position：行番号
		 ****************************************************************************************/
		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change whenever rows are reordered.
			return position;
		}

		/****************************************************************************************
		 * Function Name :getView
		 * 説明:リストの各行ごとにテキスト及びチェックボックスを設定する
		 * 引数：
		 *			position：行番号
		 *			convertView：表示済みのもの
		 *			parent：親のページ
		 ****************************************************************************************/
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.i("LISTVIEW", "getView : " + Integer.toString(position));

			CustomSizeViewHolder holder;

			// Recycled rows reuse the view references stored in their tag instead of looking them
			// up again.
			if (convertView == null){
				holder = new CustomSizeViewHolder();
				convertView = mInflater.inflate(R.layout.customsizeitem_list, null);
				holder.textView = (TextView)convertView.findViewById(R.id.text1);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.sortcheckbox);
				convertView.setTag(holder);
			}else{
				holder = (CustomSizeViewHolder)convertView.getTag();
			}

			holder.textView.setText(mCustomSizeTitle[position]);
			// A new listener is bound to the current position before setChecked runs, so the
			// change that setChecked fires writes to this row's entry and not to the row the view
			// last showed.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mChecked[position] = isChecked;
				}
			});
			// The dragged row keeps its space but shows nothing, leaving a gap where it will drop;
			// its checkbox state is only re-applied once it is visible again.
			if (position == mDraggingPosition) {
				holder.textView.setVisibility(View.INVISIBLE);
				holder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				holder.textView.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(mChecked[position]);
				holder.checkBox.setEnabled(mEnabled[position]);
			}

			return convertView;
		}
	}
	/***********************************************************************************************************************
	 * Inner Class Name : CustomSizeViewHolder
	 * 説明:リスト各行のビュー参照を保持する
	 ***********************************************************************************************************************/
	private class CustomSizeViewHolder {
		/** 変数定義 **/
		// テキスト
		TextView textView;
		// チェックボックス
		CheckBox checkBox;
	}
}
