/*
 * Supplies the scan preview pager with one ScanPreviewImageFragment per path in fileList, in array
 * order, and reports the array length as the page count.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class ScanPreviewFragmentPagerAdapter extends FragmentPagerAdapter {

	private final String[] fileList;	//ファイル一覧

	public ScanPreviewFragmentPagerAdapter(FragmentManager fm, String[] fileList) {
		super(fm);
		this.fileList = fileList;
	}

	/**
	 * @see androidx.fragment.app.FragmentPagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position) {
		// A position at or past the end gives null instead of an index error.
		if (fileList.length == 0 || fileList.length <= position) {
			return null;
		}
		return ScanPreviewImageFragment.newInstance(fileList[position]);
	}

	/* (非 Javadoc)
	 * @see androidx.viewpager.widget.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return fileList.length;
	}

}
