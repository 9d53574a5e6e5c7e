package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 各画面間の印刷設定値を転送するためのParcelable
 */
public class ParcelablePrinterData implements Parcelable {
    /**
     * Empty strings rather than null, so getters on a fresh object return "".
     */
    private String id = "";
    private String name = "";
    /**
     * These defaults apply only to the no-argument constructor; the Parcel constructor overwrites
     * every field.
     */
    private String ftpPort = "21";
    private String ipAddress = "";
    private String location = "";
    private String modelName = "";
    private String rawPort = "9100";
    /**
     * Flags are kept as "true"/"false" text so they travel as strings. isNetScan and isAlwaysOn
     * default to true, the other flags to false.
     */
    private String isCapableRemoteScan = Boolean.toString(false);
    private String remoteScanPort = "10080";
    private String isNovaLight = Boolean.toString(false);
    private String isNetScan = Boolean.toString(true);
    private String isPrintRelease = Boolean.toString(false);
    private String isPrintReleaseDataReceive = Boolean.toString(false);
    private String isAlwaysOn = Boolean.toString(true);
    private String isWifiDirect = Boolean.toString(false);
    private String wifiDirectName = "";
    private String wifiDirectAddress = "";

    /**
     * Android looks up this static field by the name CREATOR when unparceling.
     */
    public static final Parcelable.Creator<ParcelablePrinterData> CREATOR
            = new Parcelable.Creator<ParcelablePrinterData>() {
        /**
         * Create ParcelablePrinterData from the Parcel
         *
         * @param inParcel Parcel
         * @return ParcelablePrinterData
         */
        public ParcelablePrinterData createFromParcel(Parcel inParcel) {
            return new ParcelablePrinterData(inParcel);
        }

        /**
         * Create an array of ParcelablePrinterData
         *
         * @param size array size
         * @return ParcelablePrinterData array
         */
        public ParcelablePrinterData[] newArray(int size) {
            // Elements start as null; the caller fills them.
            return new ParcelablePrinterData[size];
        }
    };

    /**
     * コンストラクタ
     */
    public ParcelablePrinterData() {
    }

    /**
     * コンストラクタ
     *
     * @param in 各画面間の設定値を転送するためのParcelable
     */
    private ParcelablePrinterData(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them. A new field has to
        // go at the same position in both methods.
        id = in.readString();
        name = in.readString();
        ftpPort = in.readString();
        ipAddress = in.readString();
        location = in.readString();
        modelName = in.readString();
        rawPort = in.readString();
        isCapableRemoteScan = in.readString();
        remoteScanPort = in.readString();
        isNovaLight = in.readString();
        isNetScan = in.readString();
        isPrintRelease = in.readString();
        isPrintReleaseDataReceive = in.readString();
        isAlwaysOn = in.readString();
        isWifiDirect = in.readString();
        wifiDirectName = in.readString();
        wifiDirectAddress = in.readString();
    }

