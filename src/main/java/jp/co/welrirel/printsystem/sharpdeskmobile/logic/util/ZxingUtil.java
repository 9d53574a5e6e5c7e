package jp.co.welrirel.printsystem.sharpdeskmobile.logic.util;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ZxingUtil {
	/**
	 * Reads a QR code from YUV image data.
	 * @param yuv image data
	 * @param dataWidth width of the image data
	 * @param dataHeight height of the image data
	 * @param left left of the area to read
	 * @param top top of the area to read
	 * @param width width of the area to read
	 * @param height height of the area to read
	 * @param reverseHorizontal whether to mirror horizontally
	 * @return the decoded text, or null if none was found
	 */
	public static String readQRCode(byte[] yuv, int dataWidth, int dataHeight, int left, int top,
			int width, int height, boolean reverseHorizontal) {
		try {
			
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource( yuv , dataWidth, dataHeight,
					left, top, width, height, reverseHorizontal);
			BinaryBitmap bitmap = new BinaryBitmap( new HybridBinarizer( source ) );

			QRCodeReader reader = new QRCodeReader();
			
			Result result = reader.decode( bitmap );

			return result.getText();
		} catch (Exception e) {
			return null;
		}
	}
}
