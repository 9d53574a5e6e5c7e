/*
 * Draws folder rows for the move screen from a list of bind data, as grid tiles or list rows. The
 * layout is fixed per adapter by the isGrid passed in, so the screen builds a new adapter whenever
 * the mode changes. Each row keeps a view holder in its tag so recycled views skip repeated
 * lookups.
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

class MoveFilerListAdapter extends ArrayAdapter<MoveFilerBindData> {

	private final LayoutInflater    inflater;
	private boolean isGrid = true;

	public MoveFilerListAdapter(final Context context, final List<MoveFilerBindData> objects, boolean isGrid) {
		// Resource id 0 is passed because getView inflates the rows itself.
		super(context, 0, objects);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isGrid = isGrid;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final MoveFilerViewHolder holder;
		// A new row is inflated only when no recycled view is offered; otherwise the holder stored
		// in its tag is reused.
		if (convertView == null) {
			if (isGrid) {
				convertView = inflater.inflate(R.layout.custom_grid_item, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.custom_list_item, parent, false);
			}
			holder = new MoveFilerViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.list_item_image);
			holder.textView = (TextView) convertView.findViewById(R.id.title_text);
			convertView.setTag(holder);
		} else {
			holder = (MoveFilerViewHolder) convertView.getTag();
		}

		final MoveFilerBindData data = this.getItem(position);
		holder.textView.setText(data.text);
		holder.imageView.setImageDrawable(data.icon);
		// The tag goes on the text view whose text onItemClick reads as the folder name.
		holder.textView.setTag(data.tag);

		return convertView;
	}
}
