/*
 * Backs a list of print targets whose rows come from the parallel title and ipaddress arrays, and
 * keeps the user's chosen target in shared preferences per network SSID. Outside the US region row
 * 0 is NFC printing and row 1 is WiFi Direct printing; in the US region row 0 is WiFi Direct;
 * every later row maps to a printer held by PrinterDataManager. The fields selectedNfc,
 * selectedWiFiDirect and selectedPrinter hold the current choice, getView draws each row's radio
 * mark and icon from them, and a row's mark button updates them, saves the choice and calls
 * notifyDataSetChanged so every row is redrawn.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.SDMApplication;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

class DeviceSelectListView extends BaseAdapter {
	/**
	 * Indexed by the same position as title, so it must be at least as long as title, whose length
	 * sets the row count.
	 */
	private final String[] ipaddress;
	private final LayoutInflater inflater;
	private final String[] title;
	/**
	 * Last row drawn with a checked radio while WiFi Direct was not selected; the WiFi Direct
	 * notice dialog uses it to restore the earlier choice.
	 */
	private int prevSelectPos=0;
	private Activity mContext;
	private final PrinterDataManager printerDataManager;
	private PrinterData selectedPrinter;
	/**
	 * When both this and selectedWiFiDirect are false, the checked row is the printer whose id
	 * matches selectedPrinter.
	 */
	private boolean selectedNfc;
	private boolean selectedWiFiDirect;
	/**
	 * Read once here, so a capability change during the adapter's life is not picked up.
	 */
	private boolean isWifiDirectSupported;

	/**
	 * Loads the saved selection for clickedSsid from sp, and keeps the manager for later saves and
	 * printer lookups by index.
	 */
	public DeviceSelectListView(Activity context, String[] title, String[] ipaddress, SharedPreferences sp, String clickedSsid) {
		this.title = title;
		this.ipaddress = ipaddress;
		this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		this.printerDataManager = new PrinterDataManager(sp);
		this.selectedPrinter = printerDataManager.getSelectedPrinter(sp, clickedSsid);
		this.selectedNfc = printerDataManager.getSelectedPrinterIsPrintByNfc(sp, clickedSsid);
		this.selectedWiFiDirect = printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sp, clickedSsid);
		this.isWifiDirectSupported = Common.isWiFiDirectSupported(context);
	}

	@Override
	public int getCount() {
		return title.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Holds the row's child views, stored as the row's tag so recycled rows skip the findViewById
	 * calls.
	 */
	static public class ViewHolder {
		TextView deviceTitle;
		TextView deviceIPAddress;
		ImageView deviceIcon;
		Button deviceDefaultMarkBtn;
		RadioButton deviceDefaultMarkRadioBtn;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View view;
		final ViewHolder holder;
		// Only a fresh row is inflated; a recycled row keeps its previous row's state, which is
		// why every branch below resets checked state, visibility and single-line mode.
		if (convertView == null) {
			Log.i("LISTVIEW", "@getView() ******************************");
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.deviceselect_item_row, null);
			holder.deviceTitle = (TextView) convertView.findViewById(R.id.DeviceTitle);
			holder.deviceIPAddress = (TextView) convertView.findViewById(R.id.DeviceIPAddress);
			holder.deviceIcon = (ImageView) convertView.findViewById(R.id.DeviceIcon);
			holder.deviceDefaultMarkBtn = (Button) convertView.findViewById(R.id.DeviceDefaultMarkButton);
			holder.deviceDefaultMarkRadioBtn = (RadioButton) convertView.findViewById(R.id.DeviceDefaultMarkRadioButton);
			convertView.setTag(holder);
			view = convertView;
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		holder.deviceTitle.setText(title[position]);
		holder.deviceIPAddress.setText(ipaddress[position]);
		// Read on every call, so a change to the MFP auto-select setting shows at the next redraw.
		final SharedPreferences sharedPreferences = SDMApplication.getContext().getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);
		ProfileData profileData = new ProfileData(sharedPreferences,SDMApplication.getContext().getString(R.string.profilesearch1st));

		// Row 1 can disable the title below, so a recycled row must be re-enabled first.
		holder.deviceTitle.setEnabled(true);

		// WiFiDirect機能対象外の場合はWiFiDirect機能をOFFとする
		if(!isWifiDirectSupported && selectedWiFiDirect) {
			selectedNfc = true;
			selectedWiFiDirect = false;
			Common.getSsid((WifiManager) SDMApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE), mContext, (ssid -> {
				printerDataManager.setSelectedPrinterByOverNfc(sharedPreferences, ssid);
			}));
		}

		// Both fixed rows hide the icon and address and allow a multi-line title; their check
		// comes only from the matching flag.
		if (position == 0 && !Common.isUSRegion()) {
			// 先頭がNFCプリント
			if(selectedNfc) {
				holder.deviceDefaultMarkRadioBtn
						.setChecked(true);
			} else {
				holder.deviceDefaultMarkRadioBtn
						.setChecked(false);
			}
			holder.deviceIcon.setVisibility(View.GONE);
			holder.deviceIPAddress.setVisibility(View.GONE);
			holder.deviceTitle.setSingleLine(false);
		} else if(position == 0 && Common.isUSRegion()) {
			// 先頭がWiFiDirectプリント
			if(selectedWiFiDirect) {
				holder.deviceDefaultMarkRadioBtn
						.setChecked(true);
			} else {
				holder.deviceDefaultMarkRadioBtn
						.setChecked(false);
			}
			holder.deviceIcon.setVisibility(View.GONE);
			holder.deviceIPAddress.setVisibility(View.GONE);
			holder.deviceTitle.setSingleLine(false);
		} else if (position == 1 && !Common.isUSRegion()) {
			// 2番目がWiFiDirectプリント
			if(!isWifiDirectSupported){
				holder.deviceDefaultMarkRadioBtn.setChecked(false);
				holder.deviceTitle.setEnabled(false);
			} else if(selectedWiFiDirect) {
				holder.deviceDefaultMarkRadioBtn
						.setChecked(true);
			} else {
				holder.deviceDefaultMarkRadioBtn
						.setChecked(false);
			}
			holder.deviceDefaultMarkRadioBtn.setEnabled(false);
			holder.deviceDefaultMarkBtn.setOnClickListener(null);
			holder.deviceIcon.setVisibility(View.GONE);
			holder.deviceIPAddress.setVisibility(View.GONE);
			holder.deviceTitle.setSingleLine(false);
		} else {
			// Fixed rows come before the printers, so the index is shifted by their count: in the
			// US region position 1 is printer 0, elsewhere position 5 is printer 3.
			final PrinterData printerData;
			if (Common.isUSRegion()) {
				printerData = printerDataManager.getPrinterForIndexInclude(position - 1);
			} else {
				printerData = printerDataManager.getPrinterForIndexInclude(position - 2);
			}

			// Four icons: manually added or auto-added printer, each in a selected or unselected
			// form; a printer counts as selected only when neither the NFC nor the WiFi Direct
			// flag is set.
			if (!printerData.isAutoAddPrinter()) {
				if(!selectedWiFiDirect && !selectedNfc && selectedPrinter.getId().equals(printerData.getId())) {
					holder.deviceIcon.setImageResource(R.drawable.printer_scanner_manually_selected);
					holder.deviceDefaultMarkRadioBtn
							.setChecked(true);
				} else {
					holder.deviceIcon
							.setImageResource(R.drawable.printer_scanner_manually);
					holder.deviceDefaultMarkRadioBtn
							.setChecked(false);
				}
			} else {
				if(!selectedWiFiDirect && !selectedNfc && selectedPrinter.getId().equals(printerData.getId())) {
					holder.deviceIcon.setImageResource(R.drawable.printer_scanner_selected);
					holder.deviceDefaultMarkRadioBtn
							.setChecked(true);
				} else {
					holder.deviceIcon
							.setImageResource(R.drawable.printer_scanner);
					holder.deviceDefaultMarkRadioBtn
							.setChecked(false);
				}
			}
			holder.deviceIcon.setVisibility(View.VISIBLE);
			holder.deviceIPAddress.setVisibility(View.VISIBLE);
			holder.deviceTitle.setSingleLine(true);
		}
		// WiFi Direct rows are never recorded, so prevSelectPos stays on the NFC row or a printer
		// row.
		if(holder.deviceDefaultMarkRadioBtn.isChecked() && !selectedWiFiDirect) {
			prevSelectPos = position;
		}

		// With MFP auto-select on, the radio is disabled and the button listener cleared, so no
		// row can change the selection.
		boolean b = profileData.getisMfpAutoSelect();
		if (b) {
			holder.deviceDefaultMarkRadioBtn.setEnabled(false);
			holder.deviceDefaultMarkBtn.setOnClickListener(null);
		} else {
			holder.deviceDefaultMarkRadioBtn.setEnabled(true);
			final int itemPosition = position;
			holder.deviceDefaultMarkBtn
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The SSID is resolved first so the choice is saved under the current
							// network; which target is saved depends on the row clicked.
							Common.getSsid((WifiManager) SDMApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE), mContext, (ssid -> {
								if (itemPosition == 0 && !Common.isUSRegion()) {
									selectedNfc = true;
									selectedWiFiDirect = false;
									printerDataManager
											.setSelectedPrinterByOverNfc(
													sharedPreferences, ssid);
									// 先頭がWiFiDirectプリント
								} else if(itemPosition == 0 && Common.isUSRegion()) {
									// On a device without WiFi Direct support nothing changes
									// here; only the redraw at the end runs.
									if(isWifiDirectSupported) {
										// On this manufacturer the flags switch to WiFi Direct
										// only while the notice is shown and nothing is saved; the
										// dialog cannot be cancelled, so OK is the only way out.
										if("HUAWEI".equals(Build.MANUFACTURER)) {
											selectedNfc = false;
											selectedWiFiDirect = true;
											AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
											builder.setMessage(SDMApplication.getContext().getString(R.string.wifi_direct_not_support_msg));
											builder.setCancelable(false);
											builder.setPositiveButton(mContext.getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													// Row 0 means NFC was chosen before; any other value
													// clears both flags so the row matching
													// selectedPrinter shows as checked again.
													if (prevSelectPos == 0) {
														selectedNfc = true;
														selectedWiFiDirect = false;
													} else {
														selectedNfc = false;
														selectedWiFiDirect = false;
													}
													notifyDataSetChanged();
												}
											});
											builder.create();
											AlertDialog dialog = builder.show();
											dialog.setCanceledOnTouchOutside(false);
										} else {
											selectedNfc = false;
											selectedWiFiDirect = true;
											printerDataManager.setSelectedPrinterByOverWiFiDirect(sharedPreferences, ssid);
										}
									}
								} else if (itemPosition == 1 && !Common.isUSRegion()) {
									// Same handling as the US WiFi Direct row above, for row 1
									// outside the US region.
									if(isWifiDirectSupported) {
										if("HUAWEI".equals(Build.MANUFACTURER)) {
											selectedNfc = false;
											selectedWiFiDirect = true;
											AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
											builder.setMessage(SDMApplication.getContext().getString(R.string.wifi_direct_not_support_msg));
											builder.setCancelable(false);
											builder.setPositiveButton(mContext.getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													if (prevSelectPos == 0) {
														selectedNfc = true;
														selectedWiFiDirect = false;
													} else {
														selectedNfc = false;
														selectedWiFiDirect = false;
													}
													notifyDataSetChanged();
												}
											});
											builder.create();
											AlertDialog dialog = builder.show();
											dialog.setCanceledOnTouchOutside(false);
										} else {
											selectedNfc = false;
											selectedWiFiDirect = true;
											printerDataManager.setSelectedPrinterByOverWiFiDirect(sharedPreferences, ssid);
										}
									}
								} else {
									// Uses the same position offset as getView, so the saved id is
									// the one for the printer shown in the clicked row.
									selectedNfc = false;
									selectedWiFiDirect = false;

									if (Common.isUSRegion()) {
										selectedPrinter = printerDataManager.getPrinterForIndexInclude(itemPosition - 1);
									} else {
										selectedPrinter = printerDataManager.getPrinterForIndexInclude(itemPosition - 2);
									}

									printerDataManager
											.setSelectedPrinter(sharedPreferences, selectedPrinter.getId(), ssid);
								}
								// Runs for every branch, including straight after the notice
								// dialog opens, so rows briefly show the temporary WiFi Direct
								// choice until OK is pressed.
								notifyDataSetChanged();
							}));
						}
					});
		}
		return view;
	}
}
