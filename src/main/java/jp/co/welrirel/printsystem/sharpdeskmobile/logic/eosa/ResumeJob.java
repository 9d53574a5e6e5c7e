/*
 * Parses the response to a resume-job request, keeping the job ID text from the XML result, and
 * supplies the request URL template. The parse reports failure only when XPath evaluation or DOM
 * access throws, and that case also raises the shared parse-error flag.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

public class ResumeJob extends AbstractEosa {

    /** レスポンスから取得したジョブID */
    private String jobId;

    /**
     * レスポンスから取得したジョブIDを取得します。
     * @return レスポンスから取得したジョブID
     */
    public String getJobId() {
        return this.jobId;
    }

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
            // The string form of evaluate returns the text content, so a missing jobId element
            // gives an empty string rather than an error; callers cannot tell an absent ID from an
            // empty one.
            this.jobId = xpath.evaluate(
                    "/result/ResumeJobResponse/jobId/text()", document);
            if (this.jobId == null) {
                this.jobId = "";
            }
        } catch (XPathExpressionException | DOMException e) {
            this.isXmlParseError = true;
            ret = false;
        }

        return ret;
    }

    /* (非 Javadoc)
     * @see jp.co.welrirel.printsystem.sharpdeskmobile.
     * logic.eosa.AbstractEosa#setRequestUrl()
     */
    @Override
    protected void setRequestUrl() {
        this.requestUrl = "http://%1$s:%2$s/mfpscan/ResumeJob/v1?res=xml"
                + "&reqType=remoteScanJob";
    }

}
