/*
 * Derives a Vkey from a request ID by encrypting the ID's last 16 characters with a fixed key.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan;

import jp.co.welrirel.printsystem.sharpdeskmobile.lib.userauthentication.UserAuthentication;

public class RemoteScanUtils {

    /**
     * リクエストIDの末尾16文字を暗号化してVkeyを生成する
     * @param requestId リクエストID
     * @return Vkey（16文字未満の場合は空文字）
     */
	public static String createVkey(String requestId) {
		String key = "YOUR_VKEY_SECRET_KEY";
		if (requestId.length() < 16) {
			return "";
		}
		// For a 20-character ID this keeps indices 4 to 19, which are passed as both the first and
		// the third argument.
		String value = requestId.substring(requestId.length() - 16);
		return UserAuthentication.encrypt(value, key, value);
	}
}
