/*
 * Parses a remote-scan job-settable-elements XML response into a RemoteScanOptions holder that
 * callers read through getOptions. doParseXML walks each property node under the response's
 * complex element and picks an option subclass by the node's sys-name attribute. It then fills
 * that option through one of two helpers: list-type options get a default key plus allowed keys,
 * and integer-type options get a default, minimum and maximum. The constructor builds the holder
 * once with the Context, and the same Context goes to each list-type option created during
 * parsing. setRequestUrl supplies the URL template for this request.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import android.content.Context;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ColorModeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.CompressionOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.CompressionRatioOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.DuplexDirOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.DuplexModeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ExposureLevelOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ExposureModeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.FileFormatOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.FtpUrlTypeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OCRAccuracyOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OCRLanguageOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OCROutputFontOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OriginalSizeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.OriginalSourceOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.PagesPerFileOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanBoolTypeOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanIntegerTypeOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanListTypeOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RemoteScanOptions;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.ResolutionOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.RotationOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.SendSizeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.SpecialModeOption;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.remotescan.TransferProtocolOption;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * GetJobSettableElements 取得ロジッククラス
 *
 */
public class GetJobSettableElements extends AbstractEosa {

	/**
	 * コンテキスト
	 */
	private final Context context;

	/**
	 * RemoteScan 設定オプションクラス
	 */
	private final RemoteScanOptions options;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	public GetJobSettableElements(final Context context) {
		super();
		this.context = context;
		// The holder is created once and kept for the object's lifetime. Each parse replaces
		// single options through its setters instead of building a new holder, so an option absent
		// from a response is not touched by that parse.
		options = new RemoteScanOptions(context);
	}

	/**
	 * RemoteScan 設定オプションクラスを返却する
	 *
	 * @return RemoteScan 設定オプションクラス
	 */
	public RemoteScanOptions getOptions() {
		// Returns the same holder instance that doParseXML fills, so it reflects the latest parse
		// once one has run.
		return options;
	}

