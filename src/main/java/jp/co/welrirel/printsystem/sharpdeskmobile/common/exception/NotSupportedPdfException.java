/*
 * Checked exception with no data; callers distinguish it by type alone.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.common.exception;

public class NotSupportedPdfException extends Exception {

	private static final long serialVersionUID = -3974948677070452304L;

}
