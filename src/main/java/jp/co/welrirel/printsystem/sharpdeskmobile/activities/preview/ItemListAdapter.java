/*
 * Adapts a list of BindData into rows of the custom_list_item layout, each showing one text and
 * one icon. getView reuses recycled row views and caches their child views in a ViewHolder stored
 * as the view's tag, so the findViewById lookups run only when a row is first inflated.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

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
 * カスタムリストに用いるカスタムアダプタ。
 * 
 * 
 */
public class ItemListAdapter extends ArrayAdapter<BindData> {

	private final LayoutInflater inflater;

	public ItemListAdapter(Context context, List<BindData> objects) {

		// Resource id 0 is passed because getView inflates rows itself and never uses
		// ArrayAdapter's default layout.
		super(context, 0, objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// ViewHolderパターン
		if (convertView == null) {
			// attachToRoot is false because the list view attaches the returned row to parent
			// itself.
			convertView = inflater.inflate(R.layout.custom_list_item, parent,
					false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.list_item_image);
			holder.textView = (TextView) convertView
					.findViewById(R.id.title_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// データの取得
		BindData bindData = getItem(position);
		// テキストをセット
		holder.textView.setText(bindData.text);
		// アイコンをセット
		holder.imageView.setImageDrawable(bindData.icon);

		return convertView;
	}
}
