/*
 * Lets the user edit the remote scan session's exposure mode, exposure level, special mode and
 * document-correction (multi_crop) setting, then writes the choices back into the
 * RemoteScanSession singleton. setMapValueToUI copies the session's capable options into parallel
 * value and display-name arrays plus selected indexes. The two selection dialogs change only those
 * indexes and the views. onClickDetailFinish is the only place that writes to the session. When
 * multi_crop is checked, it also forces file, resolution, compression and OCR settings. Cancel and
 * the back key return RESULT_CANCELED without touching the session.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * スキャンのその他設定画面。
 */
public class OthersPropertyActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/** 濃度のインデックス */
	private int idxConcentration = -1;
	/** 白紙読み飛ばし・裏写り除去のインデックス */
	private int idxwhitepagetrim = -1;
	/** 濃度の表示文字列集合 */
	private String[] concentrationDisplayNames = null;
	/** 白紙読み飛ばし・裏写り除去の表示文字列集合 */
	private String[] whitepagetrimDisplayNames = null;
	/** 濃度の値集合 */
	private String[] concentrationValues = null;
	/** 白紙読み飛ばし・裏写り除去の値集合 */
	private String[] whitepagetrimValues = null;
	/** 文書補正が存在しているかどうか */
	private boolean existsMultiCrop = false;

	/**
	 * アクティビティ生成時に呼び出されます。
	 * @param savedInstanceState 保存された情報
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.othersproperty);
		setTitle(getString(R.string.remotescanstart_item8));

		findViewById(R.id.remotescanstart_otherscancel).setOnClickListener(this);
		findViewById(R.id.remotescanstart_othersfinish).setOnClickListener(this);
		
    	SharedPreferences sp = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
    	ProfileData pProfile = new ProfileData(sp, getString(R.string.profilesearch1st));
    	// The profile preference decides whether the cancel and finish buttons carry text labels;
    	// without labels their text is cleared and their height is set to 50.
    	if (pProfile.getshowButtonName()) {
	        ((Button)findViewById(R.id.remotescanstart_otherscancel)).setText(R.string.remotescanstart_cancel);
	        ((Button)findViewById(R.id.remotescanstart_othersfinish)).setText(R.string.remotescanstart_finish);
    	} else {
    		(	(Button)findViewById( R.id.remotescanstart_otherscancel)).setText("");
    		(	(Button)findViewById( R.id.remotescanstart_othersfinish)).setText("");
    		((Button)findViewById(R.id.remotescanstart_otherscancel)).setHeight(50);
    		((Button)findViewById(R.id.remotescanstart_othersfinish)).setHeight(50);
    	}

		findViewById(R.id.remotescanstart_concentration).setOnClickListener(this);
		findViewById(R.id.remotescanstart_whitepagetrim).setOnClickListener(this);
		((CheckBox)findViewById(R.id.remotescanstart_multicrop)).setOnCheckedChangeListener(this);
		// Runs after the checkbox listener is attached, so the setChecked call inside it also
		// drives onCheckedChanged when the checked state changes.
		setMapValueToUI();
	}

	/**
	 * SessionとUIの値を表示します。
	 */
	private void setMapValueToUI() {
		RemoteScanSession session = RemoteScanSession.getInstance();
		// Without current options the screen closes at once, so the arrays stay null and both
		// indexes stay -1.
		if (session.getOptions() == null) {
			// 現在設定されているオプションがない場合は前の画面へ戻る
			finish();
			return;
		}

		// 濃度
		Map<String, String> mapConcentration = session.getExposureModeCapableOptions(this);
		String mode = session.getExposureMode();

		// Each index i pairs concentrationValues[i] (the option key) with
		// concentrationDisplayNames[i], in the map's iteration order; if the session mode equals
		// the third key, idxConcentration becomes 2.
		concentrationDisplayNames = new String[mapConcentration.size()];
		concentrationValues = new String[mapConcentration.size()];
		int i = -1;
		for (Map.Entry<String, String> entry : mapConcentration.entrySet()) {
			i++;
			concentrationValues[i] = entry.getKey();
			concentrationDisplayNames[i] = entry.getValue();
			if (entry.getKey().equals(mode)) {
				idxConcentration = i;
			}
		}
		// When no key matches the session mode, the first entry is preselected; this expects the
		// map to hold at least one entry.
		if (idxConcentration == -1) {
			idxConcentration = 0;
		}
		((Button)findViewById(R.id.remotescanstart_concentration)).setText(concentrationDisplayNames[idxConcentration]);

		// 白紙読み飛ばし・裏写り除去
		Map<String, String> mapWhitePageTrim = session.getOptions().getSpecialModeOption().getCapableOptions();
		// multi_crop is shown as a separate checkbox rather than as a choice in the special-mode
		// dialog, so it is taken out of this list and only remembered in existsMultiCrop.
		if (mapWhitePageTrim.containsKey("multi_crop")) {
			existsMultiCrop = true; // 余分な文書補正を削除しておく
			mapWhitePageTrim.remove("multi_crop");
		}
		String specialMode = session.getSpecialMode();

		whitepagetrimDisplayNames = new String[mapWhitePageTrim.size()];
		whitepagetrimValues = new String[mapWhitePageTrim.size()];
		i = -1;
		for (Map.Entry<String, String> entry : mapWhitePageTrim.entrySet()) {
			i++;
			whitepagetrimValues[i] = entry.getKey();
			whitepagetrimDisplayNames[i] = entry.getValue();
			if (entry.getKey().equals(specialMode)) {
				idxwhitepagetrim = i;
			}
		}
		if (idxwhitepagetrim == -1) {
			idxwhitepagetrim = 0;
		}
		((Button)findViewById(R.id.remotescanstart_whitepagetrim)).setText(whitepagetrimDisplayNames[idxwhitepagetrim]);
		// The explanation text is picked by option key; any key other than these three leaves the
		// notice empty.
		String notice = "";
		if ("none".equals(whitepagetrimValues[idxwhitepagetrim])) {
			notice = getString(R.string.SpecialModeNotice_none);
		} else if ("blank_page_skip".equals(whitepagetrimValues[idxwhitepagetrim])) {
			notice = getString(R.string.SpecialModeNotice_blank_page_skip);
		} else if ("blank_and_back_shadow_skip".equals(whitepagetrimValues[idxwhitepagetrim])) {
			notice = getString(R.string.SpecialModeNotice_blank_and_back_shadow_skip);
		}
		((TextView)findViewById(R.id.remotescanstart_whitepagetrimnotice)).setText(notice);

		// 文書補正
		((CheckBox)findViewById(R.id.remotescanstart_multicrop)).setChecked("multi_crop".equals(specialMode));
		// A session already in multi_crop matches no list key, because that key was removed, so
		// idxwhitepagetrim has fallen back to 0 and the special-mode group is hidden. Otherwise
		// the checkbox is offered only when the device supports multi_crop and the current special
		// mode is none.
		if ("multi_crop".equals(specialMode)) {
			findViewById(R.id.remotescanstart_whitepagetrimgroup).setVisibility(View.GONE);
			findViewById(R.id.remotescanstart_multicrop).setVisibility(View.VISIBLE);
			findViewById(R.id.remotescanstart_multicropnotice).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_whitepagetrimgroup).setVisibility(View.VISIBLE);
			if (existsMultiCrop) {
				if ("none".equals(whitepagetrimValues[idxwhitepagetrim])) {
					findViewById(R.id.remotescanstart_multicrop).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.remotescanstart_multicrop).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.remotescanstart_multicrop).setVisibility(View.GONE);
			}
			findViewById(R.id.remotescanstart_multicropnotice).setVisibility(View.GONE);
		}
		// 濃度レベル
		// 濃度レベルが0の場合は自動、それ以外は設定値を表示する
		SeekBar concentrationLevel = (SeekBar) findViewById(R.id.remotescanstart_concentrationlevel);
		final TextView concentrationLevelText = (TextView) findViewById(R.id.remotescanstart_concentrationleveltext);
		final LinearLayout concentrationLevelLayout = (LinearLayout) findViewById(R.id.remotescanstart_concentrationgroup);
		// 最大値を設定する
		concentrationLevel.setMax(session.getOptions().getExposureLevelOption().getMaximumValue() - 1);
		concentrationLevel.setProgress(session.getExposureLevel());
		// Level 0 stands for automatic exposure; the bar is parked at progress 2 (shown as 3),
		// disabled and hidden. This overrides the progress set just above.
		if (session.getExposureLevel() == 0) { // 自動の場合の濃度レベルの値は0
			// UIに3と表示し、バーはブロックする
			concentrationLevel.setProgress(2);
			concentrationLevelText.setText("3");
			concentrationLevel.setEnabled(false);
			concentrationLevelLayout.setVisibility(View.GONE);
		} else {
			//他の場合に濃度レベルの表示（設定中-1）
			concentrationLevel.setProgress(session.getExposureLevel() - 1);
			concentrationLevelText.setText(Integer.toString(session.getExposureLevel()));
			concentrationLevel.setEnabled(true);
			concentrationLevelLayout.setVisibility(View.VISIBLE);
		}
		concentrationLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			/**
			 * 濃度の進捗に応じた値を濃度レベルの表示に設定する。
			 */
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keeps the label one above the zero-based progress, matching the level stored on
				// finish.
				concentrationLevelText.setText(Integer.toString(progress + 1));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * ボタンがクリックされた時に呼び出されるコールバックメソッド
	 * @param v クリックされたビュー
	 */
	@Override
	public void onClick(View v) {

		// The four button ids are handed to Common before the handler runs, and the returned views
		// are passed back afterwards for a delayed re-enable; the checkbox is not in this set.
		List<View> btnView = Common.getViewsAndSetClickableFalse(this,
				new Integer[] {
						R.id.remotescanstart_otherscancel,
						R.id.remotescanstart_othersfinish,
						R.id.remotescanstart_concentration,
						R.id.remotescanstart_whitepagetrim
						});

		onClickDetail(v);

		//遅延後にボタンのクリックイベントを許可
		Common.setClickableTrueDelay(btnView);
	}

	private void onClickDetail(View v) {

		switch (v.getId()) {

		// 濃度ボタン押下
		case R.id.remotescanstart_concentration:
			// Picking an item updates idxConcentration and the button at once. The session is
			// written only on finish.
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.remotescanstart_concentrationstring))
					.setSingleChoiceItems(concentrationDisplayNames, idxConcentration,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									idxConcentration = which;
									((Button)findViewById(R.id.remotescanstart_concentration)).setText(concentrationDisplayNames[idxConcentration]);

									// 濃度が自動の場合、濃度レベルは設定不可です
									final SeekBar concentrationLevel = (SeekBar) findViewById(R.id.remotescanstart_concentrationlevel);
									final TextView concentrationLevelText = (TextView) findViewById(R.id.remotescanstart_concentrationleveltext);
									final LinearLayout concentrationLevelLayout = (LinearLayout) findViewById(R.id.remotescanstart_concentrationgroup);
									// Choosing auto locks the bar as at start-up. Any other mode
									// re-enables it at its current progress, so coming from auto
									// it starts at level 3.
									if ("auto".equals(concentrationValues[idxConcentration])) {
										// UIに3と表示し、バーはブロックする
										concentrationLevel.setProgress(2);
										concentrationLevelText.setText("3");
										concentrationLevel.setEnabled(false);
										concentrationLevelLayout.setVisibility(View.GONE);
									}else {
										concentrationLevel.setEnabled(true);
										concentrationLevelLayout.setVisibility(View.VISIBLE);
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
								// The negative button has no action of its own; the dialog closes
								// without changing the index. Outside touches are disabled so only
								// a choice or this button closes it.
								public void onClick(DialogInterface dialog, int which) { }
							}).show().setCanceledOnTouchOutside(false);
			break;

		// キャンセルボタン押下
		case R.id.remotescanstart_otherscancel:
			// Returns the incoming intent unchanged; nothing in the session has been modified.
			setResult(RESULT_CANCELED, getIntent());
			finish();
			break;

		// 終了ボタン押下
		case R.id.remotescanstart_othersfinish:
			onClickDetailFinish(v);
			break;

		// 白紙読み飛ばしボタン押下
		case R.id.remotescanstart_whitepagetrim:
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_more)
					.setTitle(getText(R.string.remotescanstart_whitepagetrimstring))
					.setSingleChoiceItems(whitepagetrimDisplayNames, idxwhitepagetrim,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									idxwhitepagetrim = which;
									((Button)findViewById(R.id.remotescanstart_whitepagetrim)).setText(whitepagetrimDisplayNames[idxwhitepagetrim]);
									String notice = "";
									if ("none".equals(whitepagetrimValues[idxwhitepagetrim])) {
										notice = getString(R.string.SpecialModeNotice_none);
									} else if ("blank_page_skip".equals(whitepagetrimValues[idxwhitepagetrim])) {
										notice = getString(R.string.SpecialModeNotice_blank_page_skip);
									} else if ("blank_and_back_shadow_skip".equals(whitepagetrimValues[idxwhitepagetrim])) {
										notice = getString(R.string.SpecialModeNotice_blank_and_back_shadow_skip);
									}
									((TextView)findViewById(R.id.remotescanstart_whitepagetrimnotice)).setText(notice);
									if (existsMultiCrop) {
										if ("none".equals(whitepagetrimValues[idxwhitepagetrim])) {
											findViewById(R.id.remotescanstart_multicrop).setVisibility(View.VISIBLE);
										} else {
											findViewById(R.id.remotescanstart_multicrop).setVisibility(View.GONE);
										}
									}
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							getText(R.string.cancel_msg),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { }
							}).show().setCanceledOnTouchOutside(false);
			break;

		default:
			break;
		}
	}

	private void onClickDetailFinish(View v) {
		RemoteScanSession session = RemoteScanSession.getInstance();
		SeekBar concentrationLevel = (SeekBar) findViewById(R.id.remotescanstart_concentrationlevel);
		// Auto is stored as an empty mode with level 0, the same 0 that setMapValueToUI reads back
		// as automatic; otherwise the level is progress + 1.
		if ("auto".equals(concentrationValues[idxConcentration])) {
			// 濃度が自動の場合、濃度レベルの値は0を採用する。
			session.setExposureMode("");
			session.setExposureLevel(0);
		} else {
			session.setExposureMode(concentrationValues[idxConcentration]);
			session.setExposureLevel(concentrationLevel.getProgress() + 1);
		}
		// Checking document correction overrides several other session settings so they are
		// consistent with multi_crop mode.
		if (((CheckBox)findViewById(R.id.remotescanstart_multicrop)).isChecked()) {
			// 文書補正チェック
			session.setSpecialMode("multi_crop");
			session.setOriginalSize("auto");
			session.setSendSize("auto");
			session.setRotation("rot_off");
			session.setDuplexMode("simplex");
			session.setDuplexDir(session.getOptions().getDuplexDirOption().getDefaultKey());
			// High-compression or priority-black PDF forces resolution 300.
			if (session.getIsHighCompressionPdf() || session.getIsPriorityBlackPdf()) {
				session.setResolution("300");
			} else {
				// From 600, the largest other numeric key is chosen: capable keys 150, 200, 300
				// and 600 give 300. Keys are parsed as integers. If 600 is the only key, the
				// resolution is set to the empty string.
				if ("600".equals(session.getResolution())) {
					// 解像度を600以外で最大の解像度に下げる
					Map<String, String> mapResolution = session.getOptions().getResolutionOption().getCapableOptions();
					if (mapResolution.containsKey("600")) {
						mapResolution.remove("600");
					}
					String resolution = "";
					for (Map.Entry<String, String> entry : mapResolution.entrySet()) {
						if ("".equals(resolution)) {
							resolution = entry.getKey();
						} else {
							if (Integer.parseInt(resolution) < Integer.parseInt(entry.getKey())) {
								resolution = entry.getKey();
							}
						}
					}
					session.setResolution(resolution);
				}
			}
			// 現在のファイル形式が対応していない場合、対応している最初のファイル形式に変更
			Map<String, String> mapFileFormat = new LinkedHashMap<String, String>();
			if (isPdfSupport()) {
				mapFileFormat.put("pdf", getString(R.string.FileFormatUI_pdf));
			}
			if (isPdfaSupport()) {
				mapFileFormat.put("pdfa", getString(R.string.FileFormatUI_pdfa));
			}
			if (isTiffSupport()) {
				mapFileFormat.put("tiff", getString(R.string.FileFormatUI_tiff));
			}
			if (isJpegSupport()) {
				mapFileFormat.put("jpeg", getString(R.string.FileFormatUI_jpeg));
			}
			String[] values = new String[mapFileFormat.size()];
			int selected = -1;
			int idx = -1;
			for (String key : mapFileFormat.keySet()) {
				idx++;
				values[idx] = key;
				if (key.equals(session.getFileFormatColorUI())) {
					selected = idx;
				}
			}
			if (selected == -1) {
				session.setFileFormatColorUI(values[0]);
				// When jpeg is the first family, the plain file format is set to tiff while the
				// colour format stays jpeg.
				if ("jpeg".equals(values[0])) {
					session.setFileFormatUI("tiff");	// TIFFのみ選択とみなします
				} else {
					session.setFileFormatUI(values[0]);
				}
			}
			// priority_black compression is replaced by middle if capable, else by the first
			// capable key; with no capable keys it is left as is.
			session.setHighCompressionPdfTypeUI("none");
			if ("priority_black".equals(session.getCompressionRatioUI())) {
				Map<String, String> mapCompressionRatio = session.getOptions().getCompressionRatioOption().getCapableOptions();
				if (mapCompressionRatio.containsKey("middle")) {
					session.setCompressionRatioUI("middle");
				} else {
					for (String key : mapCompressionRatio.keySet()) {
						session.setCompressionRatioUI(key);
						break;
					}
				}
			}
			// Every page becomes its own file.
			session.setEveryPageFile(true);
			session.setPagesPerFile(1);
			// TIFF and JPEG get an empty OCR setting. Other formats get false when the device
			// lists any OCR options, else empty. The OCR-related settings below are then cleared.
			if ("tiff".equals(session.getFileFormatColorUI()) ||
				"jpeg".equals(session.getFileFormatColorUI())) {
				session.setUseOCR("");
			} else {
				if (session.getOptions().getUseOCROption().getCapableOptions().size() > 0) {
					session.setUseOCR("false");
				} else {
					session.setUseOCR("");
				}
			}
			session.setOCRLanguage("");
			session.setOCROutputFont("");
			session.setCorrectImageRotation("");
			session.setExtractFileName("");
			session.setOCRAccuracy("");
		} else {
			// Without document correction, the special mode comes from the dialog selection.
			session.setSpecialMode(whitepagetrimValues[idxwhitepagetrim]);
		}
		setResult(RESULT_OK, getIntent());
		finish();
	}

	/**
	 * PDFがサポートされているかを取得します。
	 * @return 真偽値
	 */
	private boolean isPdfSupport() {
		// Returns true as soon as any capable file-format key is one of these PDF variants,
		// including encrypted and compact ones. Each support helper re-reads the singleton's
		// options.
		boolean result = false;
		Map<String, String> mapFileFormat = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for (String key : mapFileFormat.keySet()) {
			if ("pdf".equals(key)
				|| "priority_black_pdf".equals(key)
				|| "encrypt_pdf".equals(key)
				|| "encrypt_priority_black_pdf".equals(key)
				|| "compact_pdf".equals(key)
				|| "encrypt_compact_pdf".equals(key)
				|| "compact_pdf_ultra_fine".equals(key)
				|| "encrypt_compact_pdf_ultra_fine".equals(key)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * PDF/Aがサポートされているかを取得します。
	 * @return 真偽値
	 */
	private boolean isPdfaSupport() {
		// Same scan as isPdfSupport, over the PDF/A variant keys.
		boolean result = false;
		Map<String, String> mapFileFormat = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for (String key : mapFileFormat.keySet()) {
			if ("pdfa".equals(key)
				|| "priority_black_pdfa".equals(key)
				|| "compact_pdfa".equals(key)
				|| "compact_pdfa_ultra_fine".equals(key)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * TIFFがサポートされているかを取得します。
	 * @return 真偽値
	 */
	private boolean isTiffSupport() {
		// True only when the capable keys contain exactly tiff.
		boolean result = false;
		Map<String, String> mapFileFormat = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for (String key : mapFileFormat.keySet()) {
			if ("tiff".equals(key)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * JPEGがサポートされているかを取得します。
	 * @return 真偽値
	 */
	private boolean isJpegSupport() {
		// True only when the capable keys contain exactly jpeg.
		boolean result = false;
		Map<String, String> mapFileFormat = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for (String key : mapFileFormat.keySet()) {
			if ("jpeg".equals(key)) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * キーイベントが発生した時に呼び出されるコールバックメソッド
	 * 戻るボタン処置変更用
	 * @param event キーイベント
	 * @return 真偽値
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key's DOWN event is swallowed and its UP event cancels, like the cancel button;
		// every other key goes to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				setResult(RESULT_CANCELED, getIntent());
				finish();
				return true;
			}
			else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				//ACTION_DOWNでは処理をせずイベントを消費する。
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	/**
	 * オプションメニューを生成します。
	 * オプションメニューが不要なので、何も処理をしません。
	 * @param menu メニュー
	 * @return 真偽値
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only switches which views are visible. The checkbox state is read into the session by
		// onClickDetailFinish.
		if (isChecked) {
			findViewById(R.id.remotescanstart_whitepagetrimgroup).setVisibility(View.GONE);
			findViewById(R.id.remotescanstart_multicropnotice).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_whitepagetrimgroup).setVisibility(View.VISIBLE);
			findViewById(R.id.remotescanstart_multicropnotice).setVisibility(View.GONE);
		}
	}
}
