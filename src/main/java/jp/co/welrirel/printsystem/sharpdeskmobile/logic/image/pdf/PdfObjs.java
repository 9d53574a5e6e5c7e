/*
 * Collects parsed PdfObj instances and answers page-level questions by following references
 * between them. setPdfObj files every object in all under its n g obj key and also sorts it by
 * type. Lookups turn an n g R reference into that key with convertRefToObj. getPdfValue and
 * getResourcesXObject wrap a referenced object's map as a dictionary. getCm and getRg read content
 * stream bytes, so stream offsets on content objects must be set before they are called.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PdfObjs {

	/**
	 * Page objects in insertion order, keyed by n g obj.
	 */
	public final Map<String, PdfObj> page;
	private final Map<String, PdfObj> catalog;
	private final Map<String, PdfObj> image;
	private final Map<String, PdfObj> other;
	private PdfObj pages;
	public PdfObj objStm;
	private final Map<String, PdfObj> xref;
	/**
	 * Every object added, keyed by getKey; a later object with the same key replaces the earlier
	 * one.
	 */
	public final Map<String, PdfObj> all;
	public final int dpi;

	public PdfObjs() {
		dpi = 100;
		page = new LinkedHashMap<String, PdfObj>();
		catalog = new LinkedHashMap<String, PdfObj>();
		image = new LinkedHashMap<String, PdfObj>();
		other = new LinkedHashMap<String, PdfObj>();
		xref = new LinkedHashMap<String, PdfObj>();
		all = new LinkedHashMap<String, PdfObj>();
	}

	/**
	 * Adds the object to all and to the map or field for its type; the pages and objStm fields are
	 * overwritten by each later object of that type.
	 */
	public void setPdfObj(PdfObj pdfObj) {
		all.put(pdfObj.getKey(), pdfObj);
		switch (pdfObj.getType()) {
		case Page:
			page.put(pdfObj.getKey(), pdfObj);
			break;

		case Pages:
			pages = pdfObj;
			break;

		case Xref:
			xref.put(pdfObj.getKey(), pdfObj);
			break;

		case Image:
			image.put(pdfObj.getKey(), pdfObj);
			break;

		case Catalog:
			catalog.put(pdfObj.getKey(), pdfObj);
			break;

		case Other:
			other.put(pdfObj.getKey(), pdfObj);
			break;

		case ObjStm:
			objStm = pdfObj;
			break;
		}

	}

	/**
	 * Returns the /Kids entries of the Pages object as reference strings such as 3 0 R. Requires a
	 * Pages object with a /Kids array on its first line to have been added.
	 */
	public List<String> getKids() {
		final List<String> kids = new ArrayList<String>();

		final IPdfValue v = pages.map.get("/Kids");

		for (IPdfValue value : ((PdfArrayValue) v).value) {
			kids.add(((PdfStringValue) value).value);
		}

		return kids;

	}

	/**
	 * Searches the page's content streams, given as one reference or an array of them, for a cm
	 * whose next token equals id, and returns its six operands. For q 612 0 0 792 0 0 cm /Im0 Do Q
	 * with id /Im0, cm is at index 7 and the result is 612, 0, 0, 792, 0, 0. Returns null when
	 * nothing matches.
	 */
	public Double[] getCm(PdfObj pdfObj, String id) {
		final IPdfValue v = pdfObj.map.get("/Contents");
		if (v instanceof PdfArrayValue) {
			for (IPdfValue value : ((PdfArrayValue) v).value) {
				if (value instanceof PdfRefValue) {
					final PdfObj _pdfObj = all.get(convertRefToObj(((PdfRefValue) value).value));

					final byte[] b = _pdfObj.getStreamBytes();
					// Decodes with the platform default charset, then tokenizes the same way as
					// PdfObj.
					final String stream = new String(b);
					List<String> tags = Arrays.asList(stream.replaceAll("\\s", " ")
							.replaceAll("<<", " << ")
							.replaceAll(">>", " >> ")
							.replaceAll("\\[", " \\[ ")
							.replaceAll("\\]", " \\] ")
							.replaceAll("/", " /")
							.split("\\s+"));

					
					// cmIndex >= 6 ensures six operands precede cm. After a miss the list is cut
					// just past that cm, so indices are relative to the remaining tokens.
					int cmIndex = tags.indexOf("cm");
					while (cmIndex != -1) {
						int nextIndex = cmIndex + 1;

						if (nextIndex < tags.size() && cmIndex >= 6 && tags.get(nextIndex).equals(id) == true) {
							final Double[] valCm = new Double[6];

							valCm[0] = Double.parseDouble(tags.get(cmIndex - 6));
							valCm[1] = Double.parseDouble(tags.get(cmIndex - 5));
							valCm[2] = Double.parseDouble(tags.get(cmIndex - 4));
							valCm[3] = Double.parseDouble(tags.get(cmIndex - 3));
							valCm[4] = Double.parseDouble(tags.get(cmIndex - 2));
							valCm[5] = Double.parseDouble(tags.get(cmIndex - 1));

							return valCm;

						}
						tags = tags.subList(nextIndex, tags.size());
						cmIndex = tags.indexOf("cm");

					}
				}
			}
		}
		else if (v instanceof PdfRefValue) {
			final PdfObj _pdfObj = all.get(convertRefToObj(((PdfRefValue) v).value));

			final byte[] b = _pdfObj.getStreamBytes();
			final String stream = new String(b);
			List<String> tags = Arrays.asList(stream.replaceAll("\\s", " ")
					.replaceAll("<<", " << ")
					.replaceAll(">>", " >> ")
					.replaceAll("\\[", " \\[ ")
					.replaceAll("\\]", " \\] ")
					.replaceAll("/", " /")
					.split("\\s+"));

			
			int cmIndex = tags.indexOf("cm");
			while (cmIndex != -1) {
				int nextIndex = cmIndex + 1;

				if (nextIndex < tags.size() && cmIndex >= 6 && tags.get(nextIndex).equals(id) == true) {
					final Double[] valCm = new Double[6];

					valCm[0] = Double.parseDouble(tags.get(cmIndex - 6));
					valCm[1] = Double.parseDouble(tags.get(cmIndex - 5));
					valCm[2] = Double.parseDouble(tags.get(cmIndex - 4));
					valCm[3] = Double.parseDouble(tags.get(cmIndex - 3));
					valCm[4] = Double.parseDouble(tags.get(cmIndex - 2));
					valCm[5] = Double.parseDouble(tags.get(cmIndex - 1));

					return valCm;

				}
				tags = tags.subList(nextIndex, tags.size());
				cmIndex = tags.indexOf("cm");

			}

		}
		return null;
	}

	/**
	 * Same scan as getCm. When the token seven places before the matching cm is rg, it returns the
	 * three tokens ten to eight places before cm, as in 0.5 0.5 0.5 rg 612 0 0 792 0 0 cm /Im0;
	 * otherwise it returns 0, 0, 0. Returns null when no cm matches id.
	 */
	public Double[] getRg(PdfObj pdfObj, String id) {
		final IPdfValue v = pdfObj.map.get("/Contents");
		if (v instanceof PdfArrayValue) {
			for (IPdfValue value : ((PdfArrayValue) v).value) {
				if (value instanceof PdfRefValue) {
					final PdfObj _pdfObj = all.get(convertRefToObj(((PdfRefValue) value).value));

					final byte[] b = _pdfObj.getStreamBytes();
					final String stream = new String(b);
					List<String> tags = Arrays.asList(stream.replaceAll("\\s", " ")
							.replaceAll("<<", " << ")
							.replaceAll(">>", " >> ")
							.replaceAll("\\[", " \\[ ")
							.replaceAll("\\]", " \\] ")
							.replaceAll("/", " /")
							.split("\\s+"));

					
					int cmIndex = tags.indexOf("cm");
					while (cmIndex != -1) {
						int nextIndex = cmIndex + 1;

						if (nextIndex < tags.size() && tags.get(nextIndex).equals(id) == true) {
							final Double[] valRg = new Double[3];
							if (cmIndex >= 10 && "rg".equals(tags.get(cmIndex - 7))) {
								valRg[0] = Double.parseDouble(tags.get(cmIndex - 10));
								valRg[1] = Double.parseDouble(tags.get(cmIndex - 9));
								valRg[2] = Double.parseDouble(tags.get(cmIndex - 8));
							}
							else {
								valRg[0] = 0d;
								valRg[1] = 0d;
								valRg[2] = 0d;
							}

							return valRg;

						}
						tags = tags.subList(nextIndex, tags.size());
						cmIndex = tags.indexOf("cm");

					}
				}
			}
		}
		else if (v instanceof PdfRefValue) {
			final PdfObj _pdfObj = all.get(convertRefToObj(((PdfRefValue) v).value));


			final byte[] b = _pdfObj.getStreamBytes();
			final String stream = new String(b);
			List<String> tags = Arrays.asList(stream.replaceAll("\\s", " ")
					.replaceAll("<<", " << ")
					.replaceAll(">>", " >> ")
					.replaceAll("\\[", " \\[ ")
					.replaceAll("\\]", " \\] ")
					.replaceAll("/", " /")
					.split("\\s+"));

			int cmIndex = tags.indexOf("cm");
			while (cmIndex != -1) {
				int nextIndex = cmIndex + 1;

				if (nextIndex < tags.size() && tags.get(nextIndex).equals(id) == true) {
					final Double[] valRg = new Double[3];
					if (cmIndex >= 10 && "rg".equals(tags.get(cmIndex - 7))) {
						valRg[0] = Double.parseDouble(tags.get(cmIndex - 10));
						valRg[1] = Double.parseDouble(tags.get(cmIndex - 9));
						valRg[2] = Double.parseDouble(tags.get(cmIndex - 8));
					}
					else {
						valRg[0] = 0d;
						valRg[1] = 0d;
						valRg[2] = 0d;
					}

					return valRg;

				}
				tags = tags.subList(nextIndex, tags.size());
				cmIndex = tags.indexOf("cm");

			}

		}
		return null;
	}

	/**
	 * Looks up tag, such as /Im0, in the page's XObject resources and maps its 7 0 R reference to
	 * the image stored as 7 0 obj; returns null if that object is not an image.
	 */
	public PdfObj getImage(PdfObj page, String tag) {
		final IPdfValue v = getResourcesXObject(page).value.get(tag);
		return image.get(convertRefToObj(((PdfStringValue) v).value));

	}

	/**
	 * True when any XObject entry refers to an image whose first line has /ImageMask true.
	 */
	public boolean isContainMask(PdfDictionaryValue resourcesXObject) {
		for (String key : resourcesXObject.value.keySet()) {
			final IPdfValue v = resourcesXObject.value.get(key);
			final PdfObj pdfImageObj = image.get(convertRefToObj(((PdfStringValue) v).value));
			if (pdfImageObj != null && pdfImageObj.isImageMask() == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the page's /XObject dictionary, following references for /Resources and /XObject. A
	 * referenced /XObject is returned as a wrapper around the target object's map. Returns null
	 * for a non-page, a missing target or a /Resources that is not a dictionary.
	 */
	public PdfDictionaryValue getResourcesXObject(PdfObj page) {
		if (page.type != PdfObj.Type.Page) {
			return null;
		}

		final IPdfValue v = getPdfValue(page, "/Resources");

		if (v instanceof PdfDictionaryValue) {
			final IPdfValue x = ((PdfDictionaryValue) v).value.get("/XObject");
			String ref = null;
			if (x instanceof PdfRefValue) {
				ref = ((PdfRefValue) x).value;
			}
			else if (x instanceof PdfStringValue) {
				// PdfRefValue is matched first; this branch takes any other string value, which is
				// converted the same way.
				ref = ((PdfStringValue) x).value;
			}
			if (ref != null) {
				final PdfObj xObj = all.get(convertRefToObj(ref));
				if (xObj == null) {
					return null;
				}
				final PdfDictionaryValue value = new PdfDictionaryValue();
				value.value = xObj.map;
				return value;
			}
			return (PdfDictionaryValue) x;
		}
		return null;
	}

	/**
	 * Reads /MediaBox from the page, or follows /Parent references upward until an ancestor has
	 * one. An array such as [ 0 0 612 792 ] becomes four doubles.
	 */
	public Double[] getMediaBox(PdfObj page) {
		if (page.type != PdfObj.Type.Page) {
			return null;
		}

		final List<Double> mediaBox = new ArrayList<Double>();

		IPdfValue v = getPdfValue(page, "/MediaBox");
		PdfObj node = page;
		while (v == null && node.map.get("/Parent") instanceof PdfRefValue) {
			node = all.get(convertRefToObj(((PdfRefValue) node.map.get("/Parent")).value));
			if (node == null) {
				break;
			}
			v = getPdfValue(node, "/MediaBox");
		}

		for (IPdfValue value : ((PdfArrayValue) v).value) {
			mediaBox.add(Double.parseDouble(((PdfStringValue) value).value));
		}

		return mediaBox.toArray(new Double[mediaBox.size()]);

	}

	/**
	 * A reference value is replaced by a dictionary wrapping the referenced object's top-level
	 * map; inline values are returned unchanged.
	 */
	private IPdfValue getPdfValue(PdfObj page, String key) {

		IPdfValue v = page.map.get(key);

		if (v instanceof PdfRefValue) {
			final PdfRefValue refV = (PdfRefValue) v;
			final String refObj = convertRefToObj(refV.value);
			final PdfObj pdfObj = all.get(refObj);
			final PdfDictionaryValue value = new PdfDictionaryValue();
			value.value = pdfObj.map;
			v = value;
		}

		return v;

	}

	/**
	 * Turns a reference such as 5 0 R into the key 5 0 obj used in all; convertObjToRef does the
	 * reverse.
	 */
	public String convertRefToObj(String ref) {
		return ref.replace(" R", " obj");
	}

	public String convertObjToRef(String obj) {
		return obj.replace(" obj", " R");
	}

}
