/*
 * Shows a radio-button screen for picking the remote-scan resolution and writes the choice into
 * the shared RemoteScanSession singleton. onCreate sets the text of the cancel and finish buttons
 * from the profile flag, fills uiMap from layout ids to dpi keys, and then calls setMapValueToUI,
 * which shows only the keys the session's resolution option offers and checks the current one.
 * Finish stores the checked key, or the option's default key, in the session and returns
 * RESULT_OK. Cancel and the back key return RESULT_CANCELED and leave the session as it was. uiMap
 * must be filled before setMapValueToUI or onClickDetail read it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.Activity;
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
 * Description:
 * リモートスキャンの解像度設定画面アクティビティクラス
 *
 */
public class ResolutionPropertyActivity extends AppCompatActivity implements View.OnClickListener {

	/** UI Map */
	private final Map<Integer, String> uiMap = new HashMap<Integer, String>();

	/******************************************************************************
	 * アクティビティのライフサイクル
	 ******************************************************************************/

	/**
	 * onCreate
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.resolutionproperty);
		this.setTitle(getString(R.string.remotescanstart_item7));

		// ボタンアクション追加
    	this.findViewById(R.id.remotescanstart_resolutioncancel).setOnClickListener(this);
    	this.findViewById(R.id.remotescanstart_resolutionfinish).setOnClickListener(this);

    	// The profile read from this private preferences store holds the flag that decides whether
    	// the two buttons carry text.
    	SharedPreferences sharedPreferences = getSharedPreferences("SharpdeskM", MODE_PRIVATE);
    	ProfileData profileData = new ProfileData(sharedPreferences, getString(R.string.profilesearch1st));
		boolean displayButtonName = profileData.getshowButtonName();
    	// When names are hidden, the text is cleared and each button is given a height of 50
    	// pixels instead.
    	if(displayButtonName) {
			((Button) findViewById(R.id.remotescanstart_resolutioncancel)).setText(R.string.remotescanstart_cancel);
			((Button) findViewById(R.id.remotescanstart_resolutionfinish)).setText(R.string.remotescanstart_finish);
		}else{
			((Button) findViewById(R.id.remotescanstart_resolutioncancel)).setText("");
			((Button) findViewById(R.id.remotescanstart_resolutionfinish)).setText("");
			((Button) findViewById(R.id.remotescanstart_resolutioncancel)).setHeight(50);
			((Button) findViewById(R.id.remotescanstart_resolutionfinish)).setHeight(50);
		}

		//get UI
        uiMap.put(R.id.remotescanstart_resolution100dpi, "100");
		// Keys are radio button ids and values are the dpi keys looked up in the session's
		// capable-options map, e.g. the 300 dpi button maps to "300".
		uiMap.put(R.id.remotescanstart_resolution150dpi, "150");
		uiMap.put(R.id.remotescanstart_resolution200dpi, "200");
        uiMap.put(R.id.remotescanstart_resolution300dpi, "300");
        uiMap.put(R.id.remotescanstart_resolution400dpi, "400");
        uiMap.put(R.id.remotescanstart_resolution600dpi, "600");

		// Must run after uiMap is filled, since it walks uiMap's keys to find the buttons.
		setMapValueToUI();
	}

    /**
     * Map の値をUIに適用する
     */
    private void setMapValueToUI() {
        RemoteScanSession session = RemoteScanSession.getInstance();
        // With no options there is nothing to offer, so the screen closes without calling
        // setResult.
        if (session.getOptions() == null){
            this.finish();
            return;
        }
        // This map goes from a dpi key to the label shown on that key's button.
        Map<String, String> scanResolutionOption = session.getOptions().getResolutionOption().getCapableOptions();

        // Special mode multi_cropで600dpiがサポートリストにあるか確認
        if ("multi_crop".equals(session.getSpecialMode())) {
            // In the "multi_crop" special mode the "600" entry is removed from this map, so the
            // loop below hides the 600 dpi button.
            if (scanResolutionOption.containsKey("600")) {
                // UIからも600dpiの選択肢を削除
                scanResolutionOption.remove("600");
            }
        }

        for (Integer id : uiMap.keySet()){
            RadioButton rb = this.findViewById(id);
            String val = uiMap.get(id);
            // A button is shown only if its key is offered, and its text becomes that key's label;
            // otherwise it takes no layout space.
            if (scanResolutionOption.containsKey(val)){
                rb.setVisibility(View.VISIBLE);
                rb.setText(scanResolutionOption.get(val));
            } else {
                rb.setVisibility(View.GONE);
            }
            // In high-compression or priority-black PDF mode every button is disabled and only
            // "300" is checked, whether or not that button is visible.
            if(session.getIsHighCompressionPdf() || session.getIsPriorityBlackPdf()){
                rb.setEnabled(false);
                rb.setChecked(val.equals("300"));//HighCompressionPdf、PriorityBlackPdfでは300dpi固定で選択不可。
            }else {
                // If the session resolution matches no key, no button ends up checked.
                rb.setChecked(val.equals(session.getResolution()));
            }
        }
    }

    @Override
	public void onClick(View v) {
    	// Common returns both buttons after making them unclickable, and they are handed back for
    	// a delayed re-enable once onClickDetail returns.
    	List<View> views = Common.getViewsAndSetClickableFalse(
				this,
				new Integer[]{R.id.remotescanstart_resolutioncancel, R.id.remotescanstart_resolutionfinish}
		);

		onClickDetail(v);

		Common.setClickableTrueDelay(views);
	}

	private void onClickDetail(View v) {
		switch(v.getId()) {
			// Cancel sends back the launching intent with RESULT_CANCELED and does not touch the
			// session.
			case R.id.remotescanstart_resolutioncancel:
				// 戻り値を設定
				this.setResult(Activity.RESULT_CANCELED ,this.getIntent());

				// 終了
				finish();
				break;

			case R.id.remotescanstart_resolutionfinish:
				RemoteScanSession session = RemoteScanSession.getInstance();

                // HighCompressionPdf、PriorityBlackPdf以外、解像度設定を反映
                if(!session.getIsHighCompressionPdf() && !session.getIsPriorityBlackPdf()){
                    RadioGroup rg = this.findViewById(R.id.remotescanstart_resolutiongroup);
                    int id = rg.getCheckedRadioButtonId();
                    // getCheckedRadioButtonId gives -1 when nothing is checked, and -1 is not a
                    // uiMap key, so the option's default key is stored instead.
                    if (uiMap.containsKey(id)){
                        session.setResolution(uiMap.get(id));
                    } else {
                        session.setResolution(session.getOptions().getResolutionOption().getDefaultKey());
                    }
                }

				// 戻り値を設定
				this.setResult(Activity.RESULT_OK ,this.getIntent());

				// 終了
				finish();
				break;
		}
	}

	/**
	 * 戻るボタンのアクション
	 * @param event KeyEvent
	 * @return 戻るボタンを処理した場合true
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 戻るボタンの無効化動作設定
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Releasing back acts like cancel: RESULT_CANCELED is set and the screen closes.
			if(event.getAction() == KeyEvent.ACTION_UP) {
				this.setResult(Activity.RESULT_CANCELED, this.getIntent());
				this.finish();
				return true;
			}
			// Consuming the down event keeps the default back handling from running before the up
			// event arrives.
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * onCreateOptionsMenuは使用しない
	 * @param menu Menu
	 * @return boolean boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is ever shown.
		return false;
	}

	/**
	 * onPrepareOptionsMenuは使用しない
	 * @param menu Menu
	 * @return boolean boolean
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
}
