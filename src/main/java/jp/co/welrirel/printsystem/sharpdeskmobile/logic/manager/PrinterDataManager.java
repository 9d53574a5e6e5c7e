/*
 * Keeps the registered printers in a list loaded from SharedPreferences, where each printer string
 * sits under a 1-based slot key and a count key holds how many slots are in use. add, both update
 * overloads and delete change the stored slots and the in-memory list together, so list position i
 * matches slot i + 1. The query methods build three filtered views from that list: included
 * printers, Wi-Fi Direct printers and excluded printers. Each view can be returned as names,
 * addresses, full-list positions, per-view positions or selection flags. The selection methods
 * find the current print target first from a per-SSID key when automatic MFP selection is on, and
 * then from a global key that may also hold an NFC or Wi-Fi Direct marker value. When that key is
 * empty or names no included printer, they write a region-dependent default back, so reading the
 * selection can change stored preferences.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.manager;

import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * プリンターデータを一元管理するクラス
 *
 */
public class PrinterDataManager {
    // ---------------------------------------------------
    // member
    // ---------------------------------------------------
    // SharedPreferences に保存するキー名
    private static final String PRINTER_KEY = "printer_";
    /**
     * Holds how many slots are in use; slots run from PRINTER_KEY + 1 to PRINTER_KEY + count, so
     * list position i is stored under PRINTER_KEY + (i + 1).
     */
    private static final String PRINTER_CNT_KEY = "printerCount";

    // NFCまたはWi-fiDirectで選択されたプリンタ情報を保存するプリンタ情報キー
    public static final String PRINTOUT_PRINTER_KEY_PRINT_BY_NFC = "PrintByNfc\t";
    /**
     * Marker values written under the selection keys in place of a printer id, meaning NFC or
     * Wi-Fi Direct printing rather than a registered printer; the selection methods recognise them
     * only by equals.
     */
    public static final String PRINTOUT_PRINTER_KEY_PRINT_BY_WIFI_DIRECT = "PrintByWiFiDirect\t";

    // プリンタ情報保持用リスト
    private final ArrayList<PrinterData> printerDataList = new ArrayList<PrinterData>();

    // ---------------------------------------------------
    // constructor
    // ---------------------------------------------------

    /**
     * コンストラクタ
     *
     * @param preferences
     */
    public PrinterDataManager(SharedPreferences preferences) {
        // Any exception from a read or from parsing is swallowed, and the list then keeps only the
        // printers loaded before it, so its size can be smaller than the stored count.
        try {
            // With no count stored the default is 0 and the loop does not run, so a fresh store
            // gives an empty list.
            int count = preferences.getInt(PRINTER_CNT_KEY, 0);
            for (int i = 1; i <= count; i++) {
                // A missing slot yields an empty string, which is still handed to the PrinterData
                // constructor.
                String printerData = preferences.getString(PRINTER_KEY + i,
                        "");

                // プリンタ数分のデータをリストに登録
                this.printerDataList.add(new PrinterData(printerData));
            }
        } catch (Exception e) {
            // 読み込みで例外が起きたらエラーだがクラッシュさせない
        }
    }

    // ---------------------------------------------------
    // method
    // ---------------------------------------------------

    public ArrayList<PrinterData> get() {
        // Returns the field itself, so a caller that changes this list changes the manager's state
        // without anything being written to SharedPreferences.
        return printerDataList;
    }

    /**
     * プリンターを取得する
     *
     * @return ArrayList<PrinterData>
     */
    public ArrayList<PrinterData> getInclude() {
        // Builds a new list on each call, in stored order, of printers that are not excluded, are
        // always on and are not Wi-Fi Direct; a printer that is neither excluded nor always on
        // falls into none of the three views.
        ArrayList<PrinterData> list = new ArrayList<PrinterData>();

        for (int i = 0; i < this.printerDataList.size(); i++) {
            PrinterData data = printerDataList.get(i);
            if (!data.getisExcludeMfp() && data.getIsAlwaysOn()
                    && data.getIsWifiDirect() == false) {
                list.add(data);
            }
        }

        return list;
    }

