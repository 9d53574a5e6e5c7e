/*
 * Converts an uncompressed 1-bit image file into Modified Huffman (G3) run-length codes and writes
 * the packed result to another file. convertG3 drives the pipeline: it stores the row width, reads
 * the input bytes, expands them into a string of '0'/'1' characters, encodes that string row by
 * row, then packs the code string back into bytes. The run encoders look up whiteMap and blackMap,
 * which the constructor fills first, and use whiteNum/blackNum to tell which character is white,
 * so the TIFF or BMP choice must be made at construction. A converter keeps width between calls,
 * so each call overwrites the previous width.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * Each instance is bound to one pixel convention at construction, and convertG3 is its only entry
 * point.
 */
class ConvertNocompToG3 {
	
	/**
	 * Pixels per row, set by convertG3 before toG3Str reads it; toG3Str ends a row each time its
	 * pixel counter reaches this value.
	 */
	private int width = 0;

	/**
	 * 行の最後を表す文字列
	 */
	private final static String EOL = "000000000001";

	/**
	 * 白のコードテーブル
	 * Integer: ランレングス
	 * String: ランレングスに対応するＧ３圧縮した値
	 */
	private Map<Integer, String> whiteMap;

	/**
	 * 黒のコードテーブル
	 * Integer: ランレングス
	 * String: ランレングスに対応するＧ３圧縮した値
	 */
	private Map<Integer, String> blackMap;


	/**
	 * コンストラクタ
	 */
	public ConvertNocompToG3(Common.FILE_TYPE type) {

		// The code tables must exist before any encoding, so they are built first.
		setMap();
		
		// Only TIFF treats '0' as white; every other file type takes the BMP convention, where '1'
		// is white.
		if (type == Common.FILE_TYPE.TIFF) {
			// TIFF場合
			whiteNum = '0';
			blackNum = '1';
		} else {
			// BMP場合
			whiteNum = '1';
			blackNum = '0';
		}
	}
	
	/**
	 * MH圧縮を行う
	 * @param filepath 読み込むファイルパス
	 * @param writefile 書き込むファイルパス
	 * @param width １行あたりのピクセル数
	 * @return 成功した場合true
	 * @throws IOException
	 */
	public boolean convertG3(String filepath, String writefile, int width) throws IOException {
	    // Stored in the field because toG3Str takes only the data string and reads the row length
	    // from here.
	    this.width = width;
	    byte[] buffer;
		try {
			buffer = readFileToByte(filepath);
		} catch (IOException e) {
			// The error is logged and then rethrown, so the caller still sees the failure and no
			// output file is written.
			System.out.println("IOException=" + e.getMessage());
			throw e;
		}
		
		// バイト列を2進数の文字列に変換
		String data = toBinaryString(buffer);
		
		
		// The code string is built first and packed afterwards, so the whole encoded image is held
		// in memory as characters, one per bit.
		byte[] writeData = toG3ByteArray(toG3Str(data));
		
		writeFileFromByteArray(writefile, writeData);
		
		// Returns true whenever it is reached; every failure surfaces as an IOException instead of
		// a false result.
		return true;
	}

	/**
	 * G3圧縮後の文字列をbyte配列に変換
	 * @param data G3圧縮後の文字列
	 * @return
	 */
	private byte[] toG3ByteArray(String data) {
		// getBytes turns each '0'/'1' character into one byte, and the loop below cuts these into
		// groups of eight.
		byte[] tmp = data.getBytes();
		List<String> array = new ArrayList<String>();
		byte[] binaryByte = new byte[8];
		int pos = 0;
		for(int i=0; i<tmp.length; i++) {
			// Every eighth character flushes the finished group and starts a new one. After a full
			// group pos is 8, not 0, so the check after the loop also keeps an exact final group.
			if( i%8 == 0 && i != 0 ) {
				array.add(new String(binaryByte));
				binaryByte = new byte[8];
				binaryByte[0] = tmp[i];
				pos = 1;
			} else {
				binaryByte[pos] = tmp[i];
				pos++;
			}
		}
		if(pos != 0) {
			array.add(new String(binaryByte));
		}
		
		byte[] ret = new byte[array.size()];
		for(int i=0; i < array.size(); i++) {
			// A short last group has unused zero-filled slots, which trim removes. The missing
			// bits are then padded with '0' on the right, so the leftover code bits stay at the
			// high end of the last byte. For example, an empty input gives only the 12-character
			// end-of-line string: "00000000" becomes 0 and "0001" becomes "00010000", which is 16.
			String aByte = array.get(i).trim();
			int length = aByte.length();
			for(int j=0; j<(8-length); j++) {
				aByte += "0";
			}
			// An 8-digit string parses to 0–255, and the byte cast wraps values above 127, so
			// "11111111" becomes -1.
			ret[i] = (byte)Integer.parseInt(aByte.trim(),2);
		}
		return ret;
	}
	
