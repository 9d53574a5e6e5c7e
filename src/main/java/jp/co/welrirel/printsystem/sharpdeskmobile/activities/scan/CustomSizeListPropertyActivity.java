/*
 * Lets the user create a new custom scan size or edit a stored one, reading and writing it through
 * a CustomSizeDataManager built over the private "SharpdeskM" shared preferences. onCreate takes
 * the list position from the PROPERTY intent extra, where -1 means a new entry. It fills the form
 * and shows either the millimetre or the inch field groups according to the stored unit. Inch
 * fractions are picked in eighths from choice dialogs, which write index fields that the finish
 * handler reads later. Finishing validates only the fields of the chosen unit, stores the other
 * unit's fields when they pass or defaults otherwise, saves, and returns RESULT_OK; cancel returns
 * RESULT_CANCELED.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeData;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.CustomSizeDataManager;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager.ProfileData;

public class CustomSizeListPropertyActivity extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * Marks whether the screen opened for a new entry (NEW_ADD, when index is -1) or for an
     * existing one (MANUAL_ADD); it only decides whether onCreate fills the form from stored data
     * or from defaults.
     */
    private enum EDIT_MODE {
        NEW_ADD,
        MANUAL_ADD,
    }

    private SharedPreferences      pref = null;        // 共有プリファレンス
    private CustomSizeDataManager  customSizeDataManager = null; // カスタムサイズデータマネージャー
    private CustomSizeData customSizeData = null;      // カスタムサイズデータ
    /**
     * Position from the PROPERTY extra; -1 marks a new entry and later decides between add and
     * update in onClickDetailFinish.
     */
    private int                    index = 0;          // カスタムサイズデータリストの添え字

    private String[]               horizontalInchFractionDisplayNames = null; // 水平方向の端数の表示名
    private String[]               horizontalInchFractionValues = null; // 水平方向の端数の値
    /**
     * Index into both horizontal fraction arrays for the current choice; it is -1 only until
     * buildHorizontalInchFraction runs, and 0 to 7 afterwards.
     */
    private int                    idxHorizontalInchFraction = -1; // 水平方向の端数のリスト添え字
    private String[]               verticalInchFractionDisplayNames = null; // 垂直方向の端数の表示名
    private String[]               verticalInchFractionValues = null; // 垂直方向の端数の値
    /**
     * Same role as idxHorizontalInchFraction, for the vertical arrays.
     */
    private int                    idxVerticalInchFraction = -1; // 垂直方向の端数のリスト添え字

    // アクティビティの生成
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customsizelistproperty);

        Intent intent = this.getIntent();
        // Defaults to -1 when the extra is absent, so an intent without PROPERTY opens the screen
        // in new-entry mode.
        index = intent.getIntExtra("PROPERTY", -1);

        // 共有プリファレンスの読込
        pref = this.getSharedPreferences("SharpdeskM", Context.MODE_PRIVATE);

        // カスタムサイズデータマネージャーの生成
        customSizeDataManager = new CustomSizeDataManager(pref);

        EDIT_MODE editMode = EDIT_MODE.NEW_ADD;
        if (index == -1) {
            // 新規追加
            editMode = EDIT_MODE.NEW_ADD;
            // A fresh object whose unit value decides below which field groups are shown.
            customSizeData = new CustomSizeData();
        }
        else {
            // 既存のカスタムサイズデータの編集
            editMode = EDIT_MODE.MANUAL_ADD;
            customSizeData = customSizeDataManager.getCustomSizeForIndex(index);
        }

        // 単位
        if ("0".equals(customSizeData.getunit())) {
            ((RadioGroup)findViewById(R.id.remotescanstart_unitgroup)).check(R.id.remotescanstart_unitmillimeter);
            // Visibility is set by hand here because the unit listener is attached only at the end
            // of onCreate, so the check() call above does not trigger it.
            findViewById(R.id.remotescanstart_horizontalmillimetergroup).setVisibility(View.VISIBLE);
            findViewById(R.id.remotescanstart_horizontalinchgroup).setVisibility(View.GONE);
            findViewById(R.id.remotescanstart_verticalmillimetergroup).setVisibility(View.VISIBLE);
            findViewById(R.id.remotescanstart_verticalinchgroup).setVisibility(View.GONE);
        }
        else {
            ((RadioGroup)findViewById(R.id.remotescanstart_unitgroup)).check(R.id.remotescanstart_unitinch);
            // Any unit value other than "0" is treated as inches.
            findViewById(R.id.remotescanstart_horizontalmillimetergroup).setVisibility(View.GONE);
            findViewById(R.id.remotescanstart_horizontalinchgroup).setVisibility(View.VISIBLE);
            findViewById(R.id.remotescanstart_verticalmillimetergroup).setVisibility(View.GONE);
            findViewById(R.id.remotescanstart_verticalinchgroup).setVisibility(View.VISIBLE);
        }

        if (editMode != EDIT_MODE.NEW_ADD && customSizeData != null) {
            // 編集情報の設定
            // カスタムサイズ名
            String sTitle = customSizeData.getName();
            // In edit mode the stored name becomes both the screen title and the initial text of
            // the name field.
            setTitle(sTitle);
            ((TextView) findViewById(R.id.remotescanstart_customsizename)).setText(sTitle);

            // 水平方向(ミリメートル)
            ((TextView) findViewById(R.id.remotescanstart_horizontalmillimeter)).setText(customSizeData.gethorizontalMillimeter());
            // 水平方向(インチ)
            ((TextView) findViewById(R.id.remotescanstart_horizontalinch)).setText(customSizeData.gethorizontalInch());
            // 垂直方向(ミリメートル)
            ((TextView) findViewById(R.id.remotescanstart_verticalmillimeter)).setText(customSizeData.getverticalMillimeter());
            // 垂直方向(インチ)
            ((TextView) findViewById(R.id.remotescanstart_verticalinch)).setText(customSizeData.getverticalInch());

            // Stored fractions are expected as "0" to "7"; any other value makes the button show
            // "-" (index 0).
            buildHorizontalInchFraction(customSizeData.gethorizontalInchFraction());
            buildVerticalInchFraction(customSizeData.getverticalInchFraction());
        }
        else {
            // 新規情報の設定
            // カスタムサイズ名
            setTitle(R.string.customsize_regist);
            // 水平方向(ミリメートル)
            ((TextView) findViewById(R.id.remotescanstart_horizontalmillimeter)).setText("25");
            // 水平方向(インチ)
            ((TextView) findViewById(R.id.remotescanstart_horizontalinch)).setText("1");
            // 垂直方向(ミリメートル)
            ((TextView) findViewById(R.id.remotescanstart_verticalmillimeter)).setText("25");
            // 垂直方向(インチ)
            ((TextView) findViewById(R.id.remotescanstart_verticalinch)).setText("1");

            // The defaults 25 mm and 1 inch are the lowest values the range checks accept, and
            // fraction "0" shows "-"; the name field keeps its layout text.
            buildHorizontalInchFraction("0");
            buildVerticalInchFraction("0");
        }

        // リスナーの設定
        findViewById(R.id.remotescanstart_customsizecancel).setOnClickListener(this);
        // Both buttons, and the two fraction buttons below, route through onClick, so every path
        // passes the same click handling.
        findViewById(R.id.remotescanstart_customsizefinish).setOnClickListener(this);

        // ボタン表示・非表示チェック
        ProfileData profileData = new ProfileData(pref, this.getString(R.string.profilesearch1st));
        // With button names turned off the labels are blanked and each button gets a fixed height
        // of 50, which TextView.setHeight reads as pixels.
        if(profileData.getshowButtonName()){
            ((Button)findViewById(R.id.remotescanstart_customsizecancel)).setText(R.string.remotescanstart_cancel);
            ((Button)findViewById(R.id.remotescanstart_customsizefinish)).setText(R.string.remotescanstart_finish);
        }
        else{
            ((Button)findViewById(R.id.remotescanstart_customsizecancel)).setText("");
            ((Button)findViewById(R.id.remotescanstart_customsizefinish)).setText("");
            ((Button)findViewById(R.id.remotescanstart_customsizecancel)).setHeight(50);
            ((Button)findViewById(R.id.remotescanstart_customsizefinish)).setHeight(50);
        }

        // The fraction buttons open choice dialogs instead of taking typed text.
        findViewById(R.id.remotescanstart_horizontalinchfraction).setOnClickListener(this);
        findViewById(R.id.remotescanstart_verticalinchfraction).setOnClickListener(this);

        ((RadioGroup)findViewById(R.id.remotescanstart_unitgroup)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Switching the unit only toggles visibility; the values typed in the
                        // hidden group stay and are still read on finish.
                        if (checkedId == R.id.remotescanstart_unitmillimeter) {
                            findViewById(R.id.remotescanstart_horizontalmillimetergroup).setVisibility(View.VISIBLE);
                            findViewById(R.id.remotescanstart_horizontalinchgroup).setVisibility(View.GONE);
                            findViewById(R.id.remotescanstart_verticalmillimetergroup).setVisibility(View.VISIBLE);
                            findViewById(R.id.remotescanstart_verticalinchgroup).setVisibility(View.GONE);
                        }
                        else {
                            findViewById(R.id.remotescanstart_horizontalmillimetergroup).setVisibility(View.GONE);
                            findViewById(R.id.remotescanstart_horizontalinchgroup).setVisibility(View.VISIBLE);
                            findViewById(R.id.remotescanstart_verticalmillimetergroup).setVisibility(View.GONE);
                            findViewById(R.id.remotescanstart_verticalinchgroup).setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
    }

    /**
     * 水平方向の端数リストと表示名の準備
     *
     * @param sValue 設定する値
     */
    private void buildHorizontalInchFraction(String sValue) {
        int         i;
        final int   ARRAY_LEN = 8;          // 配列サイズ

        // Builds eight entries whose values "0" to "7" count eighths of an inch, with names
        // reduced where possible: "-", "1/8", "1/4", "3/8", "1/2", "5/8", "3/4", "7/8".
        horizontalInchFractionDisplayNames = new String[ARRAY_LEN];
        horizontalInchFractionValues = new String[ARRAY_LEN];
        // Reset first so that a value not found by the loop can be detected afterwards.
        idxHorizontalInchFraction = -1;
        for(i = 0; i < horizontalInchFractionValues.length; i++) {
            horizontalInchFractionValues[i] = Integer.toString(i);
            if (i == 0) {
                horizontalInchFractionDisplayNames[i] = "-";
            }
            else if (i == 2 || i == 6) {
                // For i = 6, i / 2 is 3 and gives "3/4"; for i = 2 it gives "1/4".
                horizontalInchFractionDisplayNames[i] = String.format("%s/4", i / 2 );
            }
            else if (i == 4) {
                // Only i = 4 reaches here; 4 / 4 is 1, giving "1/2".
                horizontalInchFractionDisplayNames[i] = String.format("%s/2", i / 4 );
            }
            else {
                horizontalInchFractionDisplayNames[i] = String.format("%s/8", i);
            }
            // Compared as text, so "3" selects index 3, while "03" or null matches nothing.
            if (horizontalInchFractionValues[i].equals(sValue)) {
                idxHorizontalInchFraction = i;
            }
        }

        // An unmatched value falls back to index 0, shown as "-".
        if(idxHorizontalInchFraction == -1) {
            idxHorizontalInchFraction = 0;
        }
        // 値の設定
        Button wButton = findViewById(R.id.remotescanstart_horizontalinchfraction);
        wButton.setText(horizontalInchFractionDisplayNames[idxHorizontalInchFraction]);
    }

    /**
     * 垂直方向の端数リストと表示名の準備
     *
     * @param sValue 設定する値
     */
    private void buildVerticalInchFraction(String sValue) {
        int         i;
        final int   ARRAY_LEN = 8;          // 配列サイズ

        // Same table as the horizontal list, kept in separate arrays with its own index so each
        // direction's choice is independent.
        verticalInchFractionDisplayNames = new String[ARRAY_LEN];
        verticalInchFractionValues = new String[ARRAY_LEN];
        idxVerticalInchFraction = -1;
        for(i = 0; i < verticalInchFractionValues.length; i++) {
            verticalInchFractionValues[i] = Integer.toString(i);
            if (i == 0) {
                verticalInchFractionDisplayNames[i] = "-";
            }
            else if (i == 2 || i == 6) {
                verticalInchFractionDisplayNames[i] = String.format("%s/4", i / 2 );
            }
            else if (i == 4) {
                verticalInchFractionDisplayNames[i] = String.format("%s/2", i / 4 );
            }
            else {
                verticalInchFractionDisplayNames[i] = String.format("%s/8", i);
            }
            if (verticalInchFractionValues[i].equals(sValue)) {
                idxVerticalInchFraction = i;
            }
        }

        // An unmatched value falls back to index 0, shown as "-".
        if(idxVerticalInchFraction == -1) {
            idxVerticalInchFraction = 0;
        }
        // 値の設定
        Button wButton = findViewById(R.id.remotescanstart_verticalinchfraction);
        wButton.setText(verticalInchFractionDisplayNames[idxVerticalInchFraction]);
    }

    // ボタン押下時の処理
    @Override
    public void onClick(View v) {
        // 多重クリック防止
        List<View> buttons = Common.getViewsAndSetClickableFalse(this, new Integer[] {
                R.id.remotescanstart_customsizecancel,
                R.id.remotescanstart_customsizefinish,
                R.id.remotescanstart_horizontalinchfraction,
                R.id.remotescanstart_verticalinchfraction,
                });

        // Dispatch runs between collecting the four buttons through Common and handing the same
        // list back to Common.setClickableTrueDelay, so the restore covers exactly the views taken
        // here.
        onClickDetail(v);

        // ボタンの制御を戻す
        Common.setClickableTrueDelay(buttons);
    }

    // ボタン押下時の詳細な処理
    private void onClickDetail(View v) {
        int id = v.getId();

        // Only these four views have this activity as their click listener, so each id reaching
        // here has a case.
        switch(id) {
            case R.id.remotescanstart_customsizecancel: // キャンセル
                onClickDetailCancel();
                break;
            case R.id.remotescanstart_customsizefinish: // 完了
                onClickDetailFinish();
                break;
            case R.id.remotescanstart_horizontalinchfraction:   // 水平方向(インチ:端数)
                onClickDetailHorizontalInchFraction();
                break;
            case R.id.remotescanstart_verticalinchfraction: // 垂直方向(インチ:端数)
                onClickDetailVerticalInchFraction();
                break;
        }
    }

    // キャンセル の処理
    private void onClickDetailCancel() {
        // 画面終了
        setResult(RESULT_CANCELED, getIntent());
        // The intent that started the screen is passed back unchanged as result data.
        finish();
    }

    // 完了 の処理
    private void onClickDetailFinish() {
        String  sMessage = "";              // エラーメッセージ
        int     iErr = 0;                   // 入力チェック結果
        String  sUnit = null;               // 単位
        String  sName = null;               // カスタムサイズ名
        String  sHMM = null;                // 水平方向(ミリメートル)
        String  sVMM = null;                // 垂直方向(ミリメートル)
        String  sHInch = null;              // 水平方向(インチ)
        String  sVInch = null;              // 垂直方向(インチ)
        String  sHInchFraction = null;      // 水平方向(インチ端数)
        String  sVInchFraction = null;      // 垂直方向(インチ端数)
        String  sNameErr = getString(R.string.SUBMSG_CUSTOMSIZE_NAME_ERR);
        String  sHMMErr = getString(R.string.SUBMSG_HORIZONTALMILLIMETER_ERR);
        String  sVMMErr = getString(R.string.SUBMSG_VERTICALMILLIMETER_ERR);
        String  sHInchErr = getString(R.string.SUBMSG_HORIZONTALINCH_ERR);
        String  sVInchErr = getString(R.string.SUBMSG_VERTICALINCH_ERR);
        // sErr holds the field label put into the error message; it starts as the name label and
        // is replaced by whichever check fails first.
        String  sErr = sNameErr;

        // 単位を取得
        if (((RadioGroup)findViewById(R.id.remotescanstart_unitgroup)).getCheckedRadioButtonId()
                == R.id.remotescanstart_unitmillimeter ) {
            // Unit codes: "0" for millimetres, "1" for inches, the same values onCreate reads from
            // the stored data.
            sUnit = "0";
        } else {
            sUnit = "1";
        }

        // 各項目を取得
        sName = ((EditText) findViewById(R.id.remotescanstart_customsizename)).getText().toString().trim();
        sHMM = ((EditText) findViewById(R.id.remotescanstart_horizontalmillimeter)).getText().toString().trim();
        sVMM = ((EditText) findViewById(R.id.remotescanstart_verticalmillimeter)).getText().toString().trim();
        sHInch = ((EditText) findViewById(R.id.remotescanstart_horizontalinch)).getText().toString().trim();
        sVInch = ((EditText) findViewById(R.id.remotescanstart_verticalinch)).getText().toString().trim();
        // Fractions come from the indexes set by the build methods or the choice dialogs, not from
        // a text field.
        sHInchFraction = horizontalInchFractionValues[idxHorizontalInchFraction];
        sVInchFraction = verticalInchFractionValues[idxVerticalInchFraction];

        // 値のチェック
        // カスタムサイズ名
        iErr = checkName(sName);
        if (iErr != 0) {
            sErr = sNameErr;
        }
        // 水平方向(ミリメートル)
        if (iErr == 0 && "0".equals(sUnit)) {
            // Each later check runs only while iErr is still 0, so the first failing field wins;
            // millimetre checks run only for unit "0".
            iErr = checkHorizontalMillimeter(sHMM);
            if (iErr != 0) {
                sErr = sHMMErr;
            }
        }
        // 垂直方向(ミリメートル)
        if (iErr == 0 && "0".equals(sUnit)) {
            iErr = checkVerticalMillimeter(sVMM);
            if (iErr != 0) {
                sErr = sVMMErr;
            }
        }
        // 水平方向(インチ)
        if (iErr == 0 && "1".equals(sUnit)) {
            // With inches selected the whole-inch value is checked first; the fraction check
            // parses the same text, and the iErr == 0 guard makes sure it runs only after
            // checkHorizontalInch returned 0.
            iErr = checkHorizontalInch(sHInch);
            if (iErr != 0) {
                sErr = sHInchErr;
            }
        }
        // 水平方向(インチ：端数)
        if (iErr == 0 && "1".equals(sUnit)) {
            iErr = checkHorizontalInchFraction(sHInch, sHInchFraction);
            if (iErr != 0) {
                sErr = sHInchErr;
            }
        }
        // 垂直方向(インチ)
        if (iErr == 0 && "1".equals(sUnit)) {
            iErr = checkVerticalInch(sVInch);
            if (iErr != 0) {
                sErr = sVInchErr;
            }
        }
        // 垂直方向(インチ：端数)
        if (iErr == 0 && "1".equals(sUnit)) {
            // As with the horizontal pair, this runs only once checkVerticalInch passed, so the
            // parse inside is given digits only.
            iErr = checkVerticalInchFraction(sVInch, sVInchFraction);
            if (iErr != 0) {
                sErr = sVInchErr;
            }
        }

        // Codes: 1 empty, 2 characters other than ASCII digits, 4 out of range or leading zero, 5
        // name longer than 50 by Common.lenB, 103 emoji. Example: inches with horizontal "18"
        // yields 4 with sErr = sHInchErr, so the horizontal inch range text is used.
        if (iErr > 0) {
            switch (iErr) {
                case 1:
                    sMessage = String.format(getString(R.string.MSG_REQUIRED_ERR), sErr);
                    break;
                case 2:
                    sMessage = String.format(getString(R.string.MSG_FORMAT_ERR), sErr, getString(R.string.SUBMSG_ONLY_HALFCHAR_NUMBER));
                    break;
                case 4:
                    // Code 4 picks its range text by comparing sErr with each field label,
                    // together with the unit.
                    if (sErr.equals(sHMMErr) && "0".equals(sUnit)) {
                        sMessage = String.format(getString(R.string.MSG_NUM_RANGE_ERR), sErr, getString(R.string.SUBMSG_HORIZONTALMILLIMETER_RANGE));
                    } else if (sErr.equals(sVMMErr) && "0".equals(sUnit)) {
                        sMessage = String.format(getString(R.string.MSG_NUM_RANGE_ERR), sErr, getString(R.string.SUBMSG_VERTICALMILLIMETER_RANGE));
                    } else if (sErr.equals(sHInchErr) && "1".equals(sUnit)) {
                        sMessage = String.format(getString(R.string.MSG_NUM_RANGE_ERR), sErr, getString(R.string.SUBMSG_HORIZONTALINCH_RANGE));
                    } else if (sErr.equals(sVInchErr) && "1".equals(sUnit)) {
                        sMessage = String.format(getString(R.string.MSG_NUM_RANGE_ERR), sErr, getString(R.string.SUBMSG_VERTICALINCH_RANGE));
                    }
                    break;
                case 5:
                    sMessage = String.format(getString(R.string.MSG_LENGTH_ERR), sErr, getString(R.string.SUBMSG_CUSTOMSIZE_NAME_LEN_ERR));
                    break;
                case 103:   // 絵文字利用チェック
                    sMessage = String.format(getString(R.string.MSG_CHAR_TYPE_ERR), sErr, getString(R.string.SUBMSG_EMOJI));
                    break;
            }
            // ダイアログ表示
            Common.showSimpleAlertDialog(sMessage, this);
            // Nothing is saved and the screen stays open so the input can be corrected.
            return;
        }

        // データの保存
        customSizeData.setunit(sUnit);
        customSizeData.setName(sName);
        if ("0".equals(sUnit)) {
            customSizeData.sethorizontalMillimeter(sHMM);
            customSizeData.setverticalMillimeter(sVMM);
            // The unselected unit's fields were not validated above, so they are stored only when
            // they pass and replaced by defaults otherwise; && keeps the fraction check, which
            // parses sHInch, away from non-numeric text. Example: millimetres chosen and inch
            // field "abc" saves inch "1" with fraction "0".
            if ((checkHorizontalInch(sHInch) == 0) &&
                    (checkHorizontalInchFraction(sHInch, sHInchFraction) == 0)) {
                customSizeData.sethorizontalInch(sHInch);
                customSizeData.sethorizontalInchFraction(sHInchFraction);
            }else{
                customSizeData.sethorizontalInch("1");
                customSizeData.sethorizontalInchFraction("0");
            }

            if ((checkVerticalInch(sVInch) == 0) &&
                    (checkVerticalInchFraction(sVInch, sVInchFraction) == 0)) {
                customSizeData.setverticalInch(sVInch);
                customSizeData.setverticalInchFraction(sVInchFraction);
            }else{
                customSizeData.setverticalInch("1");
                customSizeData.setverticalInchFraction("0");
            }

        }
        else {
            // Inches chosen: the unchecked millimetre fields fall back to "25" when invalid, while
            // the inch values and fractions were already validated above.
            if(checkHorizontalMillimeter(sHMM) == 0 ) {
                customSizeData.sethorizontalMillimeter(sHMM);
            }else{
                customSizeData.sethorizontalMillimeter("25");
            }
            if(checkVerticalMillimeter(sVMM) == 0 ) {
                customSizeData.setverticalMillimeter(sVMM);
            }else{
                customSizeData.setverticalMillimeter("25");
            }
            customSizeData.sethorizontalInch(sHInch);
            customSizeData.setverticalInch(sVInch);
            customSizeData.sethorizontalInchFraction(sHInchFraction);
            customSizeData.setverticalInchFraction(sVInchFraction);
        }

        // A new entry is added under a free key; an edited one has its position looked up again by
        // its key, and that position plus one is passed to update.
        if (index == -1) {
            // 新規登録

            String key;
            // Takes the first of CustomSize1 to CustomSize5 for which getCustomSizeIndexForKey
            // returns -1; with CustomSize1 and CustomSize3 in use, CustomSize2 is chosen.
            for (int i = 1; i <=
                    5; i++) {
                key = "CustomSize" + i;
                if (customSizeDataManager.getCustomSizeIndexForKey(key) == -1) {
                    customSizeData.setkey(key);
                    break;
                }
            }

            customSizeDataManager.add(pref, customSizeData);
        } else {

            // 編集
            customSizeDataManager.update(pref, customSizeDataManager.getCustomSizeIndexForKey(customSizeData.getkey()) + 1, customSizeData);
        }

        // 画面終了
        setResult(RESULT_OK, getIntent());
        finish();
    }

    // カスタムサイズ名のチェック
    private int checkName(String value) {
        // 未入力チェック
        if (value.length() <= 0) {
            // Returns 0 when valid, otherwise the first failing code in the order empty (1), emoji
            // (103), longer than 50 by Common.lenB (5).
            return 1;
        }

        //絵文字利用チェック
        if (Common.isUsedEmoji(value)) {
            return 103;
        }

        // バイト長チェック
        if (50 < Common.lenB(value)) {
            return 5;
        }

        return 0;
    }

    // 水平方向(ミリメートル)のチェック
    private int checkHorizontalMillimeter(String value) {
        // 未入力チェック
        if (value.length() <= 0) {
            // Returns 1 when empty, 2 when any character is not an ASCII digit, 4 for a leading
            // zero or a value outside 25 to 432, and 0 otherwise.
            return 1;
        }

        // 半角数字チェック
        if (!value.matches("^[0-9]+$")) {
            return 2;
        }

        // 範囲チェック
        if (value.matches("[0][0-9]+$")) {
            // matches needs the whole string, so this catches "0" followed by at least one digit,
            // such as "025"; a lone "0" passes here and fails the range test instead.
            return 4;
        }

        // parseInt can still throw for digit strings beyond int range, such as "9999999999"; that
        // is reported as out of range (4).
        try {
            if (25 <= Integer.parseInt(value) &&
                    432 >= Integer.parseInt(value)) {
            } else {
                return 4;
            }
        } catch (Exception e) {
            return 4;
        }

        return 0;
    }

    // 垂直方向(ミリメートル)のチェック
    private int checkVerticalMillimeter(String value) {
        // 未入力チェック
        if (value.length() <= 0) {
            // Same rules as the horizontal check, with the range 25 to 297.
            return 1;
        }
        // 半角数字チェック
        if (!value.matches("^[0-9]+$")) {
            return 2;
        }
        // 範囲チェック
        if (value.matches("[0][0-9]+$")) {
            return 4;
        }

        try {
            if (25 <= Integer.parseInt(value) &&
                    297 >= Integer.parseInt(value)) {
            } else {
                return 4;
            }
        } catch (Exception e) {
            return 4;
        }

        return 0;
    }

    // 水平方向（インチ）のチェック
    private int checkHorizontalInch(String value) {
        // 未入力チェック
        if (value.length() <= 0) {
            // Same rules as the millimetre checks, with the range 1 to 17.
            return 1;
        }

        // 半角数字チェック
        if (!value.matches("^[0-9]+$")) {
            return 2;
        }

        // 範囲チェック
        if (value.matches("[0][0-9]+$")) {
            return 4;
        }

        try {
            if (1 <= Integer.parseInt(value) &&
                    17 >= Integer.parseInt(value)) {
            } else {
                return 4;
            }
        } catch (Exception e) {
            return 4;
        }

        return 0;
    }

    // 垂直方向（インチ）のチェック
    private int checkVerticalInch(String value) {
        // 未入力チェック
        if (value.length() <= 0) {
            // Same rules, with the range 1 to 11.
            return 1;
        }
        // 半角数字チェック
        if (!value.matches("^[0-9]+$")) {
            return 2;
        }

        // 範囲チェック
        if (value.matches("[0][0-9]+$")) {
            return 4;
        }

        try {
            if (1 <= Integer.parseInt(value) &&
                    11 >= Integer.parseInt(value)) {
            } else {
                return 4;
            }
        } catch (Exception e) {
            return 4;
        }

        return 0;
    }

    // 水平方向(インチ：端数)のチェック
    private int checkHorizontalInchFraction(String s1INchValue, String s2InchFractionValue) {
        int iInchValue;
        int iInchFractionValue;

        // The inch value is parsed without a guard, so callers run this only after
        // checkHorizontalInch returned 0. At 17 inches any fraction above 0 returns 4, which makes
        // 17 the horizontal maximum; 16 with 7 (7/8) passes.
        iInchValue = Integer.parseInt(s1INchValue);
        iInchFractionValue = Integer.parseInt(s2InchFractionValue);
        if (iInchValue == 17) {
            if (iInchFractionValue > 0) {
                return 4;
            }
        }

        return 0;
    }

    // 垂直方向(インチ：端数)のチェック
    private int checkVerticalInchFraction(String s1INchValue, String s2InchFractionValue) {
        int iInchValue;
        int iInchFractionValue;

        // At 11 inches fractions up to 5 (5/8) pass, while 11 with 6 (3/4) returns 4; below 11
        // every fraction passes.
        iInchValue = Integer.parseInt(s1INchValue);
        iInchFractionValue = Integer.parseInt(s2InchFractionValue);
        if (iInchValue == 11) {
            if (iInchFractionValue > 5) {
                return 4;
            }
        }

        return 0;
    }

    // 水平方向(インチ：端数) の処理
    private void onClickDetailHorizontalInchFraction() {
        // 選択肢ダイアログ表示
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more).setTitle(
                getText(R.string.remotescanstart_horizontalstring)).setSingleChoiceItems(horizontalInchFractionDisplayNames,
                idxHorizontalInchFraction,
                new DialogInterface.OnClickListener() {
                    // Choosing an entry stores its position, relabels the button and closes the
                    // dialog; the dialog cannot be dismissed by touching outside, and the stored
                    // index is what onClickDetailFinish reads.
                    public void onClick(DialogInterface dialog, int which) {
                        idxHorizontalInchFraction = which;
                        Button wButton = findViewById(R.id.remotescanstart_horizontalinchfraction);
                        wButton.setText(horizontalInchFractionDisplayNames[idxHorizontalInchFraction]);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getText(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    // Empty handler: the dialog closes and the previous choice stays.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show().setCanceledOnTouchOutside(false);
    }

    // 垂直方向(インチ：端数) の処理
    private void onClickDetailVerticalInchFraction() {
        // 選択肢ダイアログ表示
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_menu_more).setTitle(
                getText(R.string.remotescanstart_virticalstring)).setSingleChoiceItems(verticalInchFractionDisplayNames,
                idxVerticalInchFraction,
                new DialogInterface.OnClickListener() {
                    // Same as the horizontal dialog, writing idxVerticalInchFraction instead.
                    public void onClick(DialogInterface dialog, int which) {
                        idxVerticalInchFraction = which;
                        Button wButton = findViewById(R.id.remotescanstart_verticalinchfraction);
                        wButton.setText(verticalInchFractionDisplayNames[idxVerticalInchFraction]);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getText(R.string.cancel_msg),
                new DialogInterface.OnClickListener() {
                    // Empty handler: the dialog closes and the previous choice stays.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show().setCanceledOnTouchOutside(false);
    }

    // 画面項目の準備
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being displayed.
        return false;
    }

    // メニューの生成
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }
}
