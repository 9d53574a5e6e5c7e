/*
 * Lets the user pick the colour mode for a remote scan, with the RemoteScanSession instance as
 * both source and destination of the value. uiMap ties each radio id to a mode key.
 * setMapValueToUI shows only the radios whose key appears in the session's capable colour options,
 * labels them from that map, and checks the session's current mode. When the original size is
 * "long", every radio is disabled, only monochrome is checked, and finish leaves the colour mode
 * unchanged. Cancel and the back key return RESULT_CANCELED.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

/**
 * カラー選択画面
 */
public class ColorModePropertyActivity extends AppCompatActivity implements View.OnClickListener {

	// 画面とカラーモードキーの対応Map
	private final Map<Integer, String> uiMap = new HashMap<Integer, String>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colormodeproperty);
        this.setTitle(getString(R.string.remotescanstart_item3));
        
        // 設定ボタン
        View btn = findViewById(R.id.remotescanstart_colormodecancel);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.remotescanstart_colormodefinish);
        btn.setOnClickListener(this);
        SharedPreferences settings = this.getSharedPreferences("SharpdeskM", Activity.MODE_PRIVATE);
	    ProfileData mdata = new ProfileData(settings, getString(R.string.profilesearch1st));
	    if(mdata.getshowButtonName()){
	    	((Button) (btn = findViewById(R.id.remotescanstart_colormodecancel))).setText(R.string.remotescanstart_cancel);
	    	((Button) (btn = findViewById(R.id.remotescanstart_colormodefinish))).setText(R.string.remotescanstart_finish);
	    }
	    else{
	    	((Button) (btn = findViewById(R.id.remotescanstart_colormodecancel))).setText("");
	    	((Button) (btn = findViewById(R.id.remotescanstart_colormodefinish))).setText("");
	    	((Button) (btn = findViewById(R.id.remotescanstart_colormodecancel))).setHeight(50);
	    	((Button) (btn = findViewById(R.id.remotescanstart_colormodefinish))).setHeight(50);
	    }

        // 画面とカラーモードキーの対応を作成
        uiMap.put(R.id.remotescanstart_colormodeauto, "auto");
        // The map must be filled before setMapValueToUI runs, because that method visits only
        // these keys. Note that the white-black radio maps to the key "monochrome".
        uiMap.put(R.id.remotescanstart_colormodefullcolor, "fullcolor");
        uiMap.put(R.id.remotescanstart_colormodegrayscale, "grayscale");
        uiMap.put(R.id.remotescanstart_colormodewhiteblack, "monochrome");
        
        // SessionからCapableListを取得して設定
        setMapValueToUI();
    }

    /**
     * SessionからCapableListを取得して設定
     */
    private void setMapValueToUI()
    {
    	RemoteScanSession session = RemoteScanSession.getInstance();
    	// Without options the screen closes, since no capable list exists to decide which radios
    	// to show.
    	if (session.getOptions() != null) {
	    	Map<String, String> map = session.getOptions().getColorModeOption().getCapableOptions();
	    	// HashMap iteration order is unspecified, which is harmless here because each radio's
	    	// visibility, label and check are set independently.
	    	for (int resId : uiMap.keySet()) {
	    		RadioButton radio = (RadioButton)findViewById(resId);
	    		String value = uiMap.get(resId);
	    		// サポートされるオプションかどうかで表示を切り替える
	    		if (map.containsKey(value)) {
	    			radio.setVisibility(View.VISIBLE);
               		radio.setText(map.get(value));
	    		} else {
	    			radio.setVisibility(View.GONE);
	    		}

	    		// For "long" originals, monochrome is forced as checked even if that radio was
	    		// hidden because it is not in the capable map.
	    		if ("long".equals(session.getOriginalSize())) {
	     			radio.setEnabled(false);
	     			radio.setChecked(value.equals("monochrome"));
	     		} else {
	     			radio.setChecked(value.equals(session.getColorMode()));
	     		}
	    	}
    	} else {
    		finish();
    		return;
    	}
   }

	@Override
	public void onClick(View view)
	{
		// ボタンの多重クリック防止
		List<View> disabledViewList = Common.getViewsAndSetClickableFalse(
				this,
				new Integer[] { R.id.remotescanstart_colormodecancel,
								R.id.remotescanstart_colormodefinish });
		onClickDetail(view);
		Common.setClickableTrueDelay(disabledViewList);
	}

	private void onClickDetail(View v)
	{
    	Intent intent = getIntent();
		switch (v.getId()) {
		case R.id.remotescanstart_colormodecancel:
			setResult(Activity.RESULT_CANCELED, intent);
        	finish();
			break;
			
		case R.id.remotescanstart_colormodefinish:
	
			RemoteScanSession session = RemoteScanSession.getInstance();
     		// With a "long" original the radios were disabled, so the session's colour mode is
     		// kept and only RESULT_OK is returned.
     		if (!"long".equals(session.getOriginalSize())) {
     			// 原稿サイズが長尺でない場合は、カラーモード変更可
     			RadioGroup colorGroup = (RadioGroup) findViewById(R.id.remotescanstart_colormodegroup);
     			int checkId = colorGroup.getCheckedRadioButtonId();
     			
     			// A checked id outside uiMap, such as -1 when nothing is checked, falls back to
     			// the capable list's default key.
     			if (uiMap.containsKey(checkId)) {
	     			session.setColorMode(uiMap.get(checkId));
	     		} else {
	     			session.setColorMode(session.getOptions().getColorModeOption().getDefaultKey());
	     		}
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
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Releasing back cancels the same way the cancel button does; the press itself is
			// consumed below.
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
