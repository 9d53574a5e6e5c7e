/*
 * Abstract base for converters that write the image at path to outPath as JPEG. getScale shrinks
 * the longer side to maxSize, so 4000x3000 with 1024 gives 0.256, and it returns 1 when the image
 * already fits.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

abstract class ConvertMonochrome {
    Common.FILE_TYPE file_type;

    public abstract boolean convertToJpeg(String path, String outPath, int width, int height, final float scale);


    /**
     * <p>clsName: getScale</p>
     * <p>Description: JPGサイズを指定したサイズ以下に変換するためのscaleを取得する</p>
     **/
    public float getScale(int width, int height, float maxSize) {
        float scale = maxSize;

        if (Math.max(width, height) > scale) {
            scale = maxSize / Math.max(width, height);

        } else {
            scale = 1;
        }

        return scale;
    }

    public void setFileType(Common.FILE_TYPE type) {
        // Stored for subclasses; nothing in this class reads it.
        this.file_type = type;
    }


}