	/**
	 * G3圧縮を行う
	 * @param data 非圧縮のビットデータ
	 * @return G3圧縮後の文字列
	 */
	private String toG3Str(String data) {

		// 初期化
		int length = data.length();
		String now = "";
		int whiteBit = 0;
		int blackBit = 0;
		int count = 0;
		boolean first = true;
		// Local copies of the color characters; any character that is not whiteNum is counted as
		// black.
		char whiteNum = this.whiteNum;
		char blackNum = this.blackNum;
		StringBuilder ret = new StringBuilder();
		// The code string always opens with an end-of-line code, so even empty input yields a
		// non-empty result.
		ret.append(EOL);

		// 非圧縮のビットデータからG3圧縮する
		for ( int i = 0; i < length; i++ ) {

			now = String.valueOf(data.charAt(i));

			// 行の始めが黒の場合
			if ( first == true && String.valueOf(blackNum).equals(now) ) {
				// Each row's code must begin with a white run, so a row that starts with black
				// gets a zero-length white code. The i-- makes the loop read the same pixel again
				// with first false, so it is then counted as black. For example, with width 4,
				// TIFF and data "1100", the output is EOL, white(0), black(2), white(2).
				ret.append(getWhiteG3(0));
				i--;
				first = false;
			} else {

				// Counts pixels in the current row, whatever their color.
				count++;

				//　白
				if( String.valueOf(whiteNum).equals(now)) {

					if ( blackBit > 0 ) {
						//　黒のG3圧縮後の文字列を追記
						ret.append(getBlackG3(blackBit));
						blackBit = 0;
					}
					whiteBit++;

				} else {
					//　黒

					if ( whiteBit > 0 ) {
						// 白のG3圧縮後の文字列を追記
						ret.append(getWhiteG3(whiteBit));
						whiteBit = 0;
					}

					blackBit++;
				}
				first = false;

				// At the end of a row the pending run is written out. Only one of the two counters
				// can be non-zero, because a color change resets the other, and the last pixel
				// always adds to one of them. That makes first true again for the next row.
				if ( count == width ) {

					if ( whiteBit != 0 ) {
						// 白のG3圧縮後の文字列を追記
						ret.append(getWhiteG3(whiteBit));
						whiteBit = 0;
						first = true;
					}
					if ( blackBit != 0 ) {
						// 黒のG3圧縮後の文字列を追記
						ret.append(getBlackG3(blackBit));
						blackBit = 0;
						first = true;
					}
					count = 0;
					// An end-of-line code goes only between rows, so none follows the last row.
					if ( i+1 < length) {
						// 次の行の始まりだったら、行を表す文字列を追記する。
						ret.append(EOL);
					}
				}
			}
		}

		// Writes the run left over when the data length is not a multiple of width and the last
		// row ends early.
		if ( blackBit > 0 ) {
			// 黒のG3圧縮後の文字列を追記
			ret.append(getBlackG3(blackBit));
			blackBit = 0;
		}

		if ( whiteBit > 0 ) {
			// 白のG3圧縮後の文字列を追記
			ret.append(getWhiteG3(whiteBit));
			whiteBit = 0;
		}
		return ret.toString();
	}

	/**
	 * Byte列から、2進数に変換する
	 * @param b readFileToByte()の返り値
	 * @return Byte列を組み変えた2進数
	 */
	private String toBinaryString(byte[] b) {

		StringBuilder sbData = new StringBuilder();
		for(byte aByte: b) {
			String tmp = Integer.toBinaryString(0xff & aByte);
			int length = tmp.length();
			for(int i=0; i<(8-length); i++) {
				tmp = "0" + tmp;
			}
			sbData.append(tmp);
		}
		
		return sbData.toString();
	}


