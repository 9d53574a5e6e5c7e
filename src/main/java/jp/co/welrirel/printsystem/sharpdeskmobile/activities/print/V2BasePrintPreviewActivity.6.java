package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.dialog.NfcConnectionDialogActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer.FilerActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail.MailAttachmentActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.wifidirect.WiFiDirectActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.SaveDomainData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.PrinterDataManager;

public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {

	protected boolean isFirstAddImage = false;

	/**
	 * A non-zero value counts as two-sided in the media type check.
	 */
	private int mPrintSide             = 0;

	private String mMediaType          = "DEFAULTMEDIATYPE";
	private String mBinding            = "LEFTEDGE";
	private int    mBindingTmp         = 0;
	/**
	 * "STAPLENO" and "NONE" are the no-staple and no-punch values compared against throughout this
	 * class.
	 */
	private String mStaple             = "STAPLENO";
	private int    mStapleTmp          = 0;
	private String mPunch              = "NONE";
	private int    mPunchTmp           = 0;

	private boolean mIsRetentionHold = false;
	private boolean mIsRetentionAuth = false;
	private String mRetentionPassword = "";

	private boolean mIsPrintRelease = false;

	private int mAllSheets = 0;
	protected String addPath;
	protected String printPreviewSessionKey;

	// API33以上でPhotoPickerを起動し結果を受け取るランチャー
	private ActivityResultLauncher<Intent> createGalleryLauncher;

	/**
    * メールの添付ファイルから追加をクリック
    */
    protected void onClickDetailAddImageMailAttachment() {
        Intent intent = new Intent(this, MailAttachmentActivity.class);
        intent.putExtra("ADDFILEPATH", addPath);
        intent.putExtra("PrintPreviewSessionKey", printPreviewSessionKey);
        // Each add source uses its own request code (9997 mail, 9998 file, 9999 gallery), so the
        // results can be told apart.
        startActivityForResult(intent, 9997);
    }


	/**
	 * ファイルから追加をクリック
	 */
	void onClickDetailAddImageFile() {
		// ボタンをクリック:ファイラー画面に遷移
		Intent intent = new Intent(this, FilerActivity.class);
		// Only the NFC file preview subclass passes type 11 to the filer; every other preview
		// passes 0.
		if (this instanceof V2NfcFilePrintPreviewActivity) {
			intent.putExtra("type", 11);
		} else {
			intent.putExtra("type", 0);
		}
        intent.putExtra("PrintPreviewSessionKey", printPreviewSessionKey);
        SharedPreferences sp = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
        // If the filer was last set to the SD card but the card is gone or its home folder is
        // missing, the flag is flipped back to internal memory. Because it was true, the flip
        // always stores false here.
        if (SaveDomainData.getIsFilerSdCardDirectory(sp) && (!Common.isExistsSDCard() || !(new File(PathConstants.DIR_SDCARD_HOME).exists()) ) ) {
            // SDカードが取り外された場合本体メモリに戻す
            SaveDomainData.setIsFilerSdCardDirectory(sp, !SaveDomainData.getIsFilerSdCardDirectory(sp));
        }
        // The flag is read again after the possible reset, so both folder extras below point to
        // the same storage.
        boolean isSdCard = SaveDomainData.getIsFilerSdCardDirectory(sp);
        intent.putExtra("realFilesDir", (isSdCard ? PathConstants.DIR_SDCARD_HOME :PathConstants.DIR_INNER_HOME ));
        intent.putExtra("cacheFilesDir", (isSdCard ? PathConstants.DIR_SCANDATA :PathConstants.DIR_SCANDATA_INNER));
		startActivityForResult(intent, 9998);
	}
	
	/**
	 * ギャラリーから追加をクリック
	 */
	void onClickDetailAddImageGallery() {
		// From API 33 (TIRAMISU) the system photo picker is used through the launcher. Older
		// versions fall back to ACTION_PICK with request code 9999.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// PhotoPicker用のIntentを作成
			Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
			intent.setType("image/*");
			// 本intentに対して処理をしてくれるActivityが今の環境上にあるかのチェック
			if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
				createGalleryLauncher.launch(intent);
			} else {
				Common.showSimpleAlertDialog(R.string.MSG_ALUBUM_ERR, this);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("image/*");

			// ギャラリーアプリの存在チェック
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
			if (resInfo.size() > 0) {
				startActivityForResult(intent, 9999);
			}else{
				Common.showSimpleAlertDialog(R.string.MSG_ALUBUM_ERR,this);
			}
		}
	}
	
	/**
	 * ギャラリー・PhotoPickerから戻った際の画像追加処理
	 * @param resultCode(PhotoPicker・ギャラリーアプリから返される結果コード)
	 * @param data(選択された画像の情報を持つintent)
	 */
	private void addRequestedImageFromGallery(int resultCode, Intent data) {
		// Only the first successful add from the preview picks how to reach the printer: NFC
		// first, then Wi-Fi Direct, otherwise the capabilities are fetched.
		if(resultCode == RESULT_OK) {
			onActivityResultDetailAddImageGallery(data);
			if(isFirstAddImage) {
				// プレビュー画面から遷移して正常に画像追加させた後にされる処理
				SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
				PrinterDataManager printerDataManager = new PrinterDataManager(sharedPreferences);
				if(printerDataManager.getSelectedPrinterIsPrintByNfc(sharedPreferences,Common.wifiSSIDName)) {
					// NFCダイアログ起動処理
					int menuSelect = 0;
					// The menu options are bit flags OR-ed together, so the dialog receives all
					// three at once.
					menuSelect = menuSelect|NfcConnectionDialogActivity.MENUSELECT_PRINT; // メニュー画面から印刷である事を指定
					menuSelect = menuSelect|NfcConnectionDialogActivity.MENUSELECT_NO_CHECK_DIALOG; // 確認ダイアログを出さないことを指定
					menuSelect = menuSelect|NfcConnectionDialogActivity.MENUSELECT_NEED_MFP; // MFP対応チェックをしてほしいことを指定

					Intent nfcIntent = new Intent(this, NfcConnectionDialogActivity.class);
					nfcIntent.putExtra(NfcConnectionDialogActivity.EXTRA_MENUSELECT, menuSelect); // 処理選択をExtraに渡す
					// The NFC and Wi-Fi Direct screens use request codes 9899 and 9991, kept
					// separate from the add-image codes.
					startActivityForResult(nfcIntent, 9899);
				} else if (printerDataManager.getSelectedPrinterIsPrintByWiFiDirect(sharedPreferences, Common.wifiSSIDName)) {
					// WiFiDirectレイアウト起動処理
					Intent wifiIntent = new Intent(this, WiFiDirectActivity.class);
					wifiIntent.putExtra("MENUTYPE", "printer");
					startActivityForResult(wifiIntent, 9991);
				} else {
					// 機種情報通信し取得する
					updatePrinterDataByMfpCapable();
				}
			}
			// Cleared on both paths so later additions neither restart the connection flow nor
			// close the screen.
			isFirstAddImage = false;
		} else {
			// Cancelling the very first image leaves nothing to preview, so the screen returns
			// RESULT_CANCELED and closes.
			if(isFirstAddImage) {
				// 最初の画像追加が取り消された場合は画面を閉じる
				setResult(RESULT_CANCELED, getIntent());
				finish();
			}
			isFirstAddImage = false;
		}
	}

	/**
	 * 後処理をクリック
	 */
	private void onClickDetailCompletion() {
		LayoutInflater layoutInflater = Common.getLayoutInflaterByVersion(this);
		View inflaterView = layoutInflater.inflate(R.layout.staple_dialog, null);
		final Button btnBinding = (Button) inflaterView.findViewById(R.id.stapledialog_binding);
		final Button btnStaple = (Button) inflaterView.findViewById(R.id.stapledialog_staple);
		final Button btnPunch = (Button) inflaterView.findViewById(R.id.stapledialog_punch);
		if (getIsStapleCapable()) {
			inflaterView.findViewById(R.id.stapledialog_staple_top).setVisibility(View.VISIBLE);
		} else {
			inflaterView.findViewById(R.id.stapledialog_staple_top).setVisibility(View.GONE);
		}
		if (getIsPunchCapable()) {
			inflaterView.findViewById(R.id.stapledialog_punch_top).setVisibility(View.VISIBLE);
		} else {
			inflaterView.findViewById(R.id.stapledialog_punch_top).setVisibility(View.GONE);
		}
		btnBinding.setText(getBindingDisplayValue());
		btnStaple.setText(getStapleDisplayValue());
		btnPunch.setText(getPunchDisplayValue());

		// The Tmp indexes hold picks while the dialog is open and are reloaded from the current
		// settings each time it opens. Cancel therefore leaves mBinding, mStaple and mPunch
		// unchanged.
		mBindingTmp = getBindingIndex();
		mStapleTmp = getStapleIndex();
		mPunchTmp = getPunchIndex();

		String[] binding_item_list = stringTableByBinding();
		String[] staple_item_list = stringTableByStaple();
		String[] punch_item_list = stringTableByPunch();

		// Binding can only be changed when there is more than one choice.
		btnBinding.setEnabled(binding_item_list.length > 1);
		btnStaple.setEnabled(isEnabledStaple());
		btnPunch.setEnabled(isEnabledPunch());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.preview_print_item18));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(inflaterView);
		builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Display indexes are mapped to PJL values by position. Each PJL table must have
				// the same order and length as its display table, or the wrong value is stored or
				// the lookup goes out of bounds.
				mBinding = stringTableByBindingPJL()[mBindingTmp];
				mStaple = stringTableByStaplePJL()[mStapleTmp];
				mPunch = stringTableByPunchPJL()[mPunchTmp];

				// "STAPLENO" and "NONE" mean no staple and no punch. The summary label is built
				// from these two values only, not from binding.
				if (("STAPLENO".equals(mStaple)) && ("NONE".equals(mPunch))) {
					((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_disabled));
				} else if (!("STAPLENO".equals(mStaple)) && ("NONE".equals(mPunch))) {
					((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple));
				} else if (("STAPLENO".equals(mStaple)) && !("NONE".equals(mPunch))) {
					((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_punch));
				} else {
					((TextView) findViewById(R.id.txtCompletion)).setText(getString(R.string.preview_print_completion_staple) + ", " +
																		  getString(R.string.preview_print_completion_punch));
				}
			}
		});
		builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
        dialog.setCanceledOnTouchOutside(false);
		Common.setWidthOfAlertDialog(dialog);

		btnBinding.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
					.setTitle(getText(R.string.preview_print_item18))
					.setSingleChoiceItems(binding_item_list, mBindingTmp, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							mBindingTmp = which;
							btnBinding.setText(binding_item_list[mBindingTmp]);
							// The picker closes right after a choice. The value is only applied
							// when the outer dialog's OK is pressed.
							dlg.cancel();
						}
					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					})
					.show()
                    .setCanceledOnTouchOutside(false);
			}
		});

		btnStaple.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
					.setTitle(getText(R.string.preview_print_item18))
					.setSingleChoiceItems(staple_item_list, mStapleTmp, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							mStapleTmp = which;
							btnStaple.setText(staple_item_list[mStapleTmp]);
							dlg.cancel();
						}
					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					})
					.show()
                    .setCanceledOnTouchOutside(false);
			}
		});

		btnPunch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(V2BasePrintPreviewActivity.this)
					.setTitle(getText(R.string.preview_print_item18))
					.setSingleChoiceItems(punch_item_list, mPunchTmp, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
							mPunchTmp = which;
							btnPunch.setText(punch_item_list[mPunchTmp]);
							dlg.cancel();
						}
					})
					.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dlg, int which) {
						}
					})
					.show()
                    .setCanceledOnTouchOutside(false);
			}
		});
	}

	/**
	 * 全シート設定をクリック
	 */
	private void onClickDetailAllSheets() {
		final String[] item_list = {
				getString(R.string.preview_print_allsheets_off),
				getString(R.string.preview_print_allsheets_on)
		};
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_menu_more)
			.setTitle(getText(R.string.preview_print_item17))
			.setSingleChoiceItems(item_list, mAllSheets, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
					// Index 0 is off and 1 is on, matching the order of item_list.
					mAllSheets = which;
					((TextView) findViewById(R.id.txtAllSheets)).setText(item_list[mAllSheets]);
					dlg.dismiss();
				}
			})
			.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
				}
			})
			.show()		
            .setCanceledOnTouchOutside(false);
	}

	/**
	 * プリントリリースをクリック
	 */
	private void onClickDetailPrintRelease() {
		LayoutInflater layoutInflater = Common.getLayoutInflaterByVersion(this);
		View inflaterView = layoutInflater.inflate(R.layout.printrelease_dialog, null);
		final CheckBox chkOnOff = (CheckBox) inflaterView.findViewById(R.id.printreleasedialog_onoff);
		chkOnOff.setChecked(mIsPrintRelease);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.preview_print_item16));
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setView(inflaterView);
		builder.setPositiveButton(R.string.ok_msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mIsPrintRelease = chkOnOff.isChecked();
				// プリントリリース有効時はリテンション設定を解除する
				if (mIsPrintRelease) {
					mIsRetentionHold = false;
					mIsRetentionAuth = false;
					mRetentionPassword = "";
				}
				updateUIByMfpCapable();
			}
		});
		builder.setNegativeButton(R.string.cancel_msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		final AlertDialog dialog = builder.create();
		dialog.show();
        dialog.setCanceledOnTouchOutside(false);
		Common.setWidthOfAlertDialog(dialog);
	}

	/**
	 * 用紙種類をクリック
	 */
	private void onClickDetailMediaType() {
		
		final String[] mediatype_item_list = stringTableByMediaType();
		// The current media type is preselected in the list.
		final int      mediatype_item_value = getMediaTypeIndex();
		
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_menu_more)
			.setTitle(getText(R.string.preview_print_item15))
			.setSingleChoiceItems(mediatype_item_list, mediatype_item_value, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
					// 両面非対応の用紙種類は、両面設定中は選択不可とする
					if( !isEnabledSideByMediaType( which ) && ( mPrintSide != 0 )){
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, V2BasePrintPreviewActivity.this);
						dlg.dismiss();
						return;
					}

					// 「ステープル」が"なし"以外の場合、使用不可とする
					if( !isEnabledStapleByMediaType( which ) && !"STAPLENO".equals( mStaple ) ){
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, V2BasePrintPreviewActivity.this);
						dlg.dismiss();
						return;
					}

					// 「穴あけ」が"なし"以外の場合、使用不可とする
					if( !isEnabledPunchByMediaType( which ) && !"NONE".equals( mPunch ) ){
						Common.showSimpleAlertDialog(R.string.MSG_REMOTESCAN_COMBINATION_ERROR, V2BasePrintPreviewActivity.this);
						dlg.dismiss();
						return;
					}

					// Stored only after every combination check has passed.
					mMediaType = stringTableByMediaTypePJL()[which];
					((TextView) findViewById(R.id.txtMediaType)).setText(mediatype_item_list[which]);
					
					// The new media type can change whether two-sided printing is allowed, so the
					// side controls are re-enabled or disabled to match.
					findViewById(R.id.PrintPreview4).setEnabled(isEnabledSide());
					findViewById(R.id.txtRyoumenKatamen).setEnabled(isEnabledSide());
					findViewById(R.id.txtPreviewItem4LowerArrow).setEnabled(isEnabledSide());
					
					dlg.dismiss();
				}
			})
			.setNegativeButton(getText(R.string.cancel_msg), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dlg, int which) {
				}
			})
			.show()
			.setCanceledOnTouchOutside(false);
	}

}
