/*
 * Handles the reply to releasing a UI session id. doParseXML succeeds only when the reply has a
 * ReleaseUISessionIdResponse element under result, and setRequestUrl supplies the URL template
 * with host and port slots.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * ReleaseUISessionIdのロジッククラス
 *
 */
public class ReleaseUISessionId extends AbstractEosa {

	@Override
	protected boolean doParseXML(final Document rspXmlDoc) {
		boolean ret = true;

		try {
			final Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(
					"/result/ReleaseUISessionIdResponse", rspXmlDoc, XPathConstants.NODE);
			// A reply without the element returns false without setting isXmlParseError, so
			// callers can tell a missing response apart from an XPath or DOM failure.
			if (node != null) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (XPathExpressionException | DOMException e) {
			isXmlParseError = true;
			ret = false;
		}
		return ret;
	}

	@Override
	protected void setRequestUrl() {
		requestUrl = "http://%1$s:%2$s/mfpcommon/ReleaseUISessionId/v1?res=xml";
	}
}
