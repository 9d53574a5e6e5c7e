/*
 * Fetches selected device settings over its own SOAP request, apart from the AbstractEosa base.
 * execute builds a get_information request listing only the setting paths enabled by the three
 * request flags, posts it to the device, and has doParseXML fill the port, print-release,
 * model-name and location fields. Callers set the flags, call execute, then read the results and
 * the network and parse error flags through the getters. Each execute call that sends a request
 * first resets every result and error field, so values never carry over between runs.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * 認証不要の画面用のmfpif情報取得サービスクラス
 *
 */
public class MfpIfService {

	/**
	 * ネットワークエラー発生の判定情報
	 */
	private boolean isNetworkError = false;

	/**
	 * XML解析エラー発生の判定情報
	 */
	private boolean isXmlParseError = false;

	/**
	 * OSA HTTP情報の取得要求有無
	 */
	private boolean isRequestOsaHttp = false;

	/**
	 * プリントリリース情報の取得要求有無
	 */
	private boolean isRequestPrintRelease = false;

	/**
	 * 名前と設置場所情報の取得要求有無
	 */
	private boolean isRequestNameAndPlace = false;

	/**
	 * OSA HTTPポート番号
	 */
	private String osaHttpPort = "";

	/**
	 * プリントリリース判定情報
	 */
	private boolean isPrintReleaseDataReceive = false;

	/**
	 * プロダクト名情報
	 */
	private String productName = "";

	/**
	 * 設置場所情報
	 */
	private String settingPlace = "";

	/**
	 * OSA HTTP情報の取得要求有無を返却する
	 *
	 * @return OSA HTTP情報の取得要求有無
	 */
	public boolean getIsRequestOsaHttp() {
		return isRequestOsaHttp;
	}

	/**
	 * OSA HTTP情報の取得要求有無を設定する
	 *
	 * @param isRequestOsaHttp OSA HTTP情報の取得要求有無
	 */
	public void setIsRequestOsaHttp(final boolean isRequestOsaHttp) {
		this.isRequestOsaHttp = isRequestOsaHttp;
	}

	/**
	 * プリントリリース情報の取得要求有無を返却する
	 *
	 * @return プリントリリース情報の取得要求有無
	 */
	public boolean getIsRequestPrintRelease() {
		return isRequestPrintRelease;
	}

	/**
	 * プリントリリース情報の取得要求有無を設定する
	 *
	 * @param isRequestPrintRelease プリントリリース情報の取得要求有無
	 */
	public void setIsRequestPrintRelease(final boolean isRequestPrintRelease) {
		this.isRequestPrintRelease = isRequestPrintRelease;
	}

	/**
	 * 名前と設置場所情報の取得要求有無を返却する
	 *
	 * @return 名前と設置場所情報の取得要求有無
	 */
	public boolean getIsRequestNameAndPlace() {
		return isRequestNameAndPlace;
	}

	/**
	 * 名前と設置場所情報の取得要求有無を設定する
	 *
	 * @param isRequestNameAndPlace 名前と設置場所情報の取得要求有無
	 */
	public void setIsRequestNameAndPlace(final boolean isRequestNameAndPlace) {
		this.isRequestNameAndPlace = isRequestNameAndPlace;
	}

	/**
	 * ネットワークエラー判定情報を返却する
	 *
	 * @return ネットワークエラー判定
	 */
	public boolean getIsNetworkError() {
		return isNetworkError;
	}

	/**
	 * XML解析結果判定情報を返却する
	 *
	 * @return XML解析結果判定情報
	 */
	public boolean getIsXmlParseError() {
		return isXmlParseError;
	}

	/**
	 * 取得したOSA HTTPポート番号を返却する
	 *
	 * @return 取得したOSA HTTPポート番号
	 */
	public String getOsaHttpPort() {
		return osaHttpPort;
	}

	/**
	 * 取得したプリントリリース情報を返却する
	 *
	 * @return 取得したプリントリリース情報
	 */
	public boolean getIsPrintReleaseDataReceive() {
		return isPrintReleaseDataReceive;
	}

	/**
	 * 取得した装置名情報を返却する
	 *
	 * @return 取得した装置名情報
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * 設置場所情報を返却する
	 *
	 * @return 設置場所情報
	 */
	public String getSettingPlace() {
		return settingPlace;
	}

	/**
	 * コンストラクタ
	 */
	public MfpIfService() {
		super();
	}

