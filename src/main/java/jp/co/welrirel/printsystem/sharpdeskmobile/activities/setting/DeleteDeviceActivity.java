/*
 * Shows the registered devices as a checkable list that can be reordered by dragging, and deletes
 * the checked ones. reloadDeviceList reads parallel arrays (titles, addresses, icon flags, stored
 * indexes and auto-registration flags) from a PrinterDataManager built on the "SharpdeskM"
 * preferences, and DeviceListAdapter draws rows from them. DragListener moves entries within the
 * arrays while a drag runs and writes the new order to preferences when it ends. The delete button
 * asks for confirmation, deletes each checked row by its stored index and reloads. Between onStart
 * and onStop a broadcast receiver refreshes Common.wifiSSIDName, which the next reload uses to
 * pick row icons.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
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

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.view.SortableListView;

public class DeleteDeviceActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Row currently being dragged, which getView draws invisible; -1 means no drag is in progress
	 * and every row is drawn.
	 */
	private 	int			mDraggingPosition		= -1;
	/**
	 * Row where the current drag began; onStopDrag uses it to find the dragged device's stored
	 * index.
	 */
	private 	int			mFromDragPosition		= 0;

	/**
	 * Checkbox state per row, parallel to the device arrays; each reload replaces it with all
	 * false, and drags move its entries with the rows.
	 */
	private 	boolean[] mChecked;
	/**
	 * The device arrays are static, so every instance of this activity shares them; position i in
	 * each array describes the same row.
	 */
	private static String[] mDeviceTitle;
	private static String[] mDeviceIpaddress;
	private static boolean[] mDeviceIcon;
	private static boolean[] mDeviceAuto;
	/**
	 * Per-row stored index; adding one gives the number passed to PrinterDataManager.update and
	 * delete. Drags do not reorder it.
	 */
	private static int[] mDeviceIndex;
	private SortableListView mListView;

	private 	BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A Wi-Fi state change with an unknown state is ignored; any other Wi-Fi state,
			// connectivity or location-provider broadcast re-reads the SSID.
			if (action.equals((WifiManager.WIFI_STATE_CHANGED_ACTION))){
				if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_UNKNOWN){
					// 何もしない
				} else {
					wifiSettingResult();
				}
			} else {
				wifiSettingResult();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.deletedevice_select);
		setTitle(getString(R.string.settingmenue_devicesetting));

		findViewById(R.id.Device_MULTI1).setOnClickListener(this);
		findViewById(R.id.Device_MULTI2).setOnClickListener(this);

		// プロファイル情報からボタンに設定する名前を読み込むための情報を取り出す
		SharedPreferences sharedPreferences	= this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

		// プロファイルデータ生成
		ProfileData profile = new ProfileData(sharedPreferences, getString(R.string.profilesearch1st));

		// With button names off, both buttons get blank text and a fixed height of 50 pixels
		// instead of the label strings.
		if (profile.getshowButtonName()) {
			((Button) findViewById(R.id.Device_MULTI1)).setText(R.string.multi_deviceselect_item1);
			((Button) findViewById(R.id.Device_MULTI2)).setText(R.string.multi_deviceselect_item2);
		} else {
			((Button) findViewById(R.id.Device_MULTI1)).setText("");
			((Button) findViewById(R.id.Device_MULTI2)).setText("");
			((Button) findViewById(R.id.Device_MULTI1)).setHeight(50);
			((Button) findViewById(R.id.Device_MULTI2)).setHeight(50);
		}

		// The first load keeps the list at its top.
		reloadDeviceList(false);
	}

	/**
	 * Returning false here and in onPrepareOptionsMenu keeps the options menu from being shown.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Tapping a row flips its checkbox; the listener set in getView then stores the new state in
	 * mChecked[position].
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,	long id) {
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.sortcheckbox);
		if (mChecked[position] == true) {
			checkBox.setChecked(false);
		} else {
			checkBox.setChecked(true);
		}
	}

	/**
	 * Reads the activity's static arrays directly, and its count is the title count, so the other
	 * arrays must be at least that long.
	 */
	private class DeviceListAdapter extends BaseAdapter
	{
		private final LayoutInflater mInflater;
		private final PrinterDataManager printerDataManager;

		public DeviceListAdapter(Context context) {
			super();
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SharedPreferences sharedPreferences = DeleteDeviceActivity.this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
			this.printerDataManager = new PrinterDataManager(sharedPreferences);
		}

		public int		getCount()					{ return mDeviceTitle.length; }
		public long		getItemId(int position)		{ return position; }
		public String	getItem(int position)		{ return mDeviceTitle[position]; }

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			DeviceViewHolder holder;
			final View view;

			Log.i("LISTVIEW", "getView : " + Integer.toString(position));

			// The row layout is inflated only when no recycled view is given; its child views are
			// cached in the view's tag and reused.
			if (convertView == null) {
				holder = new DeviceViewHolder();
				convertView = mInflater.inflate(R.layout.deviceitem_list, null);
				holder.imageView = (ImageView)convertView.findViewById(R.id.icon);
				holder.textView  = (TextView) convertView.findViewById(R.id.text1);
				holder.ipAddress = (TextView) convertView.findViewById(R.id.text2);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.sortcheckbox);
				convertView.setTag(holder);
			} else {
				holder = (DeviceViewHolder)convertView.getTag();
			}
			view = convertView;

			// Each of the four icons matches a pair of flags: auto-registered or manual, and
			// whether mDeviceIcon marks the row as matching the Wi-Fi SSID.
			holder.textView.setText(mDeviceTitle[position]);
			holder.ipAddress.setText(mDeviceIpaddress[position]);
			// 自動登録の場合はWifiSSIDの情報を合致しているか判別しアイコンを設定する。
			// 手動登録の場合も同様に判別し手動登録用のアイコンを設定する。
			if (mDeviceAuto[position]) {
				// WifiSSIDが合致している場合
				if (mDeviceIcon[position]) {
					holder.imageView.setImageResource(R.drawable.printer_scanner_selected);
					// WifiSSIDが合致していない場合
				} else {
					holder.imageView.setImageResource(R.drawable.printer_scanner);
				}
				// 手動登録の場合
			} else {
				if (mDeviceIcon[position]) {
					holder.imageView.setImageResource(R.drawable.printer_scanner_manually_selected);
					// WifiSSIDが合致していない場合
				} else {
					holder.imageView.setImageResource(R.drawable.printer_scanner_manually);
				}
			}
			// A new listener is set on every bind, so a recycled checkbox writes to the row it now
			// shows. It is set before setChecked below, so that call also writes the same value
			// back into mChecked.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mChecked[position] = isChecked;
				}
			});
			// INVISIBLE rather than GONE keeps the row's space, leaving an empty slot where the
			// dragged item will land.
			if (position == mDraggingPosition){
				// ドラッグ中のアイテムは表示しない
				holder.imageView.setVisibility(View.INVISIBLE);
				holder.textView.setVisibility(View.INVISIBLE);
				holder.ipAddress.setVisibility(View.INVISIBLE);
				holder.checkBox.setVisibility(View.INVISIBLE);
			} else {
				holder.imageView.setVisibility(View.VISIBLE);
				holder.textView.setVisibility(View.VISIBLE);
				holder.ipAddress.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(mChecked[position]);
			}

			return view;
		}
	}


	// ドラッグされた時の処理
	private class DragListener extends SortableListView.DeviceDragListener
	{

		public DragListener()
		{
		}

		@Override
		// ドラッグされた時の処理
		public int onStartDrag(int position)
		{
			Log.i("LISTVIEW", "onStartDrag : " + Integer.toString(position));

			// ドラッグ終了時に使用するドラッグ元のポジションを記録
			mFromDragPosition = position;
			// 現在ドラッグ中のアイテムのポジションを記録
			mDraggingPosition = position;
			mListView.invalidateViews();	// 表示更新

			return position;
		}

		@Override
		// ドラッグ中の処理
		public int onDuringDrag(int fromPosition, int toPosition)
		{
			// ドラッグ中の処理はデータ操作のみ
			if( fromPosition < 0 || toPosition < 0 || fromPosition == toPosition)
				return fromPosition;
			// チェック情報・IPアドレス情報・アイコン情報・タイトル情報を移動させる
			if( fromPosition < toPosition)
			{
				// ドラッグ元のデータを保存
				String 	deviceTitle	= mDeviceTitle[fromPosition];
				String 	deviceSSID	= mDeviceIpaddress[fromPosition];
				boolean	deviceIcon	= mDeviceIcon[fromPosition];
				boolean chk = mChecked[fromPosition];
				// ドラッグ元からドラッグ先の間のデータを1つづつ上にずらす
				boolean deviceAuto = mDeviceAuto[fromPosition];
				// Copying from the low end upward means each slot is read before it is
				// overwritten; the downward branch below walks in the other direction for the same
				// reason.
				for( int i = fromPosition ; i < toPosition ; i++ ){
					mChecked[i] = mChecked[i+1];
					mDeviceIpaddress[i] = mDeviceIpaddress[i+1];
					mDeviceIcon[i] = mDeviceIcon[i+1];
					mDeviceAuto[i] = mDeviceAuto[i+1];
					mDeviceTitle[i] = mDeviceTitle[i+1];
				}
				mDeviceAuto[toPosition] = deviceAuto;
				// 保存しておいたデータをドラッグ先に登録
				mDeviceTitle[toPosition]	= deviceTitle;
				mDeviceIpaddress[toPosition]	= deviceSSID;
				mDeviceIcon[toPosition] = deviceIcon;
				mChecked[toPosition] = chk;

			} else if( fromPosition > toPosition){
				// ドラッグ元のデータを保存
				String 	deviceTitle	= mDeviceTitle[fromPosition];
				String 	deviceSSID	= mDeviceIpaddress[fromPosition];
				boolean	deviceIcon	= mDeviceIcon[fromPosition];
				boolean chk = mChecked[fromPosition];
				// ドラッグ先からドラッグ元の間のデータを1つづつ下にずらす
				boolean deviceAuto = mDeviceAuto[fromPosition];
				for( int i = fromPosition ; i > toPosition ; i-- ){
					mChecked[i] = mChecked[i-1];
					mDeviceIpaddress[i] = mDeviceIpaddress[i-1];
					mDeviceIcon[i] = mDeviceIcon[i-1];
					mDeviceAuto[i] = mDeviceAuto[i-1];
					mDeviceTitle[i] = mDeviceTitle[i-1];
				}
				mDeviceAuto[toPosition] = deviceAuto;
				// 保存しておいたデータをドラッグ先に登録
				mDeviceTitle[toPosition]	= deviceTitle;
				mDeviceIpaddress[toPosition]	= deviceSSID;
				mDeviceIcon[toPosition] = deviceIcon;
				mChecked[toPosition] = chk;
			}
			// ドラッグ中のアイテムは表示しないように指示
			mDraggingPosition = toPosition;
			mListView.invalidateViews();	// 表示更新

			return toPosition;
		}

		// ドラッグ終了時の処理
		@Override
		public boolean onStopDrag(int toPosition, int fromPosition)
		{
			// ドラッグ中のアイテムの表示再開
			mDraggingPosition = -1;
			mListView.invalidateViews();
			// Sharedpreferencesに値を保存
			SharedPreferences sharedPreferences	= DeleteDeviceActivity.this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
			PrinterDataManager printerDataManager= new PrinterDataManager(sharedPreferences);

			// mDeviceIndex has not moved during the drag, so both lookups use the order from
			// before it. Dragging row 0 to row 2 with indexes {0,1,2} calls update(1, 3).
			// Afterwards the indexes are reread, while the other arrays already hold the new
			// order.
			printerDataManager.update(sharedPreferences, mDeviceIndex[mFromDragPosition] + 1, mDeviceIndex[toPosition] + 1);
			mDeviceIndex = printerDataManager.getIndexListInclude();
			if (mDeviceIndex.length <= 0) {
				mDeviceIndex = new int[0];
			}
			return super.onStopDrag(toPosition, fromPosition);
		}
	}


	private class DeviceViewHolder {
		TextView textView;
		TextView ipAddress;
		ImageView imageView;
		CheckBox  checkBox;
	}

	/**
	 * Rebuilds every array from preferences, creates a fresh adapter, clears all checks and
	 * reattaches the drag and click listeners. With fScrollToBottom true it also scrolls to the
	 * last row.
	 */
	private void reloadDeviceList(boolean fScrollToBottom)
	{
		SharedPreferences sharedPreferences = this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		PrinterDataManager printerDataManager = new PrinterDataManager(sharedPreferences);

		mDeviceTitle = printerDataManager.getNameListInclude();
		if (mDeviceTitle.length <= 0) {
			mDeviceTitle = new String[0];
		}
		mDeviceIpaddress = printerDataManager.getIpaddressListInclude();
		if (mDeviceIpaddress.length <= 0) {
			mDeviceIpaddress = new String[0];
		}
		// Icon flags are computed from whatever SSID Common.wifiSSIDName holds at this moment.
		mDeviceIcon = printerDataManager.getIconListInclude(sharedPreferences,Common.wifiSSIDName);
		if (mDeviceIcon.length <= 0) {
			mDeviceIcon = new boolean[0];
		}
		mDeviceIndex = printerDataManager.getIndexListInclude();
		if (mDeviceIndex.length <= 0) {
			mDeviceIndex = new int[0];
		}

		// The auto flags are sized by the title count and filled by asking the manager for the
		// printer at each position.
		mDeviceAuto = new boolean[mDeviceTitle.length];
		for (int i = 0; i < mDeviceAuto.length; i++) {
			mDeviceAuto[i] = printerDataManager.getPrinterForIndexInclude(i).isAutoAddPrinter();
		}

		// リスト画面更新処理
		mListView = (SortableListView)findViewById(R.id.DeleteDevicelistView);

		DeviceListAdapter adapter = new DeviceListAdapter(this);

		mChecked = new boolean[mDeviceTitle.length];

		mListView.setDragListener(new DragListener());	// ドラッグで並び替え可能なリスト登録
		mListView.setSortable(true);	// ドラッグ有効
		mListView.setAdapter(adapter);					// adapterでUIとリンクさせる
		mListView.setOnItemClickListener(this);

		if(fScrollToBottom){
			//  アダプタを更新してUIとリンクし直しかつ表示位置を一番下にする
			onContentChanged();
			mListView.setSelection(mDeviceTitle.length);
		}
	}


	/**
	 * Both buttons are made unclickable while the handler runs, then handed to
	 * Common.setClickableTrueDelay so rapid repeated taps are not processed.
	 */
	@Override
	public void onClick(View view)
	{
		/* 連打防止 */
		List<View> disableButtons = Common.getViewsAndSetClickableFalse(this, new Integer[]{R.id.Device_MULTI1, R.id.Device_MULTI2});
		onClickDetail(view);
		Common.setClickableTrueDelay(disableButtons);
	}

	private void onClickDetail(View view)
	{
		// クリックイベント発生
		switch (view.getId())
		{

			// 選択されたデバイスの削除
			case R.id.Device_MULTI1:
				// Stops at the first checked row; only whether one exists matters here.
				int pos = 0;
				boolean sflag = false;
				// チェックを見て選択されているデバイスの判断
				if (mChecked != null) {
					int num = mChecked.length;
					for (; pos < num; pos++) {
						if (mChecked[pos]) {
							sflag = true;
							break;
						}
					}
				}

				// 未選択の場合はダイアログを表示して処理を抜ける
				if(!sflag) {
					// With nothing checked, an alert is shown and no dialog opens.
					Common.showSimpleAlertDialog(R.string.MSG_SETTING_DEL_REQUIRED,this);
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.MSG_DEL_MFP_CONFIRM));
				builder.setCancelable(false);
				builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// チェックされたアイテムをリストから削除
						SharedPreferences sharedPreferences	= getSharedPreferences("SharpdeskM", MODE_PRIVATE);
						PrinterDataManager printerDataManager= new PrinterDataManager(sharedPreferences);

						// Rows are walked from last to first, and each checked row's stored index
						// plus one is deleted.
						int deindex = mChecked.length-1;
						for(; 0<=deindex ; deindex--){
							if(mChecked[deindex]){
								printerDataManager.delete(sharedPreferences, mDeviceIndex[deindex] + 1);
							}
						}
						// 一覧表示を更新
						reloadDeviceList(false);
						Common.showSimpleAlertDialog(R.string.MSG_DEL_COMPLETE,DeleteDeviceActivity.this);
					}
				});
				builder.setNegativeButton(getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 何もしない
					}
				});

				// ダイアログ表示
				builder.create();
				AlertDialog dialog = builder.show();
				// setCancelable(false) stops the back key, and this also stops taps outside the
				// dialog, so it closes only through OK or Cancel.
				dialog.setCanceledOnTouchOutside(false);
				break;

			// 終了
			case R.id.Device_MULTI2:
				// Closes the screen with RESULT_OK and the intent it was started with.
				setResult(RESULT_OK, getIntent());
				finish();
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
			// Registration and unregistration are paired in onStart and onStop; any exception is
			// printed and the screen continues.
			registerReceiver(wifiStateReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			unregisterReceiver(wifiStateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * wifi設定結果判定処理
	 */
	private void wifiSettingResult() {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The SSID arrives through a callback and is stored in the shared Common.wifiSSIDName;
		// this screen's icons use it on the next reload.
		Common.getSsid(wifi, this, wifiSSIDName -> Common.wifiSSIDName = wifiSSIDName);
	}
}
