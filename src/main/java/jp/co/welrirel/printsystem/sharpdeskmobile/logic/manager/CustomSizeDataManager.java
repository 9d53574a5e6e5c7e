/*
 * Keeps the user's custom paper sizes both in memory and in SharedPreferences, where entry n
 * (counting from 1) is stored under "customsize_" + n and the total under "customsizeCount". The
 * constructor loads every stored entry into the list, and add, both update methods and delete
 * change the preferences and the list together so that slot n matches list index n - 1. The name,
 * formatted name and key lists are built from the in-memory list in that order.
 * getCustomSizeIndexForKey and getCustomSizeForIndex use 0-based list indexes, while update and
 * delete take 1-based slot numbers, so a found index needs 1 added before it is passed on.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * CustomSizeDataを管理するクラスです。
 */
public class CustomSizeDataManager {

	// ユーザ設定をSharedPreferenceに格納するときに使用するキーです。
	private static final String CUSTOMSIZE_KEY		= "customsize_";
	private static final String CUSTOMSIZE_CNT_KEY 	= "customsizeCount";	
	
	private final ArrayList<CustomSizeData> customSizeDataList = new ArrayList<CustomSizeData>();

	/**
	 * コンストラクタです。
	 */
	public CustomSizeDataManager(SharedPreferences preferences) {
	
		try {
			// Any exception stops the load and keeps the entries read so far; a missing slot reads
			// as "" and becomes an entry whose first field is empty and whose other fields keep
			// their defaults.
			int cnt = preferences.getInt(CUSTOMSIZE_CNT_KEY, 0);
			for (int n = 1; n <= cnt; n++) {
				String data = preferences.getString(CUSTOMSIZE_KEY + n, "");
				this.customSizeDataList.add(new CustomSizeData(data));
			}
		} catch (Exception e) {
			// ignore
		}
	}
	
	/**
	 * カスタムサイズのリストを取得します。
	 * 
	 * @return カスタムサイズのリスト
	 */
	private ArrayList<CustomSizeData> get(){
		
		return this.customSizeDataList;
	}
	
	/**
	 * カスタムサイズの数分のindexリストを取得します。
	 * 
	 * @return カスタムサイズのindexリスト
	 */
	public int[] getIndexList(){
		
		int[] indexList = new int[this.get().size()];
		
		for(int i=0; i < customSizeDataList.size(); i++){
			indexList[i] = i;
		}
		
		return indexList;
	}
	
	/**
	 * カスタムサイズの件数を取得します。
	 * @return カスタムサイズの件数
	 */
	public int countCustomSizeData(){
		
		return customSizeDataList.size();
		
	}
	
	/**
	 * カスタムサイズの名前リストを取得します。
	 * @param preferences　SharedPreferenceオブジェクト
	 * @return カスタムサイズの名前リスト
	 */
	public String[] getNameList(SharedPreferences preferences){
		
		// The array is sized from the stored count but filled from the list, so the two must have
		// the same length; add and delete change both by one together.
		String[] nameList = preferences.getInt(CUSTOMSIZE_CNT_KEY, 0) <= 0 ? 
				new String[]{}: new String[preferences.getInt(CUSTOMSIZE_CNT_KEY, 0)];
		
		for (int n = 0; n < customSizeDataList.size(); n++) {
			
			nameList[n] = customSizeDataList.get(n).getName();
		}
		
		return nameList;
		
	}
	
	/**
	 * カスタムサイズの名前リストを取得します。
	 * @param preferences　SharedPreferenceオブジェクト
	 * @return カスタムサイズの名前リスト
	 */
	public String[] getFormatNameList(SharedPreferences preferences, Context context){
		
		String[] nameList = preferences.getInt(CUSTOMSIZE_CNT_KEY, 0) <= 0 ? 
				new String[]{}: new String[preferences.getInt(CUSTOMSIZE_CNT_KEY, 0)];
		
		for (int n = 0; n < customSizeDataList.size(); n++) {
			
			CustomSizeData data = customSizeDataList.get(n);
			
			String horizontal;
			String vertical;
			String unit;
			if ("0".equals(data.getunit())) {
				// ミリ
				horizontal 	= data.gethorizontalMillimeter();
				vertical 	= data.getverticalMillimeter();
				unit		= context.getString(R.string.unitgroup_millimeter);
			} else {
				// インチ

				// 端数が0以外の場合は、端数の分数部を付加する。
				horizontal = "0".equals(data.gethorizontalInchFraction()) ? data.gethorizontalInch()
						   : "2".equals(data.gethorizontalInchFraction()) ? String.format("%1$s-1/4", data.gethorizontalInch())
						   : "4".equals(data.gethorizontalInchFraction()) ? String.format("%1$s-1/2", data.gethorizontalInch())
						   : "6".equals(data.gethorizontalInchFraction()) ? String.format("%1$s-3/4", data.gethorizontalInch())
						   : String.format("%1$s-%2$s/8", data.gethorizontalInch(), data.gethorizontalInchFraction());
				vertical = "0".equals(data.getverticalInchFraction()) ? data.getverticalInch()
						 : "2".equals(data.getverticalInchFraction()) ? String.format("%1$s-1/4", data.getverticalInch())
						 : "4".equals(data.getverticalInchFraction()) ? String.format("%1$s-1/2", data.getverticalInch())
						 : "6".equals(data.getverticalInchFraction()) ? String.format("%1$s-3/4", data.getverticalInch())
						 : String.format("%1$s-%2$s/8", data.getverticalInch(), data.getverticalInchFraction());
				unit		= context.getString(R.string.unitgroup_inch);
			}
			
			// For example, name "Card" at 8-1/2 by 11 inches gives "Card(8-1/2 x 11" followed by
			// the inch unit string and ")".
			String nameFormat = "%1$s(%2$s x %3$s%4$s)";
			String name = String.format(nameFormat, data.getName(), horizontal, vertical, unit);
			
			nameList[n] = name;
		}
		
		return nameList;
		
	}
	
