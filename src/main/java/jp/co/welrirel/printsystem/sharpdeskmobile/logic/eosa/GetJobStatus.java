/*
 * Reads the status and skipped-page count from a job-status XML response into two string fields
 * that callers read through the getters. After doParseXML returns true both fields are non-null,
 * and both are empty when the response element is absent.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * GetJobStatus 取得ロジッククラス
 *
 */
public class GetJobStatus extends AbstractEosa {

	/**
	 * ステータス文字列
	 */
	private String status;

	/**
	 * スキップ済みページ数
	 */
	private String skippedPageCount;

	/**
	 * ステータス文字列のgetter
	 *
	 * @return ステータス文字列
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * ステータス文字列のsetter
	 * @param status ステータス文字列
	 */
	public void setStatus(final String status) {
		this.status = status;
	}

	/**
	 * スキップ済みページ数のgetter
	 *
	 * @return スキップ済みページ数
	 */
	public String getSkippedPageCount() {
		return skippedPageCount;
	}

	@Override
	protected boolean doParseXML(final Document rspXmlDoc) {
		boolean ret = true;

		try {
			final XPath xpath = XPathFactory.newInstance().newXPath();
			final Node node = (Node) xpath.evaluate("/result/GetJobStatusResponse",
					rspXmlDoc, XPathConstants.NODE);

			// When GetJobStatusResponse is missing, both fields are cleared to empty rather than
			// kept from an earlier parse.
			if (node != null) {
				// The string form of evaluate yields an empty string when the child is missing, so
				// a missing status and an empty one look the same.
				String text = xpath.evaluate("./status/text()", node);
				if (text == null) {
					text = "";
				}
				status = text;
				text = xpath.evaluate("./skippedPageCount/text()", node);
				if (text == null) {
					text = "";
				}
				skippedPageCount = text;
			} else {
				status = "";
				skippedPageCount = "";
			}
		} catch (XPathExpressionException | DOMException e) {
			isXmlParseError = true;
			ret = false;
		}

		return ret;
	}

	@Override
	protected void setRequestUrl() {
		// The slots take host and port; the URL asks for the status of a remote-scan job as XML.
		requestUrl = "http://%1$s:%2$s/mfpscan/GetJobStatus/v1?res=xml&reqType=remoteScanJob";
	}

}
