/*
 * Starts a remote scan job through the ExecuteJob service and keeps the job ID from the reply;
 * only the URL path and the response element it reads differ from CancelJob.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * ExecuteJobサービスの設定確認用クラス。<br>
 * リクエストが成功した場合は、ジョブIDが格納される。<br>
 */
public class ExecuteJob extends AbstractEosa {

	// 以降のXML内で定義されているプロパティ
	private String jobId;		// ジョブID

	/**
	 * ジョブIDを返す
	 * @return　ジョブID
	 */
	public String getJobId() {
		return this.jobId;
	}

	/**
	 * 各プロパティ値を設定するコーディングを行う。
	 * @param result パースするXML
	 * @return true:パースエラーなし false:XMLパースエラー発生
	 */
	@Override
	protected boolean doParseXML(Document result) {
		boolean retval;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();

			// A missing jobId leaves an empty string here, not null.
			this.jobId = xPath.evaluate("/result/ExecuteJobResponse/jobId/text()", result);
			if (this.jobId == null) {
				this.jobId = "";
			}

			retval = true;
		} catch (XPathExpressionException | DOMException e) {
			// XMLのパースに失敗した場合は、XMLパースエラー発生
			this.isXmlParseError = true;
			retval = false;
		}

		return retval;
	}

	/**
	 * Request URLを設定する。
	 */
	@Override
	protected void setRequestUrl() {
		// setRequestUrl(ipAddress, port) fills this in, with %1$s taking the address and %2$s the
		// port.
		this.requestUrl = "http://%1$s:%2$s/mfpscan/ExecuteJob/v1?res=xml&reqType=remoteScanJob";
	}
}
