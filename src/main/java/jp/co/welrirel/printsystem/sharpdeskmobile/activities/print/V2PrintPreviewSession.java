/*
 * Keeps one list of preview items per session key in a static HashMap, so the activity, pager and
 * fragments that share a key all see the same list. getInstance creates a session on first lookup,
 * and releaseInstance removes it so a later lookup starts empty. update moves one item to a new
 * index inside the list.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V2PrintPreviewSession {
    /** インスタンス   */
    private static Map<String, V2PrintPreviewSession> instanceMap = new HashMap<>();

    /** 印刷プレビューアイテムリスト   */
    private final List<V2PrintPreviewItem> items = new ArrayList<>();

    /** コンストラクタ   */
    private V2PrintPreviewSession() {
    }

    /**
     * インスタンス生成
     * @param printPreviewSessionKey 印刷プレビューセッションキー
     * @return インスタンス
     */
    public static V2PrintPreviewSession getInstance(String printPreviewSessionKey){
        // Any unknown key, including null since HashMap allows it, gets a fresh empty session, so
        // this never returns null.
        if (!instanceMap.containsKey(printPreviewSessionKey)){
            instanceMap.put(printPreviewSessionKey, new V2PrintPreviewSession());
        }
        return instanceMap.get(printPreviewSessionKey);
    }

    /**
     * インスタンス解放
     * @param printPreviewSessionKey 印刷プレビューセッションキー
     */
    public static void releaseInstance(String printPreviewSessionKey){
        if (instanceMap.containsKey(printPreviewSessionKey)){
            instanceMap.remove(printPreviewSessionKey);
        }
    }

    /**
     * 印刷プレビューアイテムリスト取得
     * @return  items 印刷プレビューアイテムリスト
     */
    public List<V2PrintPreviewItem> getItems() {
        // The live list is returned rather than a copy, so any change a caller makes is seen by
        // every holder of the key.
        return items;
    }

    /**
     * @param from index
     * @param to index
     * */
    public void update(int from, int to){
        if (from == to) return;
        V2PrintPreviewItem item =  items.get(from);

        // Moving forward inserts after the target and then removes the original: [A,B,C,D] with
        // update(1,3) becomes [A,B,C,D,B], then [A,C,D,B]. Moving back inserts first and removes
        // at from+1: update(3,1) gives [A,D,B,C,D], then [A,D,B,C].
        if(from < to){
            items.add(to+1, item);
            items.remove(from);
        } else {
            items.add(to, item);
            items.remove(from+1);
        }
    }
}
