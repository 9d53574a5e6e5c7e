/*
 * Holds one PDF token as text; only the String overload stores it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

public class PdfStringValue  implements IPdfValue {
	@Override
	public void setValue(Object obj) {
	}
	public String value = null;
	public void setValue(String value) {
		this.value = value;
	}
}
