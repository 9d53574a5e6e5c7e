/*
 * Plain checked exception; only the thrown type conveys meaning to catchers.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common.exception;

/**
 * 強制Closeクラス
 */
public class ForceCloseException extends Exception {

	private static final long serialVersionUID = -4450777098533881297L;
}
