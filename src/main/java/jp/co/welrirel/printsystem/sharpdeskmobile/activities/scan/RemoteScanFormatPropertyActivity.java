/*
 * Edits the file-format part of a remote scan job: colour mode, file format, PDF compression type,
 * compression ratio, monochrome compression, pages per file, PDF encryption and the OCR options,
 * each limited to what the device reported in the RemoteScanSession options. onCreate reads the
 * current values from the RemoteScanSession singleton and runs the build methods; the list
 * builders turn a capability map into parallel display and value arrays plus a selected index kept
 * in fields. The builders read one another's arrays, so they run in a fixed order: file format,
 * high-compression PDF type, compression ratio, compression, pages per file, encryption, then the
 * OCR group with language before font. Choice dialogs, the colour radio group and the check boxes
 * change the indexes and rerun the affected builders. Finish writes everything back to the session
 * and returns RESULT_OK, while Cancel and Back return RESULT_CANCELED.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OCROutputFontOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanIntegerTypeOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanListTypeOptions;

/**
 * Acts as the click listener for the Cancel, Finish and choice buttons, and as the check-change
 * listener for the every-page-file, encrypt-PDF and use-OCR check boxes; both are routed through
 * the single onClick and onCheckedChanged methods below.
 */
public class RemoteScanFormatPropertyActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	/*
	 * 編集データ
	 */
    private int idxCompressionRatio  = -1;
    /**
     * Selected positions in the matching value and display arrays (idxCompressionRatio on the line
     * above follows the same rule); -1 until the builder first runs, after which every builder
     * leaves either the matched position or 0, so later code indexes the arrays with them
     * directly.
     */
    private int idxCompression = -1;
    private int idxFileFormatUI = -1;
    private int idxHighCompressionPdfType = -1;
    private int idxOCRLanguage = -1;
    private int idxOCROutputFont = -1;
    private int idxOCRAccuracy = -1;
    /**
     * A page count rather than an index: 1..maximum when a valid count is chosen, 0 when the last
     * requested value was outside that range; 0 is shown as 1 on the button and saved as 1 when
     * per-page splitting is on.
     */
    private int cntPagesPerFile = 0;
    /**
     * File format remembered for monochrome mode, kept apart from the colour one because JPEG is
     * offered only in colour; both are loaded from the session in onCreate and both are written
     * back on Finish.
     */
    private String fileFormatUI = null;
    /**
     * File format remembered for colour mode; the colour radio listener rebuilds the format list
     * from this value when colour is checked and from fileFormatUI otherwise.
     */
    private String fileFormatColorUI = null;
    
    /*
     *	選択用の文字列配列（表示用）
     */
    private String[] compressionRatioDisplayNames = null;
    /**
     * Button and dialog labels; each array is replaced wholesale by its builder and has the same
     * length and order as the value array of the same option, so one index addresses both.
     */
    private String[] compressionDisplayNames = null;
    private String[] fileFormatUIDisplayNames = null;
    private String[] highCompressionPdfTypeDisplayNames = null;
    /**
     * Labels "1" up to the PagesPerFile maximum; position i holds the text of i + 1, which is why
     * cntPagesPerFile - 1 is used as the dialog's checked position.
     */
    private String[] pagesPerFileDisplayNames = null;
    private String[] ocrLanguageDisplayNames = null;
    private String[] ocrOutputFontDisplayNames = null;
    private String[] ocrAccuracyDisplayNames = null;
    
    /*
     *	選択用の文字列配列（コード値）
     */
    private String[] compressionRatioValues = null;
    /**
     * Code values matching the display arrays by position; these are what the getters return and
     * what Finish stores in the session.
     */
    private String[] compressionValues = null;
    private String[] fileFormatUIValues = null;
    private String[] highCompressionPdfTypeValues = null;
    private String[] ocrLanguageValues = null;
    private String[] ocrOutputFontValues = null;
    private String[] ocrAccuracyValues = null;
    
	/*****************************************************************************************
	 * イベント処理
	 ****************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup reads the session, builds every option in dependency order, and registers the
		// check-box listeners last, so the setChecked calls made while building do not fire
		// onCheckedChanged during setup.
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.remotescanformatproperty);
	    
	    setTitle(this.getString(R.string.remotescanstart_item6));

	    findViewById(R.id.remotescanstart_formatcancel).setOnClickListener(this);
	    findViewById(R.id.remotescanstart_formatfinish).setOnClickListener(this);

	    // ボタン表示文字列セット
	    SharedPreferences pref = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
	    // Whether Cancel and Finish carry text comes from the stored profile; when it is off,
	    // their text is cleared and each gets a fixed height of 50 pixels instead.
	    ProfileData profiledata = new ProfileData(pref, getString(R.string.profilesearch1st));
	    boolean showButtonName = profiledata.getshowButtonName();
	    if (showButtonName) {
	    	((Button)findViewById(R.id.remotescanstart_formatcancel)).setText(R.string.remotescanstart_cancel);
	    	((Button)findViewById(R.id.remotescanstart_formatfinish)).setText(R.string.remotescanstart_finish);
	    } else {
	    	((Button)findViewById(R.id.remotescanstart_formatcancel)).setText("");
	    	((Button)findViewById(R.id.remotescanstart_formatfinish)).setText("");
    		((Button)findViewById(R.id.remotescanstart_formatcancel)).setHeight(50);
    		((Button)findViewById(R.id.remotescanstart_formatfinish)).setHeight(50);
	    }
	    
	    // This same session object supplies the device options and starting values here and
	    // receives the edited values on Finish.
	    RemoteScanSession session = RemoteScanSession.getInstance();
	    
		// 複合機能力、取得失敗の場合は何もせず画面を閉じる
		if(session.getOptions() == null) {
			// finish() only schedules the close, so the return is required; every builder calls
			// getOptions() and dereferences the result, and none of them may run when the options
			// are missing.
			finish();
			return;
		}
	    
	    // カラーグループのボタン状態をセット
	    if("monochrome".equals(session.getFormatColorUI())){
	    	((RadioGroup)findViewById(R.id.remotescanstart_colorgroup)).check(R.id.remotescanstart_colorwhiteblack);
	    } else {
	    	((RadioGroup)findViewById(R.id.remotescanstart_colorgroup)).check(R.id.remotescanstart_colorcolor);
	    }
	    ((RadioGroup)findViewById(R.id.remotescanstart_colorgroup)).setOnCheckedChangeListener(
	        new RadioGroup.OnCheckedChangeListener() {
	            // Colour switch: shows the compression-ratio group for colour or the monochrome
	            // compression group otherwise, rebuilds the format list from the format remembered
	            // for the new mode, then reruns every dependent builder with its current
	            // selection, so a value still allowed in the new mode is kept and one no longer
	            // allowed falls back to that builder's default.
	            @Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
	        		
	            	// 色選択に応じて、PictureCompressionUIグループの表示非表示を切り替え
	            	if(checkedId == R.id.remotescanstart_colorcolor) {
	            		findViewById(R.id.remotescanstart_picturecompressionratiogroup).setVisibility(View.VISIBLE);
	        			findViewById(R.id.remotescanstart_monochromecompressionformatgroup).setVisibility(View.GONE);
	        			// In colour mode JPEG can be in the list, so the colour-side remembered
	        			// format is used; switching back to monochrome uses fileFormatUI, which is
	        			// "tiff" whenever JPEG was picked in colour.
	        			buildFileFormatUI(fileFormatColorUI);
	            	} else {
	            		findViewById(R.id.remotescanstart_picturecompressionratiogroup).setVisibility(View.GONE);
	        			findViewById(R.id.remotescanstart_monochromecompressionformatgroup).setVisibility(View.VISIBLE);
	        			buildFileFormatUI(fileFormatUI);
	            	}
	            	
	            	// 色設定の変更に伴い、以下の選択肢を全て再セット
	            	buildHighCompressionPdfType(highCompressionPdfTypeValues[idxHighCompressionPdfType]);

	            	// CompressionRatio選択肢を再セット
	            	buildCompressionRatio(compressionRatioValues[idxCompressionRatio]);
	            	
	            	// Compression選択肢を再セット
	            	buildCompression(compressionValues[idxCompression]);
	            	
	            	// PagesPerFile選択肢を再セット
					buildPagesPerFile(cntPagesPerFile, ((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).isChecked());

	            	// EncryptPdf選択肢を再セット
					buildEncryptPdf();
					
	            	// UseOCR選択肢を再セット
					buildUseOCR();
					
					// OCRLanguage選択肢を再セット
					buildOCRLanguage();
					
					// OCROutputFont選択肢を再セット
					buildOCROutputFont();
					
					// CorrectImageRotation選択肢を再セット
					buildCorrectImageRotation();
					
					// ExtractFileName選択肢を再セット
					buildExtractFileName();
					
					// OCRAccuracy選択肢を再セット
					buildOCRAccuracy();
					
					// フォーカスを設定
					findViewById(R.id.remotescanstart_colortitle).setFocusable(true);
					// Focus is moved back to the colour title, made focusable in touch mode first
					// so that requestFocus can take it on a touch device.
					findViewById(R.id.remotescanstart_colortitle).setFocusableInTouchMode(true);
					findViewById(R.id.remotescanstart_colortitle).requestFocus();
	            }
	        }
	    );

	    // Every choice button goes through onClick, which opens the single-choice dialog for that
	    // option.
	    findViewById(R.id.remotescanstart_fileformat).setOnClickListener(this);
	    findViewById(R.id.remotescanstart_highcompressionpdftype).setOnClickListener(this);
	    findViewById(R.id.remotescanstart_picturecompressionratio).setOnClickListener(this);
	    findViewById(R.id.remotescanstart_monochromecompressionformat).setOnClickListener(this);
	    findViewById(R.id.remotescanstart_numberofpages).setOnClickListener(this);
	    findViewById(R.id.remotescanstart_ocrlanguage).setOnClickListener(this);
	    findViewById(R.id.remotescanstart_ocroutputfont).setOnClickListener(this);
	    findViewById(R.id.remotescanstart_ocraccuracy).setOnClickListener(this);
	    
	    // 色の状態を取得
	    RadioGroup colorgroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);
	    
	    // ファイルフォーマット設定の取得
	    fileFormatUI = session.getFileFormatUI();
	    // Both remembered formats are loaded before any builder runs, because buildFileFormatUI
	    // may overwrite both when the saved value is not in the current list.
	    fileFormatColorUI = session.getFileFormatColorUI();

	    // ファイルフォーマット選択肢の初期化
	    if(colorgroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor) {
	    	buildFileFormatUI(fileFormatColorUI);
	    } else {
	    	buildFileFormatUI(fileFormatUI);
	    }
	    
	    // HighCompressionPdfType選択肢の初期化
	    buildHighCompressionPdfType(session.getHighCompressionPdfTypeUI());

	    // CompressionRatio選択肢の初期化
	    buildCompressionRatio(session.getCompressionRatioUI());
	    
	    // Compression（圧縮形式）選択肢の初期化
	    buildCompression(session.getCompressionUI());
	    
	    // PagesPerFile（分割ページ数）選択肢の初期化
    	buildPagesPerFile(session.getPagesPerFile(), session.getEveryPageFile());
    	
    	// EncryptPdf（PDF暗号化＆パスワード）表示・可変の初期化
    	buildEncryptPdf(session.getPdfPassword(), session.getIsEncrypt());
    	
    	// UseOCR（OCR文字列の活用）初期化
		setCheckedByString(R.id.remotescanstart_useocr, session.getUseOCR());
		
		// UseOCR（OCR文字列の活用）表示・可変の初期化
		buildUseOCR();
		
		// OCRLanguage（OCR文字認識言語）選択肢の初期化
		buildOCRLanguage(session.getOCRLanguage());
		
		// OCROutputFont（フォント情報の反映）選択肢の初期化
		buildOCROutputFont(session.getOCROutputFont());
		
		// CorrectImageRotation（画像の回転補正）初期化
		setCheckedByString(R.id.remotescanstart_correctimagerotation, session.getCorrectImageRotation());
		
		// CorrectImageRotation（画像の回転補正）表示・可変の初期化
		buildCorrectImageRotation();

		// ExtractFileName（ファイル名の自動生成）初期化
		setCheckedByString(R.id.remotescanstart_extractfilename, session.getExtractFileName());
		
		// ExtractFileName（ファイル名の自動生成）表示・可変の初期化
		buildExtractFileName();
		
    	// OCRAccuracy（OCR精度）選択肢の初期化
		buildOCRAccuracy(session.getOCRAccuracy());
    	
		// -----------------------------------------
		// Listener セット
		// -----------------------------------------
	    ((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).setOnCheckedChangeListener(this);
	    ((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).setOnCheckedChangeListener(this);
	    ((CheckBox)findViewById(R.id.remotescanstart_useocr)).setOnCheckedChangeListener(this);
		
		// フォーカスを設定
		findViewById(R.id.remotescanstart_colortitle).setFocusable(true);
		findViewById(R.id.remotescanstart_colortitle).setFocusableInTouchMode(true);
		findViewById(R.id.remotescanstart_colortitle).requestFocus();
	}
	
	/**
	 * CheckboxのチェックON/OFFを文字列からセット
	 * checkBoxViewId Check Box View ID
	 * value チェック文字列判定用
	 */
	private void setCheckedByString(int checkBoxViewId, String value) {
		// Only the exact string "true" checks the box; null, an empty string or "false" leave it
		// unchecked.
		CheckBox checkBox = (CheckBox)findViewById(checkBoxViewId);
		checkBox.setChecked("true".equals(value));
	}

	/**
	 * UseOCR（OCR文字列の活用）可変処理
	 */
	private void buildUseOCR() {
		// Sets whether the use-OCR check box can be changed and whether its group is shown, based
		// on the selected file format, the special mode and the original size; it does not rebuild
		// the dependent OCR rows itself.
		RemoteScanSession session = RemoteScanSession.getInstance();
		Map<String, String> options = session.getOptions().getUseOCROption().getCapableOptions();
		
		// ★ PDF/A-1a、docx/xlsx/pptxはOCR必須
		if("pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI])
			|| "docx".equals(fileFormatUIValues[idxFileFormatUI])
			|| "xlsx".equals(fileFormatUIValues[idxFileFormatUI])
			|| "pptx".equals(fileFormatUIValues[idxFileFormatUI])
			){
			((CheckBox)findViewById(R.id.remotescanstart_useocr)).setChecked(true);
			// PDF/A-1a and the office formats are forced to OCR on with the box locked; if the box
			// was unchecked and the listener is already registered, this setChecked fires
			// onCheckedChanged, which rebuilds the OCR sub-rows as enabled.
			findViewById(R.id.remotescanstart_useocr).setEnabled(false);
		} else {
			// For other formats the box becomes editable again but keeps whatever check state it
			// had, including one forced on earlier.
			findViewById(R.id.remotescanstart_useocr).setEnabled(true);
		}
		
		// 選択肢が1つ以上ある場合のみ、UIをvisible
		//  → ファイル形式がTIFF/JPEGの場合はgoneとする
		boolean isViewUseOCR = (options.size() > 0)
					&& !"tiff".equals(fileFormatUIValues[idxFileFormatUI])
					&& !"jpeg".equals(fileFormatUIValues[idxFileFormatUI])
					// ★ multi_crop時はgone
					&& !"multi_crop".equals(session.getSpecialMode())
					// ★ 原稿サイズが長尺の場合はOCR不可
					&& !"long".equals(session.getOriginalSize());
		// Example: device offers UseOCR, format pdf, no multi_crop mode, size not long, so the
		// group is shown; with tiff or jpeg, multi_crop or a long original, the group is hidden
		// and Finish takes its hidden-group branch.
		if(isViewUseOCR) {
        	findViewById(R.id.remotescanstart_useocrgroup).setVisibility(View.VISIBLE);
		} else {
        	findViewById(R.id.remotescanstart_useocrgroup).setVisibility(View.GONE);
		}
	}
	
	/**
	 * OCR言語選択値取得
	 */
	private String getSelectedOCRLanguage() {
		// Returns an empty string when no languages exist, because the index is 0 then and there
		// is no element at position 0.
		return (ocrLanguageValues.length > 0) ? ocrLanguageValues[idxOCRLanguage] : "";
	}
	
	/**
	 * OCRLanguage（OCR文字認識言語）選択肢の初期化
	 */
	private void buildOCRLanguage() {
		// Rebuild that keeps the current choice when it is still offered.
		buildOCRLanguage(getSelectedOCRLanguage());
	}
	
	/**
	 * OCRLanguage（OCR文字認識言語）選択肢の初期化
	 */
	private void buildOCRLanguage(String selectedValue) {
		// The wanted key is the given value when non-empty, otherwise the option's default key; if
		// neither is found in the capability map the first entry is selected. Example: session
		// value "" and default key K present at position 2 gives idxOCRLanguage 2.
		RemoteScanListTypeOptions option = RemoteScanSession.getInstance().getOptions().getOCRLanguageOption();
		Map<String, String> capableMap = option.getCapableOptions();
		String selectItem = null;
		if(selectedValue != null && selectedValue.length() != 0) {
			selectItem = selectedValue;
		} else {
			selectItem = option.getDefaultKey();
		}
		
		ocrLanguageDisplayNames = new String[capableMap.size()];
		ocrLanguageValues = new String[capableMap.size()];
		
		int 	idx = -1;
		idxOCRLanguage = -1;
		for(Map.Entry<String,String> e : capableMap.entrySet()){
			idx++;
			ocrLanguageValues[idx] = e.getKey();
			ocrLanguageDisplayNames[idx] = e.getValue();
			if(e.getKey().equals(selectItem)){
				idxOCRLanguage = idx;
			}
		}
		
		if(idxOCRLanguage == -1){
			idxOCRLanguage = 0;
		}
		
		String selectedValueText = "";
		// The button and its arrow are enabled only when use-OCR is checked and at least one
		// language exists; an empty list blanks the label and disables both.
		boolean isEnable = ((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked();
		if(ocrLanguageDisplayNames.length > 0) {
			selectedValueText = ocrLanguageDisplayNames[idxOCRLanguage];
		} else {
			isEnable = false;
		}
		((Button)findViewById(R.id.remotescanstart_ocrlanguage)).setText(selectedValueText);
		
		// 選択肢が1つ以上ある場合のみ、UIをvisible
		boolean isView = (capableMap.size() > 0);
		// The whole language row is hidden when the device offers no languages, and Finish then
		// stores an empty language.
		if(isView) {
			findViewById(R.id.remotescanstart_ocrlanguagetop).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_ocrlanguagetop).setVisibility(View.GONE);
		}
		// UseOCRのチェック状態に応じて有効・無効を切り替え
		findViewById(R.id.remotescanstart_ocrlanguage).setEnabled(isEnable);
		findViewById(R.id.remotescanstart_ocrlanguage_lower_arrow).setEnabled(isEnable);
	}
	
	
	/**
	 * OCROutputFont（フォント情報の反映）選択値取得
	 */
	private String getSelectedOCROutputFont() {
		// Returns an empty string when the font list is empty, for the same reason as the language
		// getter.
		return (ocrOutputFontValues.length > 0) ? ocrOutputFontValues[idxOCROutputFont] : "";
	}
	
	/**
	 * OCROutputFont（フォント情報の反映）選択肢の初期化
	 */
	private void buildOCROutputFont() {
		// Rebuild that keeps the current font when the new list still contains it.
		buildOCROutputFont(getSelectedOCROutputFont());
	}
	
	/**
	 * OCROutputFont（フォント情報の反映）選択肢の初期化
	 */
	private void buildOCROutputFont(String selectedValue) {
		OCROutputFontOption option = RemoteScanSession.getInstance().getOptions().getOCROutputFontOption();
		// The font choices depend on the selected language, so the language list must be built
		// before this runs; the language dialog reruns this builder after every pick.
		Map<String, String> capableMap = option.getCapableOptionsByLang(getSelectedOCRLanguage());
		String selectItem = null;
		if(selectedValue != null && selectedValue.length() != 0) {
			selectItem = selectedValue;
		} else {
			// The language default font is used only when no font is passed; a rebuild passes the
			// current font, so after a language change an unknown font falls to the first entry
			// rather than the language default.
			selectItem = option.getDefaultKeyByLang(getSelectedOCRLanguage());
		}
		
		ocrOutputFontDisplayNames = new String[capableMap.size()];
		ocrOutputFontValues = new String[capableMap.size()];
		
		int 	idx = -1;
		idxOCROutputFont = -1;
		for(Map.Entry<String,String> e : capableMap.entrySet()){
			idx++;
			ocrOutputFontValues[idx] = e.getKey();
			ocrOutputFontDisplayNames[idx] = e.getValue();
			if(e.getKey().equals(selectItem)){
				idxOCROutputFont = idx;
			}
		}
		
		// No match leaves the first font selected; with an empty list the index is still 0 but is
		// never used to read the arrays.
		if(idxOCROutputFont == -1){
			idxOCROutputFont = 0;
		}
		
		String selectedValueText = "";
		// Enabled only when use-OCR is checked and the chosen language has at least one font.
		boolean isEnable = ((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked();
		if(ocrOutputFontDisplayNames.length > 0) {
			selectedValueText = ocrOutputFontDisplayNames[idxOCROutputFont];
		} else {
			isEnable = false;
		}
		((Button)findViewById(R.id.remotescanstart_ocroutputfont)).setText(selectedValueText);
		
		// 選択肢が1つ以上ある場合のみ、UIをvisible
		boolean isView = (capableMap.size() > 0);
		if(isView) {
			findViewById(R.id.remotescanstart_ocroutputfonttop).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_ocroutputfonttop).setVisibility(View.GONE);
		}
		// UseOCRのチェック状態に応じて有効・無効を切り替え
		findViewById(R.id.remotescanstart_ocroutputfont).setEnabled(isEnable);
		findViewById(R.id.remotescanstart_ocroutputfont_lower_arrow).setEnabled(isEnable);		
	}
	
	/**
	 * CorrectImageRotation（画像の回転補正）可変処理
	 */
	private void buildCorrectImageRotation() {
		// The rotation check box is shown only when the device offers the option, and can be
		// changed only while use-OCR is checked; its checked state is set once in onCreate and
		// otherwise left as the user made it.
		Map<String, String> capableMap = RemoteScanSession.getInstance().getOptions().getCorrectImageRotationOption().getCapableOptions();
		
		// 選択肢が1つ以上ある場合のみ、UIをvisible
		boolean isView = (capableMap.size() > 0);
		if(isView) {
			findViewById(R.id.remotescanstart_correctimagerotationtop).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_correctimagerotationtop).setVisibility(View.GONE);
		}
		// UseOCRのチェック状態に応じて有効・無効を切り替え
		findViewById(R.id.remotescanstart_correctimagerotation).setEnabled(((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked());
	}
	
	/**
	 * ExtractFileName（ファイル名の自動生成）可変処理
	 */
	private void buildExtractFileName() {
		// Same rule as rotation: shown when the device offers file-name extraction, changeable
		// only while use-OCR is checked, checked state set once from the session in onCreate.
		Map<String, String> capableMap = RemoteScanSession.getInstance().getOptions().getExtractFileNameOption().getCapableOptions();
		
		// 選択肢が1つ以上ある場合のみ、UIをvisible
		boolean isView = (capableMap.size() > 0);
		if(isView) {
			findViewById(R.id.remotescanstart_extractfilenametop).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_extractfilenametop).setVisibility(View.GONE);
		}
		// UseOCRのチェック状態に応じて有効・無効を切り替え
		findViewById(R.id.remotescanstart_extractfilename).setEnabled(((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked());
	}
	
	/**
	 * OCRAccuracy（OCR精度）選択値取得
	 */
	private String getSelectedOCRAccuracy() {
		// Returns an empty string when the accuracy list is empty.
		return (ocrAccuracyValues.length > 0) ? ocrAccuracyValues[idxOCRAccuracy] : "";
	}
	
	/**
	 * OCRAccuracy（OCR精度）選択肢の初期化
	 */
	private void buildOCRAccuracy() {
		// Rebuild that keeps the current accuracy when it is still offered.
		buildOCRAccuracy(getSelectedOCRAccuracy());
	}
	
	/**
	 * OCRAccuracy（OCR精度）選択肢の初期化
	 */
	private void buildOCRAccuracy(String selectedValue) {
		// Unlike language and font there is no default key: a value not in the map, including an
		// empty session value, selects the first entry.
		Map<String, String> capableMap = RemoteScanSession.getInstance().getOptions().getOCRAccuracyOption().getCapableOptions();
		String selectItem = selectedValue;
		
		ocrAccuracyDisplayNames = new String[capableMap.size()];
		ocrAccuracyValues = new String[capableMap.size()];
		
		int 	idx = -1;
		idxOCRAccuracy = -1;
		for(Map.Entry<String,String> e : capableMap.entrySet()){
			idx++;
			ocrAccuracyValues[idx] = e.getKey();
			ocrAccuracyDisplayNames[idx] = e.getValue();
			if(e.getKey().equals(selectItem)){
				idxOCRAccuracy = idx;
			}
		}
		
		if(idxOCRAccuracy == -1){
			idxOCRAccuracy = 0;
		}
		
		String selectedValueText = "";
		// Enabled only when use-OCR is checked and at least one accuracy level exists.
		boolean isEnable = ((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked();
		if(ocrAccuracyDisplayNames.length > 0) {
			selectedValueText = ocrAccuracyDisplayNames[idxOCRAccuracy];
		} else {
			isEnable = false;
		}
		((Button)findViewById(R.id.remotescanstart_ocraccuracy)).setText(selectedValueText);
		
		// 選択肢が1つ以上ある場合のみ、UIをvisible
		boolean isView = (capableMap.size() > 0);
		if(isView) {
			findViewById(R.id.remotescanstart_ocraccuracytop).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_ocraccuracytop).setVisibility(View.GONE);
		}
		// UseOCRのチェック状態に応じて有効・無効を切り替え
		findViewById(R.id.remotescanstart_ocraccuracy).setEnabled(isEnable);
		findViewById(R.id.remotescanstart_ocraccuracy_lower_arrow).setEnabled(isEnable);		
	}

	/**
	 * PagesPerFile（分割ページ数）選択肢の初期化
	 */
    private void buildPagesPerFile(int seletedValue, boolean everyPageFile) {
    	// Builds the page-count labels 1..maximum and keeps the requested count only when it lies
    	// in that range. Example: maximum 99, requested 5 gives cntPagesPerFile 5 and label "5";
    	// requested 0 or 120 gives 0 and the label shows 1.
    	RemoteScanSession session = RemoteScanSession.getInstance();
    	RemoteScanIntegerTypeOptions option = session.getOptions().getPagesPerFileOption();
    	// The label array length equals the option maximum, so a maximum of 0 gives empty labels
    	// and a count that always stays 0.
    	pagesPerFileDisplayNames = new String[option.getMaximumValue()];
    	int[] values = new int[option.getMaximumValue()];
    	cntPagesPerFile = 0;
    	for(int idx = 1; idx <= option.getMaximumValue(); idx++) {
    		values[idx-1] = idx;
    		pagesPerFileDisplayNames[idx-1] = Integer.toString(idx);
    		if(idx == seletedValue) {
    			cntPagesPerFile = idx;
    		}
    	}
		
		//「全ページファイルに分割」チェックボックス
		((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).setChecked(everyPageFile);
		
		// 「全ページファイルに分割」と「分割ページ数」の有効無効を制御
		// ★ multi_crop時は、「ファイルに分割」チェックボックス、分割ページ数の可変をfalseに
	    if("multi_crop".equals(session.getSpecialMode())) {
	    	// In multi_crop mode the split check box and page count are locked, whatever their
	    	// state.
	    	findViewById(R.id.remotescanstart_everypagefile).setEnabled(false);
	    	findViewById(R.id.remotescanstart_numberofpages).setEnabled(false);
	    	findViewById(R.id.remotescanstart_numberofpages_lower_arrow).setEnabled(false);
	    } else {
	    	findViewById(R.id.remotescanstart_everypagefile).setEnabled(true);
	    	// Otherwise the page-count button and arrow follow the every-page-file box, which
	    	// onCheckedChanged also updates later.
	    	findViewById(R.id.remotescanstart_numberofpages).setEnabled(everyPageFile);
	    	findViewById(R.id.remotescanstart_numberofpages_lower_arrow).setEnabled(everyPageFile);
	    }
		
		// ボタン表示文字列の設定（XX ページ）
		if(cntPagesPerFile == 0) {
			((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), 1));
		} else {
			((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), pagesPerFileDisplayNames[cntPagesPerFile - 1]));			
		}
		
		// JPEG以外の場合のみ表示
		if(!"jpeg".equals(fileFormatUIValues[idxFileFormatUI])) {
	        // The group is hidden only for JPEG; the check box state and count are still saved on
	        // Finish even while it is hidden.
	        findViewById(R.id.remotescanstart_pagesperfilegroup).setVisibility(View.VISIBLE);
		} else {
	        findViewById(R.id.remotescanstart_pagesperfilegroup).setVisibility(View.GONE);
		}
    }

	/**
	 * EncryptPdf（PDF暗号化＆パスワード）表示・可変の初期化
	 */
    private void buildEncryptPdf() {
    	// Reruns the encryption setup from the current screen state, so the typed password and
    	// check state survive a rebuild.
    	EditText password = ((EditText)findViewById(R.id.remotescanstart_encryptpdfpassword));
    	boolean isEncrypt = ((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).isChecked();
    	buildEncryptPdf(password.getText().toString(), isEncrypt);
    }
    
	/**
	 * EncryptPdf（PDF暗号化＆パスワード）表示・可変の初期化
	 */
    private void buildEncryptPdf(String password, boolean isEncrypt) {
		// EncryptPdf（PDF暗号化＆パスワード）表示・可変の初期化
    	if( "pdf".equals(fileFormatUIValues[idxFileFormatUI]) && 
    		( ( "none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType]) && 
    			!"priority_black".equals(compressionRatioValues[idxCompressionRatio]) &&
    			isEncryptPdfSupport()
    		) || 
    		( "none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType]) && 
    			"priority_black".equals(compressionRatioValues[idxCompressionRatio]) &&
    			isEncryptPriorityBlackPdfSupport()
    		) || 
    		( "compact".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType]) &&
    			isEncryptCompactPdfSupport()
    		) ||
    		( "compact_ultra_fine".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType]) &&
        			isEncryptCompactPdfUltraFineSupport()
        		)
    	)) {
    		// Shown only for plain PDF when the matching encrypted capability exists: no
    		// compaction without priority black needs encrypt_pdf, no compaction with priority
    		// black needs encrypt_priority_black_pdf, compact needs encrypt_compact_pdf, compact
    		// ultra fine needs encrypt_compact_pdf_ultra_fine. Example: pdfa never shows the
    		// group.
    		findViewById(R.id.remotescanstart_encryptpdfgroup).setVisibility(View.VISIBLE);
    	} else {
    		findViewById(R.id.remotescanstart_encryptpdfgroup).setVisibility(View.GONE);
    	}
		//「パスワード」入力ボックス
		((EditText)findViewById(R.id.remotescanstart_encryptpdfpassword)).setText(password);
		// The password text and enabled state are set even when the group is hidden; Finish only
		// validates and saves the password when the group is visible and the box is checked.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// Viewのイネーブル状態を設定
		EditText editText = (EditText)findViewById(R.id.remotescanstart_encryptpdfpassword);
		// Common.setEditTextEnabled receives the input method manager together with the enabled
		// flag, so enabling and disabling the field goes through that helper with keyboard access.
		Common.setEditTextEnabled(editText, isEncrypt, imm);
		((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).setChecked(isEncrypt);    
    }
    
	/**
	 * Compression（圧縮形式）選択肢の初期化
	 */
	private void buildCompression(String selectedValue) {
		// カラーグループ（ボタン）取得
	    final RadioGroup colorgroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);

	    // 選択肢リスト(Map)取得
		Map<String, String> compressionOptions = RemoteScanSession.getInstance().getOptions().getCompressionOption().getCapableOptions();
		// "jpeg" is removed from the monochrome compression choices, so it can never be selected
		// or saved here.
		if(compressionOptions.containsKey("jpeg")) compressionOptions.remove("jpeg");

		// 選択肢リスト(表示用、コード値)の初期化
		compressionDisplayNames = new String[compressionOptions.size()];
		compressionValues = new String[compressionOptions.size()];
		
		// 選択肢リスト(表示用、コード値)の情報埋め込み
		int idx = -1;
		idxCompression = -1;
		// Fills the parallel arrays in map iteration order and records the position of the key
		// equal to the given value.
		for(Map.Entry<String,String> e : compressionOptions.entrySet()){
			idx++;
			compressionValues[idx] = e.getKey();
			compressionDisplayNames[idx] = e.getValue();
			if(e.getKey().equals(selectedValue)){
				idxCompression = idx;
			}
		}
		
		// いまセットされているデータがリストになければ、カレントを0にしとく
		if(idxCompression == -1){
			// A saved compression not offered by the device falls back to the first entry.
			idxCompression = 0;
		}
		
		// コンボボックス（ボタン）の選択値（表示用）設定
		((Button)findViewById(R.id.remotescanstart_monochromecompressionformat)).setText(compressionDisplayNames[idxCompression]);
	    
	    // The monochrome compression group is visible only in monochrome mode and only for
	    // non-office formats; its selection is still saved on Finish when hidden.
	    if( colorgroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorwhiteblack &&
	    	!"docx".equals(fileFormatUIValues[idxFileFormatUI]) &&
	    	!"xlsx".equals(fileFormatUIValues[idxFileFormatUI]) &&
	    	!"pptx".equals(fileFormatUIValues[idxFileFormatUI])
	    ) {
	        findViewById(R.id.remotescanstart_monochromecompressionformatgroup).setVisibility(View.VISIBLE);
	    } else {
	        findViewById(R.id.remotescanstart_monochromecompressionformatgroup).setVisibility(View.GONE);
	    }
	}

	/**
	 * CompressionRatio（中白/優先黒）選択肢の初期化
	 */
	private void buildCompressionRatio(String selectedValue) {
		// Builds the compression-ratio choices, adding a priority-black entry only when the
		// selected format and PDF compression type allow it, and falls back to "middle" when the
		// current value is missing.
		RadioGroup colorgroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);
		RemoteScanSession session = RemoteScanSession.getInstance();
    	// 選択肢リスト(Map)取得
		Map<String, String> compressionRatioOptions = session.getOptions().getCompressionRatioOption().getCapableOptions();
		
		// ファイルフォーマットがpdf/pdfa/pdfa_1aで高圧縮PDFでない場合、「優先黒」OPTIONを動的に追加
		// ★ multi_crop時は追加しない
		if( (	"none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType]) && 
			    ("pdf".equals(fileFormatUIValues[idxFileFormatUI]) && isPriorityBlackPdfSupport() ||
				 "pdfa".equals(fileFormatUIValues[idxFileFormatUI]) && isPriorityBlackPdfaSupport() ||
				 "pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI]) && isPriorityBlackPdfa1aSupport()) 
				) && !"multi_crop".equals(session.getSpecialMode()) ) {
			// Example: format pdf, compression type "none", a priority_black_pdf or
			// encrypt_priority_black_pdf capability and no multi_crop mode, so "priority_black"
			// joins the list; choosing compact or tiff rebuilds without it.
			compressionRatioOptions.put(
					"priority_black",
					getString(R.string.remotescanstart_priority_black));
		}
    	
		// 選択肢リスト(表示用、コード値)の初期化
		compressionRatioDisplayNames = new String[compressionRatioOptions.size()];
		compressionRatioValues = new String[compressionRatioOptions.size()];
		
		// 選択肢リスト(表示用、コード値)の情報埋め込み
		int idx = -1;
		idxCompressionRatio = -1;
		for(Map.Entry<String,String> e : compressionRatioOptions.entrySet()){
			idx++;
			compressionRatioValues[idx] = e.getKey();
			compressionRatioDisplayNames[idx] = e.getValue();
			if(e.getKey().equals(selectedValue)){
				idxCompressionRatio = idx;
			}
		}
		
		// いまセットされているデータがリストになければ、中白がある場合は中白を、
		// なければカレントを0にしとく
		if(idxCompressionRatio == -1){
			// Second pass used only when the wanted value is absent: "middle" is chosen when
			// present, otherwise the first entry. Example: priority_black selected, format
			// switched to tiff, so priority_black drops out and middle is selected.
			idx = -1;
			for(Map.Entry<String,String> e : compressionRatioOptions.entrySet()){
				idx++;
				if(e.getKey().equals("middle")){
					idxCompressionRatio = idx;
					break;
				}
			}
			if(idxCompressionRatio == -1){
				idxCompressionRatio = 0;
			}
		}
		
		// コンボボックス（ボタン）の選択値（表示用）設定
		((Button)findViewById(R.id.remotescanstart_picturecompressionratio)).setText(compressionRatioDisplayNames[idxCompressionRatio]);
		
		// Visible only in colour mode, and for PDF-family formats only when no compaction is
		// chosen; tiff, jpeg and office formats always show it in colour.
		if( colorgroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor &&
			( (	"tiff".equals(fileFormatUIValues[idxFileFormatUI]) ||
				"jpeg".equals(fileFormatUIValues[idxFileFormatUI]) ||
				"docx".equals(fileFormatUIValues[idxFileFormatUI]) ||
				"xlsx".equals(fileFormatUIValues[idxFileFormatUI]) ||
				"pptx".equals(fileFormatUIValues[idxFileFormatUI])
			  ) ||
			  (	"pdf".equals(fileFormatUIValues[idxFileFormatUI]) &&
				"none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType])
			  ) ||
			  (	"pdfa".equals(fileFormatUIValues[idxFileFormatUI]) &&
				"none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType])
			  ) ||
			  (	"pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI]) &&
				"none".equals(highCompressionPdfTypeValues[idxHighCompressionPdfType])
			  )
			)
		) {
			findViewById(R.id.remotescanstart_picturecompressionratiogroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_picturecompressionratiogroup).setVisibility(View.GONE);
		}
    }
	
	/**
	 * HighCompressionPdfType（ファイルサイズ）選択肢（表示用、コード値）の初期化
	 */
	private void buildHighCompressionPdfType(String selectedValue) {
		// Builds the PDF compression type list; "none" is always first, so the index-0 fallback
		// means no compaction.
		RemoteScanSession session = RemoteScanSession.getInstance();
		RadioGroup colorgroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);
    	// 選択肢リスト(Map)構築
		Map<String, String> pdfTypeOptions = new LinkedHashMap<String, String>();
		pdfTypeOptions.put("none", getString(R.string.remotescanstart_nocompact));
		// Each compact entry is added at most once, through the capability that matches the
		// currently selected format; other formats get only "none".
		if ("pdf".equals(fileFormatUIValues[idxFileFormatUI]) && isPdfCompactSupport()) {
			pdfTypeOptions.put("compact", getString(R.string.remotescanstart_compact));
		} else if ("pdfa".equals(fileFormatUIValues[idxFileFormatUI]) && isPdfaCompactSupport()) {
			pdfTypeOptions.put("compact", getString(R.string.remotescanstart_compact));
		} else if ("pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI]) && isPdfa1aCompactSupport()) {
			pdfTypeOptions.put("compact", getString(R.string.remotescanstart_compact));
		}
		if ("pdf".equals(fileFormatUIValues[idxFileFormatUI]) && isPdfCompactUltraFineSupport()) {
			pdfTypeOptions.put("compact_ultra_fine",
					getString(R.string.remotescanstart_compact_ultra_fine));
		} else if ("pdfa".equals(fileFormatUIValues[idxFileFormatUI]) && isPdfaCompactUltraFineSupport()) {
			pdfTypeOptions.put("compact_ultra_fine",
					getString(R.string.remotescanstart_compact_ultra_fine));
		} else if ("pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI]) && isPdfa1aCompactUltraFineSupport()) {
			pdfTypeOptions.put("compact_ultra_fine",
					getString(R.string.remotescanstart_compact_ultra_fine));
		}
		
		// 選択肢リスト(表示用、コード値)の初期化
		highCompressionPdfTypeDisplayNames = new String[pdfTypeOptions.size()];
		highCompressionPdfTypeValues = new String[pdfTypeOptions.size()];
		
		// 選択肢リスト(表示用、コード値)の情報埋め込み
		int idx = -1;
		idxHighCompressionPdfType = -1;
		for(Map.Entry<String,String> e : pdfTypeOptions.entrySet()){
			idx++;
			highCompressionPdfTypeValues[idx] = e.getKey();
			highCompressionPdfTypeDisplayNames[idx] = e.getValue();
			if(e.getKey().equals(selectedValue)){
				idxHighCompressionPdfType = idx;
			}
		}
		
		// いまセットされているデータがリストになければ、先頭（圧縮なし）にしておく
		if(idxHighCompressionPdfType == -1){
			// A saved type that the current format no longer allows, such as compact after
			// switching to tiff, falls back to "none".
			idxHighCompressionPdfType = 0;
		}
		
		// コンボボックス（ボタン）の選択値（表示用）設定
		((Button)findViewById(R.id.remotescanstart_highcompressionpdftype)).setText(highCompressionPdfTypeDisplayNames[idxHighCompressionPdfType]);

		// ★ PDF系フォーマットかつカラー選択時のみ表示
		// ★ multi_crop時は項目gone
		if( (	"pdf".equals(fileFormatUIValues[idxFileFormatUI]) ||
				"pdfa".equals(fileFormatUIValues[idxFileFormatUI]) ||
				"pdfa_1a".equals(fileFormatUIValues[idxFileFormatUI])
			) &&
			colorgroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor &&
			!"multi_crop".equals(session.getSpecialMode()) ) {
			// Shown only for the three PDF-family formats in colour mode outside multi_crop; its
			// value is still saved on Finish when hidden.
			findViewById(R.id.remotescanstart_highcompressionpdftypegroup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.remotescanstart_highcompressionpdftypegroup).setVisibility(View.GONE);
		}
		
		// 選択肢OPTIONが1つ以下の場合は選択ボタンを無効に
		findViewById(R.id.remotescanstart_highcompressionpdftype).setEnabled(pdfTypeOptions.size() > 1);
    }

	
	/**
	 * ファイルフォーマット選択肢（表示用、コード値）の初期化
	 * 色選択情報は、画面で選択中の状態を利用
	 */
	private void buildFileFormatUI(String selectedValue) {
		// Builds the file format list from the device capabilities in a fixed order: pdf, pdfa_1a,
		// pdfa, tiff, jpeg, docx, xlsx, pptx; PDF/A-1a and the office formats are left out in
		// multi_crop mode or for a long original, and JPEG only in colour mode.
		RemoteScanSession session = RemoteScanSession.getInstance();
		RadioGroup colorgroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);
    	// 選択肢リスト(Map)構築
		Map<String, String> ffUIOptions = new LinkedHashMap<String, String>();
		
		// 取得OPTIONに応じ、表示リストを構築
		if(isPdfSupport()) {
			ffUIOptions.put("pdf", getString(R.string.FileFormatUI_pdf));
		}
		// ★ multi_crop時は項目gone
		// ★ 原稿サイズが長尺の場合もgone
		if(isPdfa1aSupport() && 
		   !"multi_crop".equals(session.getSpecialMode()) &&
		   !"long".equals(session.getOriginalSize())) {
			ffUIOptions.put("pdfa_1a", getString(R.string.FileFormatUI_pdfa1a));
		}
		if(isPdfaSupport()) {
			ffUIOptions.put("pdfa", getString(R.string.FileFormatUI_pdfa));
		}
		if(isTiffSupport()) {
			ffUIOptions.put("tiff", getString(R.string.FileFormatUI_tiff));
		}
		// JPEG is offered only while colour is checked, which is why the colour and monochrome
		// remembered formats can differ.
		if(isJpegSupport() && colorgroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor) {
			// ★ カラー選択時のみ
			ffUIOptions.put("jpeg", getString(R.string.FileFormatUI_jpeg));
		}
		// ★ multi_crop時は項目gone
		// ★ 原稿サイズが長尺の場合もgone
		if(isDocxSupport() &&
		   !"multi_crop".equals(session.getSpecialMode()) &&
		   !"long".equals(session.getOriginalSize())) {
			ffUIOptions.put("docx", getString(R.string.FileFormatUI_docx));
		}
		// ★ multi_crop時は項目gone
		// ★ 原稿サイズが長尺の場合もgone
		if(isXlsxSupport() &&
		   !"multi_crop".equals(session.getSpecialMode()) &&
		   !"long".equals(session.getOriginalSize())) {
			ffUIOptions.put("xlsx", getString(R.string.FileFormatUI_xlsx));
		}
		// ★ multi_crop時は項目gone
		// ★ 原稿サイズが長尺の場合もgone
		if(isPptxSupport() &&
		   !"multi_crop".equals(session.getSpecialMode()) &&
		   !"long".equals(session.getOriginalSize())) {
			ffUIOptions.put("pptx", getString(R.string.FileFormatUI_pptx));
		}
		
		// 選択肢リスト(表示用、コード値)の初期化
		fileFormatUIDisplayNames = new String[ffUIOptions.size()];
		fileFormatUIValues = new String[ffUIOptions.size()];
		
		// 選択肢リスト(表示用、コード値)の情報埋め込み
		int idx = -1;
		idxFileFormatUI = -1;
		for(Map.Entry<String,String> e : ffUIOptions.entrySet()){
			idx++;
			fileFormatUIValues[idx] = e.getKey();
			fileFormatUIDisplayNames[idx] = e.getValue();
			if(e.getKey().equals(selectedValue)){
				idxFileFormatUI = idx;
			}
		}
		// When the wanted format is not offered, the first entry is selected and both remembered
		// formats are overwritten with it. Example: saved docx with a long original, so docx is
		// missing and pdf, if supported, becomes both formats.
		if(idxFileFormatUI == -1){
			// リストになければ先頭の要素を選択
			idxFileFormatUI = 0;
			fileFormatColorUI = fileFormatUI = fileFormatUIValues[0];
		}
		
		((Button)findViewById(R.id.remotescanstart_fileformat)).setText(fileFormatUIDisplayNames[idxFileFormatUI]);		
    }
    
    /**
     * PDFサポート有無の取得
     */
    private boolean isPdfSupport(){
		// Any plain, priority-black, encrypted or compact PDF capability counts as PDF support, so
		// the pdf entry appears whenever any of these keys is reported.
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("pdf".equals(format)) {
				return true;
			} else if("priority_black_pdf".equals(format)) {
				return true;
			} else if("encrypt_pdf".equals(format)) {
				return true;
			} else if("encrypt_priority_black_pdf".equals(format)) {
				return true;
			} else if("compact_pdf".equals(format)) {
				return true;
			} else if("encrypt_compact_pdf".equals(format)) {
				return true;
			} else if("compact_pdf_ultra_fine".equals(format)) {
				return true;
			} else if("encrypt_compact_pdf_ultra_fine".equals(format)) {
				return true;
			}
    	}
    	return false;
    }
    /**
     * compact pdfサポート有無の取得
     */
    private boolean isPdfCompactSupport(){
		// True when compact PDF, plain or encrypted, is reported.
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for (String format : fileFormatOptions.keySet()) {
			if ("compact_pdf".equals(format)) {
				return true;
			} else if ("encrypt_compact_pdf".equals(format)) {
				return true;
			}
		}
		return false;
    }
    /**
     * compact pdf ultra fineサポート有無の取得
     */
    private boolean isPdfCompactUltraFineSupport(){
		// True when compact ultra-fine PDF, plain or encrypted, is reported.
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for (String format : fileFormatOptions.keySet()) {
			if ("compact_pdf_ultra_fine".equals(format)) {
				return true;
			} else if ("encrypt_compact_pdf_ultra_fine".equals(format)) {
				return true;
			}
		}
		return false;
    }
    
    /**
     * PDF/Aサポート有無の取得
     */
    private boolean isPdfaSupport(){
		// Any plain, priority-black or compact PDF/A capability counts as PDF/A support.
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("pdfa".equals(format)) {
				return true;
			} else if("priority_black_pdfa".equals(format)) {
				return true;
			} else if("compact_pdfa".equals(format)) {
				return true;
			} else if("compact_pdfa_ultra_fine".equals(format)) {
				return true;
			}
    	}
    	return false;
    }
    /**
     * compact PDF/Aサポート有無の取得
     */
    private boolean isPdfaCompactSupport(){
		// PDF/A compaction is recognised only through its unencrypted key.
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for (String format : fileFormatOptions.keySet()) {
			if ("compact_pdfa".equals(format)) {
				return true;
			}
		}
		return false;
    }
    /**
     * compact PDF/A ultra fineサポート有無の取得
     */
    private boolean isPdfaCompactUltraFineSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for (String format : fileFormatOptions.keySet()) {
			if ("compact_pdfa_ultra_fine".equals(format)) {
				return true;
			}
		}
		return false;
    }

    /**
     * PDF/A-1aサポート有無の取得
     */
    private boolean isPdfa1aSupport(){
		// Any plain, priority-black or compact PDF/A-1a capability counts as PDF/A-1a support.
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("pdfa_1a".equals(format)) {
				return true;
			} else if("priority_black_pdfa_1a".equals(format)) {
				return true;
			} else if("compact_pdfa_1a".equals(format)) {
				return true;
			} else if("compact_pdfa_1a_ultra_fine".equals(format)) {
				return true;
			}
    	}
    	return false;
    }
    /**
     * compact PDF/A-1aサポート有無の取得
     */
    private boolean isPdfa1aCompactSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for (String format : fileFormatOptions.keySet()) {
			if ("compact_pdfa_1a".equals(format)) {
				return true;
			}
		}
		return false;
    }
    /**
     * compact PDF/A-1a ultra fineサポート有無の取得
     */
    private boolean isPdfa1aCompactUltraFineSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for (String format : fileFormatOptions.keySet()) {
			if ("compact_pdfa_1a_ultra_fine".equals(format)) {
				return true;
			}
		}
		return false;
    }

    /**
     * TIFFサポート有無の取得
     */
    private boolean isTiffSupport(){
		// The following checks each look for one exact capability key among the reported file
		// formats.
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("tiff".equals(format)){
				return true;
			}
    	}
    	return false;
    }

    /**
     * JPEGサポート有無の取得
     */
    private boolean isJpegSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("jpeg".equals(format)){
				return true;
			}
    	}
    	return false;
    }

    /**
     * DOCXサポート有無の取得
     */
    private boolean isDocxSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("docx".equals(format)){
				return true;
			}
    	}
    	return false;
    }

    /**
     * XLSXサポート有無の取得
     */
    private boolean isXlsxSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("xlsx".equals(format)){
				return true;
			}
    	}
    	return false;
    }
    /**
     * PPTXサポート有無の取得
     */
    private boolean isPptxSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("pptx".equals(format)){
				return true;
			}
    	}
    	return false;
    }
    /**
     * PDFの暗号化サポート有無の取得
     */
    private boolean isEncryptPdfSupport(){
		// The encrypt checks each look for one capability key and are used only by the encryption
		// visibility rule.
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("encrypt_pdf".equals(format)) {
				return true;
			}
    	}
    	return false;
    }
    /**
     * 優先黒PDFの暗号化サポート有無の取得
     */
    private boolean isEncryptPriorityBlackPdfSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("encrypt_priority_black_pdf".equals(format)) {
				return true;
			}
    	}
    	return false;
    }
    /**
     * compact PDFの暗号化サポート有無の取得
     */
    private boolean isEncryptCompactPdfSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("encrypt_compact_pdf".equals(format)) {
				return true;
			}
    	}
    	return false;
    }
    /**
     * compact PDF(ultra fine)の暗号化サポート有無の取得
     */
    private boolean isEncryptCompactPdfUltraFineSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("encrypt_compact_pdf_ultra_fine".equals(format)) {
				return true;
			}
    	}
    	return false;
    }
    /**
     * 優先黒PDFサポート有無の取得
     */
    private boolean isPriorityBlackPdfSupport(){
		// Priority-black PDF is offered when either its plain or its encrypted capability exists.
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("priority_black_pdf".equals(format)) {
				return true;
			} else if("encrypt_priority_black_pdf".equals(format)) {
				return true;
			}
    	}
    	return false;
    }

    /**
     * 優先黒PDF/Aサポート有無の取得
     */
    private boolean isPriorityBlackPdfaSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("priority_black_pdfa".equals(format)){
				return true;
			}
    	}
    	return false;
    }

    /**
     * 優先黒PDF/A-1aサポート有無の取得
     */
    private boolean isPriorityBlackPdfa1aSupport(){
		Map<String, String> fileFormatOptions = RemoteScanSession.getInstance().getOptions().getFileFormatOption().getCapableOptions();
		for(String format : fileFormatOptions.keySet()) {
			if("priority_black_pdfa_1a".equals(format)){
				return true;
			}
    	}
    	return false;
    }
	
    /**
     * Every listed button is made unclickable before handling and released afterwards through
     * Common.setClickableTrueDelay; AlertDialog.show does not wait for a choice, so the release
     * follows right after a dialog opens.
     */
    @Override
	public void onClick(View v) {
		// 処理実行中はボタンを全てUnableに変更
		List<View> buttonList = Common.getViewsAndSetClickableFalse(this, new Integer[] {
				R.id.remotescanstart_formatcancel,
				R.id.remotescanstart_formatfinish,
				R.id.remotescanstart_fileformat,
				R.id.remotescanstart_highcompressionpdftype,
				R.id.remotescanstart_picturecompressionratio,
				R.id.remotescanstart_monochromecompressionformat,
				R.id.remotescanstart_numberofpages,
				R.id.remotescanstart_ocrlanguage,
				R.id.remotescanstart_ocroutputfont,
				R.id.remotescanstart_ocraccuracy,
		});

		// 各ボタン押下時の処理詳細
		onClickDetail(v);

		// 処理実行後はボタンを全てEnableに変更
		Common.setClickableTrueDelay(buttonList);
	}


	/**
	 * 各ボタン押下時の処理詳細
	 * @param v View
	 */
	private void onClickDetail(View v) {

		// Dispatches on the clicked view; each choice case opens a single-choice dialog whose pick
		// updates the index, the button label and any dependent builders.
		switch (v.getId()) {
			// Cancel leaves the session untouched and returns the launching intent with
			// RESULT_CANCELED.
			case R.id.remotescanstart_formatcancel:
				// 「キャンセル」ボタン
				setResult(RESULT_CANCELED,getIntent());
				finish();
				break;
	
			// Finish validates the password only when the encryption group is visible and
			// encryption is checked; on error a message is shown and the screen stays open with
			// nothing saved.
			case R.id.remotescanstart_formatfinish:
				// 「完了」ボタン
				// 
				// パスワード欄が表示中、かつ暗号化にチェックが入っていた場合
				// 入力エラーにならないかチェック
		    	if(findViewById(R.id.remotescanstart_encryptpdfgroup).getVisibility() == View.VISIBLE && 
			       ((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).isChecked() && 
			       isErrorCheckFinish()) {
		    		// エラーがある
		    		return;
		    	}
				
	    		// Sessionオブジェクトを取得
	        	RemoteScanSession session = RemoteScanSession.getInstance();
	
	    		// カラーグループ（ボタン）取得
	    	    RadioGroup colorgroup = (RadioGroup)findViewById(R.id.remotescanstart_colorgroup);
				
				// カラー選択状態を保存
				if(colorgroup.getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor) {
			    	// Only "color" and "monochrome" are written; onCreate maps any value other
			    	// than "monochrome" to colour.
			    	session.setFormatColorUI("color");
				} else {
			    	session.setFormatColorUI("monochrome");
				}
		    	// Both remembered formats are saved, including the one for the mode not currently
		    	// selected.
		    	session.setFileFormatColorUI(fileFormatColorUI);
		    	session.setFileFormatUI(fileFormatUI);
				// These three values are saved from their indexes even when their groups are
				// hidden.
				session.setHighCompressionPdfTypeUI(highCompressionPdfTypeValues[idxHighCompressionPdfType]);
		    	session.setCompressionRatioUI(compressionRatioValues[idxCompressionRatio]);
				session.setCompressionUI(compressionValues[idxCompression]);

				// PagesPerFile（分割ページ数）保存
		    	session.setEveryPageFile(((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).isChecked());
		    	if(((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).isChecked()) {
			    	// With per-page splitting checked, a count of 0 is saved as 1; when unchecked
			    	// the count is saved as it stands, which can be 0.
			    	if(cntPagesPerFile == 0) {
			    		session.setPagesPerFile(1);
			    	} else {
			    		session.setPagesPerFile(cntPagesPerFile);
			    	}
		    	} else {
		    		session.setPagesPerFile(cntPagesPerFile);
		    	}
		    	
		    	// EncryptPdf（PDF暗号化＆パスワード）保存
		    	session.setIsEncrypt(((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).isChecked());
		    	// The password is stored only when the group is visible and checked; otherwise the
		    	// session keeps its previous password while the encrypt flag is still saved.
		    	if(findViewById(R.id.remotescanstart_encryptpdfgroup).getVisibility() == View.VISIBLE && 
		    		((CheckBox)findViewById(R.id.remotescanstart_isencryptpdf)).isChecked()) {
		    		session.setPdfPassword(((EditText)findViewById(R.id.remotescanstart_encryptpdfpassword)).getText().toString());
		    	}
		    	
		    	// UseOCR（OCR文字列の活用）と関連項目の保存
				if(findViewById(R.id.remotescanstart_useocrgroup).getVisibility() == View.VISIBLE) {
			    	// 表示時
			    	session.setUseOCR(Boolean.toString(((CheckBox)findViewById(R.id.remotescanstart_useocr)).isChecked()));
			    	
					// OCRLanguage（OCR文字認識言語）
					if(findViewById(R.id.remotescanstart_ocrlanguagetop).getVisibility() == View.VISIBLE) {
						// Each OCR sub-option is saved only while its row is visible, otherwise as
						// an empty string; the use-OCR flag is saved as "true" or "false".
						session.setOCRLanguage(getSelectedOCRLanguage());
					} else {
						session.setOCRLanguage("");
					}
			    	
					// OCROutputFont（フォント情報の反映）
					if(findViewById(R.id.remotescanstart_ocroutputfonttop).getVisibility() == View.VISIBLE) {
						session.setOCROutputFont(getSelectedOCROutputFont());
					} else {
						session.setOCROutputFont("");
					}
					
					// CorrectImageRotation（画像の回転補正）
					if(findViewById(R.id.remotescanstart_correctimagerotationtop).getVisibility() == View.VISIBLE) {
						session.setCorrectImageRotation(Boolean.toString(((CheckBox)findViewById(R.id.remotescanstart_correctimagerotation)).isChecked()));
					} else {
						session.setCorrectImageRotation("");
					}
					
					// ExtractFileName（ファイル名の自動生成）
					if(findViewById(R.id.remotescanstart_extractfilenametop).getVisibility() == View.VISIBLE) {
						session.setExtractFileName(Boolean.toString(((CheckBox)findViewById(R.id.remotescanstart_extractfilename)).isChecked()));
					} else {
						session.setExtractFileName("");
					}
					
					// OCRAccuracy（OCR精度）
					if(findViewById(R.id.remotescanstart_ocraccuracytop).getVisibility() == View.VISIBLE) {
						session.setOCRAccuracy(getSelectedOCRAccuracy());
					} else {
						session.setOCRAccuracy("");
					}
		    	} else {
		    		// 非表示時
		    		Map<String, String> useOCROptions = session.getOptions().getUseOCROption().getCapableOptions();
					// With the group hidden, "false" is saved only when the device offers UseOCR,
					// the colour format is not tiff or jpeg, and multi_crop or a long original
					// caused the hiding; any other case saves an empty string.
					if( useOCROptions.size() > 0 &&
						!"tiff".equals(fileFormatColorUI) &&
						!"jpeg".equals(fileFormatColorUI) &&
						( "multi_crop".equals(session.getSpecialMode()) ||
						  "long".equals(session.getOriginalSize())
						)
					) {
						session.setUseOCR(Boolean.toString(false));
					} else {
						session.setUseOCR("");
					}
					// With OCR hidden, every OCR sub-option is cleared to an empty string.
					session.setOCRLanguage("");
					session.setOCROutputFont("");
					session.setCorrectImageRotation("");
					session.setExtractFileName("");
					session.setOCRAccuracy("");
		    	}
				
				// 設定画面終了
				setResult(RESULT_OK,getIntent());
				// Returns the launching intent with RESULT_OK after the session has been updated.
				finish();
				break;
	
			// File format dialog; a pick updates the remembered formats for both modes and reruns
			// every dependent builder in the same order as onCreate.
			case R.id.remotescanstart_fileformat:
		        // 「ファイルフォーマット」ボタン
		        new AlertDialog.Builder(RemoteScanFormatPropertyActivity.this)
	            	.setIcon(android.R.drawable.ic_menu_more)
	            	.setTitle(getText(R.string.remotescanstart_fileformatstring))
	            	.setSingleChoiceItems(
	            			fileFormatUIDisplayNames,
		                	idxFileFormatUI,
		                	new DialogInterface.OnClickListener() {
		                		@Override
								public void onClick(DialogInterface dialog, int which) {
		    						// which is a position in fileFormatUIValues, the array the
		    						// dialog labels were built from.
		    						idxFileFormatUI = which;
		    						((Button)findViewById(R.id.remotescanstart_fileformat)).setText(fileFormatUIDisplayNames[idxFileFormatUI]);
		    			    		
		    						// 色チェック状態に応じて値をセット
			            			if(((RadioGroup)findViewById(R.id.remotescanstart_colorgroup)).getCheckedRadioButtonId() == R.id.remotescanstart_colorcolor) {
			            				// ★ JPEGはカラー専用なので、モノクロ側はTIFFにする
			            				fileFormatColorUI = fileFormatUIValues[idxFileFormatUI];
			            				// JPEG exists only in colour, so picking it sets the
			            				// monochrome format to "tiff"; any other colour pick is
			            				// copied to the monochrome side as well.
			            				if(!"jpeg".equals(fileFormatUIValues[idxFileFormatUI])) {
			            					fileFormatUI = fileFormatColorUI;
			            				} else {
			            					fileFormatUI = "tiff";
			            				}
			            			} else {
			    	    			  // A monochrome pick sets both remembered formats to the same
			    	    			  // value.
			    	    			  fileFormatUI = fileFormatUIValues[idxFileFormatUI];
			    	    			  fileFormatColorUI = fileFormatUI;
			        				}
			            			
			    			    	// ファイルフォーマット変更に伴い、以下の選択肢を全て再セット
			    			    	buildHighCompressionPdfType(highCompressionPdfTypeValues[idxHighCompressionPdfType]);
		    			    		
			    			    	// CompressionRatio選択肢を再セット
			    			    	//  → ファイルフォーマットがpdf系の場合だけ「優先黒」OPTIONを追加するため
			    			    	buildCompressionRatio(compressionRatioValues[idxCompressionRatio]);
		    			    		
			    			    	// Compression選択肢を再セット
			    			    	buildCompression(compressionValues[idxCompression]);

	    			    	   		// PagesPerFile選択肢を再セット
	    							buildPagesPerFile(cntPagesPerFile, ((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).isChecked());
		    			    	    
		    			    	    // EncryptPdf選択肢を再セット
		    			    	    buildEncryptPdf();
		    			    	    
							    	// UseOCR（OCR文字列の活用）可変処理
		    			    	    buildUseOCR();
		    			    	    
		    							// OCRLanguage（OCR文字認識言語）選択肢の再セット
		    							buildOCRLanguage();
		    							
		    							// OCROutputFont（フォント情報の反映）選択肢の再セット
		    							buildOCROutputFont();
		    							
		    							// CorrectImageRotation（画像の回転補正）可変処理
		    							buildCorrectImageRotation();
		    							
		    							// ExtractFileName（ファイル名の自動生成）可変処理
		    							buildExtractFileName();
		    							
		    			   	    		// OCRAccuracy（OCR精度）選択肢の再セット
		    			   	    		buildOCRAccuracy();
		    			    	    
			    			    		// Closes the dialog after the rebuilds; Cancel closes it
			    			    		// without changes, and touching outside does not close it.
			    			    		dialog.dismiss();
			                		}
		        				}
	            			)
		            		.setNegativeButton(
		        	    			getText(R.string.cancel_msg),
		        	    			new DialogInterface.OnClickListener() {
		        	    				// The negative button needs no work; the dialog closes
		        	    				// itself and the selection stays as it was.
		        	    				@Override
										public void onClick(DialogInterface dialog, int whichButton){
		        	    				}
		        	    			}
		        	    	).show().setCanceledOnTouchOutside(false);
			    	break;
			   // PDF compression type dialog; a pick reruns the compression ratio, compression,
			   // pages and encryption builders, since priority black and encryption visibility
			   // depend on the type.
			   case R.id.remotescanstart_highcompressionpdftype:
					// 「ファイルサイズ」ボタン
					new AlertDialog.Builder(RemoteScanFormatPropertyActivity.this)
			    		.setIcon(android.R.drawable.ic_menu_more)
			    		.setTitle(getText(R.string.remotescanstart_highcompressionpdftypestring))
			    		.setSingleChoiceItems(
			    				highCompressionPdfTypeDisplayNames,
			    				idxHighCompressionPdfType,
					    		new DialogInterface.OnClickListener() {
					    			@Override
									public void onClick(DialogInterface dialog, int which) {
					    				
					    				idxHighCompressionPdfType = which;
					    				((Button)findViewById(R.id.remotescanstart_highcompressionpdftype)).setText(highCompressionPdfTypeDisplayNames[idxHighCompressionPdfType]);
					    				
								    	// CompressionRatio選択肢を再セット
								    	//  → 「優先黒」の追加有無がHighCompressionPdfType設定に依存
								    	buildCompressionRatio(compressionRatioValues[idxCompressionRatio]);
								    	
								    	// Compression選択肢を再セット
								    	buildCompression(compressionValues[idxCompression]);
								    	
								    	// PagesPerFile選択肢を再セット
										buildPagesPerFile(cntPagesPerFile, ((CheckBox)findViewById(R.id.remotescanstart_everypagefile)).isChecked());
								    	
					    				// EncryptPdf選択肢を再セット
								    	//  → PdfタイプやCompressionRatio設定に依存
					    				buildEncryptPdf();
					    				
					    				dialog.dismiss();
					    			}
					    		}
					    	)
			    			.setNegativeButton(
			    					getText(R.string.cancel_msg),
					    			new DialogInterface.OnClickListener() {
					    			    @Override
										public void onClick(DialogInterface dialog, int whichButton){ }
					    			}
					    	).show().setCanceledOnTouchOutside(false);
			    	
			    		break;

				// Monochrome compression dialog; the choice affects no other option, so only the
				// index and label change.
				case R.id.remotescanstart_monochromecompressionformat:
					new AlertDialog.Builder(RemoteScanFormatPropertyActivity.this)
			    		.setIcon(android.R.drawable.ic_menu_more)
			    		.setTitle(getText(R.string.remotescanstart_monochromecompressionformatstring))
			    		.setSingleChoiceItems(
			    				compressionDisplayNames,
			    				idxCompression,
					    		new DialogInterface.OnClickListener() {
					    			@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// コンボボックス（ボタン）の選択データ更新
					    				idxCompression = which;
					    				((Button)findViewById(R.id.remotescanstart_monochromecompressionformat)).setText(compressionDisplayNames[idxCompression]);
					    				
					    				dialog.dismiss();
					    			}
					    		}
					    	)
			    			.setNegativeButton(
			    					getText(R.string.cancel_msg),
					    			new DialogInterface.OnClickListener() {
					    			    @Override
										public void onClick(DialogInterface dialog, int whichButton){ }
					    			}
					    	).show().setCanceledOnTouchOutside(false);
			    	
			    		break;
			        
	        // Compression ratio dialog; a pick reruns the encryption builder, because choosing
	        // priority black changes which encrypted capability is required.
	        case R.id.remotescanstart_picturecompressionratio:
				new AlertDialog.Builder(RemoteScanFormatPropertyActivity.this)
	    		.setIcon(android.R.drawable.ic_menu_more)
	    		.setTitle(getText(R.string.remotescanstart_picturecompressionratiostring))
	    		.setSingleChoiceItems(
	    				compressionRatioDisplayNames,
	    				idxCompressionRatio,
			    		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// コンボボックス（ボタン）の選択データ更新
			    				idxCompressionRatio = which;
			    				((Button)findViewById(R.id.remotescanstart_picturecompressionratio)).setText(compressionRatioDisplayNames[idxCompressionRatio]);
								
						    	// EncryptPdf選択肢を再セット
						    	//  → 表示条件がCompressionRatio設定で変る
								buildEncryptPdf();
						    	
			    				dialog.dismiss();
			    			}
			    		}
			    	)
	    			.setNegativeButton(
			    			getText(R.string.cancel_msg),
			    			new DialogInterface.OnClickListener() {
			    			    @Override
								public void onClick(DialogInterface dialog, int whichButton){ }
			    			}
			    	).show().setCanceledOnTouchOutside(false);
	        		break;
	        	// Page count dialog: position cntPagesPerFile - 1 is checked, and a count of 0
	        	// gives -1, which leaves no item checked.
	        	case R.id.remotescanstart_numberofpages:
			        new AlertDialog.Builder(RemoteScanFormatPropertyActivity.this)
		        	    .setIcon(android.R.drawable.ic_menu_more)
		        	    .setTitle(getText(R.string.remotescanstart_numberofpagesstring))
		        	    .setSingleChoiceItems(
		        	    		pagesPerFileDisplayNames,
	    	    				cntPagesPerFile - 1,
		        	        	new DialogInterface.OnClickListener(){
	    			                @Override
									public void onClick(DialogInterface dialog, int whichButton){
	    			                	
	    			                	// Positions are zero-based and counts start at 1, so
	    			                	// position 4 stores 5.
	    			                	cntPagesPerFile = whichButton + 1;
		    					    	((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), cntPagesPerFile));
	    			                	
		    					    	dialog.cancel();
	    			                }
	    			            }
		        	    ).setNegativeButton(
		        	    		getText(R.string.cancel_msg),
		        	    		new DialogInterface.OnClickListener() {
	    			    			@Override
									public void onClick(DialogInterface dialog, int whichButton){ }
		        	    		}
					    	).setNeutralButton(
					    		getText(R.string.preview_print_item3_direct),
					    		new DialogInterface.OnClickListener() {
					    		    // Direct entry: a second dialog with a numeric field for
					    		    // counts the list may not hold.
					    		    @Override
									public void onClick(DialogInterface dialog, int whichButton) {
					    		    	
					    		    	// 入力するエディットテキスト
					    		    	final EditText editView = new EditText(RemoteScanFormatPropertyActivity.this);
					    		    	// At most two digits, so typed values lie in 0..99.
					    		    	editView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
					    		    	editView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
					    		    	editView.setHint("1-99");
					    		    	
					    		    	new AlertDialog.Builder(RemoteScanFormatPropertyActivity.this)
					    		        .setView(editView)
					    		        .setTitle(getText(R.string.remotescanstart_numberofpagesstring))
				    	        	    .setNegativeButton(
				    	        	    		getText(R.string.cancel_msg),
				    	        	    		new DialogInterface.OnClickListener() {
				    				    			@Override
													public void onClick(DialogInterface dialog, int whichButton){
				    				    				
				    				    			    dialog.cancel();
				    				    			}
				    	        	    		}
					    		        )
					    		        .setPositiveButton(
					    		        	getText(R.string.ok_msg),
				            				new DialogInterface.OnClickListener(){
				    			                @Override
												public void onClick(DialogInterface dialog, int whichButton){
				    			                	
				    			                	try {
				    			                		// The typed count is not compared with the option
				    			                		// maximum here; a later buildPagesPerFile keeps it
				    			                		// only when it lies in 1..maximum and otherwise
				    			                		// resets it to 0.
				    			                		cntPagesPerFile = Integer.parseInt(editView.getText().toString());
				    			                		// 0 becomes 1, so a typed count is never stored as
				    			                		// 0. Example: "07" parses to 7 and "00" becomes 1.
				    			                		if(cntPagesPerFile == 0) cntPagesPerFile = 1;
				    			                	}
				    			                	catch(NumberFormatException e) {
				    			                		// An empty field fails to parse and also becomes 1.
				    			                		cntPagesPerFile = 1;
				    			                	}

				    			                	((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(RemoteScanFormatPropertyActivity.this.getString(R.string.remotescanstart_numberofpagesformat), cntPagesPerFile));
				    						    	
				    							    dialog.cancel();
					    			            }
					    		        }   	
								    ).show().setCanceledOnTouchOutside(false);
					    		 }
			    	    	 }
	    			    ).show().setCanceledOnTouchOutside(false);
	        		break;
	        	
	        	// OCR language dialog; the font list depends on the language, so it is rebuilt
	        	// after each pick.
	        	case R.id.remotescanstart_ocrlanguage:
					new AlertDialog.Builder(RemoteScanFormatPropertyActivity.this)
			    		.setIcon(android.R.drawable.ic_menu_more)
			    		.setTitle(getText(R.string.remotescanstart_ocrlanguagestring))
			    		.setSingleChoiceItems(
			    				ocrLanguageDisplayNames,
			    				idxOCRLanguage,
					    		new DialogInterface.OnClickListener() {
					    			@Override
									public void onClick(DialogInterface dialog, int which) {
					    				
					    				idxOCRLanguage = which;
					    				((Button)findViewById(R.id.remotescanstart_ocrlanguage)).setText(ocrLanguageDisplayNames[idxOCRLanguage]);
					    				
					    				buildOCROutputFont();		// フォント情報の反映再セット
					    				dialog.dismiss();
					    			}
					    		}
					    	)
			    			.setNegativeButton(
			    					getText(R.string.cancel_msg),
					    			new DialogInterface.OnClickListener() {
					    			    @Override
										public void onClick(DialogInterface dialog, int whichButton){ }
					    			}
					    	).show().setCanceledOnTouchOutside(false);
			    	
			    		break;
	        	
	        	// OCR font dialog; the font affects no other option.
	        	case R.id.remotescanstart_ocroutputfont:
					new AlertDialog.Builder(RemoteScanFormatPropertyActivity.this)
			    		.setIcon(android.R.drawable.ic_menu_more)
			    		.setTitle(getText(R.string.remotescanstart_ocroutputfontstring))
			    		.setSingleChoiceItems(
			    				ocrOutputFontDisplayNames,
			    				idxOCROutputFont,
					    		new DialogInterface.OnClickListener() {
					    			@Override
									public void onClick(DialogInterface dialog, int which) {
					    				
					    				idxOCROutputFont = which;
					    				((Button)findViewById(R.id.remotescanstart_ocroutputfont)).setText(ocrOutputFontDisplayNames[idxOCROutputFont]);
					    				dialog.dismiss();
					    			}
					    		}
					    	)
			    			.setNegativeButton(
			    					getText(R.string.cancel_msg),
					    			new DialogInterface.OnClickListener() {
					    			    @Override
										public void onClick(DialogInterface dialog, int whichButton){ }
					    			}
					    	).show().setCanceledOnTouchOutside(false);
			    	
			    		break;
			    		
			    	// OCR accuracy dialog; a pick also reruns the font builder, which keeps the
			    	// current font when the selected language still offers it.
			    	case R.id.remotescanstart_ocraccuracy:
						new AlertDialog.Builder(RemoteScanFormatPropertyActivity.this)
				    		.setIcon(android.R.drawable.ic_menu_more)
				    		.setTitle(getText(R.string.remotescanstart_ocraccuracystring))
				    		.setSingleChoiceItems(
				    				ocrAccuracyDisplayNames,
				    				idxOCRAccuracy,
						    		new DialogInterface.OnClickListener() {
						    			@Override
										public void onClick(DialogInterface dialog, int which) {
						    				
						    				idxOCRAccuracy = which;
						    				((Button)findViewById(R.id.remotescanstart_ocraccuracy)).setText(ocrAccuracyDisplayNames[idxOCRAccuracy]);
						    				buildOCROutputFont();		// フォント情報の反映再セット
						    				dialog.dismiss();
						    			}
						    		}
						    	)
				    			.setNegativeButton(
				    					getText(R.string.cancel_msg),
						    			new DialogInterface.OnClickListener() {
						    			    @Override
											public void onClick(DialogInterface dialog, int whichButton){ }
						    			}
						    	).show().setCanceledOnTouchOutside(false);
				    	
				    		break;
			    		
	        	default:
	        		break;
		
		}		
	}
    
    /**
     * Finishボタン押下時の入力エラー判定（エラー時はダイアログ表示）
     */
    private boolean isErrorCheckFinish() {
    	// Returns true when the password is rejected, after showing the message; returns false
    	// when it passes.
    	boolean result = true;
    	String passwordWording = getString(R.string.SUBMSG_FTPPASSWORD_ERR);
    	String msg = "";
    	// Surrounding spaces are trimmed before checking, so "  abc  " is checked as "abc", while
    	// "ab c" fails the character check.
    	int errorResult = checkPassword(((EditText)findViewById(R.id.remotescanstart_encryptpdfpassword)).getText().toString().trim());
    	if(errorResult > 0) {
    		switch(errorResult) {
    			case 1:		// 入力無し
    				msg = String.format(getString(R.string.MSG_REQUIRED_ERR), passwordWording);
    				break;
    				
    			case 2:		// 半角英数字以外
    				msg = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), passwordWording, getString(R.string.SUBMSG_ONLY_HALFCHAR));
    				break;
    				
    			case 5:		// 桁数超過
        			msg = String.format(getString(R.string.MSG_LENGTH_ERR), passwordWording, getString(R.string.SUBMSG_FTPPASSWORD_LEN_ERR));
    				break;
    		}
            Common.showSimpleAlertDialog(msg, this);
    	} else {
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Finishボタン押下時のパスワードチェック
     */
	private int checkPassword(String inspection){

		// 1.未入力チェック
		if(0 >= inspection.length()) {
			// Code 1: empty after trimming.
			return 1;
		}
		// 2.半角英数字チェック
		if(!inspection.matches("^[a-zA-Z0-9]+$")){
			// Code 2: anything other than ASCII letters and digits.
			return 2;
		}
		// 3.文字列の長さチェック
		if(32 < Common.lenB(inspection)){
			// Code 5: longer than 32 as measured by Common.lenB. Example: 33 letters fail here, 32
			// pass.
			return 5;
		}
		return 0;
	}
	
    /**
     * dispatchKeyEvent : 戻るキーでキャンセル扱いとして画面を閉じる
     */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled like Cancel: the key-down is consumed so nothing else reacts to it, and
		// the key-up closes the screen with RESULT_CANCELED.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			if(event.getAction() == KeyEvent.ACTION_UP){
				setResult(RESULT_CANCELED,getIntent());
				finish();
				return true;
			}else if(event.getAction() == KeyEvent.ACTION_DOWN)	// 押下イベントは消費する
				return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Every-page-file toggles the page-count button and refreshes its label; encrypt toggles the
	 * password field; use-OCR reruns the language, font, rotation, file-name and accuracy builders
	 * so their enabled state follows the box.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 全ページファイル
		if(buttonView.getId() == R.id.remotescanstart_everypagefile){
	    	// Only enabling and the label change here; the count itself is kept so re-checking
	    	// restores it.
	    	findViewById(R.id.remotescanstart_numberofpages).setEnabled(isChecked);
	    	findViewById(R.id.remotescanstart_numberofpages_lower_arrow).setEnabled(isChecked);
	    	// ボタン表示文字列の設定（XX ページ）
			if(cntPagesPerFile == 0) {
				((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), 1));
			} else {
				((Button)findViewById(R.id.remotescanstart_numberofpages)).setText(String.format(getString(R.string.remotescanstart_numberofpagesformat), cntPagesPerFile));
			}
		} else if(buttonView.getId() == R.id.remotescanstart_isencryptpdf){
			// 暗号化チェック
    		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    		// Viewのイネーブル状態を設定
    		EditText editText = (EditText)findViewById(R.id.remotescanstart_encryptpdfpassword);
    		// The password field follows the encrypt box through the same helper used by
    		// buildEncryptPdf; its text is left in place when disabled.
    		Common.setEditTextEnabled(editText, isChecked, imm);
		} else if(buttonView.getId() == R.id.remotescanstart_useocr){
			// ＯＣＲ：選択状態により、関連OPTION項目の表示制御
			// OCRLanguage（有効・無効はuseOCR状態に依存）
			buildOCRLanguage();
			// OCROutputFont（有効・無効はuseOCR状態に依存）
			buildOCROutputFont();		    	
			
			// CorrectImageRotation（有効・無効はuseOCR状態に依存）
			buildCorrectImageRotation();
			
			// ExtractFileName（有効・無効はuseOCR状態に依存）
			buildExtractFileName();
			
			// OCRAccuracy（有効・無効はuseOCR状態に依存）
			buildOCRAccuracy();
		}
	}

	/**
	 * Returning false means no options menu is shown on this screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false also keeps the menu from being shown when it is about to open.
		return false;
	}
}
