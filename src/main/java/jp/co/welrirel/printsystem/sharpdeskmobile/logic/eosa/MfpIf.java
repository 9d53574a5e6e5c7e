/*
 * Reads device capability flags and the service URL from an mfpif.xml description document.
 * doParseXML looks up named variables under /mfp-description/variables and sets flags from their
 * values, and callers read the results through the getters. Here the flags only move away from
 * their initial values, never back, so a repeated parse on one instance keeps any flag an earlier
 * parse set.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.eosa;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * mfpif情報取得ロジッククラス
 *
 */
public class MfpIf extends AbstractEosa {

	/**
	 * EOSA接続用のmobile-if情報
	 */
	private boolean isCapableRemoteScan = false;

	/**
	 * 通信URL情報
	 */
	private String serviceURL = "";

	/**
	 * Nova Lightの判定情報
	 */
	private boolean isNovaLight = false;

	/**
	 * netscan有効判定情報
	 */
	private boolean isNetScan = true;

	/**
	 * OfficeDirectPrint判定情報
	 */
	private boolean isOfficeDirectPrint = false;

	/**
	 * プリントリリース判定情報
	 */
	private boolean isPrintRelease = false;

	/**
	 * コンストラクタ
	 */
	public MfpIf() {
		super();

		// requestUrl starts empty; setRequestUrl assigns the mfpif.xml template.
		requestUrl = "";
	}

	/**
	 * JobsetableCheck(EOSA接続)可否情報返却
	 *
	 * @return JobsetableCheck(EOSA接続)可否情報
	 */
	public boolean getIsCapableRemoteScan() {
		return isCapableRemoteScan;
	}

	/**
	 * 通信URL情報返却
	 *
	 * @return 通信URL情報
	 */
	public String getServiceURL() {
		return serviceURL;
	}

	/**
	 * Nova Lightの判定情報返却
	 *
	 * @return Nova Lightの判定情報
	 */
	public boolean getIsNovaLight() {
		return isNovaLight;
	}

	/**
	 * netscan有効判定情報返却
	 *
	 * @return netscan有効判定情報
	 */
	public boolean getIsNetScan() {
		return isNetScan;
	}

	/**
	 * OfficeDirectPrint判定情報返却
	 *
	 * @return OfficeDirectPrint判定情報
	 */
	public boolean getIsOfficeDirectPrint() {
		return isOfficeDirectPrint;
	}

	/**
	 * プリントリリース判定情報返却
	 *
	 * @return プリントリリース判定情報
	 */
	public boolean getIsPrintRelease() {
		return isPrintRelease;
	}

	@Override
	protected boolean doParseXML(final Document rspXmlDoc) {
		boolean ret = true;

		try {
			final XPath xpath = XPathFactory.newInstance().newXPath();
			// mobile-if情報の取得
			NodeList nodeList = (NodeList) xpath.evaluate("/mfp-description/variables/variable/name[text()=\"mobile-if\"]/../values/value",
					rspXmlDoc, XPathConstants.NODESET);
			// Selects the value elements of each variable whose name text is exactly mobile-if.
			// Every value is checked: "2" sets the remote-scan flag and "3" sets isNovaLight, so a
			// variable listing both sets both, and any other value changes nothing.
			for (int loopCnt = 0; loopCnt < nodeList.getLength(); loopCnt++) {
				// Only trailing CR and LF are stripped, not spaces or tabs: "2\r\n" becomes "2",
				// while "2 " stays unequal. Lowercasing makes the later true and false comparisons
				// case-insensitive.
				final String mobileIf = nodeList.item(loopCnt).getTextContent().replaceAll("[\r\n]+$", "").toLowerCase();
				if (mobileIf.equals("2")) {
					isCapableRemoteScan = true;
				} else if (mobileIf.equals("3")) {
					isNovaLight = true;
				}
			}

			// 通信URL情報の取得
			String text = xpath.evaluate("/mfp-description/serviceURL/text()", rspXmlDoc);
			if (text == null) {
				text = "";
			}
			// A missing serviceURL element gives an empty string rather than keeping the old
			// value.
			serviceURL = text;

			// netscan情報の取得
			nodeList = (NodeList) xpath.evaluate("/mfp-description/variables/variable/name[text()=\"netscan\"]/../values/value",
					rspXmlDoc, XPathConstants.NODESET);
			// netscan defaults to true, and the first value equal to "false" clears it and ends
			// the loop. With no netscan variable, or values like "no", it stays enabled.
			for (int nodeCnt = 0; nodeCnt < nodeList.getLength(); nodeCnt++) {
				final String isNetscan = nodeList.item(nodeCnt).getTextContent().replaceAll("[\r\n]+$", "").toLowerCase();
				if (isNetscan.equals("false")) {
					isNetScan = false;
					break;
				}
			}

			// ooxml-printの取得
			nodeList = (NodeList) xpath.evaluate("/mfp-description/variables/variable/name[text()=\"ooxml-print\"]/../values/value",
					rspXmlDoc, XPathConstants.NODESET);
			for (int nodeCnt = 0; nodeCnt < nodeList.getLength(); nodeCnt++) {
				final String isId = nodeList.item(nodeCnt).getTextContent().replaceAll("[\r\n]+$", "").toLowerCase();
				// ooxml-print and printrelease work the other way round: they start false and the
				// first value equal to "true" sets the flag.
				if (isId.equals("true")) {
					isOfficeDirectPrint = true;
					break;
				}
			}

			// printreleaseの取得
			nodeList = (NodeList) xpath.evaluate("/mfp-description/variables/variable/name[text()=\"printrelease\"]/../values/value",
					rspXmlDoc, XPathConstants.NODESET);
			for (int nodeCnt = 0; nodeCnt < nodeList.getLength(); nodeCnt++) {
				final String isRel = nodeList.item(nodeCnt).getTextContent().replaceAll("[\r\n]+$", "").toLowerCase();
				if (isRel.equals("true")) {
					isPrintRelease = true;
					break;
				}
			}
		} catch (XPathExpressionException | DOMException e) {
			// An error part-way through leaves in place any flags that earlier steps already set.
			isXmlParseError = true;
			ret = false;
		}

		return ret;
	}

	@Override
	protected void setRequestUrl() {
		// The slots take the host and port of the description document URL.
		requestUrl = "http://%1$s:%2$s/mfpif.xml";
	}
}