	/**
	 * 白のG３圧縮後のコードを取得する
	 * @param bit
	 * @return bitに対応するG３圧縮後の文字列
	 */
	private String getWhiteG3(int bit) {

		StringBuilder ret = new StringBuilder();
		StringBuilder reted = new StringBuilder();

		// 1728 is the largest make-up code. Longer runs begin with one 1728 make-up code per
		// 1728 pixels and go on with the codes of the rest, so the run stays one run. For example,
		// 2000 becomes 1728, then 256 and 16.
		if ( bit > 1728 ) {
			// bitが1728より大きい場合、分割
			int a = bit/1728;
			// After the 1728 codes the remainder can be 0, which falls into the bit < 64 branch
			// and adds the zero-length terminating code. For example, 3456 gives two 1728 codes
			// and then the code for 0.
			bit = bit%1728;
			for ( int i=0; i < a; i++ ) {
				// 1728分をG3圧縮
				ret.append(whiteMap.get(1728));
			}
		}

		// A run of exactly 64 takes the makeup code 64 and then the terminating code for 0,
		// because every makeup code must be closed by a terminating code.
		if ( bit == 64 ) {
			// G3圧縮
			ret.append(whiteMap.get(bit));
			// 0分のG3圧縮を追記
			ret.append(whiteMap.get(0));
			reted.append(ret.toString());
		} else if ( bit < 64 ) {
			// G3圧縮
			ret.append(whiteMap.get(bit));
			reted.append(ret.toString());
		} else {
			// divide is the largest multiple of 64 not above bit and is looked up as a makeup
			// code; frise is the rest and is looked up as a terminating code. For example, 200
			// becomes 192 and then 8.
			int divide = (bit/64) * 64;
			int frise = bit%64;
			if( frise == 0 ){
				// makeup code.
				// divideをG3圧縮
				ret.append(whiteMap.get(divide));
				// 0分のG3圧縮を追記
				ret.append(whiteMap.get(0));
				reted.append(ret.toString());
			} else {
				// makeup code.
				// divideをG3圧縮
				ret.append(whiteMap.get(divide));
				// friseをG3圧縮
				ret.append(whiteMap.get(frise));
				reted.append(ret.toString());
			}
		}

		return reted.toString();
	}

	/**
	 * 黒のG３圧縮後のコードを取得する
	 * @param bit
	 * @return bitに対応するG３圧縮後の文字列
	 */
	private String getBlackG3(int bit) {

		StringBuilder ret = new StringBuilder();
		StringBuilder reted = new StringBuilder();

		// Long black runs are split the same way as white ones. For example, 1800 becomes 1728,
		// then 64 and 8.
		if ( bit > 1728 ) {
			// bitが1728より大きい場合、分割
			int a = bit/1728;
			bit = bit % 1728;
			for ( int i=0; i < a; i++ ) {
				// 1728分をG3圧縮
				ret.append(blackMap.get(1728));
			}
		}

		if ( bit == 64 ) {
			// G3圧縮
			ret.append(blackMap.get(bit));
			// 0分のG3圧縮を追記
			ret.append(blackMap.get(0));
			reted.append(ret.toString());
		} else if ( bit < 64 ) {
			// G3圧縮
			ret.append(blackMap.get(bit));
			reted.append(ret.toString());
		} else {
			// For example, 130 becomes makeup 128 and then terminating 2. A remainder of zero adds
			// the terminating code for 0 instead.
			int divide = (bit/64) * 64;
			int frise = bit%64;
			if( frise == 0 ){
				// makeup code.
				// divideをG3圧縮
				ret.append(blackMap.get(divide));
				// 0分のG3圧縮を追記
				ret.append(blackMap.get(0));
				reted.append(ret.toString());
			} else {
				// makeup code.
				// divideをG3圧縮
				ret.append(blackMap.get(divide));
				// friseをG3圧縮
				ret.append(blackMap.get(frise));
				reted.append(ret.toString());
			}
		}

		return reted.toString();
	}

