/*
 * Holds one parsed PDF dictionary as a key-to-value map; only the Map overload stores it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

import java.util.Map;

public class PdfDictionaryValue  implements IPdfValue {
	@Override
	public void setValue(Object obj) {
	}

	public Map<String, IPdfValue> value = null;
	 public void setValue(Map<String, IPdfValue> value) {
		this.value = value;
	}
}
