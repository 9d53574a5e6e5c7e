/*
 * Abstract base for objects that turn their fields into the string parameters of one request.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import java.util.Map;

public abstract class RemoteScanRequestOptions {

    /**
     * リクエストパラメータを取得する
     * @return リクエストパラメータ
     */
    public abstract Map<String, String> getRequestParameter();
}
