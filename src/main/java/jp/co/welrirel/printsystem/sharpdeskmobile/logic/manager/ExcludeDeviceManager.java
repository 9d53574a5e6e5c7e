/*
 * Keeps a list of excluded device identifiers, upper-cased so that lookups ignore case, and stores
 * it in SharedPreferences as one string with each entry followed by a newline. On the first
 * construction, when nothing is stored yet, the list is read line by line from an asset file and
 * saved at once; later constructions parse the stored string instead. add, removeExcludeDevice and
 * initializeExcludeDeviceList each change the in-memory list and then write the whole list back.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 除外デバイスリストを管理するクラスです。
 */
class ExcludeDeviceManager {

	/** SharedPreferenceに除外デバイスIPリストを保存する際に使用するキー. */
	private static final String EXCLUDE_DEVICE_KEY = "excludeDevice";

	/**
	 * 除外デバイスリストファイルのデフォルトPath.<br>
	 * Assetsフォルダ下のPath指定をしてください.<br>
	 * 読み取るリストファイルは改行コードで区切られたファイルです.
	 */
	private static final String DEFAULT_EXCLUDE_DEVICE_LIST_PATH = "ExcludeDeviceList/ExcludeDeviceList.txt";

	/** 除外IPリストの区切り文字. */
	private static final String SEPARATOR = "\n";

	private List<String> excludeList = new ArrayList<String>();
	/**
	 * The context is kept so initializeExcludeDeviceList can read the asset file again after
	 * construction.
	 */
	private final SharedPreferences pref;
	private final Context context;

	/**
	 * コンストラクタです。.
	 *
	 * @param pref
	 *            例外IPアドレスリストを保持しているSharePreferences.
	 * @param context
	 *            実行コンテキスト.
	 */
	public ExcludeDeviceManager(SharedPreferences pref, Context context) {
		this.pref = pref;
		this.context = context;

		String excludeListStr = pref.getString(EXCLUDE_DEVICE_KEY, null);
		if (excludeListStr == null) {
			excludeList = loadExcludeList();
			saveExcludeDeviceList();
		} else {
			excludeList = stringToList(excludeListStr);
		}
		// Sorting happens only here; later additions are appended and a reset keeps the file's
		// order, so getExcludeDeviceList is sorted only until the first change.
		Collections.sort(excludeList);
	}

	/**
	 * Assets内の除外デバイスリストファイルを読み取り、除外デバイスIPリストを取得します。
	 *
	 * @return 除外デバイスIPリスト
	 */
	private List<String> loadExcludeList() {
		List<String> excludeList = new ArrayList<String>();
		BufferedReader reader = null;

		// If the asset cannot be opened the result is empty, and that empty list is what the
		// caller then saves.
		try {
			AssetManager manager = context.getResources().getAssets();
			reader = new BufferedReader(new InputStreamReader(manager
					.open(DEFAULT_EXCLUDE_DEVICE_LIST_PATH)));

			String lineStr = null;
			while ((lineStr = reader.readLine()) != null) {
				excludeList.add(lineStr.toUpperCase());
			}

		} catch (IOException ex) {
			// ignore read exception; return the lines read so far.
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				// ignore file close exception.
			}
		}

		return excludeList;
	}

	/**
	 * 除外デバイスリストを保存します。<br>
	 * セパレータで連結された文字列としてShared Preferenceに保存します. セパレータは\nとします.<br>
	 */
	private void saveExcludeDeviceList() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(EXCLUDE_DEVICE_KEY, listToString(excludeList));
		editor.commit();
	}

	/**
	 * 除外デバイスを追加します。<br>
	 * 変更内容はSahredPreferenceに保存されます。
	 *
	 * @param addDevice
	 *            除外デバイスIP
	 */
	public void add(String addDevice) {
		// Duplicates are not checked, so the same device can appear twice; removeExcludeDevice
		// then removes only the first copy.
		excludeList.add(addDevice.toUpperCase());
		saveExcludeDeviceList();
	}

	/**
	 * リスト型から\n区切りの文字列として返します。
	 *
	 * @param list
	 *            リスト
	 * @return \n区切り文字列
	 */
	private String listToString(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String string : list) {
			sb.append(string);
			sb.append(SEPARATOR);
		}
		return sb.toString();
	}

	/**
	 * \n区切りの文字列を大文字化したリストに変換します。
	 */
	private List<String> stringToList(String str) {
		// String.split without a limit drops trailing empty strings, so the newline after the last
		// entry written by listToString does not add an empty entry.
		String[] strArray = str.split(SEPARATOR);
		List<String> list = new ArrayList<String>();
		for (String string : strArray) {
			list.add(string.toUpperCase());
		}
		return list;
	}

	/**
	 * 除外デバイスIPリストを取得します。
	 *
	 * @return 除外デバイスIP
	 */
	public String[] getExcludeDeviceList() {
		return excludeList.toArray(new String[excludeList.size()]);
	}

	/**
	 * 指定したデバイスが除外デバイスリストに存在するかどうかを取得します。
	 *
	 * @param device
	 *            デバイスIP
	 * @return 存在すれば、true、それ以外は、false.
	 */
	public boolean isExists(String device) {

		for (String excludeItem : excludeList) {
			// Stored entries are already upper-cased, so upper-casing only the argument is enough:
			// "abc" matches a stored "ABC".
			if (device.toUpperCase().equals(excludeItem)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 除外デバイスリストをAssetsのデフォルトリストに戻して保存します.
	 */
	public void initializeExcludeDeviceList() {

		excludeList = loadExcludeList();
		saveExcludeDeviceList();
	}

	/**
	 * 除外デバイスリストからデバイスを削除します.
	 * @param deviceIp 削除するデバイス
	 */
	public void removeExcludeDevice(String deviceIp) {

		excludeList.remove(deviceIp.toUpperCase());
		saveExcludeDeviceList();
	}

	/**
	 * 除外デバイスリストに存在するデバイスかを判定します.
	 * @param deviceIp デバイスのIP
	 * @return true:除外デバイスリストに存在する,false:存在しない
	 */
	public boolean isExcludeDevice(String deviceIp) {

		return excludeList.contains(deviceIp.toUpperCase());
	}
}