    /**
     * プリンターを取得する
     *
     * @return ArrayList<PrinterData>
     */
    public ArrayList<PrinterData> getIncludeWiFiDirect() {
        // Same test as getInclude except that it keeps only Wi-Fi Direct printers, so the two
        // views never share an entry.
        ArrayList<PrinterData> list = new ArrayList<PrinterData>();

        for (int i = 0; i < this.printerDataList.size(); i++) {
            PrinterData data = printerDataList.get(i);
            if (!data.getisExcludeMfp() && data.getIsAlwaysOn()
                    && data.getIsWifiDirect() == true) {
                list.add(data);
            }
        }

        return list;
    }

    /**
     * 印刷対象外プリンターを取得する
     *
     * @return ArrayList<PrinterData>
     */
    private ArrayList<PrinterData> getExclude() {
        // Tests the exclude flag alone, so an excluded printer appears here whatever its always-on
        // or Wi-Fi Direct flags are.
        ArrayList<PrinterData> list = new ArrayList<PrinterData>();

        for (int i = 0; i < this.printerDataList.size(); i++) {
            PrinterData data = printerDataList.get(i);
            if (data.getisExcludeMfp()) {
                list.add(data);
            }
        }

        return list;
    }

    /**
     * 印刷対象のプリンター番号を取得する
     *
     * @return int[]
     */
    public int[] getIndexListInclude() {
        // 印刷対象プリンターリスト取得
        ArrayList<PrinterData> list = this.getInclude();

        // The array is sized from getInclude and then filled by repeating the same test over the
        // full list, so the two conditions must stay identical or the array overflows or ends with
        // unfilled zeros. Example: the list [A included, B excluded, C included] gives {0, 2},
        // which are 0-based full-list positions.
        int[] array = new int[list.size()];

        int index = -1;

        for (int i = 0; i < this.printerDataList.size(); i++) {
            PrinterData data = printerDataList.get(i);
            if (!data.getisExcludeMfp() && data.getIsAlwaysOn()
                    && data.getIsWifiDirect() == false) {
                ++index;
                array[index] = i;
            }
        }

        return array;
    }

    /**
     * 印刷対象のプリンター番号を取得する
     *
     * @return int[]
     */
    public int[] getIndexListIncludeWiFiDirect() {
        // 印刷対象プリンターリスト取得
        ArrayList<PrinterData> list = this.getIncludeWiFiDirect();

        // Mirrors getIndexListInclude for the Wi-Fi Direct view; this test must stay equal to the
        // one in getIncludeWiFiDirect that sizes the array.
        int[] array = new int[list.size()];

        int index = -1;

        for (int i = 0; i < this.printerDataList.size(); i++) {
            PrinterData data = printerDataList.get(i);
            if (!data.getisExcludeMfp() && data.getIsAlwaysOn()
                    && data.getIsWifiDirect() == true) {
                ++index;
                array[index] = i;
            }
        }

        return array;
    }

    /**
     * 印刷対象外のプリンター番号を取得する
     *
     * @return int[]
     */
    public int[] getIndexListExclude() {
        // 印刷対象外プリンターリスト取得
        ArrayList<PrinterData> list = this.getExclude();

        // Example: the list [A included, B excluded, C excluded] gives {1, 2}.
        int[] array = new int[list.size()];

        int index = -1;

        for (int i = 0; i < this.printerDataList.size(); i++) {
            PrinterData data = printerDataList.get(i);
            if (data.getisExcludeMfp()) {
                ++index;
                array[index] = i;
            }
        }

        return array;
    }

    /**
     * プリンターデータ数を取得する
     *
     * @return int
     */
    public int countPrinterData() {
        // Counts every loaded printer, including those that appear in none of the filtered views.
        return this.printerDataList.size();
    }

    /**
     * 印刷対象のプリンターデータ数を取得する
     *
     * @return int
     */
    public int countPrinterDataInclude() {
        // Builds the filtered list only to take its size, so each call walks the whole list.
        return this.getInclude().size();
    }

    /**
     * 印刷対象外のプリンターデータ数を取得する
     *
     * @return int
     */
    public int countPrinterDataExclude() {
        return this.getExclude().size();
    }

    /**
     * プリンターデータの名称を順番に配列にして取得する
     *
     * @param preferences
     * @return String[]
     */
    public String[] getNameList(SharedPreferences preferences) {
        String[] strings;

        // The length comes from the stored count, while the loop fills by list position. This
        // needs the list to hold no more entries than the stored count. Any slots past the list
        // size stay null.
        if (preferences.getInt(PRINTER_CNT_KEY, 0) <= 0) {
            strings = new String[0];
        } else {
            strings = new String[preferences.getInt(PRINTER_CNT_KEY, 0)];
        }

        for (int i = 0; i < this.printerDataList.size(); i++) {
            strings[i] = this.printerDataList.get(i).getnameWithoutPrefix();
        }

        return strings;
    }

