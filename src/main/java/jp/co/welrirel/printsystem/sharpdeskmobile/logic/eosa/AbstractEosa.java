/*
 * Base for the eSOA device services: it runs one HTTP GET against a device, parses the XML reply
 * and reports the outcome through flags, error fields and the status code. A subclass supplies the
 * URL template in setRequestUrl() and reads its own values in doParseXML. Callers set the URL with
 * setRequestUrl(ipAddress, port), may append query parameters with setGetParameter, then call
 * executeEosa and read the getters. A network failure stops before parsing; otherwise the reply is
 * checked for an error element first, and doParseXML runs only when none is found.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanRequestOptions;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * eSOAサービスの必須項目は、<br>
 * GetDeviceStatus、ExecuteJob、CancelJobのサービスから出力された結果XMLをドキュメントオブジェクトモデルで参照できる。
 * isXmlParseErrorプロパティ、isNetworkErrorプロパティで参照して、パースエラー発生の場合、ネットワークエラー発生を確認する。<br>
 * <br>
 * また、サービスの実行に失敗した場合(エラー)は、以下の値にエラー情報として格納される。<br>
 * errorCode、errorMessage<br>
 */
public abstract class AbstractEosa {

	private boolean isNetworkError;		// ネットワークエラーフラグ
	boolean isXmlParseError;			// XMLパースエラーフラグ
	private String errorCode;			// エラーコード
	private String errorMessage;		// エラーメッセージ
	private int httpStatusCode;			// HTTPステータスコード
	/**
	 * Package-private; holds the subclass template until setRequestUrl(ipAddress, port) fills it
	 * in, and then collects the query parameters.
	 */
	String requestUrl;					// リクエストURL

	/**
	 * エラーコードを返す
	 * @return　エラーコード
	 */
	public String getErrorCode() {
		return this.errorCode;
	}

	/**
	 * エラーメッセージを返す
	 * @return　エラーメッセージ
	 */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	/**
	 * ネットワークエラー発生のフラグを返す
	 * @return ネットワークエラーが発生した場合、true
	 */
	public boolean getIsNetworkError() {
		return this.isNetworkError;
	}

	/**
	 * XMLパースエラー発生のフラグを返す
	 * @return XMLパースエラーが発生した場合、true
	 */
	public boolean getIsXmlParseError() {
		return this.isXmlParseError;
	}

	/**
	 * HTTPステータスコードを返す
	 * @return HTTPステータスコード
	 */
	public int getHttpStatusCode() {
		return this.httpStatusCode;
	}

	/**
	 * HTTPステータスコードが成功(HTTP StatusCode 200～299)の場合にtrueを返す<br>
	 * @return HTTPステータスコードが成功の場合、true
	 */
	public boolean getIsHttpStatusCodeOK() {
		// Range check on the last response: 204 gives true, 404 gives false, and 0, the value left
		// when no response was read, gives false.
		return (200 <= this.httpStatusCode && this.httpStatusCode < 300);
	}

	/**
	 * サービスを実行する。<br>
	 * 得られた結果は、isNetworkErrorプロパティ、isXmlParseErrorプロパティ、errorCodeプロパティ、<br>
	 * errorMessageプロパティ、httpStatusCodeプロパティに格納される。<br>
	 * @return サービス実行の結果(エラーなければ true)
	 */
	public boolean executeEosa() {

		// Flags and status code are reset so each call reports only its own outcome.
		this.isNetworkError = false;
		this.isXmlParseError = false;
		this.httpStatusCode = 0;
		long startTime = new Date().getTime();
		long jikan= startTime;
		boolean result = true;
		HttpURLConnection httpConnection = null;
		Document resultXml;

		BufferedInputStream inputStream = null;
		try {
			URL url = new URL(this.requestUrl);
			httpConnection = (HttpURLConnection)url.openConnection();
			// Both limits are in milliseconds, so connecting and reading each wait at most 30
			// seconds before an IOException marks a network error.
			httpConnection.setConnectTimeout(30000);	// タイムアウト設定 30秒
			httpConnection.setReadTimeout(30000);		// タイムアウト設定 30秒
			httpConnection.setUseCaches(false);			// キャッシュ使用しない

			// 通信実行
			httpConnection.connect();

			// Streamの取得
			this.httpStatusCode = httpConnection.getResponseCode();
			// HttpURLConnection throws IOException here for 4xx and 5xx replies, so those count as
			// network errors, while httpStatusCode still holds the code read on the line above.
			inputStream = new BufferedInputStream(httpConnection.getInputStream());
		} catch (IOException e) {
			// ネットワークエラー発生
			this.isNetworkError = true;
			result = false;
			// httpConnectionをクローズ
			if (httpConnection != null) {
				httpConnection.disconnect();
			}

			Log.d("executeEosa", "クラス:" + this.getClass().getSimpleName());
			Log.d("executeEosa","ネットワークエラー:" + (new Date().getTime() - jikan));
			return result;
		}
		try {

			Log.d("executeEosa", "クラス:" + this.getClass().getSimpleName());

			// startTime and jikan step forward through the stages, so each log line shows the
			// milliseconds spent on that stage alone.
			jikan = new Date().getTime();

			Log.d("executeEosa", "接続時間:" + (jikan - startTime));

			startTime = jikan;

			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			resultXml = builder.parse(inputStream);

			jikan = new Date().getTime();

			Log.d("executeEosa", "Documentパース時間:" + (jikan - startTime));

			startTime = jikan;

			// エラー検索
			result = doParseXMLerror(resultXml);

			jikan = new Date().getTime();

			Log.d("executeEosa", "エラー検索時間:" + (jikan - startTime));

			startTime = jikan;

			// エラー検索でエラーなしの時だけ 設定値検索
			if (result) {
				// The subclass's return value becomes the result, so a parse failure there also
				// makes executeEosa return false.
				result = doParseXML(resultXml);
			} else {
				Log.d("executeEosa", "errorCode:" + errorCode + ", errorMessage:" + errorMessage);
			}

			jikan = new Date().getTime();

			Log.d("executeEosa", "設定値検索時間:" + (jikan - startTime));

		} catch (IOException | ParserConfigurationException | SAXException e) {
			// XMLのパースに失敗した場合は、XMLパースエラー発生

			this.isXmlParseError = true;

			result = false;

		} finally {
			// httpConnectionをクローズ
			httpConnection.disconnect();
		}

		return result;
	}