	/**
	 * mfpif（端末情報）取得処理
	 *
	 * @param mfpHost mfpのホスト情報（IPアドレスなど）
	 * @param urlSuffix ホスト情報に続くURL部分
	 * @return 設定した情報を取得したら true
	 */
	public boolean execute(final String mfpHost, final String urlSuffix) {
		boolean ret = false;
		// With no request flag set there is nothing to ask for, so it returns false at once and
		// leaves the previous results and error flags as they were.
		if (!isRequestOsaHttp && !isRequestPrintRelease && !isRequestNameAndPlace) {
			return ret;
		}
		// Results are reset before the request, so a failed run leaves empty values and false, not
		// data from an earlier call.
		isNetworkError = false;
		isXmlParseError = false;
		osaHttpPort = "";
		isPrintReleaseDataReceive = false;
		productName = "";
		settingPlace = "";

		final StringBuilder xmlBuf = new StringBuilder();
		xmlBuf.append("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>\r\n");
		xmlBuf.append("<soap:Body>\r\n");
		xmlBuf.append("<get_information xmlns='urn:schemas-sharp-jp:service:mfp-1-1'>\r\n");
		xmlBuf.append("\t<requests>\r\n");
		// The OSA flag requests four settings, but doParseXML reads only osa-http-port from the
		// reply.
		if (isRequestOsaHttp) {
			xmlBuf.append("\t\t<request>/system-setting/network/security/service-control/osa-http</request>\r\n");
			xmlBuf.append("\t\t<request>/system-setting/network/security/service-control/osa-http-port</request>\r\n");
			xmlBuf.append("\t\t<request>/system-setting/network/security/service-control/osa-https</request>\r\n");
			xmlBuf.append("\t\t<request>/system-setting/network/security/service-control/osa-https-port</request>\r\n");
		}
		if (isRequestPrintRelease) {
			xmlBuf.append("\t\t<request>/system-setting/admin-setting/print/printrelease/data-receive</request>\r\n");
		}
		if (isRequestNameAndPlace) {
			xmlBuf.append("\t\t<request>/system-status/device/machine-config/modelName</request>\r\n");
			xmlBuf.append("\t\t<request>/system-status/device/machine-config/location</request>\r\n");
		}
		xmlBuf.append("\t</requests>\r\n");
		xmlBuf.append("</get_information>\r\n");
		xmlBuf.append("</soap:Body>");
		xmlBuf.append("</soap:Envelope>");

		final String urlStr = String.format("http://%1$s%2$s", mfpHost, urlSuffix);
		HttpURLConnection httpConn = null;
		BufferedInputStream rspStream = null;
		try {
			httpConn = (HttpURLConnection) new URL(urlStr).openConnection();
			// Connect and read each wait at most 30000 ms, that is 30 s.
			httpConn.setConnectTimeout(30000);
			httpConn.setReadTimeout(30000);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("SOAPAction", "POST");
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(false);

			// The envelope is written as UTF-8 and the writer is closed before getInputStream,
			// which sends the request and waits for the response.
			OutputStreamWriter osw = new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8");
			osw.write(xmlBuf.toString());
			osw.flush();
			osw.close();

			rspStream = new BufferedInputStream(httpConn.getInputStream());
		} catch (IOException e) {
			// Any failure up to the response stream, including an HTTP error status that makes
			// getInputStream throw, sets only the network error flag and returns false.
			isNetworkError = true;
			if (httpConn != null) {
				httpConn.disconnect();
				httpConn = null;
			}
			return ret;
		}

		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// DTD（外部エンティティ）を受け付けない
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 未対応の環境ではそのまま続行
			}
			final DocumentBuilder db = dbf.newDocumentBuilder();
			final Document doc = db.parse(rspStream);
			// ret is true only if the reply parsed and every XPath lookup ran; empty values still
			// count as success.
			ret = doParseXML(doc);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			// Malformed XML or a read failure during parsing counts as a parse error, not a
			// network error.
			isXmlParseError = true;
		} finally {
			// The connection is disconnected whether parsing succeeded or not.
			httpConn.disconnect();
			httpConn = null;
		}
		return ret;
	}

	/**
	 * XMLの解析
	 *
	 * @param rspXmlDoc HTTP応答XML
	 * @return 成功：true
	 */
	private boolean doParseXML(final Document rspXmlDoc) {
		boolean ret = true;
		String text = "";

		try {
			final XPath xpath = XPathFactory.newInstance().newXPath();
			// Each field is read only when its flag was requested, so fields not requested keep
			// the empty or false values set by execute.
			if (isRequestOsaHttp) {
				// The paths use bare element names starting at Envelope, and the string result
				// takes the text of the first matching node in document order.
				text = xpath.evaluate("/Envelope/Body/get_informationResponse/responses/response/value/osa-http-port/text()",
						rspXmlDoc);
				if (text == null) {
					text = "";
				}
				osaHttpPort = text;
			}
			if (isRequestPrintRelease) {
				text = xpath.evaluate("/Envelope/Body/get_informationResponse/responses/response/value/data-receive/text()",
						rspXmlDoc);
				if (text == null) {
					text = "";
				}
				// Only the exact string "enable" counts; any other value, including an empty one,
				// gives false.
				isPrintReleaseDataReceive = "enable".equals(text);
			}

			if (isRequestNameAndPlace) {
				// プロダクト名情報の取得
				text = xpath.evaluate("/Envelope/Body/get_informationResponse/responses/response/value/modelName/text()", rspXmlDoc);
				if (text == null) {
					text = "";
				}
				productName = text;

				// 設置場所情報の取得
				text = xpath.evaluate("/Envelope/Body/get_informationResponse/responses/response/value/location/address/text()", rspXmlDoc);
				if (text == null) {
					text = "";
				}
				settingPlace = text;
			}
		} catch (XPathExpressionException | DOMException e) {
			// Fields read before the failure keep their new values while the parse error flag is
			// set.
			isXmlParseError = true;
			ret = false;
		}

		return ret;
	}
}
