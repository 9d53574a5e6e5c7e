package jp.co.welrirel.printsystem.sharpdeskmobile.logic.util;

import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.util.Base64;

public class EncryptionUtil {

    /**
     * Encrypts a string with AES/ECB/NoPadding and returns it Base64-encoded.
     * 
     * @param key
     *            key string
     * @param srcValue
     *            plain text
     * @return encrypted text
     */
    public static String encrypt(String key, String srcValue) {

        return encryptByte(key, srcValue.getBytes());

    }

    /**
     * Encrypts a string with AES/CBC/PKCS5Padding and returns it Base64-encoded.
     * 
     * @param key
     *            key string
     * @param srcValue
     *            plain text
     * @param ivKey
     *            initialization vector
     * @return encrypted text
     */   
    public static String encrypt(String key, String srcValue, String ivKey) {
        return encryptByte(key, srcValue.getBytes(), ivKey);
    }

    /**
     * Encrypts bytes with AES/ECB/NoPadding and returns them Base64-encoded.
     * 
     * @param key
     *            key string
     * @param srcbytes
     *            plain bytes
     * @return encrypted text
     */
    public static String encryptByte(String key, byte[] srcbytes) {

        Key sKey = makeAESKey(key);

        // Zero-pad the input to a multiple of the 16-byte block size
        byte[] srcValue = new byte[((srcbytes.length + 15) / 16) * 16];
        for (int i = 0; i < srcbytes.length; i++) {
            srcValue[i] = srcbytes[i];
        }

        byte[] returnValue = encodeAES(srcValue, sKey);
        if (returnValue == null) {
            returnValue = new byte[0];
        }

        byte[] enRet = Base64.encodeBase64(returnValue);

        return new String(enRet);

    }

    /**
     * Encrypts bytes with AES/CBC/PKCS5Padding and returns them Base64-encoded.
     * 
     * @param key
     *            key string
     * @param srcbytes
     *            plain bytes
     * @param ivKey
     *            initialization vector
     * @return encrypted text
     */
    public static String encryptByte(String key, byte[] srcbytes, String ivKey) {
        Key sKey = makeAESKey(key);

        byte[] returnValue = encodeAES(srcbytes, sKey, ivKey);
        if (returnValue == null) {
            returnValue = new byte[0];
        }

        byte[] enRet = Base64.encodeBase64(returnValue);
        return new String(enRet);

    }

    /**
     * Decrypts a Base64-encoded AES/ECB/NoPadding text.
     * 
     * @param key
     *            key string
     * @param srcValue
     *            encrypted text
     * @return decrypted text
     */
    public static String decrypt(String key, String srcValue) {

        byte[] Ret = decryptByte(key, srcValue);

        return new String(Ret);
    }

    /**
     * Decrypts a Base64-encoded AES/CBC/PKCS5Padding text.
     * 
     * @param key
     *            key string
     * @param srcValue
     *            encrypted text
     * @param ivKey
     *            initialization vector
     * @return decrypted text
     */
    public static String decrypt(String key, String srcValue, String ivKey) {

        byte[] Ret = decryptByte(key, srcValue, ivKey);

        return new String(Ret);
    }

    /**
     * Decrypts a Base64-encoded AES/ECB/NoPadding text.
     * @param key
     *            key string
     * @param srcValue
     *            encrypted text
     * @return decrypted bytes up to the first zero byte
     */
    public static byte[] decryptByte(String key, String srcValue) {
        Key sKey = makeAESKey(key);

        byte[] re = Base64.decodeBase64(srcValue.getBytes());
        byte[] Ret = decodeAES(re, sKey);

        if (Ret == null) {
            Ret = new byte[0];

        }

        // Strip the zero padding
        int length = -1;
        for (int i = 0; i < Ret.length; i++) {
            if (Ret[i] == 0) {
                break;
            }
            length = i;
        }

        int len = length + 1;
        byte[] retByte = new byte[len];
        for (int j = 0; j < retByte.length; j++) {
            retByte[j] = Ret[j];
        }

        return retByte;
    }
    
