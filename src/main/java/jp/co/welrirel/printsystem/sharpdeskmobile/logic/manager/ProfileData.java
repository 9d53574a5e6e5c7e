/*
 * Holds a flat set of setting values (text, flags and integers) and moves them between memory and
 * Android SharedPreferences. The two-argument constructor reads every field from the preferences
 * under a fixed key. When a key is missing it uses that field's fallback. setProfileData writes
 * every field back under the same keys and commits. Between those two calls, callers read and
 * change values through plain getters and setters, which do no checks and never touch storage.
 * Five text values (the FTP user name and password, the mail account name and password, and the
 * retention password) go through UserAuthentication.encrypt on write and decrypt on read, so their
 * stored form differs from their in-memory form.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.SharedPreferences;
import android.os.Build;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.lib.userauthentication.UserAuthentication;

public class ProfileData {
	/**
	 * Each key literal is the name a value is stored under in the preferences file. Changing a
	 * literal leaves values saved under the old name unread, and the constructor then falls back
	 * to that field's default. Both the constructor and setProfileData use these same constants,
	 * which keeps reads and writes in step.
	 */
	private static final String ISSPECIALMODE_KEY = "profile_isSpecialMode";
	private static final String NFCACTION_KEY = "profile_nfcaction";
	private static final String SENDJOBTIMEOUT_KEY = "profile_sendjobtimeout";
	private static final String ISUSERNAMETOUSERNAME_KEY = "profile_isUserNameToUserName";
	private static final String ISEXTRAOPTIONENABLED_KEY = "profile_isExtraOptionEnabled";
	private static final String RETENTIONPASSWORD_KEY = "profile_retentionPassword";
	private static final String RETENTIONAUTH_KEY = "profile_retentionAuth";
	private static final String RETENTIONISHOLD_KEY = "profile_retentionIsHold";
	private static final String SHOWBUTTONNAME_KEY = "profile_showbuttonname";
	private static final String ISGRID_KEY = "profile_isGrid";
	private static final String MAILSETTINGDEFAULTDISPLAY_KEY = "profile_mailSettingDefaultDisplay";
	/**
	 * Backs the field mailSettingDisplayCountIndex. The key text and the field name differ, so
	 * trace this value by the constant rather than by the text.
	 */
	private static final String MAILSETTINGDISPLAYCOUNT_KEY = "profile_mailSettingDisplayCount";
	private static final String ISMAILSETTINGSSL_KEY = "profile_isMailSettingSSL";
	private static final String MAILSETTINGPORTNUMBER_KEY = "profile_mailSettingPortNumber";
	private static final String MAILSETTINGHOSTNAME_KEY = "profile_mailSettingHostName";
	private static final String MAILSETTINGPASSWORD_KEY = "profile_mailSettingPassword";
	private static final String MAILSETTINGACCOUNTNAME_KEY = "profile_mailSettingAccountName";
	private static final String JOBNAME_KEY = "profile_jobName";
	private static final String USERNAME_KEY = "profile_userName";
	private static final String USERNUMBER_KEY = "profile_userNumber";
	private static final String ISSORTASC_KEY = "profile_isSortAsc";
	private static final String SORTID_KEY = "profile_sortId";
	private static final String ISUPDATETIMESTAMP_KEY = "profile_isUpdateTimestamp";
	private static final String TIMESTAMPSTRING_KEY = "profile_timestampString";
	private static final String AUTHENTICATIONCODE_KEY = "profile_authenticationcode";
	private static final String ISCREATECODEAUTOMATIC_KEY = "profile_iscreatecodeautomatic";
	private static final String ISSETUPSCANNERFROMTERMINALSIDE_KEY = "profile_issetupscannerfromterminalside";
	/**
	 * Public, unlike the other keys, so code outside this class can reach this one flag by key. It
	 * must keep matching the key the constructor and setProfileData use.
	 */
	public static final String ISMFPAUTOSELECT_KEY = "profile_isMfpAutoSelect";
	/**
	 * These are the named values for autoAddName. The constructor falls back to
	 * AUTOADDNAME_INDEX_LOCATION (0) when nothing is stored, but nothing here limits autoAddName
	 * to these two values.
	 */
	public static final int AUTOADDNAME_INDEX_LOCATION = 0;
	public static final int AUTOADDNAME_INDEX_IPADDRESS = 1;
	private static final String AUTOADDNAME_KEY = "profile_autoaddname";
	private static final String PRINTPAPERSIZE_KEY = "profile_printpapersize";
	private static final String PRINTDUPLEXSETTINGS_KEY = "profile_printduplexsettings";
	private static final String PRINTCOLORMODE_KEY = "profile_printcolormode";
	private static final String SAVEPATH_KEY = "profile_savePath";
	private static final String COMMUNITYSTRING_KEY = "profile_community";
	private static final String ISSAVEPRINTSETTING_KEY = "profile_isSavePrintSetting";
	private static final String USERAWPRINT_KEY = "profile_userawprint";
	private static final String ISUPDATESELECTEDMFP_KEY = "profile_isUpdateSelectedMFP";
	private static final String ISSEARCHPUBLIC_KEY = "profile_isSearchPublic";
	private static final String FTPPASSWORD_KEY = "profile_ftpPassword";
	private static final String FTPUSERNAME_KEY = "profile_ftpUserName";
	private static final String ISPRINTHIGHQUALITY_KEY = "profile_isPrintHighQuality";
	private static final String ISSAVE_KEY = "profile_isSave";
	private static final String ISMODIFY_KEY = "profile_isModify";
	private static final String ISDELETE_KEY = "profile_isDelete";
	/**
	 * The key text keeps the spelling of the field name, so search strings that are already stored
	 * are found only under this exact text.
	 */
	private static final String SEARCHSTRING_KEY = "profile_serchString";
	private static final String PROFILENAME_KEY = "profile_profileName";
	
	/**
	 * Field initializers are what an instance from the no-argument constructor keeps. Most match
	 * the constructor's fallbacks. The exceptions are profileName, serchString and savePath, which
	 * are empty here but come from the device, the caller and PathConstants.DIR_SDCARD_HOME in the
	 * preferences constructor.
	 */
	private String profileName = "";
	private String serchString = "";
	private boolean isDelete = true;
	private boolean isModify = false;
	private boolean isSave = false;
	private boolean isMfpAutoSelect = false;
	private boolean isPrintHighQuality = true;
	private boolean isSearchPublic = true;
	private boolean isUpdateSelectedMFP = true;
	private boolean useRawprint = false;
	private boolean isSavePrintSetting = false;
	/**
	 * Kept in plain form in memory; only the copy written by setProfileData goes through
	 * UserAuthentication.encrypt.
	 */
	private String ftpUserName = "";
	private String ftpPassword = "";
	private String communityString = "";
	private String savePath = "";
	private int printColorMode = 0;
	private int printDuplexSettings = 0;
	private int printPaperSize = 0;
	private int autoAddName = 0;
	private boolean isSetupScannerFromTerminalside = true;
	private boolean isCreateCodeAutomatic = true;
	/**
	 * Read and written as plain text, unlike the five values that pass through encrypt and
	 * decrypt.
	 */
	private String authenticationCode = "";
	private String timeStampString = "";
	private boolean isUpdateTimestamp = true;
	/**
	 * Starts at 1, not 0, matching the constructor's fallback for SORTID_KEY.
	 */
	private int sortId = 1;
	private boolean isSortAsc = true;
	private String userNumber = "";
	private String userName = "";
	private String jobName = "";
	private String mailSettingAccountName = "";
	private String mailSettingPassword = "";
	private String mailSettingHostName = "";
	private String mailSettingPortNumber = "";
	private boolean isMailSettingSSL = false;
	private int mailSettingDisplayCountIndex = 0;
	private int mailSettingDefaultDisplayIndex = 0;
	private boolean isGrid = false;
	private boolean showButtonName = true;
	private boolean retentionIsHold = false;
	private boolean retentionAuth = false;
	private String retentionPassword = "";

	private boolean isExtraOptionEnabled = false;
	private boolean isUserNameToUserName = false;
	/**
	 * Defaults to 60 both here and in the constructor's fallback; no range is enforced anywhere in
	 * this class.
	 */
	private int sendJobTimeout = 60;
	private int nfcAction = 0;
	private boolean isSpecialMode = false;

    /**
     * Leaves every field at its initializer and reads no preferences. Calling setProfileData on
     * such an instance overwrites the stored values with those initializers, including an empty
     * profileName and an empty savePath.
     */
    public ProfileData() {
    }
    
    /**
     * Fills every field from sharedPreferences, using the second argument of each getter call when
     * the key is absent. The serchString parameter is only that fallback, so a stored search
     * string wins over it. A key stored with a different type makes the SharedPreferences getter
     * throw ClassCastException, so each key must keep one type.
     */
    public ProfileData(SharedPreferences sharedPreferences, String serchString) {
        String productName = Build.MODEL;
        // The fallback name is Build.MODEL, or Build.DEVICE when MODEL is null or empty, passed
        // through Common.subStringCount with 36. For example, with an empty MODEL and a DEVICE of
        // "abc", the fallback is subStringCount(36, "abc"). This fallback is computed even when a
        // stored name exists.
        this.profileName = sharedPreferences.getString(PROFILENAME_KEY, Common.subStringCount(36, productName == null || productName.length() == 0 ? Build.DEVICE : productName));
        // The caller's serchString is used only when SEARCHSTRING_KEY has never been written.
        this.serchString = sharedPreferences.getString(SEARCHSTRING_KEY, serchString);
        this.isDelete = sharedPreferences.getBoolean(ISDELETE_KEY, true);
        this.isModify = sharedPreferences.getBoolean(ISMODIFY_KEY, false);
        this.isSave = sharedPreferences.getBoolean(ISSAVE_KEY, false);
        this.isMfpAutoSelect = sharedPreferences.getBoolean(ISMFPAUTOSELECT_KEY, false);
        this.isPrintHighQuality = sharedPreferences.getBoolean(ISPRINTHIGHQUALITY_KEY, true);
        // Stored text is passed through UserAuthentication.decrypt with the same first argument
        // that setProfileData gives to encrypt. An absent key hands decrypt an empty string.
        this.ftpUserName = UserAuthentication.decrypt("Sharpdesk Mobile", sharedPreferences.getString(FTPUSERNAME_KEY, ""));
        this.ftpPassword = UserAuthentication.decrypt("Sharpdesk Mobile", sharedPreferences.getString(FTPPASSWORD_KEY, ""));
        this.isSearchPublic = sharedPreferences.getBoolean(ISSEARCHPUBLIC_KEY, true);
        this.isUpdateSelectedMFP = sharedPreferences.getBoolean(ISUPDATESELECTEDMFP_KEY, true);
        this.useRawprint = sharedPreferences.getBoolean(USERAWPRINT_KEY, false);
        this.isSavePrintSetting = sharedPreferences.getBoolean(ISSAVEPRINTSETTING_KEY, false);
        this.communityString = sharedPreferences.getString(COMMUNITYSTRING_KEY, "");
        // Unlike the no-argument constructor, an absent path falls back to
        // PathConstants.DIR_SDCARD_HOME rather than an empty string.
        this.savePath = sharedPreferences.getString(SAVEPATH_KEY, PathConstants.DIR_SDCARD_HOME);
        this.printColorMode = sharedPreferences.getInt(PRINTCOLORMODE_KEY, 0);
        this.printDuplexSettings = sharedPreferences.getInt(PRINTDUPLEXSETTINGS_KEY, 0);
        this.printPaperSize = sharedPreferences.getInt(PRINTPAPERSIZE_KEY, 0);
        // Falls back to AUTOADDNAME_INDEX_LOCATION, which is 0. A stored 1 equals
        // AUTOADDNAME_INDEX_IPADDRESS.
        this.autoAddName = sharedPreferences.getInt(AUTOADDNAME_KEY, AUTOADDNAME_INDEX_LOCATION);
        this.isSetupScannerFromTerminalside = sharedPreferences.getBoolean(ISSETUPSCANNERFROMTERMINALSIDE_KEY, true);
        this.isCreateCodeAutomatic = sharedPreferences.getBoolean(ISCREATECODEAUTOMATIC_KEY, true);
        this.authenticationCode = sharedPreferences.getString(AUTHENTICATIONCODE_KEY, "");
        this.timeStampString = sharedPreferences.getString(TIMESTAMPSTRING_KEY, "");
        this.isUpdateTimestamp = sharedPreferences.getBoolean(ISUPDATETIMESTAMP_KEY, true);
        this.sortId = sharedPreferences.getInt(SORTID_KEY, 1);
        this.isSortAsc = sharedPreferences.getBoolean(ISSORTASC_KEY, true);
        this.userNumber = sharedPreferences.getString(USERNUMBER_KEY, "");
        this.userName = sharedPreferences.getString(USERNAME_KEY, "");
        this.jobName = sharedPreferences.getString(JOBNAME_KEY, "");
        this.mailSettingAccountName = sharedPreferences.getString(MAILSETTINGACCOUNTNAME_KEY, "");
        this.mailSettingPassword = sharedPreferences.getString(MAILSETTINGPASSWORD_KEY, "");
        // The mail account name and password are read through decrypt, matching the encrypt calls
        // in setProfileData for these two keys.
        this.mailSettingAccountName = UserAuthentication.decrypt("Sharpdesk Mobile", sharedPreferences.getString(MAILSETTINGACCOUNTNAME_KEY, ""));
        this.mailSettingPassword = UserAuthentication.decrypt("Sharpdesk Mobile", sharedPreferences.getString(MAILSETTINGPASSWORD_KEY, ""));
        this.mailSettingHostName = sharedPreferences.getString(MAILSETTINGHOSTNAME_KEY, "");
        this.mailSettingPortNumber = sharedPreferences.getString(MAILSETTINGPORTNUMBER_KEY, "");
        this.isMailSettingSSL = sharedPreferences.getBoolean(ISMAILSETTINGSSL_KEY, false);
        this.mailSettingDisplayCountIndex = sharedPreferences.getInt(MAILSETTINGDISPLAYCOUNT_KEY, 0);
        this.mailSettingDefaultDisplayIndex = sharedPreferences.getInt(MAILSETTINGDEFAULTDISPLAY_KEY, 0);
        this.isGrid = sharedPreferences.getBoolean(ISGRID_KEY, false);
        this.showButtonName = sharedPreferences.getBoolean(SHOWBUTTONNAME_KEY, true);
        this.retentionIsHold = sharedPreferences.getBoolean(RETENTIONISHOLD_KEY, false);
        this.retentionAuth = sharedPreferences.getBoolean(RETENTIONAUTH_KEY, false);
        // The retention password is the fifth decrypted value; its plain form is held only in
        // memory.
        this.retentionPassword = UserAuthentication.decrypt("Sharpdesk Mobile", sharedPreferences.getString(RETENTIONPASSWORD_KEY, ""));
        this.isExtraOptionEnabled = sharedPreferences.getBoolean(ISEXTRAOPTIONENABLED_KEY, false);
        this.isUserNameToUserName = sharedPreferences.getBoolean(ISUSERNAMETOUSERNAME_KEY, false);
        // A stored timeout replaces 60 as is, with no bounds check, so a stored 0 or negative
        // value comes back unchanged.
        this.sendJobTimeout = sharedPreferences.getInt(SENDJOBTIMEOUT_KEY, 60);
        this.nfcAction = sharedPreferences.getInt(NFCACTION_KEY, 0);
        this.isSpecialMode = sharedPreferences.getBoolean(ISSPECIALMODE_KEY, false);
    }
    
    /**
     * プロファイル名を取得.
     *
     * @return プロファイル名
     */
    public String getprofileName(){
        // Returns the name as loaded or as last set. With the preferences constructor and nothing
        // stored, this is the device-derived fallback; with the no-argument constructor, it is an
        // empty string.
        return this.profileName;
    }

    /**
     * プロファイル名をセット.
     * @param profileName プロファイル名
     */
    public void setprofileName(String profileName){
        this.profileName = profileName;
    }

    /**
     * 検索文字列を返します.
     * 
     * @return 検索文字列
     */
    public String getserchString(){
        // Holds the value stored at load time if one existed, otherwise the string passed to the
        // constructor, until a setter replaces it.
        return this.serchString;
    }
    
    /**
     * 検索文字列を設定します.
     * 
     * @param serchString 検索文字列
     */
    public void setserchString(String serchString){
        this.serchString = serchString;
    }

    /**
     * 削除権限の有無を取得します.
     * 
     * @return 削除権限の有無
     */
    public boolean getisDelete(){
        // True by default, unlike isModify and isSave, which both default to false.
        return this.isDelete;
    }
    
    /**
     * 削除権限の有無を設定します.
     * 
     * @param isDelete 削除権限の有無
     */
    public void setisDelete(boolean isDelete){
        // Changes only memory; the stored flag changes when setProfileData next runs.
        this.isDelete = isDelete;
    }
    
    /**
     * 変更権限の有無を取得します.
     * 
     * @return 変更権限の有無
     */
    public boolean getisModify(){
        return this.isModify;
    }
    
    /**
     * 変更権限の有無を設定します.
     * 
     * @param isModify 変更権限の有無
     */
    public void setisModify(boolean isModify){
        this.isModify = isModify;
    }

    /**
     * 保存権限の有無を取得します.
     * 
     * @return 保存権限の有無
     */
    public boolean getisSave(){
        return this.isSave;
    }
    
    /**
     * 保存権限の有無を設定します.
     * 
     * @param isSave 保存権限の有無
     */
    public void setisSave(boolean isSave){
        this.isSave = isSave;
    }

    /**
     * 自動選択の有無を取得します.
     * 
     * @return 自動選択の有無
     */
    public boolean getisMfpAutoSelect(){
        return this.isMfpAutoSelect;
    }
    
    /**
     * 自動選択の有無を設定します.
     * 
     * @param isMfpAutoSelect 自動選択の有無
     */
    public void setisMfpAutoSelect(boolean isMfpAutoSelect){
        this.isMfpAutoSelect = isMfpAutoSelect;
    }
    
    /**
     * 印刷を高画質で行うかどうかを取得します.
     * 
     * @return 高画質の場合はtrue
     */
    public boolean getisPrintHighQuality(){
        // Defaults to true when nothing is stored.
        return this.isPrintHighQuality;
    }
    
    /**
     * 印刷を高画質で行うかどうかを設定します.
     * 
     * @param isPrintHighQuality 高画質の場合はtrue
     */
    public void setisPrintHighQuality(boolean isPrintHighQuality){
        this.isPrintHighQuality = isPrintHighQuality;
    }

    /**
     * 選択中のMFPを更新するかどうかを取得します.
     * 
     * @return 選択中のMFPを更新する場合はtrue
     */
    public boolean getisUpdateSelectedMFP(){
        // Defaults to true in both constructors.
        return this.isUpdateSelectedMFP;
    }
    
    /**
     * 選択中のMFPを更新するかどうかを設定します.
     * 
     * @param isUpdateSelectedMFP 選択中のMFPを更新する場合はtrue
     */
    public void setisUpdateSelectedMFP(boolean isUpdateSelectedMFP){
        this.isUpdateSelectedMFP = isUpdateSelectedMFP;
    }
    
    /**
     * RAW印刷を使用するかどうかを取得します.
     * 
     * @return RAW印刷を使用する場合はtrue
     */
    public boolean getuseRawprint(){
        // Defaults to false in both constructors.
        return this.useRawprint;
    }
    
    /**
     * RAW印刷を使用するかどうかを設定します.
     * 
     * @param useRawprint RAW印刷を使用する場合はtrue
     */
    public void setuseRawprint(boolean useRawprint){
        this.useRawprint = useRawprint;
    }
    
    /**
     * 印刷設定を保持するか取得します.
     * 
     * @return 印刷設定を保持する場合はtrue
     * 印刷設定を保持しない場合はfalse
     */
    public boolean getisSavePrintSetting(){
        return this.isSavePrintSetting;
    }
    
    /**
     * 印刷設定を保持するか設定します.
     * 
     * @param isSavePrintSetting 印刷設定を保持する場合はtrue
     * 印刷設定を保持しない場合はfalse
     */
    public void setisSavePrintSetting(boolean isSavePrintSetting){
        this.isSavePrintSetting = isSavePrintSetting;
    }
    
    /**
     * FTPのユーザ名を取得します.
     * 
     * @return FTPのユーザ名
     */
    public String getFtpUserName() {
        // Returns the decrypted form; callers of this class never see the encrypted text that is
        // stored.
        return this.ftpUserName;
    }
    
    /**
     * FTPのユーザ名を設定します.
     * 
     * @param ftpUserName FTPのユーザ名
     */
    public void setFtpUserName(String ftpUserName) {
        // Reaches storage only through setProfileData, and then in encrypted form.
        this.ftpUserName = ftpUserName;
    }

    /**
     * FTPのパスワードを取得します.
     * 
     * @return FTPのパスワード
     */
    public String getFtpPassword() {
        // Returns the decrypted password as held in memory.
        return this.ftpPassword;
    }
    
    /**
     * FTPのパスワードを設定します.
     * 
     * @param ftpPassword FTPのパスワード
     */
    public void setFtpPassword(String ftpPassword) {
        this.ftpPassword = ftpPassword;
    }
    
    /**
     * 検索時にパブリックを含むかどうかを取得します.
     * 
     * @return パブリックを含む検索を行う場合はtrue
     */
    public boolean getisSearchPublic(){
        return this.isSearchPublic;
    }
    
    /**
     * 検索時にパブリックを含むかどうかを設定します.
     * 
     * @param isSearchPublic パブリックを含む検索を行う場合はtrue
     */
    public void setisSearchPublic(boolean isSearchPublic){
        this.isSearchPublic = isSearchPublic;
    }
    
    /**
     * コミュニティを取得します.
     * 
     * @return コミュニティ
     */
    public String getcommunityString(){
        // Read and written as plain text with an empty-string fallback.
        return this.communityString;
    }
    
    /**
     * コミュニティを設定します.
     * 
     * @param communityString コミュニティ
     */
    public void setcommunityString(String communityString){
        this.communityString = communityString;
    }
    
    /**
     * 保存先のパスを取得します.
     * 
     * @return 保存先のパス
     */
    public String getsavePath(){
        // With the preferences constructor, this is PathConstants.DIR_SDCARD_HOME when nothing was
        // stored; with the no-argument constructor, it is empty.
        return this.savePath;
    }
    
    /**
     * 保存先のパスを設定します.
     * 
     * @param savePath 保存先のパス
     */
    public void setsavePath(String savePath){
        // Accepts any string, including an empty one. setProfileData writes it unchanged, so an
        // empty path then replaces the DIR_SDCARD_HOME fallback on later loads.
        this.savePath = savePath;
    }
    
    /**
     * 印刷時の色の設定情報を取得します.
     * 
     * @return 色の設定情報
     */
    public int getprintColorMode(){
        // An integer code with no range check; 0 when nothing is stored.
        return this.printColorMode;
    }
    
    /**
     * 印刷時の色の設定情報を設定します.
     * 
     * @param printColorMode 色の設定情報
     */
    public void setprintColorMode(int printColorMode){
        this.printColorMode = printColorMode;
    }
    
    /**
     * 印刷時に使用される両面印刷時の設定情報を取得します.
     * 
     * @return 印刷時に使用される両面印刷時の設定情報
     */
    public int getprintDuplexSettings(){
        // An integer code with no range check; 0 when nothing is stored.
        return this.printDuplexSettings;
    }
    
    /**
     * 印刷時に使用される両面印刷時の設定情報を設定します.
     * 
     * @param printDuplexSettings 印刷時に使用される両面印刷時の設定情報
     */
    public void setprintDuplexSettings(int printDuplexSettings){
        this.printDuplexSettings = printDuplexSettings;
    }
    
    /**
     * 印刷時の用紙設定情報を取得します.
     * 
     * @return 印刷時の用紙設定情報
     */
    public int getprintPaperSize(){
        // An integer code with no range check; 0 when nothing is stored.
        return this.printPaperSize;
    }
    
    /**
     * 印刷時の用紙設定情報を設定します.
     * 
     * @param printPaperSize 印刷時の用紙設定情報
     */
    public void setprintPaperSize(int printPaperSize){
        this.printPaperSize = printPaperSize;
    }
    
    /**
     * 自動名前追加設定を取得します.
     * 
     * @return 自動名前追加設定
     */
    public int getautoAddName(){
        // Compare against AUTOADDNAME_INDEX_LOCATION and AUTOADDNAME_INDEX_IPADDRESS rather than
        // literal numbers.
        return this.autoAddName;
    }
    
    /**
     * 自動名前追加設定を設定します.
     * 
     * @param autoAddName 自動名前追加設定
     */
    public void setautoAddName(int autoAddName){
        // Accepts any int, not only the two AUTOADDNAME_INDEX constants.
        this.autoAddName = autoAddName;
    }
    
    /**
     * 端末側からスキャナを設定するかどうかを取得します.
     * 
     * @return 端末側からスキャナを設定する場合はtrue
     */
    public boolean getisSetupScannerFromTerminalside(){
        // Defaults to true in both constructors.
        return this.isSetupScannerFromTerminalside;
    }
    
    /**
     * 端末側からスキャナを設定するかどうかを設定します.
     * 
     * @param isSetupScannerFromTerminalside 端末側からスキャナを設定する場合はtrue
     */
    public void setisSetupScannerFromTerminalside(boolean isSetupScannerFromTerminalside){
        this.isSetupScannerFromTerminalside = isSetupScannerFromTerminalside;
    }
    
    /**
     * スキャン時の認証コードを自動的に作成するかどうかの設定を取得します.
     * 
     * @return 自動的に作成する場合はtrue 手動の場合はfalse
     *         を返します
     */
    public boolean getisCreateCodeAutomatic(){
        // Defaults to true in both constructors.
        return this.isCreateCodeAutomatic;
    }
    
    /**
     * スキャン時の認証コードを自動的に作成するかどうかの設定を設定します.
     * 
     * @param isCreateCodeAutomatic 自動的に作成する場合はtrue 手動の場合はfalse
     */
    public void setisCreateCodeAutomatic(boolean isCreateCodeAutomatic){
        this.isCreateCodeAutomatic = isCreateCodeAutomatic;
    }
    
    /**
     * スキャン時の認証コードを取得します.
     * 
     * @return スキャン時の認証コード
     */
    public String getauthenticationCode(){
        // Held and stored as plain text, unlike the passwords.
        return this.authenticationCode;
    }
    
    /**
     * スキャン時の認証コードを設定します.
     * 
     * @param authenticationCode スキャン時の認証コード
     */
    public void setauthenticationCode(String authenticationCode){
        this.authenticationCode = authenticationCode;
    }
    
    /**
     * ファイルのタイムスタンプを取得します.
     * 
     * @return ファイルのタイムスタンプ
     */
    public String gettimeStampString(){
        // An empty string when nothing is stored.
        return this.timeStampString;
    }
    
    /**
     * ファイルのタイムスタンプの設定を設定します.
     * 
     * @param timeStampString ファイルのタイムスタンプの設定
     */
    public void settimeStampString(String timeStampString){
        this.timeStampString = timeStampString;
    }
    
    /**
     * 変更日時更新の有無を取得します.
     * 
     * @return 変更日時を更新する場合はtrue 更新しない場合はfalse を返します.
     */
    public boolean getisUpdateTimestamp(){
        // Defaults to true in both constructors.
        return this.isUpdateTimestamp;
    }
    
    /**
     * 変更日時更新の有無を設定します.
     * 
     * @param isUpdateTimestamp 変更日時更新の有無
     */
    public void setisUpdateTimestamp(boolean isUpdateTimestamp){
        this.isUpdateTimestamp = isUpdateTimestamp;
    }
    
    /**
     * ファイル一覧のソートIDを取得します.
     * 
     * @return ファイル一覧のソートID
     */
    public int getSortId(){
        // Returns 1 when nothing was stored or set.
        return this.sortId;
    }
    
    /**
     * ファイル一覧のソートIDを設定します.
     * 
     * @param sortId ファイル一覧のソートID
     */
    public void setSortId(int sortId){
        this.sortId = sortId;
    }
    
    /**
     * ソートが昇順かどうかを取得します.
     * 
     * @return ソートが昇順の場合はtrue 降順の場合はfalse を返します.
     */
    public boolean getIsSortAsc(){
        // Defaults to true when nothing is stored.
        return this.isSortAsc;
    }
    
    /**
     * ソートが昇順かどうかを設定します.
     * 
     * @param isSortAsc ソートが昇順かどうか
     */
    public void setIsSortAsc(boolean isSortAsc){
        this.isSortAsc = isSortAsc;
    }
    
    /**
     * ユーザ番号を取得します.
     * 
     * @return ユーザ番号
     */
    public String getuserNumber(){
        return this.userNumber;
    }
    
    /**
     * ユーザ番号を設定します.
     * 
     * @param userNumber ユーザ番号
     */
    public void setuserNumber(String userNumber){
        // Stored unchanged as text; no format check happens here.
        this.userNumber = userNumber;
    }
    
    /**
     * ユーザ名を取得します.
     * 
     * @return ユーザ名
     */
    public String getuserName(){
        return this.userName;
    }
    
    /**
     * ユーザ名を設定します.
     * 
     * @param userName ユーザ名
     */
    public void setuserName(String userName){
        // Stored unchanged as plain text; an empty string is the fallback.
        this.userName = userName;
    }
    
    /**
     * ジョブ識別名を取得します.
     * 
     * @return ジョブ識別名
     */
    public String getjobName(){
        return this.jobName;
    }
    
    /**
     * ジョブ識別名を設定します.
     * 
     * @param jobName ジョブ識別名
     */
    public void setjobName(String jobName){
        // Stored unchanged as plain text; an empty string is the fallback.
        this.jobName = jobName;
    }
    
    /**
     * E-Mail設定時のアカウント名を取得します.
     * 
     * @return E-Mailのアカウント名
     */
    
    public String getmailSettingAccountName(){
        // Returns the decrypted account name held in memory.
        return this.mailSettingAccountName;
    }
    
    /**
     * E-Mail設定時のアカウント名を設定します.
     * 
     * @param mailSettingAccountName E-Mailのアカウント名
     */
    public void setmailSettingAccountName(String mailSettingAccountName){
        // Encrypted only when setProfileData writes it.
        this.mailSettingAccountName = mailSettingAccountName;
    }
    
    /**
     * E-Mail設定時のパスワードを取得します.
     * 
     * @return E-Mailのパスワード
     */
    public String getmailSettingPassword(){
        // Returns the decrypted password held in memory.
        return this.mailSettingPassword;
    }
    
    /**
     * E-Mail設定時のパスワードを設定します.
     * 
     * @param mailSettingPassword E-Mailのパスワード
     */
    public void setmailSettingPassword(String mailSettingPassword){
        // Encrypted only when setProfileData writes it.
        this.mailSettingPassword = mailSettingPassword;
    }
    
    /**
     * E-Mail設定時のホストを取得します.
     * 
     * @return E-Mailのホスト
     */
    public String getmailSettingHostName(){
        // Stored unchanged as plain text; an empty string is the fallback.
        return this.mailSettingHostName;
    }
    
    /**
     * E-Mail設定時のホストを設定します.
     * 
     * @param mailSettingHostName E-Mailのホスト
     */
    public void setmailSettingHostName(String mailSettingHostName){
        this.mailSettingHostName = mailSettingHostName;
    }
    
    /**
     * E-Mail設定時のポートを取得します.
     * 
     * @return E-Mailのポート
     */
    public String getmailSettingPortNumber(){
        // Kept as a string, not an int, so no parsing or range check happens here.
        return this.mailSettingPortNumber;
    }
    
    /**
     * E-Mail設定時のポートを設定します.
     * 
     * @param mailSettingPortNumber E-Mailのポート
     */
    public void setmailSettingPortNumber(String mailSettingPortNumber){
        // Any text is stored unchanged, for example an empty string, which is also the default.
        this.mailSettingPortNumber = mailSettingPortNumber;
    }
    
    /**
     * E-Mail設定時のSSLの有無を取得します.
     * 
     * @return SSLを利用する場合はtrue
     * SSLを利用しない場合はfalse
     */
    public boolean getisMailSettingSSL(){
        // Defaults to false in both constructors.
        return this.isMailSettingSSL;
    }
    
    /**
     * E-Mail設定時のSSLの有無を設定します.
     * 
     * @param isMailSettingSSL SSLを利用する場合はtrue
     * SSLを利用しない場合はfalse
     */
    public void setisMailSettingSSL(boolean isMailSettingSSL){
        this.isMailSettingSSL = isMailSettingSSL;
    }
    
    
    /**
	 * E-Mailファイル一覧の表示件数のインデックスを取得します.
	 * 
	 * @return E-Mailファイル一覧の表示件数のインデックス
	 */
    public int getMailSettingDisplayCountIndex() {
		// An index defaulting to 0, persisted under MAILSETTINGDISPLAYCOUNT_KEY.
		return this.mailSettingDisplayCountIndex;
	}
    
    /**
	 * E-Mailファイル一覧の表示件数のインデックスを設定します.
	 * 
	 * @param mailSettingDisplayCountIndex E-Mailファイル一覧の表示件数のインデックス
	 */
	public void setMailSettingDisplayCountIndex(int mailSettingDisplayCountIndex) {
			// Any int is accepted; nothing here checks it against a list length.
			this.mailSettingDisplayCountIndex = mailSettingDisplayCountIndex;
	}

    /**
     * E-Mailファイル一覧のデフォルト表示のインデックスを取得します.
     * 
     * @return E-Mailファイル一覧のデフォルト表示のインデックス
     */
	public int getMailSettingDefaultDisplayIndex() {
		// An index defaulting to 0, persisted under MAILSETTINGDEFAULTDISPLAY_KEY.
		return this.mailSettingDefaultDisplayIndex;
	}
	
	/**
	 * E-Mailファイル一覧のデフォルト表示のインデックスを設定します.
	 * 
	 * @param mailSettingDefaultDisplayIndex E-Mailファイル一覧のデフォルト表示のインデックス
	 */
	public void setMailSettingDefaultDisplayIndex(int mailSettingDefaultDisplayIndex) {
		this.mailSettingDefaultDisplayIndex = mailSettingDefaultDisplayIndex;
	}
  
	/**
	 * グリッド表示にするかどうかを取得します.
	 * 
	 * @return グリッド表示の場合はtrue
	 */
	public boolean getIsGrid() {
			// Defaults to false in both constructors.
			return this.isGrid;
	}
	
	/**
	 * グリッド表示にするかどうかを設定します.
	 * @param isGrid グリッド表示の場合はtrue
	 */
	public void setIsGrid(boolean isGrid) {
			this.isGrid = isGrid;
	
	}

    /**
     * ボタン名を表示するかを取得します.
     * 
     * @return ボタン名を表示する場合はtrue
     * ボタン名を表示しない場合はfalse
     */
	public boolean getshowButtonName() {
		// Defaults to true in both constructors.
		return this.showButtonName;
	}
	
	/**
	 * ボタン名を表示するかを設定します.
	 * 
	 * @param showButtonName ボタン名を表示する場合はtrue
	 * ボタン名を表示しない場合はfalse
	 */
	public void setshowButtonName(boolean showButtonName) {
			this.showButtonName = showButtonName;
	}

	/**
	 * ホールドの有無を取得
	 * @return ホールドする場合はtrue
	 */
	public boolean getretentionIsHold() {
		// Defaults to false in both constructors.
		return this.retentionIsHold;
	}
	
	/**
	 * ホールドの有無を設定
	 * @param retentionIsHold ホールドする場合はtrue
	 */
	public void setretentionIsHold(boolean retentionIsHold) {
			this.retentionIsHold = retentionIsHold;
	}

	/**
	 * ホールド時の認証設定を取得
	 * @return retentionAuth
	 */
	public boolean getretentionAuth() {
		// Defaults to false in both constructors.
		return this.retentionAuth;
	}

	/**
	 * ホールド時の認証設定を設定
	 * @param retentionAuth ホールド時の認証設定
	 */
	public void setretentionAuth(boolean retentionAuth) {
			this.retentionAuth = retentionAuth;
	}

	/**
	 * ホールド時のパスワードを取得
	 * @return retentionPassword
	 */
	public String getretentionPassword() {
			// Returns the decrypted retention password held in memory.
			return this.retentionPassword;
	}
	/**
	 * ホールド時のパスワードを設定
	 * @param retentionPassword ホールド時のパスワード
	 */
	public void setretentionPassword(String retentionPassword) {
			// Encrypted only when setProfileData writes it.
			this.retentionPassword = retentionPassword;
	}
	
	/**
	 * 拡張オプションが有効かどうかを取得
	 * @return isExtraOptionEnabled
	 */
	public boolean getIsExtraOptionEnabled() {
		// Defaults to false in both constructors.
		return this.isExtraOptionEnabled;
	}
	
	/**
	 * 拡張オプションが有効かどうかを設定
	 * @param isExtraOptionEnabled 拡張オプションが有効な場合はtrue
	 */
	public void setIsExtraOptionEnabled(boolean isExtraOptionEnabled) {
		this.isExtraOptionEnabled = isExtraOptionEnabled;
	}

	/**
	 * ユーザ名をユーザ名として使用するかの設定を取得
	 * @return isUserNameToUserName
	 */
	public boolean getisUserNameToUserName() {
		// Defaults to false in both constructors.
		return this.isUserNameToUserName;
	}

	/**
	 * ユーザ名をユーザ名として使用するかの設定を設定
	 * @param isUserNameToUserName ユーザ名をユーザ名として使用する場合はtrue
	 */
	public void setisUserNameToUserName(boolean isUserNameToUserName) {
		this.isUserNameToUserName = isUserNameToUserName;
	}
	/**
	 * ジョブ送信のタイムアウトを取得
	 * @return sendJobTimeout
	 */
	public int getsendJobTimeout() {
	// Returns 60 unless another value was stored or set.
	return this.sendJobTimeout;
	}

	/**
	 * ジョブ送信のタイムアウトを設定
	 * @param sendJobTimeout ジョブ送信のタイムアウト
	 */
	public void setsendJobTimeout(int sendJobTimeout) {
		this.sendJobTimeout = sendJobTimeout;
	}

	/**
	 * An integer read under NFCACTION_KEY with a fallback of 0; there is no range check here.
	 */
	public int getNfcAction() {
		return nfcAction;
	}

	/**
	 * Stores any int; the value reaches the preferences only on the next setProfileData call.
	 */
	public void setNfcAction(int nfcAction) {
		this.nfcAction = nfcAction;
	}

	/**
	 * A flag read under ISSPECIALMODE_KEY, false when the key is absent.
	 */
	public boolean getIsSpecialMode() {
		return isSpecialMode;
	}

	/**
	 * Changes only memory until setProfileData persists it.
	 */
	public void setIsSpecialMode(boolean isSpecialMode) {
		this.isSpecialMode = isSpecialMode;
	}
	  
    /**
     * 設定された情報をPreferencesに書き込みます.
     */
    public void setProfileData(SharedPreferences sharedPreferences){
    	// All puts go into this one editor, so none of them reaches the preferences until commit
    	// runs at the end.
    	SharedPreferences.Editor editor = sharedPreferences.edit();
        
        // Editor.putString with null removes the key. A null set through a string setter therefore
        // comes back as the constructor's fallback on the next load; for profileName, that is the
        // device-derived name.
        editor.putString(PROFILENAME_KEY, this.profileName);
        editor.putString(SEARCHSTRING_KEY, this.serchString);
        editor.putBoolean(ISDELETE_KEY, this.isDelete);
        editor.putBoolean(ISMODIFY_KEY, this.isModify);
        editor.putBoolean(ISSAVE_KEY, this.isSave);
        editor.putBoolean(ISMFPAUTOSELECT_KEY, this.isMfpAutoSelect);
        editor.putBoolean(ISPRINTHIGHQUALITY_KEY, this.isPrintHighQuality);
        // Uses the same first argument that the constructor passes to decrypt. Changing it on only
        // one side would make the two sides disagree for values already stored.
        editor.putString(FTPUSERNAME_KEY, UserAuthentication.encrypt("Sharpdesk Mobile", this.ftpUserName));
        editor.putString(FTPPASSWORD_KEY, UserAuthentication.encrypt("Sharpdesk Mobile", this.ftpPassword));
        editor.putBoolean(ISSEARCHPUBLIC_KEY, this.isSearchPublic);
        editor.putBoolean(ISUPDATESELECTEDMFP_KEY, this.isUpdateSelectedMFP);
        editor.putBoolean(USERAWPRINT_KEY, this.useRawprint);
        editor.putBoolean(ISSAVEPRINTSETTING_KEY, this.isSavePrintSetting);
        // Written as plain text, as the constructor reads it.
        editor.putString(COMMUNITYSTRING_KEY, this.communityString);
        editor.putString(SAVEPATH_KEY, this.savePath);
        editor.putInt(PRINTCOLORMODE_KEY, this.printColorMode);
        editor.putInt(PRINTDUPLEXSETTINGS_KEY, this.printDuplexSettings);
        editor.putInt(PRINTPAPERSIZE_KEY, this.printPaperSize);
        // Written as stored, with no check against the AUTOADDNAME_INDEX constants.
        editor.putInt(AUTOADDNAME_KEY, this.autoAddName);
        editor.putBoolean(ISSETUPSCANNERFROMTERMINALSIDE_KEY, this.isSetupScannerFromTerminalside);
        editor.putBoolean(ISCREATECODEAUTOMATIC_KEY, this.isCreateCodeAutomatic);
        editor.putString(AUTHENTICATIONCODE_KEY, this.authenticationCode);
        editor.putString(TIMESTAMPSTRING_KEY, this.timeStampString);
        editor.putBoolean(ISUPDATETIMESTAMP_KEY, this.isUpdateTimestamp);
        editor.putInt(SORTID_KEY, this.sortId);
        editor.putBoolean(ISSORTASC_KEY, this.isSortAsc);
        editor.putString(USERNUMBER_KEY, this.userNumber);
        editor.putString(USERNAME_KEY, this.userName);
        editor.putString(JOBNAME_KEY, this.jobName);
        editor.putString(MAILSETTINGACCOUNTNAME_KEY, this.mailSettingAccountName);
        editor.putString(MAILSETTINGPASSWORD_KEY, this.mailSettingPassword);
        // The mail account name and password are written through encrypt, matching the decrypt
        // calls in the constructor for these two keys.
        editor.putString(MAILSETTINGACCOUNTNAME_KEY, UserAuthentication.encrypt("Sharpdesk Mobile", this.mailSettingAccountName));
        editor.putString(MAILSETTINGPASSWORD_KEY, UserAuthentication.encrypt("Sharpdesk Mobile", this.mailSettingPassword));
        editor.putString(MAILSETTINGHOSTNAME_KEY, this.mailSettingHostName);
        editor.putString(MAILSETTINGPORTNUMBER_KEY, this.mailSettingPortNumber);
        editor.putBoolean(ISMAILSETTINGSSL_KEY, this.isMailSettingSSL);
        // Each index is written under the key the constructor reads, so a value set here comes
        // back on the next load.
        editor.putInt(MAILSETTINGDISPLAYCOUNT_KEY, this.mailSettingDisplayCountIndex);
        editor.putInt(MAILSETTINGDEFAULTDISPLAY_KEY, this.mailSettingDefaultDisplayIndex);
        editor.putBoolean(ISGRID_KEY, this.isGrid);
        editor.putBoolean(SHOWBUTTONNAME_KEY, this.showButtonName);
        editor.putBoolean(RETENTIONISHOLD_KEY, this.retentionIsHold);
        editor.putBoolean(RETENTIONAUTH_KEY, this.retentionAuth);
        // The retention password is written through encrypt, matching the constructor's decrypt
        // for RETENTIONPASSWORD_KEY.
        editor.putString(RETENTIONPASSWORD_KEY, UserAuthentication.encrypt("Sharpdesk Mobile", this.retentionPassword));
        editor.putBoolean(ISEXTRAOPTIONENABLED_KEY, this.isExtraOptionEnabled);
        editor.putBoolean(ISUSERNAMETOUSERNAME_KEY, this.isUserNameToUserName);
        // Written as is; a value of 0 or below is stored without change.
        editor.putInt(SENDJOBTIMEOUT_KEY, this.sendJobTimeout);
        editor.putInt(NFCACTION_KEY, this.nfcAction);
        editor.putBoolean(ISSPECIALMODE_KEY, this.isSpecialMode);
        // commit writes the whole batch synchronously on the calling thread before this method
        // returns, so a constructor called afterwards on the same preferences sees these values.
        editor.commit();
    }
}
