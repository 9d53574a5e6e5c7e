/*
 * Maps scan data files and folders under three storage roots to their mirrored cache folders and
 * back, and builds the paths of the files kept in each cache folder. A scan folder maps to a cache
 * root where each path segment gets a "DIR-" prefix. Each scan file gets its own cache folder
 * named "<time>-<name>-<ext>", and the name helpers split that name apart again. The scan-to-cache
 * methods pick the root by testing the home paths, while the cache-to-scan methods test the cache
 * roots and strip "DIR-". getScandataState uses these paths, file existence and CacheProperties to
 * decide whether a cache is deleted, new, stale or current.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import java.io.File;
import java.io.FileFilter;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;

/**
 *  スキャンファイル関連処理Util
 *
 */
public class ScanFileUtil {

    /**
     * スキャンデータ状態定義
     *
     */
    public static enum SCANDATA_STATE {
        /** 新規 */
        NEW,
        /** スキャンデータ更新 */
        UPDATE,
        /** HTMLのみ更新 */
        UPDATE_HTML,
        /** 削除 */
        DELETE,
        /** 変更なし */
        NO_CHANGE };

    /**
     * スキャンデータ名を取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return スキャンデータ名
     */
    public static String getScandataFilenameFromCacheDirectory(File inScandataCacheFile) {
        // Rebuilds the original file name from a cache folder name, so "1234-my-scan-pdf" gives
        // "my-scan.pdf"; the result is the same as getFilenameWithExtentionFromCacheDirectory.
        return
            getFilenameFromCacheDirectory(inScandataCacheFile)
            + "."
            + getExtentionFromCacheDirectory(inScandataCacheFile);
    }

    /**
     * スキャンデータディレクトリ名を取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return スキャンデータディレクトリ名
     */
    public static String getScandataDirectoryNameFromCacheDirectory(
            File inScandataCacheFile) {
        // Takes everything after the first "DIR-", so "DIR-photos" gives "photos"; the name is
        // expected to contain that prefix.
        String name = inScandataCacheFile.getName();
        return inScandataCacheFile.getName().substring(name.indexOf("DIR-") + 4);
    }

    /**
     * サムネイル名を取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return サムネイル名
     */
    private static String getThumbnailFilenameFromCacheDirectory(File inScandataCacheFile) {
        // The thumbnail name is always PNG, whatever the scan's own extension: "1234-my-scan-pdf"
        // gives "my-scan.png".
        return getFilenameFromCacheDirectory(inScandataCacheFile) + ".png";
    }

    /**
     * HTML名を取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return HTML名
     */
    private static String getHtmlFilenameFromCacheDirectory(File inScandataCacheFile) {
        // The HTML and settings text names (below) reuse the decoded base name, giving
        // "my-scan.html" and "my-scan.txt" for the same folder.
        return getFilenameFromCacheDirectory(inScandataCacheFile) + ".html";
    }
    /**
     * 設定情報名を取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return 設定情報名
     */
    private static String getSettingTextFilenameFromCacheDirectory(File inScandataCacheFile) {
        return getFilenameFromCacheDirectory(inScandataCacheFile) + ".txt";
    }