	@Override
	protected boolean doParseXML(final Document rspXmlDoc) {
		boolean ret = true;

		try {
			// A new XPath is made per call; the expression selects every property element directly
			// under xml-doc-out/complex, in document order.
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xpath.evaluate("/result/GetJobSettableElementsResponse/xml-doc-out/complex/property",
					rspXmlDoc, XPathConstants.NODESET);
			for (int loopCnt = 0; loopCnt < nodeList.getLength(); loopCnt++) {
				String sysName = null;
				// A property without a sys-name attribute leaves sysName null. Every comparison
				// below is written constant-first, so null simply matches no branch and the node
				// is skipped, as is any unknown name.
				if (nodeList.item(loopCnt).getAttributes().getNamedItem("sys-name") != null) {
					sysName = nodeList.item(loopCnt).getAttributes().getNamedItem("sys-name").getNodeValue();
				}
				// Each known name creates a fresh option object and hands the node to a helper. If
				// the same sys-name occurs twice, the setter is called twice and the later node's
				// object is passed last.
				if ("ColorMode".equals(sysName)) {
					options.setColorModeOption(this.createRemoteScanListTypeOptions(new ColorModeOption(context), nodeList.item(loopCnt)));
				} else if ("OriginalSize".equals(sysName)) {
					options.setOriginalSizeOption(this.createRemoteScanListTypeOptions(new OriginalSizeOption(context), nodeList.item(loopCnt)));
				} else if ("SendSize".equals(sysName)) {
					options.setSendSizeOption(this.createRemoteScanListTypeOptions(new SendSizeOption(context), nodeList.item(loopCnt)));
				} else if ("Resolution".equals(sysName)) {
					options.setResolutionOption(this.createRemoteScanListTypeOptions(new ResolutionOption(context), nodeList.item(loopCnt)));
				} else if ("ExposureMode".equals(sysName)) {
					options.setExposureModeOption(this.createRemoteScanListTypeOptions(new ExposureModeOption(context), nodeList.item(loopCnt)));
				} else if ("ExposureLevel".equals(sysName)) {
					// ExposureLevel, and PagesPerFile below, are the only integer-range options
					// here. They use the integer helper, whose option constructors take no
					// Context.
					options.setExposureLevelOption(this.createRemoteScanIntegerTypeOptions(new ExposureLevelOption(), nodeList.item(loopCnt)));
				} else if ("DuplexMode".equals(sysName)) {
					options.setDuplexModeOption(this.createRemoteScanListTypeOptions(new DuplexModeOption(context), nodeList.item(loopCnt)));
				} else if ("DuplexDir".equals(sysName)) {
					options.setDuplexDirOption(this.createRemoteScanListTypeOptions(new DuplexDirOption(context), nodeList.item(loopCnt)));
				} else if ("Compression".equals(sysName)) {
					options.setCompressionOption(this.createRemoteScanListTypeOptions(new CompressionOption(context), nodeList.item(loopCnt)));
				} else if ("CompressionRatio".equals(sysName)) {
					options.setCompressionRatioOption(this.createRemoteScanListTypeOptions(new CompressionRatioOption(context), nodeList.item(loopCnt)));
				} else if ("FileFormat".equals(sysName)) {
					options.setFileFormatOption(this.createRemoteScanListTypeOptions(new FileFormatOption(context), nodeList.item(loopCnt)));
				} else if ("SpecialMode".equals(sysName)) {
					options.setSpecialModeOption(this.createRemoteScanListTypeOptions(new SpecialModeOption(context), nodeList.item(loopCnt)));
				} else if ("PagesPerFile".equals(sysName)) {
					options.setPagesPerFileOption(this.createRemoteScanIntegerTypeOptions(new PagesPerFileOption(), nodeList.item(loopCnt)));
				} else if ("Rotation".equals(sysName)) {
					options.setRotationOption(this.createRemoteScanListTypeOptions(new RotationOption(context), nodeList.item(loopCnt)));
				} else if ("OriginalSource".equals(sysName)) {
					options.setOriginalSourceOption(this.createRemoteScanListTypeOptions(new OriginalSourceOption(context), nodeList.item(loopCnt)));
				} else if ("UseOCR".equals(sysName)) {
					// UseOCR, CorrectImageRotation and ExtractFileName share the boolean option
					// type. The list helper returns the very object it received, so the cast back
					// to RemoteScanBoolTypeOptions holds.
					options.setUseOCROption((RemoteScanBoolTypeOptions) this.createRemoteScanListTypeOptions(new RemoteScanBoolTypeOptions(context), nodeList.item(loopCnt)));
				} else if ("OCRLanguage".equals(sysName)) {
					options.setOCRLanguageOption(this.createRemoteScanListTypeOptions(new OCRLanguageOption(context), nodeList.item(loopCnt)));
				} else if ("OCROutputFont".equals(sysName)) {
					// The same returned-object rule makes the cast back to OCROutputFontOption
					// hold.
					options.setOCROutputFontOption((OCROutputFontOption) this.createRemoteScanListTypeOptions(new OCROutputFontOption(context), nodeList.item(loopCnt)));
				} else if ("CorrectImageRotation".equals(sysName)) {
					options.setCorrectImageRotationOption((RemoteScanBoolTypeOptions) this.createRemoteScanListTypeOptions(new RemoteScanBoolTypeOptions(context), nodeList.item(loopCnt)));
				} else if ("ExtractFileName".equals(sysName)) {
					options.setExtractFileNameOption((RemoteScanBoolTypeOptions) this.createRemoteScanListTypeOptions(new RemoteScanBoolTypeOptions(context), nodeList.item(loopCnt)));
				} else if ("TransferProtocol".equals(sysName)) {
					options.setTransferProtocolOption(this.createRemoteScanListTypeOptions(new TransferProtocolOption(context), nodeList.item(loopCnt)));
				} else if ("FtpUrlType".equals(sysName)) {
					options.setFtpUrlTypeOption(this.createRemoteScanListTypeOptions(new FtpUrlTypeOption(context), nodeList.item(loopCnt)));
				} else if ("OCRAccuracy".equals(sysName)) {
					options.setOCRAccuracyOption(this.createRemoteScanListTypeOptions(new OCRAccuracyOption(context), nodeList.item(loopCnt)));
				}
			}
		} catch (XPathExpressionException | DOMException e) {
			// An XPath or DOM failure stops the remaining properties, but options already set from
			// earlier properties stay in the holder. The inherited flag marks the error and false
			// is returned.
			isXmlParseError = true;
			ret = false;
		}

		return ret;
	}