    /**
     * Decrypts a Base64-encoded AES/CBC/PKCS5Padding text.
     * 
     * @param key
     *            key string
     * @param srcValue
     *            encrypted text
     * @param ivKey
     *            initialization vector
     * @return decrypted bytes up to the first zero byte
     */  
    public static byte[] decryptByte(String key, String srcValue, String ivKey) {
        Key sKey = makeAESKey(key);

        byte[] re = Base64.decodeBase64(srcValue.getBytes());
        byte[] Ret = decodeAES(re, sKey, ivKey);

        if (Ret == null) {
            Ret = new byte[0];

        }

        // Cut off at the first zero byte
        int length = -1;
        for (int i = 0; i < Ret.length; i++) {
            if (Ret[i] == 0) {
                break;
            }
            length = i;
        }

        int len = length + 1;
        byte[] retByte = new byte[len];
        for (int j = 0; j < retByte.length; j++) {
            retByte[j] = Ret[j];
        }

        return retByte;

    }

    /**
     * Creates an AES key from the bytes of a string.
     * 
     * @param arg
     *            key string
     * @return key
     */
    private static Key makeAESKey(String arg) {
        byte[] b_key_pass = arg.getBytes();
        return new SecretKeySpec(b_key_pass, "AES");
    }

    /**
     * AES/ECB/NoPadding encryption.
     * 
     * @param srcBytes
     *            plain bytes
     * @param sKey
     *            key
     * @return encrypted bytes
     */
    private static byte[] encodeAES(byte[] srcBytes, Key sKey) {
        try {
            Cipher cp = Cipher.getInstance("AES/ECB/NoPadding");
            cp.init(Cipher.ENCRYPT_MODE, sKey);
            return cp.doFinal(srcBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * AES/CBC/PKCS5Padding encryption.
     * 
     * @param srcBytes
     *            plain bytes
     * @param sKey
     *            key
     * @param ivKey
     *            initialization vector
     * @return encrypted bytes
     */
    private static byte[] encodeAES(byte[] srcBytes, Key sKey, String ivKey) {
        try {
            Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cp.init(Cipher.ENCRYPT_MODE, sKey,
                            new IvParameterSpec(ivKey.getBytes()));

            return cp.doFinal(srcBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * AES/ECB/NoPadding decryption.
     * 
     * @param srcBytes
     *            encrypted bytes
     * @param sKey
     *            key
     * @return decrypted bytes
     */
    private static byte[] decodeAES(byte[] srcBytes, Key sKey) {
        try {
            Cipher cp = Cipher.getInstance("AES/ECB/NoPadding");
            cp.init(Cipher.DECRYPT_MODE, sKey);
            return cp.doFinal(srcBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * AES/CBC/PKCS5Padding decryption.
     * 
     * @param srcBytes
     *            encrypted bytes
     * @param sKey
     *            key
     * @param ivKey
     *            initialization vector
     * @return decrypted bytes
     */
    private static byte[] decodeAES(byte[] srcBytes, Key sKey, String ivKey) {

        try {
            Cipher cp = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cp.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(ivKey.getBytes()));

            return cp.doFinal(srcBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    // The key is the last 16 characters of VKEY.
    public static String getAccountLoginw(String userId,String VKEY, String charset) {
        return EncryptionUtil.encrypt(VKEY.substring(VKEY.length() - 16), userId);

    }

    public static String getAccountLogin(String userId,String VKEY, String charset) {

        String enrequserName = "";
        try {
            enrequserName = EncryptionUtil.encryptByte(VKEY.substring(VKEY.length() - 16),
		    userId.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            // an empty string is returned
        }
        return enrequserName;
    }

    /**
     * Encrypts a password with the last 16 characters of VKEY as key.
     * 
     * @param password
     *            password
     * @param VKEY
     *            VKEY
     * @return encrypted password
     */
    public static String getAccountPasswordw(String password, String VKEY, String charset) {

        return EncryptionUtil.encrypt(VKEY.substring(VKEY.length() - 16), password);

    }

    public static String getAccountPassword(String password, String VKEY, String charset) {

        String enreqpass = "";
        try {
            enreqpass = EncryptionUtil.encryptByte(VKEY.substring(VKEY.length() - 16),
		    password.getBytes(charset));
        } catch (UnsupportedEncodingException e) {
            // an empty string is returned
        }

        return enreqpass;
    }

    /**
     * Converts bytes to a lower-case hex string.
     * 
     * @param b
     *            bytes
     * @return hex string
     */
    private static String toHexString(byte b[]) {
        StringBuffer temp = new StringBuffer(b.length * 2);

        for (int n = 0; n < b.length; n++) {
            int tn = b[n] & 0xff;

            String s = Integer.toHexString(tn);
            if (s.length() == 1) {
                temp.append("0");
            }

            temp.append(s);

        }

        return temp.toString();
    }

}