	/**
	 * G3圧縮のマップを生成する
	 */
	private void setMap() {

		// Keys 0–63 hold the terminating codes and multiples of 64 up to 1728 hold the makeup
		// codes. These cover every key getWhiteG3 can look up once runs above 1728 are split.
		whiteMap = new HashMap<Integer, String>();

		// 0-63，w_terminator
		whiteMap.put(0, "00110101");
		whiteMap.put(1, "000111");
		whiteMap.put(2, "0111");
		whiteMap.put(3, "1000");
		whiteMap.put(4, "1011");
		whiteMap.put(5, "1100");
		whiteMap.put(6, "1110");
		whiteMap.put(7, "1111");
		whiteMap.put(8, "10011");
		whiteMap.put(9, "10100");
		whiteMap.put(10, "00111");
		whiteMap.put(11, "01000");
		whiteMap.put(12, "001000");
		whiteMap.put(13, "000011");
		whiteMap.put(14, "110100");
		whiteMap.put(15, "110101");
		whiteMap.put(16, "101010");
		whiteMap.put(17, "101011");
		whiteMap.put(18, "0100111");
		whiteMap.put(19, "0001100");
		whiteMap.put(20, "0001000");
		whiteMap.put(21, "0010111");
		whiteMap.put(22, "0000011");
		whiteMap.put(23, "0000100");
		whiteMap.put(24, "0101000");
		whiteMap.put(25, "0101011");
		whiteMap.put(26, "0010011");
		whiteMap.put(27, "0100100");
		whiteMap.put(28, "0011000");
		whiteMap.put(29, "00000010");
		whiteMap.put(30, "00000011");
		whiteMap.put(31, "00011010");
		whiteMap.put(32, "00011011");
		whiteMap.put(33, "00010010");
		whiteMap.put(34, "00010011");
		whiteMap.put(35, "00010100");
		whiteMap.put(36, "00010101");
		whiteMap.put(37, "00010110");
		whiteMap.put(38, "00010111");
		whiteMap.put(39, "00101000");
		whiteMap.put(40, "00101001");
		whiteMap.put(41, "00101010");
		whiteMap.put(42, "00101011");
		whiteMap.put(43, "00101100");
		whiteMap.put(44, "00101101");
		whiteMap.put(45, "00000100");
		whiteMap.put(46, "00000101");
		whiteMap.put(47, "00001010");
		whiteMap.put(48, "00001011");
		whiteMap.put(49, "01010010");
		whiteMap.put(50, "01010011");
		whiteMap.put(51, "01010100");
		whiteMap.put(52, "01010101");
		whiteMap.put(53, "00100100");
		whiteMap.put(54, "00100101");
		whiteMap.put(55, "01011000");
		whiteMap.put(56, "01011001");
		whiteMap.put(57, "01011010");
		whiteMap.put(58, "01011011");
		whiteMap.put(59, "01001010");
		whiteMap.put(60, "01001011");
		whiteMap.put(61, "00110010");
		whiteMap.put(62, "00110011");
		whiteMap.put(63, "00110100");

		// 64-1728，w_makeup
		whiteMap.put(64, "11011");
		whiteMap.put(128, "10010");
		whiteMap.put(192, "010111");
		whiteMap.put(256, "0110111");
		whiteMap.put(320, "00110110");
		whiteMap.put(384, "00110111");
		whiteMap.put(448, "01100100");
		whiteMap.put(512, "01100101");
		whiteMap.put(576, "01101000");
		whiteMap.put(640, "01100111");
		whiteMap.put(704, "011001100");
		whiteMap.put(768, "011001101");
		whiteMap.put(832, "011010010");
		whiteMap.put(896, "011010011");
		whiteMap.put(960, "011010100");
		whiteMap.put(1024, "011010101");
		whiteMap.put(1088, "011010110");
		whiteMap.put(1152, "011010111");
		whiteMap.put(1216, "011011000");
		whiteMap.put(1280, "011011001");
		whiteMap.put(1344, "011011010");
		whiteMap.put(1408, "011011011");
		whiteMap.put(1472, "010011000");
		whiteMap.put(1536, "010011001");
		whiteMap.put(1600, "010011010");
		whiteMap.put(1664, "011000");
		whiteMap.put(1728, "010011011");

		// Same key layout as whiteMap, used by getBlackG3.
		blackMap = new HashMap<Integer, String>();

		// 0-63，b_terminator
		blackMap.put(0,"0000110111");
		blackMap.put(1,"010");
		blackMap.put(2,"11");
		blackMap.put(3,"10");
		blackMap.put(4,"011");
		blackMap.put(5,"0011");
		blackMap.put(6,"0010");
		blackMap.put(7,"00011");
		blackMap.put(8,"000101");
		blackMap.put(9,"000100");
		blackMap.put(10,"0000100");
		blackMap.put(11,"0000101");
		blackMap.put(12,"0000111");
		blackMap.put(13,"00000100");
		blackMap.put(14,"00000111");
		blackMap.put(15,"000011000");
		blackMap.put(16,"0000010111");
		blackMap.put(17,"0000011000");
		blackMap.put(18,"0000001000");
		blackMap.put(19,"00001100111");
		blackMap.put(20,"00001101000");
		blackMap.put(21,"00001101100");
		blackMap.put(22,"00000110111");
		blackMap.put(23,"00000101000");
		blackMap.put(24,"00000010111");
		blackMap.put(25,"00000011000");
		blackMap.put(26,"000011001010");
		blackMap.put(27,"000011001011");
		blackMap.put(28,"000011001100");
		blackMap.put(29,"000011001101");
		blackMap.put(30,"000001101000");
		blackMap.put(31,"000001101001");
		blackMap.put(32,"000001101010");
		blackMap.put(33,"000001101011");
		blackMap.put(34,"000011010010");
		blackMap.put(35,"000011010011");
		blackMap.put(36,"000011010100");
		blackMap.put(37,"000011010101");
		blackMap.put(38,"000011010110");
		blackMap.put(39,"000011010111");
		blackMap.put(40,"000001101100");
		blackMap.put(41,"000001101101");
		blackMap.put(42,"000011011010");
		blackMap.put(43,"000011011011");
		blackMap.put(44,"000001010100");
		blackMap.put(45,"000001010101");
		blackMap.put(46,"000001010110");
		blackMap.put(47,"000001010111");
		blackMap.put(48,"000001100100");
		blackMap.put(49,"000001100101");
		blackMap.put(50,"000001010010");
		blackMap.put(51,"000001010011");
		blackMap.put(52,"000000100100");
		blackMap.put(53,"000000110111");
		blackMap.put(54,"000000111000");
		blackMap.put(55,"000000100111");
		blackMap.put(56,"000000101000");
		blackMap.put(57,"000001011000");
		blackMap.put(58,"000001011001");
		blackMap.put(59,"000000101011");
		blackMap.put(60,"000000101100");
		blackMap.put(61,"000001011010");
		blackMap.put(62,"000001100110");
		blackMap.put(63,"000001100111");

		// 64-1728，b_makeup
		blackMap.put(64,"0000001111");
		blackMap.put(128,"000011001000");
		blackMap.put(192,"000011001001");
		blackMap.put(256,"000001011011");
		blackMap.put(320,"000000110011");
		blackMap.put(384,"000000110100");
		blackMap.put(448,"000000110101");
		blackMap.put(512,"0000001101100");
		blackMap.put(576,"0000001101101");
		blackMap.put(640,"0000001001010");
		blackMap.put(704,"0000001001011");
		blackMap.put(768,"0000001001100");
		blackMap.put(832,"0000001001101");
		blackMap.put(896,"0000001110010");
		blackMap.put(960,"0000001110011");
		blackMap.put(1024,"0000001110100");
		blackMap.put(1088,"0000001110101");
		blackMap.put(1152,"0000001110110");
		blackMap.put(1216,"0000001110111");
		blackMap.put(1280,"0000001010010");
		blackMap.put(1344,"0000001010011");
		blackMap.put(1408,"0000001010100");
		blackMap.put(1472,"0000001010101");
		blackMap.put(1536,"0000001011010");
		blackMap.put(1600,"0000001011011");
		blackMap.put(1664,"0000001100100");
		blackMap.put(1728,"0000001100101");

	}

