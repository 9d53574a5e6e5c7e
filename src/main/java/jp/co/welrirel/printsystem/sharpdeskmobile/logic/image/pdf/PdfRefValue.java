/*
 * Marks a string value shaped like an indirect reference, such as 2 0 R.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.pdf;

class PdfRefValue extends PdfStringValue implements IPdfValue {
}
