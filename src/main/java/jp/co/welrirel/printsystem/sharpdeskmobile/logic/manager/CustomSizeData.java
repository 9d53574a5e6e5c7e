/*
 * Holds one custom paper size as nine string fields (millimeter width and height, inch width and
 * height, an inch fraction code for each, a unit code, a display name and a storage key) and
 * converts it to and from a single newline-separated string. The string constructor and
 * getCustomSizeData use the same field order, so a string written by getCustomSizeData and read
 * back by the string constructor gives the same values. The no-argument constructor leaves every
 * field at its default, so an empty object can stand for a size with nothing set yet.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.util.Log;

/*
 * カスタムサイズを保持するクラス
 * 選択されている状態のカスタムサイズクラスも兼ねているので、情報空そのものでオブジェクトを作れるようになっています。
 */
public class CustomSizeData {
	
	// ミリを表す定数です。
	private static final String UNIT_MILLIMETER = "0";
	
	
	/**
	 * Every field starts non-null so that an object with no data still returns strings: sizes are
	 * empty, both fraction codes and the unit are "0", and the name and key are a single space.
	 */
	private String horizontalMillimeter 	= "";
	private String verticalMillimeter 		= "";
	private String horizontalInch 			= "";
	private String verticalInch 			= "";
	private String horizontalInchFraction 	= UNIT_MILLIMETER;
	private String verticalInchFraction 	= UNIT_MILLIMETER;
	private String unit 					= UNIT_MILLIMETER;
	private String name 					= " ";
	private String key 						= " ";
	

	public CustomSizeData() {
		// 処理なし.
	}
	
	public CustomSizeData(String data) {
		Log.d("SDM", data);
		char c = '\n';
		// The limit of -1 keeps trailing empty fields, so "210\n297\n\n\n0\n0\n0\nA4\n" still
		// yields nine fields with an empty key rather than eight; fields missing from a shorter
		// string keep their defaults, so "210\n297" sets only the two millimeter fields.
		String[] colData = data.split(Character.toString(c), -1);
		
		if (colData.length > 0) { this.horizontalMillimeter		= colData[0]; }
		if (colData.length > 1) { this.verticalMillimeter		= colData[1]; }
		if (colData.length > 2) { this.horizontalInch			= colData[2]; }
		if (colData.length > 3) { this.verticalInch				= colData[3]; }
		if (colData.length > 4) { this.horizontalInchFraction	= colData[4]; }
		if (colData.length > 5) { this.verticalInchFraction		= colData[5]; }
		if (colData.length > 6) { this.unit						= colData[6]; }
		if (colData.length > 7) { this.name						= colData[7]; }
		if (colData.length > 8) { this.key						= colData[8]; }
	}
	
	public String getCustomSizeData() {
		// Joins the fields in the order the string constructor reads them; no field may contain a
		// newline, or every later field shifts by one when read back.
		String data = this.horizontalMillimeter 				+ String.valueOf('\n') +
					  this.verticalMillimeter 					+ String.valueOf('\n') +
					  this.horizontalInch 						+ String.valueOf('\n') +
					  this.verticalInch 						+ String.valueOf('\n') +
					  this.horizontalInchFraction 				+ String.valueOf('\n') +
					  this.verticalInchFraction 				+ String.valueOf('\n') +
					  this.unit 								+ String.valueOf('\n') +
					  this.name 								+ String.valueOf('\n') +
					  this.key;
		return data;
	}


	/**
	 * 水平方向の長さ（ミリ）を取得します。
	 */
	public String gethorizontalMillimeter() {
		return this.horizontalMillimeter;
	}
	/**
	 * 水平方向の長さ（ミリ）を設定します。
	 */
	public void sethorizontalMillimeter(String _millimetorWidth) {
		this.horizontalMillimeter = _millimetorWidth;
	}

	/**
	 * 垂直方向の長さ（ミリ）を取得します。
	 */
	public String getverticalMillimeter() {
		return this.verticalMillimeter;
	}
	/**
	 * 垂直方向の長さ（ミリ）を設定します。
	 */
	public void setverticalMillimeter(String _millimetorWidth) {
		this.verticalMillimeter = _millimetorWidth;
	}
	
	/**
	 * 水平方向の長さ（インチ）を取得します。
	 */
	public String gethorizontalInch() {
		return horizontalInch;
	}
	/**
	 * 水平方向の長さ（インチ）を設定します。
	 */
	public void sethorizontalInch(String horizontalInch) {
		this.horizontalInch = horizontalInch;
	}

	/**
	 * 垂直方向の長さ（インチ）を取得します。
	 */
	public String getverticalInch() {
		return verticalInch;
	}
	/**
	 * 垂直方向の長さ（インチ）を設定します。
	 */
	public void setverticalInch(String verticalInch) {
		this.verticalInch = verticalInch;
	}
		
	/**
	 * 水平方向の長さの端数（インチ）を取得します。
	 */
	public String gethorizontalInchFraction() {
		return horizontalInchFraction;
	}
	/**
	 * 水平方向の長さの端数（インチ）を設定します。
	 */
	public void sethorizontalInchFraction(String horizontalInchFraction) {
		this.horizontalInchFraction = horizontalInchFraction;
	}

	/**
	 * 垂直方向の長さの端数（インチ）を取得します。
	 */
	public String getverticalInchFraction() {
		return verticalInchFraction;
	}
	/**
	 * 垂直方向の長さの端数（インチ）を設定します。
	 */
	public void setverticalInchFraction(String verticalInchFraction) {
		this.verticalInchFraction = verticalInchFraction;
	}	

	/**
	 * 長さの単位を取得します。
	 */
	public String getunit() {
		return this.unit;
	}
	/**
	 * 長さの単位を設定します。
	 */
	public void setunit(String unit) {
		this.unit = unit;
	}
	
	/**
	 * カスタムサイズ名を取得します。
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * カスタムサイズ名を設定します。
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * SharedPreferencesに格納する際のキーを取得します。
	 */
	public String getkey() {
		return this.key;
	}
	
	/**
	 * SharedPreferencesに格納する際のキーを設定します。格納する際には重複のないキーを設定してください。
	 */
	public void setkey(String key) {
		this.key = key;
	}
}
