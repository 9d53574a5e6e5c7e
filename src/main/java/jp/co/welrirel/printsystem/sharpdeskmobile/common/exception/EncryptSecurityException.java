/*
 * Checked exception carrying no data of its own; only its type signals.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common.exception;

/**
 * 暗号化の例外クラス
 *
 */
public class EncryptSecurityException extends Exception {

  private static final long serialVersionUID = -8745466454855884727L;

}
