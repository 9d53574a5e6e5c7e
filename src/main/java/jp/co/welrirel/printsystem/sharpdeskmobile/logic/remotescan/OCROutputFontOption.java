/*
 * Lists every OCR output font the app knows, each with a localized label, and narrows the fonts
 * the MFP reported down to those that suit a chosen OCR language. getCapableOptionsByLang picks a
 * per-language key list, getCapableOptionsByKeys keeps only keys the inherited getCapableOptions
 * returns, and getDefaultKeyByLang chooses a default from that narrowed map. Capable keys must
 * already have been added through addCapableKey; until then every language yields an empty map and
 * an empty default.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class OCROutputFontOption extends RemoteScanListTypeOptions {

    public OCROutputFontOption(Context context) {
        super(context);
    }

    @Override
    protected void setFullValues(Context context) {
        // Keys and labels are matched by index, so both arrays must keep the same 13-entry order.
        // Each key must also be spelled exactly as in the per-language lists below, or it is never
        // offered.
        fullKeys = new String[] {
                "ms_gothic",
                "ms_mincho",
                "ms_pgothic",
                "ms_pmincho",
                "simsun",
                "simhei",
                "mingliu",
                "pmingliu",
                "dotum",
                "batang",
                "malgun_gothic",
                "arial",
                "times_new_roman"};
        
        fullValues = new String[] {
                context.getString(R.string.OCROutputFont_ms_gothic),
                context.getString(R.string.OCROutputFont_ms_mincho),
                context.getString(R.string.OCROutputFont_ms_pgothic),
                context.getString(R.string.OCROutputFont_ms_pmincho),
                context.getString(R.string.OCROutputFont_simsun),
                context.getString(R.string.OCROutputFont_simhei),
                context.getString(R.string.OCROutputFont_mingliu),
                context.getString(R.string.OCROutputFont_pmingliu),
                context.getString(R.string.OCROutputFont_dotum),
                context.getString(R.string.OCROutputFont_batang),
                context.getString(R.string.OCROutputFont_malgun_gothic),
                context.getString(R.string.OCROutputFont_arial),
                context.getString(R.string.OCROutputFont_times_new_roman)};
        
        // "arial" is chosen only when the MFP reports it and no capable MFP default exists;
        // getDefaultKeyByLang then checks it against the language's subset.
        defaultKey = "arial";
    }

    /**
     * 言語に応じた選択可能オプションを取得する
     * @param lang 言語
     * @return 言語に応じた選択可能オプション（MFP側から通知されたもののみ）
     */
    public Map<String, String> getCapableOptionsByLang(String lang) {
        // The literal comes first in each equals call, so a null lang does not throw and falls
        // through to the empty-map branch.
        if("ja".equals(lang)) {
            return getCapableOptionsJa();
        } else if("zh_cn".equals(lang)) {
            return getCapableOptionsZhCn();
        } else if("zh_tw".equals(lang)) {
            return getCapableOptionsZhTw();
        }  else if("ko".equals(lang)) {
            return getCapableOptionsKo();
        } else if(lang == null || lang.length() == 0) {
            return new LinkedHashMap<String, String>();
        } else {
            return getCapableOptionsOthers();
        }
    }

    /**
     * その他の言語選択時の選択可能オプション
     * @return その他の言語選択時の選択可能オプション
     */
    private Map<String, String> getCapableOptionsOthers() {
        // Any non-empty language code other than the four above, for example "en", gets only these
        // two fonts.
        String[] keys = new String[] {
                "arial",
                "times_new_roman"};
        return getCapableOptionsByKeys(keys);
    }
    
    /**
     * 日本語選択時の選択可能オプション（MFP側から通知されたもののみ）を取得する
     * @return 日本語選択時の選択可能オプション（MFP側から通知されたもののみ）
     */
    private Map<String, String> getCapableOptionsJa() {
        String[] keys = new String[] {
                "ms_gothic",
                "ms_mincho",
                "ms_pgothic",
                "ms_pmincho"};
        return getCapableOptionsByKeys(keys);
    }

    /**
     * 中国語(簡)選択時の選択可能オプション（MFP側から通知されたもののみ）を取得する
     * @return 中国語(簡)選択時の選択可能オプション（MFP側から通知されたもののみ）
     */
    private Map<String, String> getCapableOptionsZhCn() {
        String[] keys = new String[] {
                "simsun",
                "simhei"};
        return getCapableOptionsByKeys(keys);
    }

    /**
     * 中国語(繁)選択時の選択可能オプション（MFP側から通知されたもののみ）を取得する
     * @return 中国語(繁)選択時の選択可能オプション（MFP側から通知されたもののみ）
     */
    private Map<String, String> getCapableOptionsZhTw() {
        String[] keys = new String[] {
                "mingliu",
                "pmingliu"};
        return getCapableOptionsByKeys(keys);
    }

    /**
     * 韓国語選択時の選択可能オプション（MFP側から通知されたもののみ）を取得する
     * @return 韓国語選択時の選択可能オプション（MFP側から通知されたもののみ）
     */
    private Map<String, String> getCapableOptionsKo() {
        String[] keys = new String[] {
                "dotum",
                "batang",
                "malgun_gothic"};
        return getCapableOptionsByKeys(keys);
    }

    /**
     * 指定されたキーの選択可能オプション（MFP側から通知されたもののみ）を取得する
     * @return 指定されたキーの選択可能オプション（MFP側から通知されたもののみ）
     */
    private Map<String, String> getCapableOptionsByKeys(String[] keys) {
        // Result order follows the keys array, not fullKeys, and labels come from fullValues. For
        // {"mingliu","pmingliu"} with only pmingliu reported, the map holds just pmingliu and its
        // label.
        Map<String, String> capableOptions = getCapableOptions();
        Map<String, String> targetCapableOptions = new LinkedHashMap<String, String>();

        for (String key : keys) {
            if (capableOptions.containsKey(key)) {
                targetCapableOptions.put(key, capableOptions.get(key));
            }
        }

        return targetCapableOptions;
    }
    
    /**
     * 指定された言語の選択可能オプションに基づいて既定値を取得する
     * @param language 言語の種類
     * @return 指定された言語の選択可能オプションに基づいて既定値
     */
    public String getDefaultKeyByLang(String language) {
        // This local shadows the inherited defaultKey field, and it stays "" when the language
        // subset is empty.
        String defaultKey = "";
        Map<String, String> capableOptions = getCapableOptionsByLang(language);
        
        // getDefaultKey() returns the MFP default, else "arial", else "", each only if capable;
        // that result is kept only when it is also in this language's subset.
        if (capableOptions.containsKey(getDefaultKey())) {
            defaultKey = getDefaultKey();
        } else {
            if (capableOptions.size() > 0) {
                // Otherwise the first key in the language list's order is used. Example: lang
                // "ja", reported ms_mincho and arial, MFP default arial: arial is not in
                // {ms_mincho}, so ms_mincho is returned.
                Set<String> keys = capableOptions.keySet();
                Iterator<String> iterator = keys.iterator();
                if (iterator.hasNext()) {
                    return iterator.next();
                }
            }
        }
        
        return defaultKey;
    }
}
