/*
 * Carries the remote scan timeout value and turns it into the single "remoteScanTimeOut" request
 * parameter.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.util.HashMap;
import java.util.Map;

public class RequestUISessionIdRequestOption extends RemoteScanRequestOptions {

    /**
     * リモートスキャン情報の有効期限
     */
    private int remoteScanTimeOut;

    /**
     * リモートスキャン情報の有効期限を取得する
     * @return リモートスキャン情報の有効期限
     */
    public int getRemoteScanTimeOut() {
        return remoteScanTimeOut;
    }

    /**
     * リモートスキャン情報の有効期限を設定する
     * @param remoteScanTimeOut リモートスキャン情報の有効期限
     */
    public void setRemoteScanTimeOut(int remoteScanTimeOut) {
        this.remoteScanTimeOut = remoteScanTimeOut;
    }

    /**
     * リクエストパラメータを取得する
     * @return リクエストパラメータ
     */
    @Override
    public Map<String, String> getRequestParameter() {
        Map<String, String> params = new HashMap<String, String>();
        
        // The int is written as a decimal string, so 300 becomes "300"; if the setter was never
        // called, the field's default of 0 is sent as "0".
        params.put("remoteScanTimeOut", Integer.toString(remoteScanTimeOut));

        return params;
    }
}