	/**
	 * 指定されたPathのファイルを読み込む
	 * @param filepath ファイルパス
	 * @return ファイルを読み込んだデータ
	 * @throws IOException
	 */
	private byte[] readFileToByte(String filepath) throws IOException{

		// The file is read one byte at a time into this buffer; the loop ends when read returns -1
		// at the end of the file.
		byte[] tempbytes = new byte[1];

		// fileread
		FileInputStream input = new FileInputStream(filepath);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while (input.read(tempbytes) > 0){
			bos.write(tempbytes);
		}

		bos.close();
		input.close();

		return bos.toByteArray();
	}
	
	/**
	 * 指定されたPathにbyte配列からデータをファイルに書き込む
	 * @param filepath ファイルパス
	 * @param data ファイルに書き込むデータ
	 * @throws IOException
	 */
	private void writeFileFromByteArray(String filepath, byte[] data) throws IOException{

		// filewrite
		FileOutputStream output = new FileOutputStream(filepath);
		// The finally block closes the stream whether or not the write succeeds.
		try{
			output.write(data);
		}
		catch(IOException e){
			// The trace is printed and the exception rethrown, so convertG3 passes it on to its
			// caller.
			e.printStackTrace();
			throw e;
		} finally {
			output.close();
		}
	}
	/**
	 * キャメラ側のデータにおいて白はどんな数値だったか<br>
	 * BMPの場合：１が白<br>
	 * TIFFの場合：０が白<br>
	 */
	private final char whiteNum;
	/**
	 * キャメラ側のデータにおいて黒はどんな数値だったか<br>
	 * BMPの場合：０が黒<br>
	 * TIFFの場合：１が黒<br>
	 */
	private final char blackNum;

}