    /**
     * Return the content flags of the Parcelable
     *
     * @return content flags
     */
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Write the Contents of the Object to Parcel
     *
     * @param outParcel Parcel to contain data
     * @param flags     Additional flags to modify marshalling
     */
    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        // Every field, flags included, is written with writeString. A null value survives the trip
        // and reads back as null, not as the default declared above.
        outParcel.writeString(id);
        outParcel.writeString(name);
        outParcel.writeString(ftpPort);
        outParcel.writeString(ipAddress);
        outParcel.writeString(location);
        outParcel.writeString(modelName);
        outParcel.writeString(rawPort);
        outParcel.writeString(isCapableRemoteScan);
        outParcel.writeString(remoteScanPort);
        outParcel.writeString(isNovaLight);
        outParcel.writeString(isNetScan);
        outParcel.writeString(isPrintRelease);
        outParcel.writeString(isPrintReleaseDataReceive);
        outParcel.writeString(isAlwaysOn);
        outParcel.writeString(isWifiDirect);
        outParcel.writeString(wifiDirectName);
        outParcel.writeString(wifiDirectAddress);
    }

    /**
     * id取得処理
     *
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * id設定処理
     *
     * @param id id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * name取得処理
     *
     * @return name プリンタ名
     */
    public String getName() {
        return name;
    }

    /**
     * name設定処理
     *
     * @param name プリンタ名
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * ftpPort取得処理
     *
     * @return ftpPort ポート番号
     */
    public String getFtpPort() {
        return ftpPort;
    }

    /**
     * ftpPort設定処理
     *
     * @param ftpPort ポート番号
     */
    public void setFtpPort(String ftpPort) {
        this.ftpPort = ftpPort;
    }

    /**
     * ipAddress取得処理
     *
     * @return ipAddress IPアドレス
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * ipAddress設定処理
     *
     * @param ipAddress IPアドレス
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * location取得処理
     *
     * @return location 機器設置場所
     */
    public String getLocation() {
        return location;
    }

    /**
     * location設定処理
     *
     * @param location 機器設置場所
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * modelName取得処理
     *
     * @return modelName 機種名
     */
    public String getModelName() {
        return modelName;
    }

    /**
     * modelName設定処理
     *
     * @param modelName 機種名
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * rawPort取得処理
     *
     * @return rawPort RAWデータポート番号
     */
    public String getRawPort() {
        return rawPort;
    }

    /**
     * rawPort設定処理
     *
     * @param rawPort RAWデータポート番号
     */
    public void setRawPort(String rawPort) {
        this.rawPort = rawPort;
    }

    /**
     * isCapableRemoteScan取得処理
     *
     * @return isCapableRemoteScan Remote Scan Capable
     */
    public boolean getIsCapableRemoteScan() {
        // parseBoolean yields true only for "true", ignoring case. Null or any other text gives
        // false.
        return Boolean.parseBoolean(isCapableRemoteScan);
    }

    /**
     * isCapableRemoteScan設定処理
     *
     * @param isCapableRemoteScan Remote Scan Capable
     */
    public void setIsCapableRemoteScan(boolean isCapableRemoteScan) {
        // Stored back as text so writeToParcel needs no separate boolean handling.
        this.isCapableRemoteScan = Boolean.toString(isCapableRemoteScan);
    }

    /**
     * remoteScanPort取得処理
     *
     * @return remoteScanPort RemoteScanのポート番号
     */
    public String getRemoteScanPort() {
        return remoteScanPort;
    }

    /**
     * remoteScanPort設定処理
     *
     * @param remoteScanPort RemoteScanのポート番号
     */
    public void setRemoteScanPort(String remoteScanPort) {
        this.remoteScanPort = remoteScanPort;
    }

    /**
     * isNovaLight取得処理
     *
     * @return isNovaLight NOVA Light
     */
    public boolean getIsNovaLight() {
        return Boolean.parseBoolean(isNovaLight);
    }

    /**
     * isNovaLight設定処理
     *
     * @param isNovaLight NOVA Light
     */
    public void setIsNovaLight(boolean isNovaLight) {
        this.isNovaLight = Boolean.toString(isNovaLight);
    }

    /**
     * isNetScan取得処理
     *
     * @return isNetScan 表示フラグ
     */
    public boolean getIsNetScan() {
        return Boolean.parseBoolean(isNetScan);
    }

    /**
     * isNetScan設定処理
     *
     * @param isNetScan 表示フラグ
     */
    public void setIsNetScan(boolean isNetScan) {
        this.isNetScan = Boolean.toString(isNetScan);
    }

    /**
     * isprintrelease取得処理
     *
     * @return isprintrelease 表示フラグ
     */
    public boolean getIsPrintRelease() {
        return Boolean.parseBoolean(isPrintRelease);
    }

    /**
     * isprintrelease設定処理
     *
     * @param isprintrelease 表示フラグ
     */
    public void setIsPrintRelease(boolean isprintrelease) {
        this.isPrintRelease = Boolean.toString(isprintrelease);
    }

    /**
     * isPrintReleaseDataReceive取得処理
     *
     * @return isPrintReleaseDataReceive プリントリリースへデータが送信されたか
     */
    public boolean getIsPrintReleaseDataReceive() {
        return Boolean.parseBoolean(isPrintReleaseDataReceive);
    }

    /**
     * isPrintReleaseDataReceive設定処理
     *
     * @param isDataReceive プリントリリースへデータが送信されたか
     */
    public void setIsPrintReleaseDataReceive(boolean isDataReceive) {
        this.isPrintReleaseDataReceive = Boolean.toString(isDataReceive);
    }

    /**
     * isalwayson 取得処理
     *
     * @return ALWAYSON flag
     */
    public boolean getIsAlwaysOn() {
        return Boolean.parseBoolean(isAlwaysOn);
    }

    /**
     * isalwayson 設定処理
     *
     * @param isalwayson ALWAYSON flag
     */
    public void setIsAlwaysOn(boolean isalwayson) {
        this.isAlwaysOn = Boolean.toString(isalwayson);
    }

    /**
     * IsWifiDirect 取得処理
     *
     * @return isWifiDirect
     */
    public boolean getIsWifiDirect() {
        return Boolean.parseBoolean(isWifiDirect);
    }

    /**
     * IsWifiDirect 設定処理
     *
     * @param isWifiDirect isWifiDirect
     */
    public void setIsWifiDirect(boolean isWifiDirect) {
        this.isWifiDirect = Boolean.toString(isWifiDirect);
    }

    /**
     * wifiDirectName 取得処理
     *
     * @return wifiDirectName wifiDirectName
     */
    public String getWifiDirectName() {
        return wifiDirectName;
    }

    /**
     * wifiDirectName 設定処理
     *
     * @param wifiDirectName wifiDirectName
     */
    public void setWifiDirectName(String wifiDirectName) {
        this.wifiDirectName = wifiDirectName;
    }

    /**
     * wifiDirectAddress 取得処理
     *
     * @return wifiDirectAddress wifiDirectAddress
     */
    public String getWifiDirectAddress() {
        return wifiDirectAddress;
    }

    /**
     * wifiDirectAddress 設定処理
     *
     * @param wifiDirectAddress wifiDirectAddress
     */
    public void setWifiDirectAddress(String wifiDirectAddress) {
        this.wifiDirectAddress = wifiDirectAddress;
    }

    /**
     * BaseClass コンバータ
     *
     * @return PrinterData Object
     */
    public PrinterData toPrinterData() {
        PrinterData retPrinterData = new PrinterData();
        retPrinterData.setId(this.id);
        retPrinterData.setName(this.name);
        // Ports and address are copied as strings without any check of their format.
        retPrinterData.setport(this.ftpPort);
        retPrinterData.setipAdd(this.ipAddress);
        retPrinterData.setlocation(this.location);
        // PrinterData receives the model name as its remarks value.
        retPrinterData.setremarks(this.modelName);
        retPrinterData.setrawport(this.rawPort);
        // Flags cross over as parsed booleans, so a malformed flag string becomes false here.
        retPrinterData.setisCapableRemoteScan(this.getIsCapableRemoteScan());
        retPrinterData.setremoteScanPort(this.remoteScanPort);
        retPrinterData.setisNovaLight(this.getIsNovaLight());
        retPrinterData.setisNetScan(this.getIsNetScan());
        retPrinterData.setisPrintRelease(this.getIsPrintRelease());
        retPrinterData.setisPrintReleaseDataReceive(this.getIsPrintReleaseDataReceive());
        retPrinterData.setisAlwaysOn(this.getIsAlwaysOn());
        retPrinterData.setIsWifiDirect(this.getIsWifiDirect());
        retPrinterData.setWifiDirectName(this.getWifiDirectName());
        retPrinterData.setWifiDirectAddress(this.getWifiDirectAddress());
        return retPrinterData;
    }
}
