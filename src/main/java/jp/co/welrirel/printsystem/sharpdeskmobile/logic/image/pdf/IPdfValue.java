/*
 * Common type for parsed PDF values: strings, references, arrays and dictionaries.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

interface IPdfValue {
	void setValue(Object obj);
}