    /**
     * 対応するキャッシュディレクトリを取得
     * @param inScandataDirectory 対応するキャッシュを取得する元となるスキャンデータディレクトリ
     * @return 対応するキャッシュディレクトリ
     */
    public static String getCacheDirectoryDirectoryFromScanDirectory(
            File inScandataDirectory) {
        // 基本パス・親LPP部分決定
        String basePath;
        String parentPath;
        // The root is chosen by prefix in this order: SD card home, then mail-temp home; any other
        // path is treated as under the inner home.
        if (inScandataDirectory.getAbsolutePath().startsWith(PathConstants.DIR_SDCARD_HOME)) {
            basePath = PathConstants.DIR_SDCARD_HOME;
            parentPath = PathConstants.DIR_SCANDATA;
        } else if (inScandataDirectory.getAbsolutePath().startsWith(PathConstants.DIR_MAILTEMP_HOME)) {
            basePath = PathConstants.DIR_MAILTEMP_HOME;
            parentPath = PathConstants.DIR_SCANDATA_MAILTEMP;
        } else {
            basePath = PathConstants.DIR_INNER_HOME;
            parentPath = PathConstants.DIR_SCANDATA_INNER;
        }
        // 基本パス以降の部分を取り出す
        String scandataFilePath = inScandataDirectory.getAbsolutePath().substring(basePath.length());
        // Drops the separator left at the front after cutting off the base path, so split does not
        // produce an empty first segment.
        if (scandataFilePath.startsWith(File.separator)) {
            scandataFilePath = scandataFilePath.substring(1);
        }
        // 各ディレクトリ階層となってる部分をDIRに変換
        String[] scandataDirs =  scandataFilePath.split(File.separator);
        StringBuilder cacheDirPathBuilder = new StringBuilder();
        cacheDirPathBuilder.append(parentPath);
        // If the folder is the base itself, the rest of the path is empty and only the cache root
        // is returned; otherwise <base>/A/B maps to <cache root>/DIR-A/DIR-B.
        if (scandataFilePath.length() > 0) {
            String tmpAppendDirName;
            for (String dirName : scandataDirs) {
                tmpAppendDirName = "DIR-" + dirName;
                // A separator is added only when the builder does not already end with one, so a
                // root constant with or without a trailing separator gives one separator either
                // way.
                if (!cacheDirPathBuilder.toString().endsWith(File.separator)) {
                    cacheDirPathBuilder.append(File.separator);
                }
                cacheDirPathBuilder.append(tmpAppendDirName);
            }
        }
        return cacheDirPathBuilder.toString();
    }
    /**
     * LPP内メインキャッシュフォルダから対応するキャッシュファイルフォルダを取得する
     * @param inScandataFile スキャンデータファイル
     * @return DIRがついたキャッシュフォルダ名
     */
    public static String getCacheFileDirectoryFromScanData(File inScandataFile) {
        // 基本パス・親LPP部分決定
        String basePath;
        String parentPath;
        String scandataFileAbsolutePath;
        // Only the parent folders can be mapped from the path alone; the file's own cache folder
        // has to be found by listing, because its name also carries a time prefix.
        scandataFileAbsolutePath = inScandataFile.getAbsolutePath();
        if (scandataFileAbsolutePath.startsWith(PathConstants.DIR_SDCARD_HOME)) {
            basePath = PathConstants.DIR_SDCARD_HOME;
            parentPath = PathConstants.DIR_SCANDATA;
        } else if (scandataFileAbsolutePath.startsWith(PathConstants.DIR_MAILTEMP_HOME)) {
            basePath = PathConstants.DIR_MAILTEMP_HOME;
            parentPath = PathConstants.DIR_SCANDATA_MAILTEMP;
        } else {
            basePath = PathConstants.DIR_INNER_HOME;
            parentPath = PathConstants.DIR_SCANDATA_INNER;
        }
        // 基本パス以降の部分を取り出す
        String scandataFilePath = scandataFileAbsolutePath.substring(basePath.length());
        if (scandataFilePath.startsWith(File.separator)) {
            scandataFilePath = scandataFilePath.substring(1);
        }
        // 各ディレクトリ階層となってる部分をDIRに変換
        String[] scandataDirs =  scandataFilePath.split(File.separator);
        StringBuilder cacheDirPathBuilder = new StringBuilder();
        cacheDirPathBuilder.append(parentPath);
        String tmpAppendDirName;
        // Stops before the last segment, which is the file name, so only the parent folders get
        // "DIR-".
        for (int i = 0; i < scandataDirs.length - 1; i++) {
            tmpAppendDirName = "DIR-" + scandataDirs[i];
            if (!cacheDirPathBuilder.toString().endsWith(File.separator)) {
                cacheDirPathBuilder.append(File.separator);
            }
            cacheDirPathBuilder.append(tmpAppendDirName);
        }
        File cacheDirPathFile = new File(cacheDirPathBuilder.toString());
        File[] childCacheDirs = cacheDirPathFile.listFiles(
                new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                });
        // listFiles returns null when the mapped folder is missing or unreadable; an empty array
        // lets the method fall through to the empty result.
        if (childCacheDirs == null) {
            childCacheDirs = new File[0];
        }
        // キャッシュディレクトリを走査
        for (File childCacheDir : childCacheDirs) {
            // ディレクトリ名からファイル名を復元する
            String[] splitCacheDirName = childCacheDir.getName().split("\\-", -1);
            // Splitting with limit -1 keeps a trailing empty part, so "1234-README-" yields three
            // parts; names with fewer than three parts are not cache folders and are skipped.
            if (splitCacheDirName.length >= 3) {
                StringBuilder cacheDirNameBuilder = new StringBuilder();
                cacheDirNameBuilder.append(splitCacheDirName[1]);
                // The middle parts are joined again with "-" because the file name itself may
                // contain hyphens, as in "1234-my-scan-pdf" giving "my-scan".
                for (int i = 2; i < splitCacheDirName.length - 1; i++) {
                    cacheDirNameBuilder.append("-");
                    cacheDirNameBuilder.append(splitCacheDirName[i]);
                }
                // An empty last part means the original file had no extension, so no dot is added.
                if (splitCacheDirName[splitCacheDirName.length - 1].length() > 0) {
                    cacheDirNameBuilder.append(".");
                    cacheDirNameBuilder.append(splitCacheDirName[splitCacheDirName.length - 1]);
                }
                // スキャンデータのファイル名を取得
                String encrptedFileName = scandataFilePath.split(File.separator)[scandataFilePath.split(File.separator).length - 1];
                if (encrptedFileName.equals(cacheDirNameBuilder.toString())) {
                    return childCacheDir.getAbsolutePath();
                }
            }
        }
        // An empty string, not null, means no cache folder was found for this file.
        return "";
    }

    /**
     * スキャンデータのディレクトリを取得
     * ※デバイス領域の対応するディレクトリを取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return スキャンデータのファイル
     */
    public static String getScandataDirectorypathFromCacheDirectory(File inScandataCacheFile) {
        // 基本パス・親LPP部分決定
        String basePath;
        String parentPath;
        String cacheFileAbsolutePath;

        cacheFileAbsolutePath = inScandataCacheFile.getAbsolutePath();
        // Reverses the scan-to-cache mapping by testing the cache roots instead: inner first, then
        // mail-temp, with the SD card as the fallback.
        if (cacheFileAbsolutePath.startsWith(PathConstants.DIR_SCANDATA_INNER)) {
            basePath = PathConstants.DIR_INNER_HOME;
            parentPath = PathConstants.DIR_SCANDATA_INNER;
        } else if (cacheFileAbsolutePath.startsWith(PathConstants.DIR_SCANDATA_MAILTEMP)) {
            basePath = PathConstants.DIR_MAILTEMP_HOME;
            parentPath = PathConstants.DIR_SCANDATA_MAILTEMP;
        } else {
            basePath = PathConstants.DIR_SDCARD_HOME;
            parentPath = PathConstants.DIR_SCANDATA;
        }

        // キャッシュルート以降の部分を取り出す
        String cacheFilePath = cacheFileAbsolutePath.substring(parentPath.length());
        if (cacheFilePath.startsWith(File.separator)) {
            cacheFilePath = cacheFilePath.substring(1);
        }

        // Every segment, including the last, loses a leading "DIR-", so <inner cache
        // root>/DIR-A/DIR-B maps back to <inner home>/A/B; segments without the prefix are copied
        // unchanged.
        String[] cacheDirs = cacheFilePath.split(File.separator, -1);
        StringBuilder scandataPathBuilder = new StringBuilder();
        scandataPathBuilder.append(basePath);
        String deleteDirPrefixName;
        for (String dirName : cacheDirs) {
            if (dirName.startsWith("DIR-")) {
                deleteDirPrefixName = dirName.substring(4);
            } else {
                deleteDirPrefixName = dirName;
            }
            if (!scandataPathBuilder.toString().endsWith(File.separator)) {
                scandataPathBuilder.append(File.separator);
            }
            scandataPathBuilder.append(deleteDirPrefixName);
        }
        return scandataPathBuilder.toString();
    }

    /**
     * 旧形式のスキャンデータファイルを取得
     * ※デバイス領域の対応するファイルを取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return スキャンデータのファイル
     */
    private static String getOldTypeScandataFilepathFromCacheDirectory(
            File inScandataCacheFile) {
        // The decoded file name is placed straight under the inner home, ignoring any subfolders
        // in the cache path.
        return PathConstants.DIR_INNER_HOME + File.separator
                + getScandataFilenameFromCacheDirectory(inScandataCacheFile);
    }
    /**
     * スキャンデータファイルを取得
     * ※デバイス領域の対応するファイルを取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return スキャンデータのファイル
     */
    public static String getScandataFilepathFromCacheDirectory(
            File inScandataCacheFile) {
        // 旧形式の一時キャッシュ領域にある場合
        if (inScandataCacheFile.getAbsolutePath().startsWith(PathConstants.DIR_SCANDATA_TEMP)) {
            // This check runs before the root is chosen, so the old temporary area wins even when
            // it lies under another cache root.
            return getOldTypeScandataFilepathFromCacheDirectory(inScandataCacheFile);
        }
        // どのキャッシュフォルダの下に入っているか
        // 以下の3つのパターンあり
        // DIR_INNER_HOME
        // DIR_MAILTEMP_HOME
        // DIR_SDCARD_HOME
        String basePath;
        String parentPath;
        String cacheFileAbsolutePath;
        cacheFileAbsolutePath = inScandataCacheFile.getAbsolutePath();
        if (cacheFileAbsolutePath.startsWith(PathConstants.DIR_SCANDATA_INNER)) {
            basePath = PathConstants.DIR_INNER_HOME;
            parentPath = PathConstants.DIR_SCANDATA_INNER;
        } else if (cacheFileAbsolutePath.startsWith(PathConstants.DIR_SCANDATA_MAILTEMP)) {
            basePath = PathConstants.DIR_MAILTEMP_HOME;
            parentPath = PathConstants.DIR_SCANDATA_MAILTEMP;
        } else {
            basePath = PathConstants.DIR_SDCARD_HOME;
            parentPath = PathConstants.DIR_SCANDATA;
        }
        // キャッシュルート以降の部分を取り出す
        String cacheFilePath = cacheFileAbsolutePath.substring(parentPath.length());
        // 先頭の余計なセパレータを消す
        if (cacheFilePath.startsWith(File.separator)) {
            cacheFilePath = cacheFilePath.substring(1);
        }
        String[] cacheDirs = cacheFilePath.split(File.separator, -1);
        StringBuilder scandataPathBuilder = new StringBuilder();
        //ルートディレクトリ名をパスに追加
        scandataPathBuilder.append(basePath);
        // ディレクトリ数分回す
        // 一番最後はファイル名のため不要
        String deleteDirPrefixName;
        for (int i = 0; i < cacheDirs.length - 1; i++) {
            // キャッシュディレクトリはDIR-から始まるため
            // DIR-を取り除く
            if (cacheDirs[i].startsWith("DIR-")) {
                deleteDirPrefixName = cacheDirs[i].substring(4);
            } else {
                deleteDirPrefixName = cacheDirs[i];
            }
            // 最後のセパレータ無いならセパレータ追加
            if (!scandataPathBuilder.toString().endsWith(File.separator)) {
                scandataPathBuilder.append(File.separator);
            }
            // DIR-を除いたディレクトリ名を追加
            scandataPathBuilder.append(deleteDirPrefixName);
        }
        // 最後にセパレータが無ければ追加
        if (!scandataPathBuilder.toString().endsWith(File.separator)) {
            scandataPathBuilder.append(File.separator);
        }
        // The last segment is the cache folder itself, so the file name comes from decoding it:
        // <sd cache root>/DIR-A/1234-scan-pdf gives <sd home>/A/scan.pdf.
        scandataPathBuilder.append(getScandataFilenameFromCacheDirectory(inScandataCacheFile));
        return scandataPathBuilder.toString();
    }

    /**
     * スキャンデータキャッシュを取得
     * ※キャッシュフォルダにあるスキャンデータキャッシュファイルを取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return キャッシュファイルのパス
     */
    public static String getScandataCacheFilepathFromCacheDirectory(
            File inScandataCacheFile) {
        StringBuilder cacheDirPathBuilder = new StringBuilder();
        // キャッシュのpathに
        // 指定ディレクトリ以下に生成されたキャッシュディレクトを含めて
        // パスを生成する
        cacheDirPathBuilder.append(inScandataCacheFile.getAbsolutePath());
        cacheDirPathBuilder.append(File.separator);
        // The copy of the scan is stored inside its own cache folder under the decoded name, for
        // example <cache folder>/scan.pdf.
        cacheDirPathBuilder.append(getScandataFilenameFromCacheDirectory(inScandataCacheFile));
        return cacheDirPathBuilder.toString();
    }

    /**
     * サムネイル画像を取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return サムネイルのパス
     */
    public static String getThumbnailFilepathFromCacheDirectory(
            File inScandataCacheFile) {
        // The thumbnail sits in a "thumbnail" subfolder, joined with a literal "/" rather than
        // File.separator.
        return inScandataCacheFile.getAbsolutePath() + File.separator
                + "thumbnail/"
                + getThumbnailFilenameFromCacheDirectory(inScandataCacheFile);
    }

    /**
     * HTMLファイルを取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return HTMLファイルのパス
     */
    public static String getHtmlFilepathFromCacheDirectory(
            File inScandataCacheFile) {
        return inScandataCacheFile.getAbsolutePath() + File.separator
                + getHtmlFilenameFromCacheDirectory(inScandataCacheFile);
    }

    /**
     * 設定値テキストを取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return 設定値テキストのパス
     */
    public static String getSettingTextFilepathFromCacheDirectory(
            File inScandataCacheFile) {
        return inScandataCacheFile.getAbsolutePath() + File.separator
                + getSettingTextFilenameFromCacheDirectory(inScandataCacheFile);
    }

    /**
     * 暗号化エラーテキストを取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return 暗号化エラーテキストのパス
     */
    public static String getEncryptErrorTextFilepathFromCacheDirectory(
            File inScandataCacheFile) {
        // The name is fixed and does not depend on the scan file, so a cache folder has at most
        // one such file.
        return inScandataCacheFile.getAbsolutePath() + File.separator 
                + "EncryptError.txt";
    }

    /**
     * キャッシュディレクトリ名より時刻情報を取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return キャッシュディレクトリ名よりの時刻情報
     */
    public static String getTimeNumberFromCacheDirectory(
            File inScandataCacheFile) {
        // Returns the part before the first '-', so "1234-scan-pdf" gives "1234"; a name with no
        // '-' makes substring throw StringIndexOutOfBoundsException.
        String name = inScandataCacheFile.getName();
        return inScandataCacheFile.getName().substring(0, name.indexOf('-'));
    }

    /**
     * キャシュファイル名を取得
     * 拡張子も含む
     * @param inScandataCacheFile キャッシュファイル名
     * @return キャシュファイル名
     */
    public static String getFilenameWithExtentionFromCacheDirectory(
            File inScandataCacheFile) {
        return
                getFilenameFromCacheDirectory(inScandataCacheFile) + "."
                        + getExtentionFromCacheDirectory(inScandataCacheFile);
    }

    /**
     * ファイル名を取得
     * 拡張子は含まれない
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return ファイル名
     */
    public static String getFilenameFromCacheDirectory(
            File inScandataCacheFile) {
        // Takes the text between the first and the last '-', so "1234-my-scan-pdf" gives
        // "my-scan"; with fewer than two hyphens the start index passes the end index and
        // substring throws.
        String name = inScandataCacheFile.getName();
        return inScandataCacheFile.getName().substring(name.indexOf('-') + 1, name.lastIndexOf('-'));
    }

    /**
     * ファイル拡張子を取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return ファイル拡張子
     */
    private static String getExtentionFromCacheDirectory(File inScandataCacheFile) {
        // Everything after the last '-'; this is empty for a file that had no extension.
        String name = inScandataCacheFile.getName();
        return inScandataCacheFile.getName().substring(name.lastIndexOf('-') + 1);
    }

    /**
     * スキャンデータの更新状態を返す
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return スキャンデータの状態を返す
     */
    public static SCANDATA_STATE getScandataState(File inScandataCacheFile) {
        // The checks run in a fixed order and the first one that applies decides the result: a
        // missing scan file outranks a missing HTML file, which outranks a timestamp change.
        SCANDATA_STATE result = SCANDATA_STATE.NO_CHANGE;

        // スキャンデータファイルが存在しない場合は削除とみなす
        File scandataCacheFile = new File(
                getScandataFilepathFromCacheDirectory(inScandataCacheFile));
        // The scan file path is derived from the cache folder, so a cache whose source file was
        // removed reports DELETE.
        if (!scandataCacheFile.exists()) {
            return SCANDATA_STATE.DELETE;
        }

        // HTMLファイルがない場合キャッシュ未生成とみなす
        File htmlFile = new File(getHtmlFilepathFromCacheDirectory(inScandataCacheFile));
        if (!htmlFile.exists()) {
            return SCANDATA_STATE.NEW;
        }

        // スキャンデータファイルが更新されている場合
        if (isUpdateScandata(scandataCacheFile, inScandataCacheFile)) {
            // A timestamp gap above the tolerance in isUpdateScandata means the source changed
            // after the cache was built.
            return SCANDATA_STATE.UPDATE;
        }
        // 2.2.0以降で生成されたキャッシュでなければ
        // HTMLのみ更新とする
        CacheProperties properties = new CacheProperties(inScandataCacheFile.getAbsolutePath());
        // A cache whose properties lack the getV2_2_0CacheCreated flag only needs its HTML
        // rebuilt, not the whole cache.
        if (!properties.getV2_2_0CacheCreated()) {
            return SCANDATA_STATE.UPDATE_HTML;
        }
        return result;
    }

    /**
     * スキャンデータが更新されているか判定
     * @param inScandataFile スキャンデータファイル
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return 記録された更新日時との差が5秒を超える場合true
     */
    public static boolean isUpdateScandata(File inScandataFile, File inScandataCacheFile) {
        // Reads the last-modified time that was recorded in the cache folder's CacheProperties.
        CacheProperties properties = new CacheProperties(inScandataCacheFile.getAbsolutePath());
        long scandataLastModifiedLong = properties.getLastModified();
        // Uses the absolute gap in milliseconds with a 5000 ms tolerance: a file at 10000 and a
        // recorded time of 4000 gives 6000, so the result is true; a gap of exactly 5000 is still
        // false.
        long tmpLong = Math.abs(inScandataFile.lastModified() - scandataLastModifiedLong);
        return (tmpLong > 5000) ;
    }

    /**
     * HEIC変換後のJPEGキャッシュファイルのパスを取得
     * @param inScandataCacheFile スキャンデータキャッシュファイル
     * @return JPEGキャッシュファイルのパス
     */
    public static String getScandataCacheHeicFilepathFromCacheDirectory(File inScandataCacheFile) {
        // JPEG output for a HEIC scan keeps the decoded base name, so "1234-IMG_01-heic" gives
        // <cache folder>/IMG_01.jpeg.
        return
                inScandataCacheFile.getAbsolutePath() + File.separator
                + getFilenameFromCacheDirectory(inScandataCacheFile) + ".jpeg";
    }
}
