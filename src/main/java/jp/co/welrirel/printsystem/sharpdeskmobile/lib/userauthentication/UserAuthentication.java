/*
 * Encrypts strings to Base64 text under AES, decrypts them back, and builds the hex MD5 digest
 * kept as the stored password. Every encrypt path makes a key from the keyword's raw bytes, runs
 * an AES cipher and Base64-encodes the result. Every decrypt path Base64-decodes, runs AES and
 * cuts the plaintext at its first zero byte. The two-argument variants use the fixed IV in ivBytes
 * and first zero-fill the input to a 16-byte boundary. Cipher failures reach callers as
 * RuntimeException.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.lib.userauthentication;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.util.Base64;

/**
 * ユーザー認証フラグおよびパスワード暗号化に関するクラス
 */
public class UserAuthentication {

    /**
     * Fixed 16-byte IV shared by the two-argument encodeAES and decodeAES, so text encrypted by
     * one decrypts with the other; CBC needs the IV to be exactly one AES block long.
     */
    private static final byte[] ivBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * データ暗号化処理
     * @param keyword 暗号化キーワード
     * @param word 暗号化する文字列
     * @return 暗号化後の文字列
     */
    public static String encrypt(String keyword, String word) {
        // The string is converted with the platform default charset, so devices with different
        // defaults can produce different bytes and ciphertext for the same string.
        return encryptByte (keyword, word.getBytes());
    }

    /**
     * データ暗号化処理
     * @param keyword 暗号化キーワード
     * @param word 暗号化する文字列
     * @return 暗号化後の文字列
     */
    public static String encrypt (String keyword, String word, String characterSet)  {
        return encryptByte (keyword, word.getBytes(), characterSet);
    }

    /**
     * データ暗号化処理
     * @param keyword 暗号化キーワード
     * @param text 暗号化するデータ
     * @return 暗号化後の文字列
     */
    public static String encryptByte
    (String keyword, byte[] text) {
        // The keyword's bytes must be 16, 24 or 32 long to form an AES key; any other length makes
        // cipher.init throw, and encodeAES rethrows that as RuntimeException.
        Key key = makeAESKey(keyword);
        // Rounds the length up to a multiple of 16 and leaves the tail as zeros: 5 bytes give 16,
        // 16 give 16, 17 give 32 and 0 give 0. The cipher still adds PKCS5 padding, so 16 bytes
        // encrypt to 32. decryptByte uses these zeros to find the end of the text.
        byte[] padded =  new byte [(text.length + 15) / 16 * 16];
        int textCnt = text.length;
        for (int i = 0; i < textCnt; i++) {
            padded[i] = text[i];
        }
        byte[] encrypted = encodeAES(padded, key);
        if (encrypted == null) {
            encrypted = new byte[0];
        }
        byte[] base64Byte = Base64.encodeBase64(encrypted);
        return new String(base64Byte);
    }

    /**
     * データ暗号化処理
     * @param keyword 暗号化キーワード
     * @param text 暗号化するデータ
     * @return 暗号化後の文字列
     */
    public static String encryptByte (String keyword, byte[] text, String characterSet) {
        byte[] encrypted = encodeAES(text, makeAESKey(keyword), characterSet);
        if (encrypted == null) {
            encrypted = new byte[0];
        }
        byte[] base64Byte = Base64.encodeBase64(encrypted);
        return new String(base64Byte);
    }

    /**
     * データ復号処理
     * @param keyword 復号キーワード
     * @param word 復号する文字列
     * @return 復号後のデータ
     */
    public static String decrypt (String keyword, String word)  {
        // Bytes become text with the default charset, matching the conversion done by the
        // two-argument encrypt.
        byte[] result = decryptByte(keyword, word);
        return new String(result);
    }

