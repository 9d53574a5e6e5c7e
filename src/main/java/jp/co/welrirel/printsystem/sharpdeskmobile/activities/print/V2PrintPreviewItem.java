/*
 * Mutable holder that pairs a preview item's cache directory with its scan file path. The pager
 * fragments read only the cache directory, using the files inside it to choose the preview image
 * and the icon type.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

public class V2PrintPreviewItem {
    /** キャッシュのディレクトリ   */
    private String cacheDirectory;

    /** スキャンファイルパス   */
    private String scandataFilepath;

    /** コンストラクタ   */
    public V2PrintPreviewItem(String cacheDirectory, String scandataFilepath) {
        this.cacheDirectory = cacheDirectory;
        this.scandataFilepath = scandataFilepath;
    }

    /**
     * キャッシュのディレクトリ取得
     * @return cacheDirectory キャッシュのディレクトリ
     */
    public String getCacheDirectory() {
        // Callers build File objects from this string and list its contents, so it is expected to
        // name a folder.
        return cacheDirectory;
    }

    /**
     * キャッシュのディレクトリ設定
     * @param cacheDirectory キャッシュのディレクトリ
     */
    public void setCacheDirectory(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * スキャンファイルパス取得
     * @return  scandataFilepath スキャンファイルパス
     */
    public String getScandataFilepath() {
        return scandataFilepath;
    }

    /**
     * スキャンファイルパス設定
     * @param scandataFilepath スキャンファイルパス
     */
    public void setScandataFilepath(String scandataFilepath) {
        this.scandataFilepath = scandataFilepath;
    }




}
