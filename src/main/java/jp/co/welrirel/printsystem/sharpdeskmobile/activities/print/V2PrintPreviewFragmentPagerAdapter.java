/*
 * Supplies a fragment pager with one V2PrintPreviewImageFragment per item in the
 * V2PrintPreviewSession named by the stored key. Both methods look up the session on every call,
 * so the page count follows the live item list. setPrintPreviewSessionKey must be called before
 * the pager asks for pages, because an unknown key maps to a fresh, empty session.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

class V2PrintPreviewFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /** プリントプレビューセッションキー   */
    private String mPrintPreviewSessionKey;

    // コンストラクタ
    public V2PrintPreviewFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * PrintPreviewSessionKey設定
     * @param printPreviewSessionKey PrintPreviewSessionKey
     */
    public void setPrintPreviewSessionKey(String printPreviewSessionKey){
        mPrintPreviewSessionKey = printPreviewSessionKey;
    }

    @Override
    public Fragment getItem(int position) {
        List<V2PrintPreviewItem> v2PrintPreviewItems = V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();

        // Returns null when the session has no items; otherwise a new fragment gets only the index
        // and key and reads its own item from the session.
        if (v2PrintPreviewItems.size() == 0 || v2PrintPreviewItems.size() < position){
            return null;
        } else {
            return V2PrintPreviewImageFragment.newInstance(position, mPrintPreviewSessionKey);
        }
    }

    @Override
    public int getCount() {
        List<V2PrintPreviewItem> v2PrintPreviewItems = V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();
        // The count is the current size of the shared list, so moving or adding items changes it
        // without a call into this adapter.
        return v2PrintPreviewItems.size();
    }
}
