/*
 * Holds one eagerly created instance whose map of search settings, keyed by string, keeps
 * insertion order. The getter returns the map itself, so callers read and modify it directly, with
 * no synchronization.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ファイル検索内容を保持するクラス
 *
 */
public class FileSearchSession {
	private static final FileSearchSession instance = new FileSearchSession();

	/**
	 * コンストラクタ<br>
	 * 外部生成不可
	 */
	private FileSearchSession() {}
	/**
	 * 保持するインスタンス取得
	 * @return 保持するインスタンス
	 */
	public static FileSearchSession getInstance() {
		return instance;
	}

	private final Map<String, FileSearchSessionData> fileSearchSessionDataMap = new LinkedHashMap<String, FileSearchSessionData>();
	
	public  Map<String, FileSearchSessionData> getFileSearchSessionDataMap() {return fileSearchSessionDataMap;}
}
