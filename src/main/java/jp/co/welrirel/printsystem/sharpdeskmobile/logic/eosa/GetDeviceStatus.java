/*
 * Reads a device's scan state from the GetDeviceStatus reply: the paper size detected on the
 * platen or the feeder, the current scan mode, and the smallest original the feeder can detect.
 * doParseXML reads the first and the last original entries and stores each size in the field that
 * its Source names. It then reads the feeder limits and the mode from scanInfo. The base class
 * calls it only after the reply has passed the error check.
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
 * GetDeviceStatusエラーパースの設定確認用クラス。<br>
 * スキャンするのに必要な情報(現在の給紙原稿サイズ、給紙器に置ける最小原稿サイズ等）取得。<br>
 */
public class GetDeviceStatus extends AbstractEosa {

	// 以降のXML内で定義されているプロパティ
	private String platenPaperSize;			// プラテンの給紙サイズ
	private String feederPaperSize;			// 給紙器の給紙サイズ
	private String currentMode;				// 本体の設定モード（スキャンモード）
	private String detectableMinWidth;		// 給紙器に設置できる原稿の最小サイズ（幅）
	private String detectableMinHeight;		// 給紙器に設置できる原稿の最小サイズ（高さ）

	/**
	 * プラテンの給紙サイズを返す
	 * @return　プラテンの給紙サイズ
	 */
	public String getPlatenPaperSize() {
		return this.platenPaperSize;
	}
	/**
	 * 給紙器の給紙サイズを返す
	 * @return　給紙器の給紙サイズ
	 */
	public String getFeederPaperSize() {
		return this.feederPaperSize;
	}
	/**
	 * 本体の設定モード（スキャンモード）
	 * @return　本体の設定モード（スキャンモード）
	 */
	public String getCurrentMode() {
		return this.currentMode;
	}
	/**
	 * 給紙器に設置できる原稿の最小サイズ（幅）
	 * @return　給紙器に設置できる原稿の最小サイズ（幅）
	 */
	public String getDetectableMinWidth() {
		return this.detectableMinWidth;
	}
	/**
	 * 給紙器に設置できる原稿の最小サイズ（高さ）
	 * @return　給紙器に設置できる原稿の最小サイズ（高さ）
	 */
	public String getDetectableMinHeight() {
		return this.detectableMinHeight;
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

			// When the response element is missing, the else branch sets the sizes and the mode to
			// empty strings and still reports success.
			Node resultNode = (Node)xPath.evaluate("/result/GetDeviceStatusResponse", result, XPathConstants.NODE);
			if (resultNode != null) {
				String sourceTxt = xPath.evaluate(
						"./original[position()=1]/property[@sys-name='Source']/text()", resultNode);
				String sizeTxt = xPath.evaluate(
						"./original[position()=1]/property[@sys-name='Size']/text()", resultNode);
				// Any Source other than "platen", including an empty one when the property is
				// missing, is stored as the feeder size.
				if (sourceTxt.equals("platen")) {
					this.platenPaperSize = sizeTxt;
					if (this.platenPaperSize == null) {
						this.platenPaperSize = "";
					}
				} else {
					this.feederPaperSize = sizeTxt;
					if (this.feederPaperSize == null) {
						this.feederPaperSize = "";
					}
				}

				// 最後の原稿情報で上書きする
				sourceTxt = xPath.evaluate(
						"./original[position()=last()]/property[@sys-name='Source']/text()", resultNode);
				sizeTxt = xPath.evaluate(
						"./original[position()=last()]/property[@sys-name='Size']/text()", resultNode);
				// The last original overwrites the first when both have the same Source. Example:
				// (platen, A4) followed by (feeder, B5) gives platenPaperSize A4 and
				// feederPaperSize B5; a single original is both first and last, so it is stored
				// twice.
				if (sourceTxt.equals("platen")) {
					this.platenPaperSize = sizeTxt;
					if (this.platenPaperSize == null) {
						this.platenPaperSize = "";
					}
				} else {
					this.feederPaperSize = sizeTxt;
					if (this.feederPaperSize == null) {
						this.feederPaperSize = "";
					}
				}
				// The feeder limits are kept as the raw text of their properties, or an empty
				// string when missing; they are not parsed as numbers.
				this.detectableMinWidth = xPath.evaluate(
						"./scanInfo/feeder/property[@sys-name='DetectableMinWidth']/text()", resultNode);
                this.detectableMinHeight = xPath.evaluate(
                        "./scanInfo/feeder/property[@sys-name='DetectableMinHeight']/text()", resultNode);
				this.currentMode = xPath.evaluate("./scanInfo/property[@sys-name='CurrentMode']/text()", resultNode);
				if (this.currentMode == null) {
					this.currentMode = "";
				}
			} else {
				this.platenPaperSize = "";
				this.feederPaperSize = "";
				this.currentMode = "";
			}
			retval = true;
		} catch (XPathExpressionException | DOMException e) {
			// XMLのパースに失敗した場合は、XMLパースエラー発生
			this.isXmlParseError = true;
			retval = false;
		}
		return (retval);
	}

	/**
	 * Request URLを設定する。
	 */
	@Override
	protected void setRequestUrl() {
		// Uses the mfpcommon path and has no reqType parameter, unlike the two job services.
		this.requestUrl = "http://%1$s:%2$s/mfpcommon/GetDeviceStatus/v1?res=xml";
	}
}
