/*
 * Lets the user choose one-sided scanning, long-edge ("book") duplex or short-edge ("tablet")
 * duplex for a remote scan, and reads and writes that choice on the shared RemoteScanSession
 * instance. onCreate wires the two buttons and then calls setMapValueToUI, which checks the radio
 * that matches the session's current mode and direction, labels the radios from the session's
 * capable-option maps, and closes the screen at once if the session has no options. A
 * checked-change listener switches which of the three preview images is visible. Finish writes the
 * selected mode and direction back to the session and returns RESULT_OK; cancel or the back key
 * return RESULT_CANCELED and leave the session untouched.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanListTypeOptions;

/**
 * 片面/両面プロパティ画面
 */
public class BothSidesPropertyActivity extends AppCompatActivity implements View.OnClickListener{
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bothsidesproperty);
		this.setTitle(getString(R.string.remotescanstart_item5));
    	
		// 設定ボタン
		View btn = findViewById(R.id.remotescanstart_bothsidescancel);
		btn.setOnClickListener(this);
		btn = findViewById(R.id.remotescanstart_bothsidesfinish);
		btn.setOnClickListener(this);
	    // Button text depends on the showButtonName flag stored in the "SharpdeskM" preferences.
	    // When the flag is off, both buttons get empty text and a fixed height of 50 (setHeight
	    // takes pixels).
	    SharedPreferences settings = this.getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
	    ProfileData mdata = new ProfileData(settings, getString(R.string.profilesearch1st));
	    if(mdata.getshowButtonName()){
	    	((Button) (btn = findViewById(R.id.remotescanstart_bothsidescancel))).setText(R.string.remotescanstart_cancel);
	    	((Button) (btn = findViewById(R.id.remotescanstart_bothsidesfinish))).setText(R.string.remotescanstart_finish);
	    }
	    else{
	    	((Button) (btn = findViewById(R.id.remotescanstart_bothsidescancel))).setText("");
	    	((Button) (btn = findViewById(R.id.remotescanstart_bothsidesfinish))).setText("");
	    	((Button) (btn = findViewById(R.id.remotescanstart_bothsidescancel))).setHeight(50);
	    	((Button) (btn = findViewById(R.id.remotescanstart_bothsidesfinish))).setHeight(50);
	    }

		// SessionからCapableListを取得して設定
		setMapValueToUI();
    }
    
    /**
     * SessionからCapableListを取得して設定
     */
    private void setMapValueToUI()
    {
    	RemoteScanListTypeOptions settings;
    	RemoteScanSession session = RemoteScanSession.getInstance();
    	// With no options there are no capable lists to label the radios, so the screen closes
    	// without setting a result.
    	if (session.getOptions() == null) {
    		finish();
    		return;
    	}
    	settings = session.getOptions().getDuplexModeOption();
    	RemoteScanListTypeOptions settingsDir= session.getOptions().getDuplexDirOption();
    	Map<String, String> map = settings.getCapableOptions();
    	Map<String, String> mapDir = settingsDir.getCapableOptions();
    	
    	final RadioButton oneSide = (RadioButton)findViewById(R.id.remotescanstart_bothsidesoneside);
    	final RadioButton longBinding = (RadioButton)findViewById(R.id.remotescanstart_bothsideslongbinding);
    	final RadioButton shortBinding = (RadioButton)findViewById(R.id.remotescanstart_bothsidesshortbinding);
    	final View oneSideImage = findViewById(R.id.remotescanstart_bothsidesonesideimage);
    	final View longBindingImage = findViewById(R.id.remotescanstart_bothsideslongbindingimage);
    	final View shortBindingImage = findViewById(R.id.remotescanstart_bothsidesshortbindingimage);
    	// チェーック文字列はcapable_listと判定処理を合わせる必要あり
    	oneSide.setChecked(("simplex".equals(session.getDuplexMode())));
    	if ("duplex".equals(session.getDuplexMode())) {
        	longBinding.setChecked(("book".equals(session.getDuplexDir())));
        	shortBinding.setChecked(("tablet".equals(session.getDuplexDir())));
    	}

    	// サポートされるオプションの表示名を設定する
    	oneSide.setText(map.get("simplex"));
    	longBinding.setText(mapDir.get("book"));
    	shortBinding.setText(mapDir.get("tablet"));

    	// 画像を表示する
    	if (oneSide.isChecked()) {
    		oneSideImage.setVisibility(View.VISIBLE);
    		longBindingImage.setVisibility(View.GONE);
    		shortBindingImage.setVisibility(View.GONE);
    	} else if (longBinding.isChecked()) {
        	oneSideImage.setVisibility(View.GONE);
        	longBindingImage.setVisibility(View.VISIBLE);
        	shortBindingImage.setVisibility(View.GONE);
    	} else {
        	oneSideImage.setVisibility(View.GONE);
        	longBindingImage.setVisibility(View.GONE);
        	shortBindingImage.setVisibility(View.VISIBLE);
    	}
    	
    	// RadioButtonをクリックした時の処理
    	RadioGroup duplexGroup = (RadioGroup) findViewById(R.id.remotescanstart_bothsidesgroup);
    	// The default case covers the short-binding radio and any other id, including the -1 that
    	// RadioGroup reports when its check is cleared.
    	duplexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int resId) {
		    	View oneSideImage = findViewById(R.id.remotescanstart_bothsidesonesideimage);
		    	View longBindingImage = findViewById(R.id.remotescanstart_bothsideslongbindingimage);
		    	View shortBindingImage = findViewById(R.id.remotescanstart_bothsidesshortbindingimage);
		    	
		    	// ラジオボタンのID取得
		    	switch (resId) {
		    	case R.id.remotescanstart_bothsidesoneside:
		    		oneSideImage.setVisibility(View.VISIBLE);
		    		longBindingImage.setVisibility(View.GONE);
		    		shortBindingImage.setVisibility(View.GONE);
		    		break;
		    	case R.id.remotescanstart_bothsideslongbinding:
		    		oneSideImage.setVisibility(View.GONE);
		    		longBindingImage.setVisibility(View.VISIBLE);
		    		shortBindingImage.setVisibility(View.GONE);
		    		break;
		    	default:
		    		oneSideImage.setVisibility(View.GONE);
		    		longBindingImage.setVisibility(View.GONE);
		    		shortBindingImage.setVisibility(View.VISIBLE);
		    		break;
		    	}
			}
    	});
    }
    
	@Override
	public void onClick(View view)
	{
		// ボタンの多重クリック防止
		List<View> disabledViewList = Common.getViewsAndSetClickableFalse(
				this,
				new Integer[] { R.id.remotescanstart_bothsidescancel,
								R.id.remotescanstart_bothsidesfinish });
		onClickDetail(view);
		Common.setClickableTrueDelay(disabledViewList);
	}
	
	private void onClickDetail(View v)
	{
    	// The launching intent is passed back unchanged as the result data for both outcomes.
    	Intent intent = getIntent();
		switch (v.getId()) {
		case R.id.remotescanstart_bothsidescancel:
			setResult(Activity.RESULT_CANCELED, intent);
        	finish();
			break;
			
		case R.id.remotescanstart_bothsidesfinish:
	    	RemoteScanSession session = RemoteScanSession.getInstance();
        	RadioGroup colorGroup = (RadioGroup) findViewById(R.id.remotescanstart_bothsidesgroup);
        	int checkId = colorGroup.getCheckedRadioButtonId();
        	// For simplex, the direction is reset to the capable list's default key so the session
        	// never keeps "book" or "tablet" alongside simplex. When nothing is checked (id -1),
        	// the session is left as it was, but RESULT_OK is still returned.
        	switch (checkId) {
        	case R.id.remotescanstart_bothsidesoneside:
        		session.setDuplexMode("simplex");
        		session.setDuplexDir(session.getOptions().getDuplexDirOption().getDefaultKey());
        		break;

        	case R.id.remotescanstart_bothsideslongbinding:
        		session.setDuplexMode("duplex");
        		session.setDuplexDir("book");
        		break;
        		
        	case R.id.remotescanstart_bothsidesshortbinding:
        		session.setDuplexMode("duplex");
        		session.setDuplexDir("tablet");
        		break;

        	default:
        		break;
        	}
        	setResult(Activity.RESULT_OK, intent);
        	finish();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * 基底クラスのメソッドをオーバーライド。
	 * 戻るキーをActivity終了に使用するため除外。
	 */
	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		
		// Back acts only on ACTION_UP, where it cancels like the cancel button. ACTION_DOWN is
		// consumed so the base class does not also finish the activity; other keys pass through.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				setResult(Activity.RESULT_CANCELED, getIntent());
	        	finish();
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * 基底クラスのメソッドをオーバーライド。
	 * オプションメニューからの操作を抑止。
	 */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
           
           // Returning false keeps the options menu from being shown.
           return false;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu){
           
           // Returning false here as well blocks the menu each time it would be prepared.
           return false;
   }
}
