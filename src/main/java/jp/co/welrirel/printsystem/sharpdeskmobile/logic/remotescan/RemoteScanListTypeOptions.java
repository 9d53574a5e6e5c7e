/*
 * Base for list-type scan options: each subclass fills a full catalogue of keys, labels and a
 * default, and the keys and default reported by the MFP select from it. getCapableOptions
 * intersects the two while keeping catalogue order, and getDefaultKey prefers the MFP default,
 * then the catalogue default, then "", each only if capable.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class RemoteScanListTypeOptions {

    /**
     * 全ての選択可能オプション
     */
    String[] fullKeys;
    /**
     * Display labels, matched to fullKeys by index.
     */
    String[] fullValues;
    
    /**
     * 既定値
     */
    String defaultKey;
    
    /**
     * MFPから通知された選択可能オプション
     */
    private final List<String> capableKeys =  new ArrayList<String>();
    
    /**
     * MFPから通知されてくる既定値
     */
    private String mfpDefaultKey = null;
    
    /**
     * setFullValues runs before subclass initializers, so it may rely only on the context passed
     * in.
     */
    RemoteScanListTypeOptions(Context context) {
        setFullValues(context);
    }
    
    /**
     * 全ての選択可能オプションを設定する
     * （選択肢一覧と既定値を設定する）
     */
    protected abstract void setFullValues(Context context);
    
    /**
     * MFPから通知されてきた選択可能設定値を追加する
     * @param capableKey MFPから通知されてきた選択可能設定値
     */
    public void addCapableKey(String capableKey) {
        capableKeys.add(capableKey);
    }
    
    /**
     * MFPから通知されてきた既定値を設定する
     * @param key 既定値
     */
    public void setDefaultKey(String key) {
        mfpDefaultKey = key;
    }
    
    /**
     * 選択可能オプション（MFP側から通知されたもののみ）を取得する
     * @return 選択可能オプション（MFP側から通知されたもののみ）
     */
    public Map<String, String> getCapableOptions() {
        Map<String, String> capableOptions = new LinkedHashMap<String, String>();
        
        for(int i = 0; i < fullKeys.length; i++) {
            // Reported keys absent from fullKeys are dropped, and reporting a key twice has no
            // extra effect.
            if(capableKeys.contains(fullKeys[i])) {
                capableOptions.put(fullKeys[i], fullValues[i]);
            }
        }
        
        return capableOptions;
    }
    
    /**
     * 既定値を取得する
     * @return 既定値
     */
    public String getDefaultKey() {
        String defaultKey = "";
        Map<String, String> capableOptions = getCapableOptions();
        
        // Example: reported {"200","300"}, MFP default "600" and catalogue default "200" give
        // "200"; if neither is capable the result is "".
        if(capableOptions.containsKey(mfpDefaultKey)) {
            defaultKey = mfpDefaultKey;
        } else if(capableOptions.containsKey(this.defaultKey)) {
            defaultKey = this.defaultKey;
        }
        
        return defaultKey;
    }
}
