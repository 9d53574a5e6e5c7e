/*
 * Keeps per-cache-directory metadata (a version flag, an encrypted flag and a last-modified time)
 * in an XML properties file inside that directory. The constructor loads the file and then writes
 * every key back through its getter, so keys missing from the file are filled from fallbacks. The
 * encrypted flag comes from whether the encrypt-error text file exists, and the time comes from
 * the first line of the setting text file. save() persists all keys and then deletes those two
 * text files, since their information now lives in the XML.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * キャッシュのプロパティ
 *
 */
public class CacheProperties {
	private static final String FILENAME               = "cache.properties.xml";
	private static final String KEY_V2_2_0CACHECREATED = "V220CacheCreated";
	private static final String KEY_ISENCRYPTED        = "IsEncrypted";
	private static final String KEY_LASTMODIFIED       = "LastModified";

	private final Properties properties = new Properties();
	private File cacheDirectoryFile = null;
	private File saveFile = null;

	/**
	 * 指定のキャッシュディレクトリに対応する設定ファイルを読み込みます。
	 */
	public CacheProperties(String cacheDirectory) {
		cacheDirectoryFile = new File(cacheDirectory);
		saveFile = new File(cacheDirectory, FILENAME);
		if (saveFile.exists()) {
			try {	// XML形式
				// A read failure is ignored, leaving whatever keys were loaded; the defaulting
				// below then fills the rest.
				properties.loadFromXML(new FileInputStream(saveFile));
			} catch (IOException e) {
				// 今のところ error handling なし。
			}
		}
		// 各キーが存在しなかった場合に正しいデフォルト値が設定されるようにします。
		this.setV2_2_0CacheCreated(this.getV2_2_0CacheCreated());
		this.setIsEncrypted(this.getIsEncrypted());
		this.setLastModified(this.getLastModified());
	}

	/**
	 * 現在保持している設定値を XML ファイルに書き込みます。
	 * @return 書き込みが正常に完了した場合は true を、失敗した場合は false を返します。
	 */
	public boolean save() {
		FileOutputStream xmlOutput = null;
		boolean result = false;
		try {
			xmlOutput = new FileOutputStream(saveFile);
			properties.storeToXML(xmlOutput, null);
			xmlOutput.flush();
			xmlOutput.close();
			xmlOutput = null;
			// Runs only after the XML has been written and closed; the stream is nulled so the
			// finally block does not close it a second time.
			Common.execRuntime(new String[] { "chmod", "755", saveFile.getAbsolutePath() });
			
			// 暗号エラーの text(操作認可情報)を削除
			String strFileName = ScanFileUtil.getEncryptErrorTextFilepathFromCacheDirectory(cacheDirectoryFile);
			FileControl.delete(new File(strFileName));
			
			// 設定ファイルを削除
			strFileName = ScanFileUtil.getSettingTextFilepathFromCacheDirectory(cacheDirectoryFile);
			FileControl.delete(new File(strFileName));			

			result = true;
		} catch (IOException e) {
			// 今のところ error handling なし。
		} finally {
			if (xmlOutput != null) {
				try {
					xmlOutput.flush();
					xmlOutput.close();
				} catch (IOException e) {}
			}
		}
		return result;
	}

	/**
	 * Version 2.2.0用に作り変えたキャッシュか否かを取得します。
	 * @return Version 2.2.0 用に作り変えられたキャッシュの場合 true を、それ以外の場合 false を返します。
	 */
	public boolean getV2_2_0CacheCreated() {
		// A missing key reads as false, and parseBoolean treats any text other than a
		// case-insensitive "true" as false.
		return Boolean.parseBoolean(
				properties.getProperty(KEY_V2_2_0CACHECREATED, "false"));
	}
	/**
	 * キャッシュのVersionを設定します。
	 * @param value Version 2.2.0 用に作り変えられたキャッシュの場合 true を、
	 * それ以外の場合 false を指定します。
	 */
	public void setV2_2_0CacheCreated(boolean value) {
		properties.setProperty(KEY_V2_2_0CACHECREATED,
				Boolean.toString(value));
	}

	/**
	 * 暗号化済みキャッシュか否かを取得します。
	 * @return 暗号化済みキャッシュの場合は true を、それ以外の場合は false を
	 * 返します。
	 */
	public boolean getIsEncrypted() {
		String propVal = properties.getProperty(KEY_ISENCRYPTED);
		if (propVal != null) {
			return Boolean.parseBoolean(propVal);
		}
		// キーが存在しない場合はエラー情報（text）の存在有無によって判断する
		String strFileName = ScanFileUtil.getEncryptErrorTextFilepathFromCacheDirectory(cacheDirectoryFile);
		return new File(strFileName).exists();
	}
	/**
	 * 暗号化済みキャッシュか否かを設定します。
	 * @param value 暗号化済みキャッシュの場合は true を、それ以外の場合は false
	 * を指定します。
	 */
	public void setIsEncrypted(boolean value) {
		properties.setProperty(KEY_ISENCRYPTED, Boolean.toString(value));
	}

	/**
	 * キャッシュの最新更新日を取得します。
	 * @return キャッシュの最新更新日
	 */
	public long getLastModified() {
		String propVal = properties.getProperty(KEY_LASTMODIFIED);
		if (propVal != null) {
			return Long.parseLong(propVal);
		}
		// キーが存在しない場合は設定ファイルから読み込む
		String strFileName = ScanFileUtil.getSettingTextFilepathFromCacheDirectory(cacheDirectoryFile);		
		File file = new File(strFileName);
		if (!file.exists()) {
			return 0;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			// readLine returns null for an empty file, and parseLong then throws
			// NumberFormatException, so an empty file yields 0 like a non-numeric one; a first
			// line of 1400000000000 returns that value.
			return Long.parseLong(br.readLine());
		} catch (IOException e) { // 読み込みに失敗した場合は 0 を返す
		} catch (NumberFormatException e) { // 内容が数値でない場合も 0 を返す
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {}
			}
		}
		return 0;
	}
	/**
	 * キャッシュの最新更新日を設定します。
	 * @param value キャッシュの最新更新日を指定します。
	 */
	public void setLastModified(long value) {
		properties.setProperty(KEY_LASTMODIFIED, Long.toString(value));
	}

}
