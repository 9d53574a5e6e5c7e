/*
 * Parses the first line of one PDF object into a tree of values and answers questions about that
 * object. The constructor pads the delimiters <<, >>, [, ] and / and splits on whitespace. For an
 * "n g obj" line, getMap and getList then fill map, while header, xref and other lines are stored
 * whole under one key. The type is fixed at construction from /Type and /Subtype. getWidth,
 * getFormat, getFirst and similar methods search the raw token list rather than the tree. Stream
 * offsets are supplied through the setters; while both are at their default of zero,
 * getStreamBytes returns null.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.PdfRandomAccessFile;

public class PdfObj {
	public enum Type {
		Xref,  Catalog, Image, Page, Pages, ObjStm, Other;
	}
	public enum Format {
		ZipJpeg, Jpeg, G3, G4, G4Mask, NoComp, Other;
	}

	private final PdfRandomAccessFile raf;
	private final List<String> arrayTags;
	/**
	 * Holds one entry added by the constructor, keyed by the fourth token, or by null for
	 * non-object lines; getType resolves reference values against it.
	 */
	private final Map<String, Map<String, IPdfValue>> pdfObj;
	/**
	 * Top-level entries of the object's dictionary in source order. For other lines it holds a
	 * single HEADER, xref or other entry with the whole line, or VALUE for a bare scalar.
	 */
	public final Map<String, IPdfValue> map;
	public final Type type;

	/**
	 * Byte offsets of the stream data in raf, with the end exclusive.
	 */
	private long streamStartPosition;
	private long streamEndPosition;

	private boolean isError = false;

	public PdfRandomAccessFile getPdfRandomAccessFile() {
		return raf;
	}

	public boolean isError() { return isError; }
	public void setError(boolean b) { this.isError = b; }

	public long getStreamStartPosition() {
		return streamStartPosition;
	}
	public void setStreamStartPosition(long streamStartPosition) {
		this.streamStartPosition = streamStartPosition;
	}

	public long getStreamEndPosition() {
		return streamEndPosition;
	}
	public void setStreamEndPosition(long streamEndPosition) {
		this.streamEndPosition = streamEndPosition;
	}

	public PdfObj(String firstline, PdfRandomAccessFile raf) {
		this.raf = raf;
		// Padding lets one whitespace split separate the delimiters: 5 0 obj <</Type/Page>>
		// becomes 5, 0, obj, <<, /Type, /Page, >>. A line that starts with << or / yields a
		// leading empty token.
		arrayTags = Arrays.asList(firstline.replaceAll("\\s", " ")
								.replaceAll("<<", " << ")
								.replaceAll(">>", " >> ")
								.replaceAll("\\[", " \\[ ")
								.replaceAll("\\]", " \\] ")
								.replaceAll("/", " /")
								.split("\\s+"));
		map = new LinkedHashMap<String, IPdfValue>();
		pdfObj = new LinkedHashMap<String, Map<String, IPdfValue>>();

		// Non-null only when the first three tokens are n g obj; it is then replaced by the fourth
		// token, which chooses how the body is read.
		String objStr = getObjString(arrayTags, 0);

		if (objStr != null) {
			objStr = arrayTags.size() > 3 ? arrayTags.get(3) : "";
			if (objStr.startsWith("<<")) {

				// Parsing starts at token 4, just past <<, and puts the top-level entries straight
				// into map.
				getMap(arrayTags, 4, map);
				
			} else if (objStr.startsWith("[")) {
				
				getList(arrayTags, 4, new ArrayList<IPdfValue>());
				
			} else if (!objStr.startsWith("/")) {
				// A scalar body such as 7 0 obj 1234 is kept under VALUE; a body starting with a
				// name adds nothing.
				final PdfStringValue v = new PdfStringValue();
				v.setValue(objStr);
				map.put("VALUE", v);
			}
			
		}else if (arrayTags.get(0).startsWith("%")) {
			// Non-object lines are classified by their first token and stored whole; a line
			// starting with % goes under HEADER.
			final PdfStringValue v = new PdfStringValue();
			v.setValue(firstline);
			map.put("HEADER", v);

		} else if (arrayTags.get(0).startsWith("xref")) {
			final PdfStringValue v = new PdfStringValue();
			v.setValue(firstline);
			map.put("xref", v);

		} else {
			final PdfStringValue v = new PdfStringValue();
			v.setValue(firstline);
			map.put("other", v);
		}
		pdfObj.put(objStr, map);


		// Fixed at construction from the top-level /Type entry.
		type = getType(map);

	}

	/**
	 * Joins the first three tokens, giving 5 0 obj for an object line. PdfObjs keys objects by
	 * this string, and convertRefToObj maps 5 0 R onto it.
	 */
	public String getKey() {
		if (arrayTags.size() == 0) {
			return "";
		}
		if (arrayTags.size() == 1) {
			return arrayTags.get(0);
		}
		if (arrayTags.size() == 2) {
			return arrayTags.get(0) + " " + arrayTags.get(1);
		}
		return arrayTags.get(0) + " " + arrayTags.get(1) + " " + arrayTags.get(2);
	}


	public Type getType() {
		return getType(map);

	}

	/**
	 * Maps /Type to a Type; /XObject counts as Image only with /Subtype /Image, and any other or
	 * missing value gives Other. A reference value is looked up in pdfObj and resolved
	 * recursively, falling back to Other when it is absent.
	 */
	private Type getType(Map<String, IPdfValue> header) {

		final IPdfValue v = header.get("/Type") ;
		if (v == null) {
			return Type.Other;
		}

		if (v instanceof PdfRefValue) {
			final PdfRefValue _v = (PdfRefValue) v;
			final Map<String, IPdfValue> _header = pdfObj.get(_v.value);
			if (_header == null) {
				return Type.Other;
			}
			return getType(_header);
		}

		if (v instanceof PdfStringValue) {
			final PdfStringValue _v = (PdfStringValue) v;
			switch (_v.value) {


			case "/Page":
				return Type.Page;

			case "/Pages":
				return Type.Pages;

			case "/XObject":
				final IPdfValue vv = header.get("/Subtype");
				if (vv != null && vv instanceof PdfStringValue
						&& ((PdfStringValue) vv).value.equals("/Image")) {
					return Type.Image;
				}
				break;

			case "/Catalog":
				return Type.Catalog;

			case "/ObjStm":
				return Type.ObjStm;

			default:
				break;
			}

		}
		return Type.Other;

	}

	/**
	 * Reads the token after /Width anywhere on the first line. Returns 0.0 when the object is not
	 * an image or /Width is absent; parseDouble throws if that token is not a number.
	 */
	public double getWidth() {
		if (type != Type.Image) {
			return 0.0;
		}
		double dRet = 0.0;
		int index = arrayTags.indexOf("/Width");
		if (index != -1 && index + 1 < arrayTags.size()) {
			dRet = Double.parseDouble(arrayTags.get(index + 1));
		}
		return dRet;
	}

	/**
	 * Same search as getWidth, using the token after /Height.
	 */
	public double getHeight() {
		if (type != Type.Image) {
			return 0.0;
		}
		double dRet = 0.0;
		int index = arrayTags.indexOf("/Height");
		if (index != -1 && index + 1 < arrayTags.size()) {
				dRet = Double.parseDouble(arrayTags.get(index + 1));
		}
		return dRet;
	}

	/**
	 * DCTDecode with FlateDecode gives ZipJpeg, and DCTDecode alone gives Jpeg. For
	 * CCITTFaxDecode, /K 0 gives G3 and /K -1 gives G4, or G4Mask when /ImageMask is true. Any
	 * other /K value, or none, gives Other; an image with no recognised filter, including
	 * FlateDecode alone, is NoComp.
	 */
	public Format getFormat() {
		if (type != Type.Image) {
			return Format.Other;
		}

		if (arrayTags.indexOf("/DCTDecode") != -1) {
			if (arrayTags.indexOf("/FlateDecode") != -1) {
				return Format.ZipJpeg;
			}
			return Format.Jpeg;
		}

		if (arrayTags.indexOf("/CCITTFaxDecode") != -1) {
			final int kIndex = arrayTags.indexOf("/K");
			if (kIndex != -1 && kIndex + 1 < arrayTags.size()) {
				final String k = arrayTags.get(kIndex + 1);
				if (k.equals("0")) {
					return Format.G3;
				}
				if (k.equals("-1")) {
					if (isImageMask()) {
						return Format.G4Mask;
					} else {
						return Format.G4;
					}
				}
			}
			return Format.Other;
		}

		return Format.NoComp;
	}
	

	public byte[] getStreamBytes() {		
		// Returns null for negative offsets, an empty range or a length beyond int range. For
		// start 100 and end 350 it reads 250 bytes from offset 100.
		if (streamStartPosition <0 || streamEndPosition < 0 || streamEndPosition - streamStartPosition < 1
				|| streamEndPosition - streamStartPosition > Integer.MAX_VALUE) {
			return null;
		}
				
		final int len = (int) (streamEndPosition - streamStartPosition);
		final byte[] b = new byte[len];

		raf.seek(streamStartPosition);
		raf.read(b, 0, len);
		return b;

	}


	/**
	 * True only for a dictionary with exactly the two entries /Filter /FlateDecode and /Length,
	 * such as << /Filter /FlateDecode /Length 120 >>.
	 */
	public boolean isFlateObject() {
		if (map.containsKey("/Filter") && map.containsKey("/Length") && map.size() == 2) {
			final IPdfValue v = map.get("/Filter");
			if (v != null && v instanceof PdfStringValue) {
				final PdfStringValue _v = (PdfStringValue) v;
				if (_v.value.equals("/FlateDecode")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Requires type ObjStm plus /First, /N and /FlateDecode among the first-line tokens; their
	 * values are not checked.
	 */
	public boolean isFlateObjectStream() {
		if (type != Type.ObjStm || arrayTags.indexOf("/First") == -1 || arrayTags.indexOf("/FlateDecode") == -1 || arrayTags.indexOf("/N") == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the integer after /First, or 0 when it is absent; parseInt throws on a non-integer
	 * token. getN works the same way for /N.
	 */
	public int getFirst() {
		int nFirst = 0;
		int index = arrayTags.indexOf("/First");
		if (index != -1 && index + 1 < arrayTags.size()) {
			nFirst = Integer.parseInt(arrayTags.get(index + 1));
		}
		return nFirst;
	}

	public int getN() {
		int nN = 0;
		int index = arrayTags.indexOf("/N");
		if (index != -1 && index + 1 < arrayTags.size()) {
			nN = Integer.parseInt(arrayTags.get(index + 1));
		}
		return nN;
	}

	/**
	 * True only when /ImageMask is followed directly by the token true.
	 */
	public boolean isImageMask() {

		final int maskIndex = arrayTags.indexOf("/ImageMask");
		if (maskIndex == -1 || maskIndex + 1 >= arrayTags.size() || arrayTags.get(maskIndex + 1).equals("true") == false) {
			return false;
		}
		return true;
	}


	/**
	 * Reads key-value pairs from index and returns the index just past the closing >>, or
	 * tags.size() if the tokens run out. Nested << and [ recurse into a new map or list. A
	 * reference n g R uses four tokens together with its key, and any other scalar uses two.
	 * Example: /Parent 2 0 R /Type /Page >> stores 2 0 R and /Page and returns the index after >>.
	 */
	private int getMap(List<String> tags, int index, Map<String, IPdfValue> map) {
		// <<
		do {
			if (index >= tags.size()) {
				return index;
			}
			String key = tags.get(index);
			if (key.equals(">>")) {
				// >>
				return ++index;
			}
			// A key with no token after it is dropped and ends the dictionary.
			if (index + 1 >= tags.size()) {
				return ++index;
			}

			final String tag = tags.get(index + 1);
			int nType;
			switch (tag) {
				case "<<":
					nType = 1;
					break;

				case ">>":
					nType = 2;
					break;
				case "[":
					nType = 0;
					break;
				default:
					nType = -1;
					break;
			}

			switch (nType) {
			case 0:
				// [
				index += 2;

				final ArrayList<IPdfValue> list = new ArrayList<IPdfValue>();
				index = getList(tags, index, list);
				map.put(key, createArrayValue(list));

				break;
			case 1:
				// <<
				index += 2;

				final LinkedHashMap<String,IPdfValue> mapValue = new LinkedHashMap<String,IPdfValue>();
				index = getMap(tags, index, mapValue);
				map.put(key, createDictionaryValue(mapValue));

				break;

			// A >> right after a key ends the dictionary without storing that key.
			case 2:
				// >>
				return ++index;

			default:
				// Checks the three tokens after the key, so a reference is stored as one joined
				// value rather than three scalars.
				final String refTag = getRefString(tags, index + 1);
				if (refTag == null) {
					index += 2;
					map.put(key, createStringValue(tag));

				}
				else {
					map.put(key, createStringValue(refTag));
					index += 4;
				}
				break;
			}
		} while (tags.size() > index);

		return index;
	}


	/**
	 * Reads array elements from index through the matching ] and returns the index just past it,
	 * or tags.size() if the tokens run out. [ 3 0 R 4 0 R ] yields two reference values, and [ 0 0
	 * 612 792 ] yields four strings.
	 */
	private int getList(List<String> tags, int index, List<IPdfValue> list) {
		// [
		do {
			if (index >= tags.size()) {
				return index;
			}
			String tag = tags.get(index);
			switch (tag) {
			   case "[":
				   // [
		             index++;
		             final ArrayList<IPdfValue> _list = new ArrayList<IPdfValue>();
		             index = getList(tags, index, _list);
		             list.add(createArrayValue(_list));
		             break;

				case "]":
					// ]
					return ++index;

				case "<<":
					// <<
					index++;
					final LinkedHashMap<String,IPdfValue> map = new LinkedHashMap<String,IPdfValue>();
					index = getMap(tags, index, map);
					list.add(createDictionaryValue(map));
					break;

				default:
					final String refTag = getRefString(tags, index);
				if (refTag == null) {
					index++;
					list.add(createStringValue(tag));
				}
				else {
					index +=3;
					list.add(createStringValue(refTag));
				}
				break;
			}
		} while (tags.size() > index);

		return index;
	}

	// Returns "n g R" when the tags at index form an indirect reference, otherwise null
	private String getRefString(List<String> tags, int index) {
		if (tags.size() < index + 3) {
			return null;
		}

		final String tag1 = tags.get(index);
		final String tag2 = tags.get(index + 1);
		String tag3 = null;
		// tag3 stays null only when tag2 is endobj, and then the numeric test on tag2 fails first,
		// so tag3.equals is never reached with null.
		if (tag2.matches("endobj") == false) {
			tag3 = tags.get(index + 2);
		}

		// The pattern accepts digits with optional dots, such as 12 or 1.5; a signed value like -1
		// does not match.
		if (tag1.matches("\\d+[.]*\\d*") && tag2.matches("\\d+[.]*\\d*") && tag3.equals("R")) {
			return String.format("%s %s %s", tag1, tag2, tag3);
		}

		return null;
	}

	/**
	 * Returns n g obj when the three tokens from index are two numbers followed by obj, otherwise
	 * null.
	 */
	private String getObjString(List<String> tags, int index) {
		if (tags.size() < index + 3) {
			return null;
		}

		final String tag1 = tags.get(index);
		final String tag2 = tags.get(index + 1);
		final String tag3 = tags.get(index + 2);
		if (tag1.matches("\\d+[.]*\\d*") && tag2.matches("\\d+[.]*\\d*") && tag3.equals("obj")) {
			return String.format("%s %s %s", tag1, tag2, tag3);
		}

		return null;
	}

	private PdfStringValue createStringValue(String strvalue) {
		PdfStringValue ret;
		// Strings shaped n g R, as getRefString builds them, become PdfRefValue, so callers can
		// tell references apart with instanceof.
		if (strvalue.matches("\\d+[.]*\\d*\\s\\d+[.]*\\d*\\sR") == true) {
			ret = new PdfRefValue();
		}
		else {
			ret = new PdfStringValue();
		}
		ret.setValue(strvalue);
		return ret;

	}
	private PdfArrayValue createArrayValue(List<IPdfValue> array) {
		PdfArrayValue ret = new PdfArrayValue();
		ret.setValue(array);
		return ret;
	}
	private PdfDictionaryValue createDictionaryValue(Map<String, IPdfValue> map) {
		PdfDictionaryValue ret = new PdfDictionaryValue();
		ret.setValue(map);
		return ret;
	}

}
