/*
 * Holds one printer's settings and converts them to and from a single newline-separated text
 * record of 47 fields. The String constructor splits a record and fills fields by position, and
 * getPrinterData joins the fields back in the same order, so a record written by one can be read
 * by the other. Every field is stored as a String, including the boolean flags, which the flag
 * getters parse and the flag setters format. Fields a shorter record does not reach keep the
 * defaults set in their declarations.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.util.Log;

/**
 * プリンタデータ保持
 */
public class PrinterData {
    /**
     * Record index 0. The single-space default means a record with no id still serializes to a
     * non-empty first field.
     */
    private String id = " ";                                              //プリンタID
    private String name = " ";                                            //プリンタ名
    /**
     * Record index 2. The default is used only when the parsed record has fewer than three fields.
     * The value is never checked to be numeric.
     */
    private String port = "21";                                           //FTPポート番号
    private String ipAdd = " ";                                           //IPアドレス
    private String location = " ";                                        //設置場所
    private String remarks = " ";                                         //備考
    /**
     * Record index 6. Flags are stored as text, so whatever string a record holds here is kept
     * verbatim until a getter parses it.
     */
    @Deprecated
    private String isExistsPCL = Boolean.toString(true);                  //PCLの利用可否
    @Deprecated
    private String isExistsPS = Boolean.toString(true);                   //PostScriptの利用可否
    /**
     * Record index 8. This port is kept separate from the FTP port at index 2.
     */
    private String rawport = "9100";                                      //RAWポート番号
    /**
     * Record index 9. Defaults to false, so a record shorter than ten fields is not excluded.
     */
    private String isExcludeMfp = Boolean.toString(false);                //MFPの判定除外フラグ
    private String isCapableRemoteScan = Boolean.toString(false);         //ネットワークスキャン対応端末の場合true
    /**
     * Record index 11, stored as text with no range check.
     */
    private String remoteScanPort = "10080";                              //リモートスキャンポート
    /**
     * Record index 12, the last of the flags read before the deprecated block at indices 13 to 38.
     */
    @Deprecated
    private String isLegacyScan = Boolean.toString(false);                     //レガシースキャン端末の場合true
    /**
     * Record index 39. This and every later field come after the deprecated block, so records that
     * end at index 38 or earlier load them with these defaults.
     */
    private String isNovaLight = Boolean.toString(false);                     //NOVA Light端末の場合true
    /**
     * Record index 40. It defaults to true, unlike most other flags, so a short record reads as
     * net-scan capable.
     */
    private String isNetScan = Boolean.toString(true);                     //ネットスキャン端末の場合true
    private String isPrintRelease = Boolean.toString(false);                  //プリントリリース対応端末の場合true
    private String isPrintReleaseDataReceive = Boolean.toString(false);       //プリントリリースジョブ取得対応端末の場合true
    /**
     * Record index 43, also true by default.
     */
    private String isAlwaysOn = Boolean.toString(true);                   //端末が常時ONの場合true
    /**
     * Record index 44. It pairs with the name and address at indices 45 and 46.
     */
    private String isWifiDirect = Boolean.toString(false);                //Wifi Directからの追加端末はtrue
    private String wifiDirectName = " ";                                  //Wifi Directのプリンタ名
    /**
     * Record index 46, the last field. getPrinterData writes no newline after it.
     */
    private String wifiDirectAddress = " ";                               //Wifi Directのmacアドレス
    @Deprecated
    private String addHtml = " ";                                         //追加用HTML
    @Deprecated
    private String modHtml = " ";                                         //変更用HTML
    @Deprecated
    private String delHtml = " ";                                         //削除用HTML
    @Deprecated
    private String paramNameAddProfileName = " ";                         //追加時のプロファイル名パラメータ名
    @Deprecated
    private String paramNameAddInitial = " ";                             //追加時のイニシャルパラメータ名
    @Deprecated
    private String paramNameAddProcessDir = " ";                          //追加時の処理ディレクトリパラメータ名
    @Deprecated
    private String paramNameAddHostIP = " ";                              //追加時のホストIPパラメータ名
    @Deprecated
    private String paramNameAddHostPort = " ";                            //追加時のホストポートパラメータ名
    @Deprecated
    private String paramNameAddFtpUser = " ";                             //追加時のFTPユーザーパラメータ名
    @Deprecated
    private String paramNameAddFtpPassword = " ";                         //追加時のFTPパスワードパラメータ名
    @Deprecated
    private String submitNameAdd = " ";                                   //追加ボタン名
    @Deprecated
    private String paramNameModProfileName = " ";                         //変更時のプロファイル名パラメータ名
    @Deprecated
    private String paramNameModInitial = " ";                             //変更時のイニシャルパラメータ名
    @Deprecated
    private String paramNameModProcessDir = " ";                          //変更時の処理ディレクトリパラメータ名
    @Deprecated
    private String paramNameModHostIP = " ";                              //変更時のホストIPパラメータ名
    @Deprecated
    private String paramNameModHostPort = " ";                            //変更時のホストポートパラメータ名
    @Deprecated
    private String paramNameModFtpUser = " ";                             //変更時のFTPユーザーパラメータ名
    @Deprecated
    private String paramNameModFtpPassword = " ";                         //変更時のFTPパスワードパラメータ名
    @Deprecated
    private String submitNameMod = " ";                                   //変更ボタン名
    @Deprecated
    private String paramNameDelProfileName = " ";                         //削除時のプロファイル名パラメータ名
    @Deprecated
    private String paramNameDelButton = " ";                              //削除ボタンのパラメータ名
    @Deprecated
    private String valueDelButton = " ";                                  //削除ボタンの値
    @Deprecated
    private String submitNameDel = " ";                                   //削除ボタン名
    @Deprecated
    private String requestMethodAdd = " ";                                //追加リクエストをPOSTとGETどっちで送るか
    @Deprecated
    private String requestMethodMod = " ";                                //変更リクエストをPOSTとGETどっちで送るか
    @Deprecated
    private String requestMethodDel = " ";                                //削除リクエストをPOSTとGETどっちで送るか