    /**
     * データ復号処理
     * @param keyword 復号キーワード
     * @param text 復号する文字列
     * @return 復号後のデータ
     */
    public static byte[] decryptByte (String keyword, String text) {
        Key key = makeAESKey(keyword);
        // Base64 is decoded before AES decryption; if CBC with PKCS5 fails, decodeAES retries as
        // ECB with no padding.
        byte[] section = decodeAES(Base64.decodeBase64(text.getBytes()), key);
        if (section == null) {
            section = new byte[0];
        }
        // Holds the index of the last byte before the first zero byte, or -1 if there is none.
        // Example: 41 42 00 00 stops at i=2 with length 1, and the increment below gives 2 bytes;
        // an empty array gives 0. Bytes after the first zero are dropped even if they are
        // non-zero, so plaintext with an embedded zero byte does not survive a round trip.
        int length = -1;
        int sectionCnt = section.length;
        for (int i = 0; i < sectionCnt; i++) {
            if (section[i] == 0) {
                break;
            }
            length = i;
        }
        length = length + 1;
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = section[i];
        }
        return result;
    }

    /**
     * データ復号処理
     * @param keyword 復号キーワード
     * @param text 復号する文字列
     * @return 復号後のデータ
     */
    public static byte[] decryptByte (String keyword, String text, String characterSet) {
        Key key = makeAESKey(keyword);
        byte[] section = decodeAES(Base64.decodeBase64(text.getBytes()), key, characterSet);
        if (section == null) {
            section = new byte[0];
        }
        int length = -1;
        int sectionCnt = section.length;
        for (int i = 0; i < sectionCnt; i++) {
            if (section[i] == 0) {
                break;
            }
            length = i;
        }
        length = length + 1;
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = section[i];
        }
        return result;
    }

    /**
     * 暗号化・復号用のキーを設定
     * @param keyword キーワード
     * @return 暗号化・復号キー情報
     */
    private static Key makeAESKey(String keyword) {
        // 暗号化・復号を実装実行下場合の復号キー・暗号化キー
        byte[] key = keyword.getBytes();
        // Key bytes come from the default charset, so a 16-character ASCII keyword gives a 128-bit
        // key, while multibyte characters change the byte count.
        Key constKey = new SecretKeySpec(key, "AES");
        return constKey;
    }

    /**
     * データ暗号化
     * @param text 暗号化するデータ
     * @param key 暗号化を行うためのキー
     * @return 暗号化後のデータ
     */
    private static byte[] encodeAES (byte[] text, Key key) {
        try {
            // PKCS5 padding always adds 1 to 16 bytes, so the output length is the next multiple
            // of 16 above the input length.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
            byte[] encrypted = cipher.doFinal(text);
            return encrypted;
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * データ暗号化
     * @param text 暗号化するデータ
     * @param key 暗号化を行うためのキー
     * @return 暗号化後のデータ
     */
    private static byte[] encodeAES (byte[] text, Key key, String characterSet) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(characterSet.getBytes()));
            byte[] encrypted = cipher.doFinal(text);
            return encrypted;
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * データ復号
     * @param text 復号するデータ
     * @param key 復号を行うためのキー
     * @return 復号後のデータ
     */
    private static byte[] decodeAES (byte[] text, Key key) {
        try {
            // まず PKCS5で復号を試みる
            Cipher cipher1 = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // This succeeds for data from encodeAES(byte[], Key) made with the same key; a padding
            // or key error falls through to the ECB attempt.
            cipher1.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
            byte[] section1 = cipher1.doFinal(text);
            return section1;
        } catch (Exception e1) {
            // PKCS5 で失敗したとき
            try {
                // Fallback that decrypts each 16-byte block on its own, with no IV and no padding
                // removal. The input must be a multiple of 16 bytes or doFinal throws, and any
                // padding bytes stay in the output for the caller to trim.
                Cipher cipher2 = Cipher.getInstance("AES/ECB/NoPadding");
                cipher2.init(Cipher.DECRYPT_MODE, key);
                byte[] section2 = cipher2.doFinal(text);
                return section2;
            } catch (Exception e2) {
                // Only the second failure is rethrown; the first exception is dropped.
                throw new RuntimeException(e2);
            }
        }
    }

    /**
     * データ復号
     * @param text 復号するデータ
     * @param key 復号を行うためのキー
     * @return 復号後のデータ
     */
    private static byte[] decodeAES (byte[] text, Key key, String characterSet) {
        try {
            Cipher cipher1 = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher1.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(characterSet.getBytes()));
            byte[] section1 = cipher1.doFinal(text);
            return section1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ログイン名暗号化処理
     * @param login 暗号化を行うログイン名
     * @param password パスワード
     * @param characterSet 文字エンコード情報
     * @return 暗号化後のログイン名
     */
    public static String getAccountLogin(String login , String password , String characterSet ) {
        String ret = "";
        try {
            // The keyword is the last 16 characters of password, so a password shorter than 16
            // characters throws StringIndexOutOfBoundsException. login is encoded in characterSet,
            // and an unknown charset name yields an empty string instead of an exception.
            ret = encryptByte( password.substring(password.length() - 16) , login.getBytes(characterSet));
        } catch(UnsupportedEncodingException e) {
            ret = "";
        }
        return ret;
    }

    /**
     * ログイン名暗号化処理
     * @param login 暗号化を行うログイン名
     * @param password パスワード
     * @return 暗号化後のログイン名
     */
    public static String getAccountLoginw(String login , String password , String characterSet ) {
        // Uses the same keyword derivation as getAccountLogin but goes through encrypt, so login
        // is turned into bytes with the default charset.
        return encrypt( password.substring(password.length() - 16) , login );
    }

    /**
     * パスワード暗号化処理
     * @param login 暗号化を行う文字列
     * @param password パスワード
     * @param characterSet 文字エンコード情報
     * @return 暗号化後の文字列
     */
    public static String getAccountPassword(String login , String password , String characterSet ) {
        String ret = "";
        try{
        // Same derivation and the same result as getAccountLogin for the same arguments.
        ret = encryptByte( password.substring(password.length() - 16) , login.getBytes(characterSet));
        }catch (UnsupportedEncodingException e) {
            ret = "";
        }
        return ret;
    }

    /**
     * パスワード暗号化処理
     * @param login 暗号化を行う文字列
     * @param password パスワード
     * @param characterSet 文字エンコード情報
     * @return 暗号化後の文字列
     */
    public static String getAccountPasswordw(String login , String password , String characterSet ) {
        return encrypt( password.substring(password.length() - 16) , login );
    }

    /**
     * 保持パスワードの作成
     * ログイン名とパスワードを連結した文字列のMD5ハッシュを保持パスワードとする
     * @param loginName ユーザー名の文字列
     * @param password パスワードの文字列
     * @return ログイン名とパスワードを連結した文字列のMD5ハッシュ
     */
    public static String getRetentionPassword(String loginName, String password) {

        // The two strings are joined with no separator, so ("ab","c") and ("a","bc") produce the
        // same digest.
        String result = loginName.concat(password);
        byte[] resultBytes = result.getBytes();
        String returnValue = null;
        try {
            // MD5 always yields 16 bytes, so the result is 32 lowercase hex characters; if the
            // algorithm is unavailable, an empty string is returned.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hashed = digest.digest(resultBytes);
            returnValue = toHexString(hashed);
        } catch (NoSuchAlgorithmException e) {
            returnValue = "";
        }
        return returnValue;
    }

    /**
     *  16進数文字列取得
     * @param in in Data
     * @return 16進数文字列
     */
    private static String toHexString(byte[] in) {
        StringBuffer retval = new StringBuffer(in.length * 2);
        int inCount = in.length;
        for (int i = 0; i < inCount; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and gives "ff" rather
            // than "ffffffff".
            String currentValue = Integer.toHexString(in[i] & 0x000000FF);
            // Values below 16 give one digit, so a leading 0 keeps two characters per byte: 10
            // becomes "0a".
            if (currentValue.length() == 1) {
                retval.append("0");
            }
            retval.append(currentValue);
        }
        return retval.toString();
    }
}
