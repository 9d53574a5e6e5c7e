/*
 * Holds one parsed PDF array; only the List overload stores it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

import java.util.List;

public class PdfArrayValue  implements IPdfValue {
	@Override
	public void setValue(Object obj) {
	}

	public List<IPdfValue> value = null;
	public void setValue(List<IPdfValue> value) {
		this.value = value;
	}
}