	/**
	 * RemoteScan ListType オプションクラス生成
	 *
	 * @param options RemoteScanListTypeOptionsを継承しているクラス
	 * @param targetNode ノード
	 * @return RemoteScan ListType オプションクラス
	 */
	private RemoteScanListTypeOptions createRemoteScanListTypeOptions(final RemoteScanListTypeOptions options, final Node targetNode) {
		// Scans only direct children of the property node. The parameter shadows the field of the
		// same name, so the passed object is filled and returned, not the holder. Example:
		// children <value>A</value> and
		// <allowedValueList><allowed>A</allowed><allowed>B</allowed></allowedValueList> give
		// default key A and capable keys A then B.
		for (int index = 0; index < targetNode.getChildNodes().getLength(); index++) {
			final Node node = targetNode.getChildNodes().item(index);
			// getNodeName returns the qualified name, so only unprefixed value and
			// allowedValueList elements match.
			if (node.getNodeName().equals("value")) {
				// デフォルト値設定
				options.setDefaultKey(node.getTextContent());
			} else if (node.getNodeName().equals("allowedValueList")) {
				// 受付可能Key追加
				for (int nodeAllowed = 0; nodeAllowed < node.getChildNodes().getLength(); nodeAllowed++) {
					final Node nodeKey = node.getChildNodes().item(nodeAllowed);
					// Only allowed elements count; whitespace text nodes between them fail this
					// name check and are skipped. Each match is added in order, and repeats become
					// separate calls.
					if (nodeKey.getNodeName().equals("allowed")) {
						options.addCapableKey(nodeKey.getTextContent());
					}
				}
			}
		}
		return options;
	}

	/**
	 * RemoteScan IntegerType オプションクラス生成
	 *
	 * @param options RemoteScanIntegerTypeOptionsを継承しているクラス
	 * @param targetNode ノード
	 * @return RemoteScan IntegerType オプションクラス
	 */
	private RemoteScanIntegerTypeOptions createRemoteScanIntegerTypeOptions(final RemoteScanIntegerTypeOptions options, final Node targetNode) {
		// Reads direct children: appInfo carries the range constraints and value carries the
		// default.
		for (int index = 0; index < targetNode.getChildNodes().getLength(); index++) {
			final Node node = targetNode.getChildNodes().item(index);
			if (node.getNodeName().equals("appInfo")) {
				for (int nodeAllowed = 0; nodeAllowed < node.getChildNodes().getLength(); nodeAllowed++) {
					try {
						final Node nodeKey = node.getChildNodes().item(nodeAllowed);
						// The name check runs first, so text and other non-element children, whose
						// getAttributes returns null, are rejected before their attributes are
						// touched.
						if (nodeKey.getNodeName().equals("hasConstraint") &&
								nodeKey.getAttributes().getNamedItem("name") != null) {
							final String keyName = nodeKey.getAttributes().getNamedItem("name").getNodeValue();
							if (keyName.equals("minValue")) {
								// Integer.parseInt does not trim, so text such as " 5" or "5\n"
								// throws. The catch below then skips only this constraint, and the
								// other bound can still be set. Example: a minValue of -4 and a
								// maxValue of x set the minimum to -4 and leave the maximum unset
								// by this call.
								options.setMinimumValue(Integer.parseInt(nodeKey.getTextContent()));
							} else if (keyName.equals("maxValue")) {
								options.setMaximumValue(Integer.parseInt(nodeKey.getTextContent()));
							}
						}
					} catch (NumberFormatException | DOMException e) {
						// ログ書き込み無し
					}
				}
			} else if (node.getNodeName().equals("value")) {
				try {
					// A non-numeric default is ignored, so setDefaultValue is not called for it.
					options.setDefaultValue(Integer.parseInt(node.getTextContent()));
				} catch (NumberFormatException e) {
					// ログ書き込み無し
				}
			}
		}
		return options;
	}

	@Override
	protected void setRequestUrl() {
		// The two positional slots take the host and port of the URL; the query asks for an XML
		// reply for a remote-scan job.
		requestUrl = "http://%1$s:%2$s/mfpscan/GetJobSettableElements/v1?res=xml&reqType=remoteScanJob";
	}

}
