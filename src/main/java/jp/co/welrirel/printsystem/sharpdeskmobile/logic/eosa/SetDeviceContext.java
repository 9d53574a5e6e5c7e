/*
 * Checks the response to a set-device-context request and supplies its URL template. Success means
 * only that a SetDeviceContextResponse element exists under result; nothing inside it is read.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SetDeviceContext extends AbstractEosa {

    /* (非 Javadoc)
     * @see jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.
     * AbstractEosa#doParseXML(org.w3c.dom.Document)
     */
    @Override
    protected boolean doParseXML(Document document) {
        boolean ret = true;

        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        try {
            Node node = (Node)xpath.evaluate(
                    "/result/SetDeviceContextResponse", document,
                    XPathConstants.NODE);
            // A well-formed document without the element returns false but leaves isXmlParseError
            // unset, so callers can tell a missing response apart from a parse exception.
            if (node == null) {
                ret = false;
            }
        } catch (XPathExpressionException | DOMException e) {
            this.isXmlParseError = true;
            ret = false;
        }

        return ret;
    }

    /* (非 Javadoc)
     * @see jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa.
     * AbstractEosa#setRequestUrl()
     */
    @Override
    protected void setRequestUrl() {
        // The two positional placeholders %1$s and %2$s must be filled by format-style
        // substitution before this string is a usable URL.
        this.requestUrl = "http://%1$s:%2$s/mfpcommon/SetDeviceContext/v1"
                + "?res=xml";
    }

}