	/**
	 * XMLエラーをパースする。<br>
	 * XMLパースエラー発生の場合は、isXmlParseErrorプロパティにtrueを格納する。<br>
	 * エラー要素がない場合、errorCode、errorMessageは空文字を格納する<br>
	 * @param result パースするXML
	 * @return true:エラーなし false:エラー応答あり、またはXMLパースエラー発生
	 */
	private boolean doParseXMLerror(Document result) {
		// Looks for an error element at the document root and reads code and message from its
		// children; a missing child gives an empty string. Example: <error><code>E1</code></error>
		// sets errorCode to "E1" and errorMessage to "", so the method returns false.
		boolean retval;
		try {
			XPathFactory factory = XPathFactory.newInstance();
			XPath xPath = factory.newXPath();

			Node errorNode = (Node)xPath.evaluate("/error", result, XPathConstants.NODE);
			if (errorNode != null) {
				this.errorCode = xPath.evaluate("./code/text()", errorNode);
				if (this.errorCode == null) {
					this.errorCode = "";
				}
				this.errorMessage = xPath.evaluate("./message/text()", errorNode);
				if (this.errorMessage == null) {
					this.errorMessage = "";
				}
			} else {
				this.errorCode = "";
				this.errorMessage = "";
			}
			retval = true;
		} catch (XPathExpressionException | DOMException e) {
			// XMLエラーのパースに失敗した場合はXMLパースエラー発生
			this.isXmlParseError = true;
			return false;
		}
		// Either field being non-empty counts as an error reply; an error element whose children
		// are both empty or missing still returns true.
		if (this.errorCode.length() != 0 || this.errorMessage.length() != 0) {
			retval = false;
		}
		return retval;
	}


	/**
	 * Request URLを設定する。
	 * @param ipAddress 設定するIPアドレス
	 * @param port 設定するポート
	 */
	public void setRequestUrl(String ipAddress, int port) {
		// The subclass template is reloaded first, so every call starts from a fresh URL and drops
		// parameters added earlier; %1$s takes ipAddress and %2$s takes the port as decimal text.
		this.setRequestUrl();
		this.requestUrl = String.format(this.requestUrl, ipAddress, port);
	}
	protected abstract void setRequestUrl();


	/**
	 * 渡されたリクエストのもつ内容をリクエストURLに付加する。
	 * @param request リクエストURLに付加するパラメータを持つリクエストオプション
	 */
	public void setGetParameter(RemoteScanRequestOptions request) {

		// Each entry appends &key=value, which relies on the template already containing a query
		// string. Call this after setRequestUrl(ipAddress, port), which would overwrite the
		// appended parameters. Their order follows the map's key iteration.
		for (String key : request.getRequestParameter().keySet()) {
			this.requestUrl = String.format(
					"%1$s&%2$s=%3$s"
					, this.requestUrl
					, key
					, request.getRequestParameter().get(key));
		}
	}


	/**
	 * 各プロパティ値を設定するコーディングを行う。
	 * @param result パースするXML
	 * @return true:パースエラーなし false:XMLパースエラー発生
	 */
	protected abstract boolean doParseXML(Document result);
}
