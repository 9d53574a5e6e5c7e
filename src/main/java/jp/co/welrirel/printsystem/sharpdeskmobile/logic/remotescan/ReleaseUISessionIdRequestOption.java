/*
 * Holds the UISessionId obtained from the MFP and turns it into the single "uiSessionId" parameter
 * of a release request.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.util.HashMap;
import java.util.Map;

public class ReleaseUISessionIdRequestOption extends RemoteScanRequestOptions {

    /**
     * MFPから取得したUISessionId
     */
    private String uiSessionId;

    /**
     * UISessionIdを取得する
     * @return uiSessionId
     */
    public String getUISessionId() {
        return uiSessionId;
    }

    /**
     * UISessionIdを設定する
     * @param uiSessionId uiSessionId
     */
    public void setUISessionId(String uiSessionId) {
        this.uiSessionId = uiSessionId;
    }

    /**
     * リクエストパラメータを取得する
     * @return リクエストパラメータ
     */
    @Override
    public Map<String, String> getRequestParameter() {
        Map<String, String> params = new HashMap<String, String>();
        
        // A fresh map is built on each call. If setUISessionId was never called the value is null,
        // which HashMap accepts as a value.
        params.put("uiSessionId", uiSessionId);

        return params;
    }
}