	/**
	 * カスタムサイズのSharedreferenceが保持しているkeyを取得します。
	 * @param preferences　SharedPreferenceオブジェクト
	 * @return カスタムサイズのキーリスト
	 */	
	public String[] getKeyList(SharedPreferences preferences){
		
		String[] keyList = preferences.getInt(CUSTOMSIZE_CNT_KEY, 0) <= 0 ? 
				new String[]{}: new String[preferences.getInt(CUSTOMSIZE_CNT_KEY, 0)];
			
		for (int n = 0; n < customSizeDataList.size(); n++) {
			
			keyList[n] = customSizeDataList.get(n).getkey();
		}
			
		return keyList;
		
	}
	
	/**
	 * カスタムサイズの情報を追加します。<br/>
	 * カスタムサイズに設定されたキーが既にリスト内に存在する場合はカスタムサイズの追加は行われません。<br />
	 * @param preferences SharedPreference
	 * @param data CustomSizeData
	 * @return カスタムサイズの情報の更新に成功した場合は true。それ以外は false を返します。
	 */
	public boolean add(SharedPreferences preferences, CustomSizeData data) {
		
		boolean ret = false;
		
		try {
			
			// キーが既に登録されている場合は登録を行わない
			int customSizeIndex = getCustomSizeIndexForKey(data.getkey());
			if ( -1 != customSizeIndex ) {
				return false;
			}
			
			int n = preferences.getInt(CUSTOMSIZE_CNT_KEY, 0);
			n++;
			// カスタマイズサイズ数追加
			SharedPreferences.Editor editor = preferences.edit();
			// The new entry goes to the slot after the last one, and the list append after the
			// commit puts it at list index n - 1.
			editor.putString(CUSTOMSIZE_KEY + n, data.getCustomSizeData());
			editor.putInt(CUSTOMSIZE_CNT_KEY, n);
			editor.commit();
		
			this.customSizeDataList.add(data);
			
			ret = true;
		} catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}