    /**
     * Leaves every field at its declared default. Serializing a fresh instance still yields all 47
     * fields.
     */
    public PrinterData() {
    }

    /**
     * 引数に応じてPrinterDataを初期化
     *
     * @param printerDateItem 改行区切りのプリンタデータ
     */
    public PrinterData(String printerDateItem) {
        // Writes the whole raw record, including every field value, to the debug log under tag
        // SDM.
        Log.d("SDM", printerDateItem);
        // A limit of -1 keeps trailing empty strings. For "a\nb\n" this gives ["a","b",""], so
        // port becomes "" rather than keeping "21". A null argument ends in NullPointerException,
        // and an empty string gives one element, which sets id to "" and leaves the rest at
        // defaults.
        String[] splitDate = printerDateItem.split(Character.toString('\n'), -1);
        // Each index is guarded by a length check, so a short record never throws
        // ArrayIndexOutOfBoundsException. For example, a 9-element record fills indices 0 to 8 and
        // leaves isExcludeMfp onward untouched.
        if (splitDate.length > 0) {
            this.id = splitDate[0];
        }
        if (splitDate.length > 1) {
            this.name = splitDate[1];
        }
        if (splitDate.length > 2) {
            this.port = splitDate[2];
        }
        if (splitDate.length > 3) {
            this.ipAdd = splitDate[3];
        }
        if (splitDate.length > 4) {
            this.location = splitDate[4];
        }
        if (splitDate.length > 5) {
            this.remarks = splitDate[5];
        }
        if (splitDate.length > 6) {
            // The flag text is copied as-is. A value such as "yes" is stored and later parses as
            // false.
            this.isExistsPCL = splitDate[6];
        }
        if (splitDate.length > 7) {
            this.isExistsPS = splitDate[7];
        }
        if (splitDate.length > 8) {
            this.rawport = splitDate[8];
        }
        if (splitDate.length > 9) {
            this.isExcludeMfp = splitDate[9];
        }
        if (splitDate.length > 10) {
            this.isCapableRemoteScan = splitDate[10];
        }
        if (splitDate.length > 11) {
            this.remoteScanPort = splitDate[11];
        }
        if (splitDate.length > 12) {
            this.isLegacyScan = splitDate[12];
        }
        if (splitDate.length > 13) {
            // Indices 13 to 38 must still be consumed in order; dropping any of these assignments
            // would not move later fields, but reordering them would swap values.
            this.addHtml = splitDate[13];
        }
        if (splitDate.length > 14) {
            this.modHtml = splitDate[14];
        }
        if (splitDate.length > 15) {
            this.delHtml = splitDate[15];
        }
        if (splitDate.length > 16) {
            this.paramNameAddProfileName = splitDate[16];
        }
        if (splitDate.length > 17) {
            this.paramNameAddInitial = splitDate[17];
        }
        if (splitDate.length > 18) {
            this.paramNameAddProcessDir = splitDate[18];
        }
        if (splitDate.length > 19) {
            this.paramNameAddHostIP = splitDate[19];
        }
        if (splitDate.length > 20) {
            this.paramNameAddHostPort = splitDate[20];
        }
        if (splitDate.length > 21) {
            this.paramNameAddFtpUser = splitDate[21];
        }
        if (splitDate.length > 22) {
            this.paramNameAddFtpPassword = splitDate[22];
        }
        if (splitDate.length > 23) {
            this.submitNameAdd = splitDate[23];
        }
        if (splitDate.length > 24) {
            this.paramNameModProfileName = splitDate[24];
        }
        if (splitDate.length > 25) {
            this.paramNameModInitial = splitDate[25];
        }
        if (splitDate.length > 26) {
            this.paramNameModProcessDir = splitDate[26];
        }
        if (splitDate.length > 27) {
            this.paramNameModHostIP = splitDate[27];
        }
        if (splitDate.length > 28) {
            this.paramNameModHostPort = splitDate[28];
        }
        if (splitDate.length > 29) {
            this.paramNameModFtpUser = splitDate[29];
        }
        if (splitDate.length > 30) {
            this.paramNameModFtpPassword = splitDate[30];
        }
        if (splitDate.length > 31) {
            this.submitNameMod = splitDate[31];
        }
        if (splitDate.length > 32) {
            this.paramNameDelProfileName = splitDate[32];
        }
        if (splitDate.length > 33) {
            this.paramNameDelButton = splitDate[33];
        }
        if (splitDate.length > 34) {
            this.valueDelButton = splitDate[34];
        }
        if (splitDate.length > 35) {
            this.submitNameDel = splitDate[35];
        }
        if (splitDate.length > 36) {
            this.requestMethodAdd = splitDate[36];
        }
        if (splitDate.length > 37) {
            this.requestMethodMod = splitDate[37];
        }
        if (splitDate.length > 38) {
            this.requestMethodDel = splitDate[38];
        }
        if (splitDate.length > 39) {
            // Indices must match the concatenation order in getPrinterData exactly, or a round
            // trip would put values into the wrong fields.
            this.isNovaLight = splitDate[39];
        }
        if (splitDate.length > 40) {
            this.isNetScan = splitDate[40];
        }
        if (splitDate.length > 41) {
            this.isPrintRelease = splitDate[41];
        }
        if (splitDate.length > 42) {
            this.isPrintReleaseDataReceive = splitDate[42];
        }
        if (splitDate.length > 43) {
            this.isAlwaysOn = splitDate[43];
        }
        if (splitDate.length > 44) {
            this.isWifiDirect = splitDate[44];
        }
        if (splitDate.length > 45) {
            this.wifiDirectName = splitDate[45];
        }
        if (splitDate.length > 46) {
            // Index 46 is the last one read. Any elements past it are ignored.
            this.wifiDirectAddress = splitDate[46];
        }
    }

