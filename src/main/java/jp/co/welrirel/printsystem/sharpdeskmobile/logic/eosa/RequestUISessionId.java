/*
 * Obtains a UI session id: doParseXML reads the uiSessionId text from the RequestUISessionId reply
 * into a field exposed by getUISessionId, and setRequestUrl supplies the URL template with host
 * and port slots.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * RequestUISessionIdのロジッククラス
 *
 */
public class RequestUISessionId extends AbstractEosa {

	/**
	 * UIセッションID
	 */
	private String uiSessionId;

	/**
	 * UIセッションIDを返却する
	 *
	 * @return UIセッションID
	 */
	public String getUISessionId() {

		// Null until doParseXML assigns it; empty if the reply had no uiSessionId element.
		return uiSessionId;
	}

	@Override
	protected boolean doParseXML(final Document rspXmlDoc) {
		boolean ret = true;

		try {
			String text = XPathFactory.newInstance().newXPath().evaluate(
					"/result/RequestUISessionIdResponse/uiSessionId/text()", rspXmlDoc);
			if (text == null) {
				text = "";
			}
			// A missing element yields an empty string, so a true result can still come with an
			// empty id.
			uiSessionId = text;
		} catch (XPathExpressionException | DOMException e) {
			isXmlParseError = true;
			ret = false;
		}

		return ret;
	}

	@Override
	protected void setRequestUrl() {
		requestUrl = "http://%1$s:%2$s/mfpcommon/RequestUISessionId/v1?res=xml";
	}

}