	/**
	 * カスタムサイズを並べ替えます。
	 * 
	 * @param preferences SharedPreference
	 * @param startPosition ムーブ元
	 * @param endPosition ムーブ先
	 * @return カスタムサイズのが並べが替え処理の更新に成功した場合は true。それ以外は false を返します。
	 */
	public boolean update(SharedPreferences preferences, int startPosition, int endPosition) {
		
		boolean ret = true;
		
		// Positions are 1-based slot numbers; equal positions return true without writing
		// anything.
		if(startPosition == endPosition){
			// 変化なし
			return ret;
		}
		
		try {
			
			if(startPosition > endPosition){
				// 上の行へ移動
				SharedPreferences.Editor editor = preferences.edit();
				// ドラッグした項目を退避
				String holdItem = preferences.getString(CUSTOMSIZE_KEY + startPosition, "");
				// Reads come from the committed preferences, not the pending editor, so each slot
				// gets its neighbour's old value: moving 4 to 2 writes slot 3 from old slot 2,
				// slot 4 from old slot 3, then slot 2 from the held old slot 4.
				for(int i = endPosition; i < startPosition; i++){
					// 一つ下の項目を設定していく
					String item = preferences.getString(CUSTOMSIZE_KEY + i, "");
					editor.putString(CUSTOMSIZE_KEY + (i + 1), item);
				}
				
				// 退避していた項目から書き込む
				editor.putString(CUSTOMSIZE_KEY + endPosition, holdItem);
				editor.commit();
				
				
			}else{
				// 下の行へ移動
				SharedPreferences.Editor editor = preferences.edit();
				// ドラッグした項目を退避
				String holdItem = preferences.getString(CUSTOMSIZE_KEY + startPosition, "");
				// Moving down shifts slots start+1 through end+1 up by one, and the write to slot
				// end inside the loop is then overwritten by the held item; for 2 to 4, slot 2
				// gets old 3, slot 3 gets old 4, then slot 4 gets the held old 2.
				for(int i = startPosition; i <= endPosition; i++){
					
					// 一つ上の項目を設定していく
					String item = preferences.getString(CUSTOMSIZE_KEY + (i + 1), "");
					editor.putString(CUSTOMSIZE_KEY + i, item);
					
				}
				
				// 退避していた項目から書き込む
				editor.putString(CUSTOMSIZE_KEY + endPosition, holdItem);
				editor.commit();
								
			}	
			
			// 保存済みの並びに合わせてリストも並べ替える
			CustomSizeData movedItem = this.customSizeDataList.remove(startPosition - 1);
			this.customSizeDataList.add(endPosition - 1, movedItem);
			
		} catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * カスタムサイズの情報を更新します。
	 * 
	 * @param preferences SharedPreference
	 * @param index カスタムサイズのIndex
	 * @param data CustomSizeData
	 * @return カスタムサイズの情報の更新に成功した場合は true。それ以外は false を返します。
	 */
	public boolean update(SharedPreferences preferences, int index, CustomSizeData data) {
		
		// index は SharedPreference 上の番号（1 始まり）で、リスト上では index - 1 に対応する
		boolean ret = false;
		
		try {
		
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(CUSTOMSIZE_KEY + index, data.getCustomSizeData());
			
			
			// Replacing the list entry before the commit means an out-of-range index throws here,
			// so the pending write is never committed and false is returned.
			this.customSizeDataList.set(index - 1, data);
						
			editor.commit();
			
			ret = true;
			
		} catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * カスタムサイズの情報を削除します。
	 * @param customsizeIndex 削除するカスタムサイズのIndex
	 * @return カスタムサイズの情報の削除に成功した場合は true。それ以外は false を返します。
	 */
	public boolean delete(SharedPreferences preferences, int customsizeIndex) {
		
		boolean ret = false;
				
		try {
			
			/*リストから指定されたリストのIndexの情報を削除し、その後のSharedPreferenceのKeyのデータを
			 *一つずらし、ずらし終えた位置のKeyの項目を削除することで、カスタムサイズの削除を行う。
			 */
			int n = preferences.getInt(CUSTOMSIZE_CNT_KEY, 0);
		
			SharedPreferences.Editor editor = preferences.edit();
					
			// カスタムサイズを参照しているSharedPreferenceのデータを採番し直す
			int i;
			// Each slot from the deleted one onward takes the next slot's old value; when
			// customsizeIndex is within 1..n the loop ends with i equal to n, so the
			// now-duplicated last slot is removed. For n = 3, deleting 2 copies slot 3 into slot
			// 2, removes slot 3 and stores a count of 2.
			for (i = customsizeIndex; i < n; i++) {
	
				String data = preferences.getString(CUSTOMSIZE_KEY + (i + 1), "");
				editor.putString(CUSTOMSIZE_KEY + i, data);
			}
			
			n--;
			// SharedPreference上の最後のデータを削除
			editor.remove(CUSTOMSIZE_KEY + i);
			
			// カスタマイズサイズ数更新
			editor.putInt(CUSTOMSIZE_CNT_KEY, n);
			editor.commit();
			
			this.customSizeDataList.remove(customsizeIndex - 1);
							
			ret = true;
			
		} catch (Exception e) {
			ret = false;
		}
				
		return ret;
	}

	/**
	 * 指定されたキーからカスタムサイズのリスト上のインデックスを取得します。<br />
	 * 指定されたキーを持つカスタムサイズが存在しない場合は -1 を返します。
	 * @param key　キー
	 * @return カスタムサイズのリスト上のインデックス
	 */
	public int getCustomSizeIndexForKey(String key) {
		
		for ( int n = 0; n < this.customSizeDataList.size() ; n ++ ) {
			
			// The result is a 0-based list position, one less than the entry's preference slot.
			if ( key.equals(this.customSizeDataList.get(n).getkey()) ) {
				return n;
			}
		}
		
		return -1;
	}

	/**
	 * 指定されたカスタムサイズリスト内のインデックスに対応するカスタムサイズを取得します。
	 * @param customSizeIndex カスタムサイズインデックス
	 * @return CustomSizeData型のカスタムサイズデータ
	 */
	public CustomSizeData getCustomSizeForIndex(int customSizeIndex) {
		
		// An empty list returns null, but any other index outside 0..size-1 throws from the list
		// get.
		if ( this.customSizeDataList.size() == 0 ) return null;
		return this.customSizeDataList.get(customSizeIndex);
		
	}
}
