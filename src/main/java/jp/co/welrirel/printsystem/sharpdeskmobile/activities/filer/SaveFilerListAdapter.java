/*
 * Turns SaveFilerBindData rows into grid or list item views for the filer. The layout is fixed per
 * adapter by the isGrid flag, so the activity builds a new adapter whenever the mode changes. A
 * SaveFilerViewHolder stored in each view's tag lets a recycled view be refilled without looking
 * up its children again.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * ファイラーのリストアダプター
 *
 */
class SaveFilerListAdapter extends ArrayAdapter<SaveFilerBindData> {

	/** コントロールインフレータ */
	private final LayoutInflater inflater;

	/** 表示方法を格子状にするか */
	private boolean isGrid = true;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param list バインドデータのリスト
	 * @param isGrid 表示方法を格子状にするか
	 */
	public SaveFilerListAdapter(Context context, List<SaveFilerBindData> list, boolean isGrid) {
		// Resource id 0 because getView inflates its own layouts and never uses ArrayAdapter's
		// default view.
		super(context, 0, list);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isGrid = isGrid;
	}

	/**
	 * 項目のビュー生成
	 * @param position 対象項目のリストにおける位置
	 * @param convertView　Viewを再利用する場合の既存Viewオブジェクト
	 * @param parent 生成されたViewを追加していく親ビューグループ
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SaveFilerViewHolder holder;
		View view = convertView;

		// 再利用するViewが無い場合
		if (convertView == null) {
			// isGrid never changes for this adapter, so a recycled convertView always has the same
			// layout as a new one.
			if (isGrid) {
				view = inflater.inflate(R.layout.custom_grid_item, parent,  false);
			} else {
				view = inflater.inflate(R.layout.custom_list_item, parent,  false);
			}
			holder = new SaveFilerViewHolder();
			holder.imageView = (ImageView)view.findViewById(R.id.list_item_image);
			holder.textView = (TextView)view.findViewById(R.id.title_text);

			// Keeping the holder in the tag lets reuse skip findViewById.
			view.setTag(holder);
		} else {
			holder = (SaveFilerViewHolder)convertView.getTag();
		}

		final SaveFilerBindData item = getItem(position);
		holder.textView.setText(item.text);
		holder.imageView.setImageDrawable(item.icon);
		// The row tag goes on the title TextView, not on the item view, whose tag holds the
		// holder.
		holder.textView.setTag(item.tag);

		return view;
	}
}