    /**
     * Joins all 47 fields with '\n' in constructor index order, with no escaping. A field value
     * that itself contains '\n' would split into extra elements when reparsed, shifting every
     * later field by one. A null field is written as the text "null".
     */
    public String getPrinterData() {
        // Order here: 0 to 12 core fields, 13 to 38 deprecated block, then 39 to 46.
        return id + Character.toString('\n') +
                name + Character.toString('\n') +
                port + Character.toString('\n') +
                ipAdd + Character.toString('\n') +
                location + Character.toString('\n') +
                remarks + Character.toString('\n') +
                isExistsPCL + Character.toString('\n') +
                isExistsPS + Character.toString('\n') +
                rawport + Character.toString('\n') +
                isExcludeMfp + Character.toString('\n') +
                isCapableRemoteScan + Character.toString('\n') +
                remoteScanPort + Character.toString('\n') +
                isLegacyScan + Character.toString('\n') +
                addHtml + Character.toString('\n') +
                modHtml + Character.toString('\n') +
                delHtml + Character.toString('\n') +
                paramNameAddProfileName + Character.toString('\n') +
                paramNameAddInitial + Character.toString('\n') +
                paramNameAddProcessDir + Character.toString('\n') +
                paramNameAddHostIP + Character.toString('\n') +
                paramNameAddHostPort + Character.toString('\n') +
                paramNameAddFtpUser + Character.toString('\n') +
                paramNameAddFtpPassword + Character.toString('\n') +
                submitNameAdd + Character.toString('\n') +
                paramNameModProfileName + Character.toString('\n') +
                paramNameModInitial + Character.toString('\n') +
                paramNameModProcessDir + Character.toString('\n') +
                paramNameModHostIP + Character.toString('\n') +
                paramNameModHostPort + Character.toString('\n') +
                paramNameModFtpUser + Character.toString('\n') +
                paramNameModFtpPassword + Character.toString('\n') +
                submitNameMod + Character.toString('\n') +
                paramNameDelProfileName + Character.toString('\n') +
                paramNameDelButton + Character.toString('\n') +
                valueDelButton + Character.toString('\n') +
                submitNameDel + Character.toString('\n') +
                requestMethodAdd + Character.toString('\n') +
                requestMethodMod + Character.toString('\n') +
                requestMethodDel + Character.toString('\n') +
                isNovaLight + Character.toString('\n') +
                isNetScan + Character.toString('\n') +
                isPrintRelease + Character.toString('\n') +
                isPrintReleaseDataReceive + Character.toString('\n') +
                isAlwaysOn + Character.toString('\n') +
                isWifiDirect + Character.toString('\n') +
                wifiDirectName + Character.toString('\n') +
                wifiDirectAddress;
    }

