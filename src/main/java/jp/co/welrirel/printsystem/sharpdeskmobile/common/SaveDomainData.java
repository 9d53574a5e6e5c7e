/*
 * Reads and writes four boolean flags in a caller-supplied SharedPreferences. Three flags record
 * whether SD-card storage is checked for the filer, move and save functions. The fourth records
 * whether the read-external-storage permission request is set to never ask again. Each getter
 * returns a default when its key is absent, and each setter writes one key and calls commit. The
 * methods are static and share no state apart from the preferences passed in.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common;

import android.content.SharedPreferences;

/**
 * SDカード保存先の選択状態と権限ダイアログの設定を保持するクラス
 */
public class SaveDomainData {
    /** SDカードマウントチェックのキー */
    private static final String ISSAVESDCARDDIRECTORY_KEY = "savedomain_isSaveSdCardDirectory";
    /**
     * Changing any key string makes previously stored values unreachable, so the getters would
     * fall back to their defaults.
     */
    private static final String ISFILERSDCARDDIRECTORY_KEY = "savedomain_isFilerSdCardDirectory";
    private static final String ISMOVESDCARDDIRECTORY_KEY = "savedomain_isMoveSdCardDirectory";
    private static final String IS_READ_EXTERNAL_NEVER_ASK_KEY = "read_external_storage_never_ask_again";

    /**
     * フィラーファンクションのSDカードマウントチェック状態を取得する
     *
     * @return boolean
     */
    public static boolean getIsFilerSdCardDirectory(SharedPreferences prefs) {
        // The default is true, so before any setter stores false the SD-card storage counts as
        // checked.
        return prefs.getBoolean(ISFILERSDCARDDIRECTORY_KEY, true);

    }

    /**
     * フィラーファンクションのSDカードマウントチェック状態を設定する
     *
     * @param val チェック状態
     *
     */
    public static void setIsFilerSdCardDirectory(SharedPreferences prefs, boolean val) {
       // commit writes synchronously, so the value is stored before the method returns, at the
       // cost of blocking the calling thread.
       SharedPreferences.Editor editor = prefs.edit();
       editor.putBoolean(ISFILERSDCARDDIRECTORY_KEY, val);
       editor.commit();
    }

    /**
     * 移動のSDカードマウントチェック状態を取得する
     *
     * @return boolean
     */
    public static boolean getIsMoveSdCardDirectory(SharedPreferences prefs) {
        return prefs.getBoolean(ISMOVESDCARDDIRECTORY_KEY, true);
    }

    /**
     * 移動のSDカードマウントチェック状態を設定する
     *
     * @param val チェック状態
     */
    public static void setIsMoveSdCardDirectory(SharedPreferences prefs, boolean val) {
       SharedPreferences.Editor editor = prefs.edit();
       editor.putBoolean(ISMOVESDCARDDIRECTORY_KEY, val);
       editor.commit();
    }

    /**
     * 保存のSDカードマウントチェック状態を取得する
     *
     * @return boolean
     */
    public static boolean getIsSaveSdCardDirectory(SharedPreferences prefs) {
        return prefs.getBoolean(ISSAVESDCARDDIRECTORY_KEY, true);
    }

    /**
     * 保存のSDカードマウントチェック状態を設定する
     *
     * @param val チェック状態
     */
    public static void setIsSaveSdCardDirectory(SharedPreferences prefs, boolean val) {
       SharedPreferences.Editor editor = prefs.edit();
       editor.putBoolean(ISSAVESDCARDDIRECTORY_KEY, val);
       editor.commit();
    }
    /**
     * 外部ストレージ読み込み権限をもう尋ねないオプションの状態を取得する
     *
     * @return boolean チェックされている場合はtrue
     */
    public static boolean getIsReadExternalStorageNeverAsk(SharedPreferences prefs) {
        // The default is false, so the permission is still requested until the setter stores true.
        return prefs.getBoolean(IS_READ_EXTERNAL_NEVER_ASK_KEY, false);
    }

    /**
     * 外部ストレージ読み込み権限をもう尋ねないオプションの状態を設定する
     *
     * @param isNeverAsk  本値の場合はチェックされているとする
     */
    public static void setIsReadExternalStorageNeverAsk(SharedPreferences prefs, boolean isNeverAsk) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_READ_EXTERNAL_NEVER_ASK_KEY, isNeverAsk);
        editor.commit();
    }
}