    /**
     * 印刷対象となるプリンターデータの名称を順番に配列にして取得する
     *
     * @return String[]
     */
    public String[] getNameListInclude() {
        // Follows getInclude order, so position i here pairs with position i of
        // getIpaddressListInclude, getIconListInclude and getPrinterForIndexInclude.
        ArrayList<PrinterData> list = this.getInclude();
        String[] strings = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            strings[i] = list.get(i).getnameWithoutPrefix();
        }

        return strings;
    }

    /**
     * 印刷対象外となるプリンターデータの名称を順番に配列にして取得する
     *
     * @return String[]
     */
    public String[] getNameListExclude() {
        // Follows getExclude order, pairing by position with the other Exclude views.
        ArrayList<PrinterData> list = this.getExclude();
        String[] strings = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            strings[i] = list.get(i).getnameWithoutPrefix();
        }

        return strings;
    }

    /**
     * プリンターデータのIPアドレスを順番に配列にして取得する
     *
     * @param preferences
     * @return String[]
     */
    public String[] getIpaddressList(SharedPreferences preferences) {
        String[] strings;

        // Sized and filled like getNameList, so the same need for the list size not to exceed the
        // stored count applies.
        if (preferences.getInt(PRINTER_CNT_KEY, 0) <= 0) {
            strings = new String[0];
        } else {
            strings = new String[preferences.getInt(PRINTER_CNT_KEY, 0)];
        }

        for (int i = 0; i < this.printerDataList.size(); i++) {
            strings[i] = this.printerDataList.get(i).getipAdd();
        }

        return strings;
    }

    /**
     * 印刷対象となるプリンターデータのIPアドレスを順番に配列にして取得する
     *
     * @return String[]
     */
    public String[] getIpaddressListInclude() {
        ArrayList<PrinterData> list = this.getInclude();

        String[] array = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i).getipAdd();
        }

        return array;
    }

    /**
     * 印刷対象外となるプリンターデータのIPアドレスを順番に配列にして取得する
     *
     * @return String[]
     */
    public String[] getIpaddressListExclude() {
        ArrayList<PrinterData> list = this.getExclude();

        String[] array = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i).getipAdd();
        }

        return array;
    }

    /**
     * プリンタアイコンの表示状態を返す
     *
     * @param preferences
     * @param selectPrinterKey
     * @return boolean[]
     */
    public boolean[] getIconList(SharedPreferences preferences,
            String selectPrinterKey) {
        boolean[] array;

        // Same sizing rule as getNameList.
        if (preferences.getInt(PRINTER_CNT_KEY, 0) <= 0) {
            array = new boolean[0];
        } else {
            array = new boolean[preferences.getInt(PRINTER_CNT_KEY, 0)];
        }
        // selectPrinterKey is passed on as the SSID. getSelectedPrinter may write a default NFC or
        // Wi-Fi Direct selection back to preferences, so building these flags can change stored
        // settings.
        PrinterData selectedPrinter = this.getSelectedPrinter(preferences,
                selectPrinterKey);

        for (int i = 0; i < this.printerDataList.size(); i++) {
            // When the selection is an NFC or Wi-Fi Direct marker or an unknown id, the selected
            // printer is null and every flag is false; otherwise a flag is true where the ids
            // match, and add refuses duplicate ids.
            array[i] = (selectedPrinter != null && selectedPrinter.getId()
                    .equals(this.printerDataList.get(i).getId()));
        }

        return array;
    }

    /**
     * 印刷対象プリンタアイコンの表示状態を返す
     *
     * @param preferences
     * @param selectPrinterKey
     * @return boolean[]
     */
    public boolean[] getIconListInclude(SharedPreferences preferences,
            String selectPrinterKey) {
        ArrayList<PrinterData> list = this.getInclude();

        boolean[] array = new boolean[list.size()];

        PrinterData data;
        // getSelectedPrinter only ever returns a printer taken from the included view, and it has
        // the same side effect on preferences as in getIconList.
        PrinterData selectedPrinter = this.getSelectedPrinter(preferences,
                selectPrinterKey);
        for (int i = 0; i < list.size(); i++) {
            data = list.get(i);
            array[i] = (selectedPrinter != null && selectedPrinter.getId()
                    .equals(data.getId()));
        }

        return array;
    }

    /**
     * 印刷対象外プリンタアイコンの表示状態を返す
     *
     * @param preferences
     * @param selectPrinterKey
     * @return boolean[]
     */
    public boolean[] getIconListExclude(SharedPreferences preferences,
            String selectPrinterKey) {
        ArrayList<PrinterData> list = this.getExclude();

        boolean[] array = new boolean[list.size()];

        PrinterData data;
        // Flags line up with getExclude order; the call can write a default selection to
        // preferences, as in getIconList.
        PrinterData selectedPrinter = this.getSelectedPrinter(preferences,
                selectPrinterKey);
        for (int i = 0; i < list.size(); i++) {
            data = list.get(i);
            array[i] = (selectedPrinter != null && selectedPrinter.getId()
                    .equals(data.getId()));
        }

        return array;
    }

    /**
     * 新しいプリンターデータを追加する
     *
     * @param preferences
     * @param printerData
     *            プリンタデータ
     * @return boolean
     *         true：成功
     */
    public boolean add(SharedPreferences preferences, PrinterData printerData) {
        // A printer whose id is already in the list is refused with false and nothing is written.
        // Otherwise it takes slot count + 1, and the new count is committed before the list grows.
        // Any exception along the way also returns false.
        try {
            // すでに登録されていたら抜ける
            if (-1 != this.getPrinterIndexForKey(printerData.getId())) {
                return false;
            }

            // Example: with a stored count of 3, the printer is written to PRINTER_KEY + 4 and the
            // count becomes 4, which equals the list size after the append when the two were
            // already equal.
            int count = preferences.getInt(PRINTER_CNT_KEY, 0) + 1;
            // 新規のデータを保存
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PRINTER_KEY + count, printerData.getPrinterData());
            editor.putInt(PRINTER_CNT_KEY, count);
            editor.commit();

            // リストに新規データを追加
            this.printerDataList.add(printerData);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * プリンターの順序を更新する
     *
     * @param preferences
     * @param currentIndex
     *            現在の順序
     * @param nextIndex
     *            更新後の順序
     * @return boolean
     *         true：成功
     */
    public boolean update(SharedPreferences preferences, int currentIndex,
            int nextIndex) {
        // インデックスに変化がなければ、成功を返す
        if (currentIndex == nextIndex) {
            return true;
        }

        // Both indices are 1-based preference slots. The stored preferences and printerDataList
        // are reordered alike; the printer count stays as it was.
        try {
            // The loops read from preferences, whose values the editor does not change until
            // commit, so every getString sees the order from before the move and the order of the
            // copies does not matter.
            if (currentIndex > nextIndex) {
                SharedPreferences.Editor editor = preferences.edit();
                // 1つずつ後ろにずらす
                String currentIndexValues = preferences.getString(PRINTER_KEY
                        + currentIndex, "");
                String nextIndexValues;

                // Preferenceにデータを1つずつ格納
                for (int i = nextIndex; i < currentIndex; i++) {
                    // Moving earlier: slots nextIndex through currentIndex - 1 each move one slot
                    // later, then the moved value fills nextIndex. Example: currentIndex 4 and
                    // nextIndex 2 give slot 3 = old 2, slot 4 = old 3 and slot 2 = old 4.
                    nextIndexValues = preferences.getString(PRINTER_KEY
                            + i, "");
                    editor.putString(PRINTER_KEY + (i + 1), nextIndexValues);
                }
                editor.putString(PRINTER_KEY + nextIndex, currentIndexValues);
                editor.commit();

            } else {
                SharedPreferences.Editor editor = preferences.edit();
                // 1つずつ前にずらす
                String currentIndexValues = preferences.getString(PRINTER_KEY
                        + currentIndex, "");
                String nextIndexValues;

                // Preferenceにデータを1つずつ格納
                for (int i = currentIndex; i <= nextIndex; i++) {
                    // Moving later: each slot i from currentIndex to nextIndex takes the value of
                    // slot i + 1. The pass at i == nextIndex reads slot nextIndex + 1, an empty
                    // string when nextIndex is the last slot, but the put on the same key below
                    // replaces it because the later put on one editor wins.
                    nextIndexValues = preferences.getString(PRINTER_KEY
                            + (i + 1), "");
                    editor.putString(PRINTER_KEY + i, nextIndexValues);
                }
                // Example: currentIndex 2 and nextIndex 4 give slot 2 = old 3, slot 3 = old 4 and
                // slot 4 = old 2.
                editor.putString(PRINTER_KEY + nextIndex, currentIndexValues);
                editor.commit();
            }

            // 保存済みの並びに合わせてリストも並べ替える
            PrinterData moved = this.printerDataList.remove(currentIndex - 1);
            // Removing first shifts later entries down by one, so inserting at nextIndex - 1 needs
            // no adjustment. Example: [a, b, c, d, e] with currentIndex 2 and nextIndex 4 becomes
            // [a, c, d, b, e], matching the slot order written above.
            this.printerDataList.add(nextIndex - 1, moved);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * プリンターデータを更新する
     *
     * @param printerData
     *            プリンタデータ
     * @return boolean
     *         true：成功
     */
    public boolean update(SharedPreferences pref, int no,
            PrinterData printerData) {
        // no is the 1-based slot. The list entry is replaced before commit, so an out-of-range no
        // throws from set, the uncommitted editor is dropped and storage stays as it was. The
        // stored count is unchanged, and unlike add there is no duplicate-id check.
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PRINTER_KEY + no, printerData.getPrinterData());

            this.printerDataList.set(no - 1, printerData);
            editor.commit();

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * プリンターデータを削除する
     *
     * @param preferences
     * @param deleteIndex
     *            選択している順
     * @return boolean
     *         true：成功
     */
    public boolean delete(SharedPreferences preferences, int deleteIndex) {
        try {
            // deleteIndex is a 1-based slot. The later slots each move one earlier, then the last
            // slot is removed and the count lowered. Example: count 4 and deleteIndex 2 give slot
            // 2 = old 3, slot 3 = old 4, slot 4 removed and count 3.
            int count = preferences.getInt(PRINTER_CNT_KEY, 0);
            int index = deleteIndex;

            // 前につめていく
            String afterIndexValues;
            SharedPreferences.Editor editor = preferences.edit();
            for (int i = deleteIndex; i < count; i++) {
                afterIndexValues = preferences
                        .getString(PRINTER_KEY + (i + 1), "");
                editor.putString(PRINTER_KEY + (i), afterIndexValues);
                // When the loop runs, index ends at the old count, which is the slot to remove.
                // When deleteIndex equals the count, the loop is skipped and index stays at
                // deleteIndex, which is that same slot.
                index = i + 1;
            }
            count--;

            // 最後を削除
            editor.remove(PRINTER_KEY + (index));
            editor.putInt(PRINTER_CNT_KEY, count);
            editor.commit();

            // Removing list position deleteIndex - 1 after the commit keeps list position i
            // matching slot i + 1.
            this.printerDataList.remove(deleteIndex - 1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * PrinterキーからSharedPreferences内のPrinterKey値を取得する
     *
     * @param PrinterKey
     *            PrinterKeyID
     * @return int
     *         PrinterKeyのSharedPreferences内の設定値
     *         取得失敗時、-1を返す
     */
    public int getPrinterIndexForKey(String PrinterKey) {
        // Returns the 0-based full-list position of the first printer whose id equals PrinterKey,
        // or -1; when the list is not empty, PrinterKey must not be null because equals is called
        // on it.
        int selectedIndex = -1;
        // 印刷プリンターキー値からプリンター配列番号を取得する
        for (int i = 0; i < printerDataList.size(); i++) {
            if (PrinterKey.equals(printerDataList.get(i).getId())) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    /**
     * PrinterキーからSharedPreferences内の印刷対象のPrinterKey値を取得する
     *
     * @param PrinterKey
     *            PrinterKeyID
     * @return int
     *         PrinterKeyのSharedPreferences内の設定値
     *         取得失敗時、-1を返す
     */
    public int getPrinterIndexForKeyInclude(String PrinterKey) {
        // The result is a position within getInclude, not the full list, so it pairs with
        // getPrinterForIndexInclude. A printer that is excluded, not always on or Wi-Fi Direct
        // gives -1.
        int selectedIndex = -1;
        ArrayList<PrinterData> list = this.getInclude();

        // 印刷プリンターキー値からプリンター配列番号を取得する
        for (int i = 0; i < list.size(); i++) {
            if (PrinterKey.equals(list.get(i).getId())) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    /**
     * PrinterキーからSharedPreferences内の印刷対象外のPrinterKey値を取得する
     *
     * @param PrinterKey
     *            PrinterKeyID
     * @return int
     *         PrinterKeyのSharedPreferences内の設定値
     *         取得失敗時、-1を返す
     */
    public int getPrinterIndexForKeyExclude(String PrinterKey) {
        // The result is a position within getExclude, for use with getPrinterForIndexExclude and
        // the other Exclude views.
        int selectedIndex = -1;
        ArrayList<PrinterData> list = this.getExclude();

        // 印刷プリンターキー値からプリンター配列番号を取得する
        for (int i = 0; i < list.size(); i++) {
            if (PrinterKey.equals(list.get(i).getId())) {
                selectedIndex = i;
                break;
            }
        }
        return selectedIndex;
    }

    /**
     * プリンターデータを取得する
     * リストが空の場合は、nullを返す
     *
     * @param index
     *            index
     * @return PrinterData プリンター情報
     */
    public PrinterData getPrinterForIndex(int index) {
        // Only an empty list returns null; for a non-empty list, an out-of-range index throws
        // IndexOutOfBoundsException from ArrayList.get.
        if (printerDataList.size() == 0) {
            return null;
        } else {
            return printerDataList.get(index);
        }
    }

    /**
     * 印刷対象のプリンターデータを取得する
     * リストが空の場合は、nullを返す
     *
     * @param index
     *            index
     * @return PrinterData プリンター情報
     */
    public PrinterData getPrinterForIndexInclude(int index) {
        // Rebuilds the included view on each call; index must be a position in that view, such as
        // one returned by getPrinterIndexForKeyInclude.
        ArrayList<PrinterData> list = this.getInclude();

        if (list.size() == 0) {
            return null;
        } else {
            return list.get(index);
        }
    }

    /**
     * 印刷対象外のプリンターデータを取得する
     * リストが空の場合は、nullを返す
     *
     * @param index
     *            index
     * @return PrinterData プリンター情報
     */
    public PrinterData getPrinterForIndexExclude(int index) {
        ArrayList<PrinterData> list = this.getExclude();

        if (list.size() == 0) {
            return null;
        } else {
            return list.get(index);
        }
    }

    /**
     * 選択されたプリンタがPrintByNFCかを取得する
     *
     * @param preferences
     *            プリファレンス
     * @param SSID
     *            SSID(プリンタとクライアントの接続先)
     * @return true NFC、false WIFI
     */
    public boolean getSelectedPrinterIsPrintByNfc(SharedPreferences preferences,
            String SSID) {
        // システム設定(接続先MFP自動選択設定)を取得
        if (preferences.getBoolean("profile_isMfpAutoSelect",
                false)
                && SSID != null && !SSID.equals("")) {
            // With automatic selection on and a non-empty SSID, the choice saved for this SSID is
            // tried first. The NFC marker gives true and an included printer id gives false.
            // Anything else, including the Wi-Fi Direct marker, falls through to the global key.
            String printOutkey = preferences.getString(
                    "printOutPrinterSsid_"
                            + URLEncoder.encode(SSID), "");

            if (!printOutkey.equals("")) {
                // 接続中MFPがNFCか確認
                if (PRINTOUT_PRINTER_KEY_PRINT_BY_NFC.equals(printOutkey)) {
                    return true;
                } else {
                    // 接続MFPがSharedDeskPrinterList設定済みの場合は印刷対象とする
                    if (getPrinterIndexForKeyInclude(printOutkey) >= 0) {
                        return false;
                    }
                    // 接続MFP未登録の場合は処理を継続する
                }
            }
        }

        // PrintByNfcが設定されているか確認
        String key = preferences.getString("printOutPrinterKey",
                "");

        // For the global key, outside the US region an empty key writes the NFC marker and gives
        // true, as does an id with no included printer. The NFC marker gives true only outside the
        // US region, and the Wi-Fi Direct marker gives false. Every other case, including any key
        // within the US region, gives false without writing.
        if (key.equals("") && Common.isUSRegion() == false) {
            // The write also stores the marker under this SSID when it is non-empty, so with
            // automatic selection on the next call returns true at the SSID step.
            setSelectedPrinterByOverNfc(preferences, SSID);
            return true;
        }

        // キーがPrintByNFCの場合はtrue、そうでなければfalseを返す
        if (PRINTOUT_PRINTER_KEY_PRINT_BY_NFC.equals(key)
                && Common.isUSRegion() == false) {
            return true;
        } else if (PRINTOUT_PRINTER_KEY_PRINT_BY_WIFI_DIRECT.equals(key)) {
            return false;
        } else if (getPrinterIndexForKeyInclude(key) == -1
                && Common.isUSRegion() == false) {
            setSelectedPrinterByOverNfc(preferences, SSID);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 選択されたプリンタがWiFiDirectかを取得する
     *
     * @param preferences
     *            プリファレンス
     * @param SSID
     *            SSID(プリンタとクライアントの接続先)
     * @return true WiFiDirect、false NFC
     */
    public boolean getSelectedPrinterIsPrintByWiFiDirect(
            SharedPreferences preferences, String SSID) {

        // システム設定(接続先MFP自動選択設定)を取得
        if (preferences.getBoolean("profile_isMfpAutoSelect",
                false)
                && SSID != null && !SSID.equals("")) {
            // Same SSID step as getSelectedPrinterIsPrintByNfc, with the Wi-Fi Direct marker as
            // the true case.
            String printOutkey = preferences.getString(
                    "printOutPrinterSsid_"
                            + URLEncoder.encode(SSID), "");

            if (!printOutkey.equals("")) {
                // 接続中MFPがWiFiDirectか確認
                if (PRINTOUT_PRINTER_KEY_PRINT_BY_WIFI_DIRECT.equals(printOutkey)) {
                    return true;
                } else {
                    // 接続MFPがSharedDeskPrinterList設定済みの場合は印刷対象とする
                    if (getPrinterIndexForKeyInclude(printOutkey) >= 0) {
                        return false;
                    }
                    // 接続MFP未登録の場合は処理を継続する
                }
            }
        }

        // PrintByWiFiDirectが設定されているか確認
        String key = preferences.getString(
                "printOutPrinterKey", "");

        // For the global key, within the US region an empty key writes the Wi-Fi Direct marker and
        // gives true. The Wi-Fi Direct marker gives true in any region. The NFC marker and an
        // included printer id give false. Outside the US region, any key that matches no included
        // printer, empty included, writes the NFC marker and gives false.
        if (key.equals("") && Common.isUSRegion()) {
            setSelectedPrinterByOverWiFiDirect(preferences, SSID);

            return true;
        }

        // キーがPrintByWiFiDirectの場合はtrue、そうでなければfalseを返す
        if (PRINTOUT_PRINTER_KEY_PRINT_BY_WIFI_DIRECT.equals(key)) {
            return true;
        } else if (PRINTOUT_PRINTER_KEY_PRINT_BY_NFC.equals(key)) {
            return false;
        } else if (getPrinterIndexForKeyInclude(key) == -1 && Common.isUSRegion()) {
            // An unknown key is replaced with the region default, yet this call still returns
            // false. Within the US region the next call then returns true.
            setSelectedPrinterByOverWiFiDirect(preferences, SSID);
        } else if (getPrinterIndexForKeyInclude(key) == -1) {
            setSelectedPrinterByOverNfc(preferences, SSID);
        }

        return false;
    }

    /**
     * 選択されたプリンタを取得する
     *
     * @param preferences
     *            プリファレンス
     * @param SSID
     *            SSID(プリンタとクライアントの接続先)
     * @return
     */
    public PrinterData getSelectedPrinter(SharedPreferences preferences,
            String SSID) {
        // システム設定(接続先MFP自動選択設定)を取得
        if (preferences.getBoolean("profile_isMfpAutoSelect",
                false)
                && SSID != null && !SSID.equals("")) {
            // With automatic selection on, the NFC marker saved for this SSID gives null and an
            // included printer id gives that printer. The Wi-Fi Direct marker or an unknown id
            // falls through to the global key.
            String printOutkey = preferences.getString(
                    "printOutPrinterSsid_"
                            + URLEncoder.encode(SSID), "");

            if (!printOutkey.equals("")) {
                // 接続中MFPがNFCか確認
                if (PRINTOUT_PRINTER_KEY_PRINT_BY_NFC.equals(printOutkey)) {
                    return null;
                } else {
                    // 接続MFPがSharedDeskPrinterList設定済みの場合は印刷対象とする
                    if (getPrinterIndexForKeyInclude(printOutkey) >= 0) {
                        // The lookup runs twice; the second call gives the same position in the
                        // included view, which getPrinterForIndexInclude then resolves.
                        return getPrinterForIndexInclude(getPrinterIndexForKeyInclude(printOutkey));
                    }
                    // 接続MFP未登録の場合は処理を継続する
                }
            }
        }

        // 印刷機器が未設定の場合は、NFCまたはWiFiDirectを選択した状態で保存
        String key = preferences.getString("printOutPrinterKey",
                "");

        // An empty global key, or the NFC marker within the US region, is replaced with the region
        // default: the NFC marker outside the US and the Wi-Fi Direct marker within it. Each of
        // these cases returns null after the write.
        if (key.equals("") && Common.isUSRegion() == false) {
            setSelectedPrinterByOverNfc(preferences, SSID);
            return null;
        } else if (key.equals("") && Common.isUSRegion() == true) {
            setSelectedPrinterByOverWiFiDirect(preferences, SSID);
            return null;
        } else if (PRINTOUT_PRINTER_KEY_PRINT_BY_NFC.equals(key)
                && Common.isUSRegion() == true) {
            setSelectedPrinterByOverWiFiDirect(preferences, SSID);
            return null;
        }

        // A stored marker means no registered printer is the target, so null is returned. The NFC
        // marker can reach this point only outside the US region.
        if (PRINTOUT_PRINTER_KEY_PRINT_BY_NFC.equals(key)
                || PRINTOUT_PRINTER_KEY_PRINT_BY_WIFI_DIRECT.equals(key)) {
            return null;
        } else {
            // Any other key is looked up in the included view. An id missing there, such as that
            // of a deleted or excluded printer, is replaced with the region default and null is
            // returned.
            int index = getPrinterIndexForKeyInclude(key);
            if (index == -1 && Common.isUSRegion() == false) {
                setSelectedPrinterByOverNfc(preferences, SSID);
                return null;
            } else if (index == -1 && Common.isUSRegion() == true) {
                setSelectedPrinterByOverWiFiDirect(preferences, SSID);
                return null;
            } else {
                // This path and the SSID step are the only ones that return a printer, and both
                // take it from the included view.
                return getPrinterForIndexInclude(index);
            }
        }
    }

    /**
     * 使用するプリンタタイプを保存する
     *
     * @param preferences
     *            プリファレンス
     * @param tagFlg
     *            保存するプリンタ情報キー
     * @param SSID
     *            SSID(プリンタとクライアントの接続先)
     * @return true 設定成功
     */
    public boolean setSelectedPrinter(SharedPreferences preferences,
            String tagFlg,
            String SSID) {
        // Writes the global choice and, for a non-empty SSID, the per-SSID choice in one commit.
        // The SSID is URL-encoded the same way the readers encode it when building the key, and
        // true is returned whatever commit reports.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("printOutPrinterKey", tagFlg);

        if (SSID != null && !SSID.equals("")) {
            editor.putString("printOutPrinterSsid_"
                    + URLEncoder.encode(SSID), tagFlg);
        }
        editor.commit();

        return true;
    }

    /**
     * NFCを選択して保存する
     *
     * @param preferences
     *            プリファレンス
     * @param SSID
     *            SSID(プリンタとクライアントの接続先)
     * @return true 設定成功
     */
    public boolean setSelectedPrinterByOverNfc(SharedPreferences preferences,
            String SSID) {
        // Stores the NFC marker as both the global choice and the choice for this SSID.
        return this.setSelectedPrinter(preferences, PRINTOUT_PRINTER_KEY_PRINT_BY_NFC, SSID);
    }

    /**
     * Wi-FiDirectを選択して保存する
     *
     * @param preferences
     *            プリファレンス
     * @param SSID
     *            SSID(プリンタとクライアントの接続先)
     * @return true 設定成功
     */
    public boolean setSelectedPrinterByOverWiFiDirect(
            SharedPreferences preferences, String SSID) {
        // Stores the Wi-Fi Direct marker as both the global choice and the choice for this SSID.
        return this.setSelectedPrinter(preferences, PRINTOUT_PRINTER_KEY_PRINT_BY_WIFI_DIRECT, SSID);
    }
}