    public String getId() {
        return id;
    }

    /**
     * Stores the value as given, with no trimming or newline check. This value is also compared
     * against ipAdd in isAutoAddPrinter.
     */
    public void setId(String mid) {
        this.id = mid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * "^SHARP "で始まる文字列について、削除したものを返す
     *
     * @return プリンタ名からプリフィックスを削除した値
     */
    public String getnameWithoutPrefix() {
        // The ^ anchor and replaceFirst strip the prefix only when the name starts with it, and at
        // most once. A name where the prefix appears later, or a name without it, is returned
        // unchanged.
        return name.replaceFirst("^SHARP ", "");
    }

    public String getport() {
        return port;
    }

    /**
     * Accepts any string, since the port is kept and serialized as text.
     */
    public void setport(String port) {
        this.port = port;
    }

    public String getipAdd() {
        return ipAdd;
    }

    /**
     * Changing the address without the id makes isAutoAddPrinter report true.
     */
    public void setipAdd(String ipAdd) {
        this.ipAdd = ipAdd;
    }

    public String getlocation() {
        return location;
    }

    public void setlocation(String location) {
        this.location = location;
    }

    public String getremarks() {
        return remarks;
    }

    public void setremarks(String remarks) {
        this.remarks = remarks;
    }

    public boolean isAutoAddPrinter() {
        return !this.id.equals(this.ipAdd);
    }

    @Deprecated
    public boolean getisExistsPCL() {
        // Boolean.parseBoolean returns true only for "true" in any letter case. The " " default or
        // any other text gives false.
        return Boolean.parseBoolean(isExistsPCL);
    }

    @Deprecated
    public void setisExistsPCL(boolean isExistsPCL) {
        // Always stores "true" or "false", so values set through setters parse back exactly.
        this.isExistsPCL = Boolean.toString(isExistsPCL);
    }

    @Deprecated
    public boolean getisExistsPS() {
        return Boolean.parseBoolean(isExistsPS);
    }

    @Deprecated
    public void setisExistsPS(boolean isExistsPS) {
        this.isExistsPS = Boolean.toString(isExistsPS);
    }

    public String getrawport() {
        return rawport;
    }

    public void setrawport(String rawport) {
        this.rawport = rawport;
    }

    public boolean getisExcludeMfp() {
        // Defaults to "false", so unset or unparseable text yields false.
        return Boolean.parseBoolean(isExcludeMfp);
    }

    public void setisExcludeMfp(boolean isExcludeMfp) {
        this.isExcludeMfp = Boolean.toString(isExcludeMfp);
    }

    public boolean getIsCapableRemoteScan() {
        // Unlike some neighbours, this getter is capitalised getIs while its setter is setis.
        return Boolean.parseBoolean(isCapableRemoteScan);
    }

    public void setisCapableRemoteScan(boolean isCapableRemoteScan) {
        this.isCapableRemoteScan = Boolean.toString(isCapableRemoteScan);
    }

    public String getremoteScanPort() {
        // Returned as stored. Callers that need a number must parse it and handle non-numeric text
        // themselves.
        return remoteScanPort;
    }

    public void setremoteScanPort(String remoteScanPort) {
        this.remoteScanPort = remoteScanPort;
    }

    @Deprecated
    public boolean getIsLegacyScan() {
        return Boolean.parseBoolean(isLegacyScan);
    }

    @Deprecated
    public void setisLegacyScan(boolean isLegacyScan) {
        this.isLegacyScan = Boolean.toString(isLegacyScan);
    }

    public boolean getIsNovaLight() {
        // Parsed on each call from the stored string rather than cached.
        return Boolean.parseBoolean(this.isNovaLight);
    }

    public void setisNovaLight(boolean isNovaLight) {
        this.isNovaLight = Boolean.toString(isNovaLight);
    }

    public boolean getIsNetScan() {
        // Default "true" yields true, but a record holding "" or " " at index 40 yields false.
        return Boolean.parseBoolean(this.isNetScan);
    }

    public void setisNetScan(boolean isNetScan) {
        this.isNetScan = Boolean.toString(isNetScan);
    }

    public boolean getIsPrintRelease() {
        return Boolean.parseBoolean(this.isPrintRelease);
    }

    public void setisPrintRelease(boolean isPrintRelease) {
        this.isPrintRelease = Boolean.toString(isPrintRelease);
    }

    public boolean getIsPrintReleaseDataReceive() {
        return Boolean.parseBoolean(this.isPrintReleaseDataReceive);
    }

    public void setisPrintReleaseDataReceive(boolean isPrintReleaseDataReceive) {
        this.isPrintReleaseDataReceive = Boolean.toString(isPrintReleaseDataReceive);
    }

    public boolean getIsAlwaysOn() {
        // Default "true", so only an explicit non-true value at index 43 turns this off.
        return Boolean.parseBoolean(this.isAlwaysOn);
    }

    public void setisAlwaysOn(boolean isAlwaysOn) {
        this.isAlwaysOn = Boolean.toString(isAlwaysOn);
    }

    /**
     * 対象プリンターがWifi Direct経由で追加された端末かどうかを示すフラグ
     *
     * @return Wifi Direct経由で追加された端末の場合はtrue
     */
    public boolean getIsWifiDirect() {
        return Boolean.parseBoolean(this.isWifiDirect);
    }

    /**
     * 対象プリンターがWifi Direct経由で追加された端末かどうかを示すフラグ
     *
     * @param isWifiDirect Wifi Direct経由で追加された端末の場合はtrue
     */
    public void setIsWifiDirect(boolean isWifiDirect) {
        // Written at index 44 by getPrinterData.
        this.isWifiDirect = Boolean.toString(isWifiDirect);
    }

    /**
     * Wifi Directを介して接続している場合のプリンター名
     *
     * @return 名前
     */
    public String getWifiDirectName() {
        return wifiDirectName;
    }

    /**
     * WIfi Directを介して接続している場合のプリンター名
     *
     * @param wifiDirectName 名前
     */
    public void setWifiDirectName(String wifiDirectName) {
        // The name is kept independently of name at index 1. Setting one does not change the
        // other.
        this.wifiDirectName = wifiDirectName;
    }

    /**
     * Wifi Directを介して接続している場合のMacアドレス
     *
     * @return macアドレス
     */
    public String getWifiDirectAddress() {
        return wifiDirectAddress;
    }

    /**
     * Wifi Directを介して接続している場合のMacアドレス
     *
     * @param wifiDirectAddress macアドレス
     */
    public void setWifiDirectAddress(String wifiDirectAddress) {
        // Serialized last, at index 46.
        this.wifiDirectAddress = wifiDirectAddress;
    }

    @Deprecated
    public String getAddHtml() {
        return addHtml;
    }

    @Deprecated
    public void setAddHtml(String addHtml) {
        this.addHtml = addHtml;
    }

    @Deprecated
    public String getModHtml() {
        return modHtml;
    }

    @Deprecated
    public void setModHtml(String modHtml) {
        this.modHtml = modHtml;
    }

    @Deprecated
    public String getDelHtml() {
        return delHtml;
    }

    @Deprecated
    public void setDelHtml(String delHtml) {
        this.delHtml = delHtml;
    }

    @Deprecated
    public String getParamNameAddProfileName() {
        return paramNameAddProfileName;
    }

    @Deprecated
    public void setParamNameAddProfileName(String paramNameAddProfileName) {
        this.paramNameAddProfileName = paramNameAddProfileName;
    }

    @Deprecated
    public String getParamNameAddInitial() {
        return paramNameAddInitial;
    }

    @Deprecated
    public void setParamNameAddInitial(String paramNameAddInitial) {
        this.paramNameAddInitial = paramNameAddInitial;
    }

    @Deprecated
    public String getParamNameAddProcessDir() {
        return paramNameAddProcessDir;
    }

    @Deprecated
    public void setParamNameAddProcessDir(String paramNameAddProcessDir) {
        this.paramNameAddProcessDir = paramNameAddProcessDir;
    }

    @Deprecated
    public String getParamNameAddHostIP() {
        return paramNameAddHostIP;
    }

    @Deprecated
    public void setParamNameAddHostIP(String paramNameAddHostIP) {
        this.paramNameAddHostIP = paramNameAddHostIP;
    }

    @Deprecated
    public String getParamNameAddHostPort() {
        return paramNameAddHostPort;
    }

    @Deprecated
    public void setParamNameAddHostPort(String paramNameAddHostPort) {
        this.paramNameAddHostPort = paramNameAddHostPort;
    }

    @Deprecated
    public String getParamNameAddFtpUser() {
        return paramNameAddFtpUser;
    }

    @Deprecated
    public void setParamNameAddFtpUser(String paramNameAddFtpUser) {
        this.paramNameAddFtpUser = paramNameAddFtpUser;
    }

    @Deprecated
    public String getParamNameAddFtpPassword() {
        return paramNameAddFtpPassword;
    }

    @Deprecated
    public void setParamNameAddFtpPassword(String paramNameAddFtpPassword) {
        this.paramNameAddFtpPassword = paramNameAddFtpPassword;
    }

    @Deprecated
    public String getSubmitNameAdd() {
        return submitNameAdd;
    }

    @Deprecated
    public void setSubmitNameAdd(String submitNameAdd) {
        this.submitNameAdd = submitNameAdd;
    }

    @Deprecated
    public String getParamNameModProfileName() {
        return paramNameModProfileName;
    }

    @Deprecated
    public void setParamNameModProfileName(String paramNameModProfileName) {
        this.paramNameModProfileName = paramNameModProfileName;
    }

    @Deprecated
    public String getParamNameModInitial() {
        return paramNameModInitial;
    }

    @Deprecated
    public void setParamNameModInitial(String paramNameModInitial) {
        this.paramNameModInitial = paramNameModInitial;
    }

    @Deprecated
    public String getParamNameModProcessDir() {
        return paramNameModProcessDir;
    }

    @Deprecated
    public void setParamNameModProcessDir(String paramNameModProcessDir) {
        this.paramNameModProcessDir = paramNameModProcessDir;
    }

    @Deprecated
    public String getParamNameModHostIP() {
        return paramNameModHostIP;
    }

    @Deprecated
    public void setParamNameModHostIP(String paramNameModHostIP) {
        this.paramNameModHostIP = paramNameModHostIP;
    }

    @Deprecated
    public String getParamNameModHostPort() {
        return paramNameModHostPort;
    }

    @Deprecated
    public void setParamNameModHostPort(String paramNameModHostPort) {
        this.paramNameModHostPort = paramNameModHostPort;
    }

    @Deprecated
    public String getParamNameModFtpUser() {
        return paramNameModFtpUser;
    }

    @Deprecated
    public void setParamNameModFtpUser(String paramNameModFtpUser) {
        this.paramNameModFtpUser = paramNameModFtpUser;
    }

    @Deprecated
    public String getParamNameModFtpPassword() {
        return paramNameModFtpPassword;
    }

    @Deprecated
    public void setParamNameModFtpPassword(String paramNameModFtpPassword) {
        this.paramNameModFtpPassword = paramNameModFtpPassword;
    }

    @Deprecated
    public String getSubmitNameMod() {
        return submitNameMod;
    }

    @Deprecated
    public void setSubmitNameMod(String submitNameMod) {
        this.submitNameMod = submitNameMod;
    }

    @Deprecated
    public String getParamNameDelProfileName() {
        return paramNameDelProfileName;
    }

    @Deprecated
    public void setParamNameDelProfileName(String paramNameDelProfileName) {
        this.paramNameDelProfileName = paramNameDelProfileName;
    }

    @Deprecated
    public String getParamNameDelButton() {
        return paramNameDelButton;
    }

    @Deprecated
    public void setParamNameDelButton(String paramNameDelButton) {
        this.paramNameDelButton = paramNameDelButton;
    }

    @Deprecated
    public String getValueDelButton() {
        return valueDelButton;
    }

    @Deprecated
    public void setValueDelButton(String valueDelButton) {
        this.valueDelButton = valueDelButton;
    }

    @Deprecated
    public String getSubmitNameDel() {
        return submitNameDel;
    }

    @Deprecated
    public void setSubmitNameDel(String submitNameDel) {
        this.submitNameDel = submitNameDel;
    }

    @Deprecated
    public String getRequestMethodAdd() {
        return requestMethodAdd;
    }

    @Deprecated
    public void setRequestMethodAdd(String requestMethodAdd) {
        this.requestMethodAdd = requestMethodAdd;
    }

    @Deprecated
    public String getRequestMethodMod() {
        return requestMethodMod;
    }

    @Deprecated
    public void setRequestMethodMod(String requestMethodMod) {
        this.requestMethodMod = requestMethodMod;
    }

    @Deprecated
    public String getRequestMethodDel() {
        return requestMethodDel;
    }

    @Deprecated
    public void setRequestMethodDel(String requestMethodDel) {
        this.requestMethodDel = requestMethodDel;
    }
}
