/*
 * Binds InboxBindData rows into inbox_row views for a ListView, keeping child views in an
 * InboxViewHolder stored as each row's tag. getView chooses among three row shapes: a directory or
 * mail entry, a group header, and a paging button. Later checks override the visibility set by
 * earlier ones, and because rows are recycled, each branch sets visibility explicitly.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

/**
 * 
 * メールボックスのリストアダプタ。
 * 
 */
class InboxListAdapter extends ArrayAdapter<InboxBindData> {

	private final LayoutInflater inflater;

	/**
	 * Constractor
	 * 
	 * @param context
	 * @param objects
	 */
	public InboxListAdapter(Context context, List<InboxBindData> objects) {
		super(context, 0, objects);
		// Inflaterを生成
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows carrying a group title are unselectable headers; getView reuses this test to choose
		// the header layout.
		return getItem(position).groupTitle == null;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// 特定のポジションのViewを返す
		View view = convertView;
		InboxViewHolder holder;

		if (null == view) {

			view = this.inflater.inflate(R.layout.inbox_row, parent, false);

			// Viewを掴んでおく
			holder = new InboxViewHolder();
			holder.fromNameView = (TextView) view.findViewById(R.id.FromName);
			holder.sendDateView = (TextView) view.findViewById(R.id.SendDate);
			holder.subjectNameView = (TextView) view
					.findViewById(R.id.SubjectName);
			holder.imageView = (ImageView) view
					.findViewById(R.id.list_item_image);
			holder.groupimageView = (ImageView) view
					.findViewById(R.id.groupimage);
			holder.groupTitleView = (TextView) view
					.findViewById(R.id.groupTitle);

			// The else branch recovers these references from the tag when a recycled row comes
			// back as convertView.
			view.setTag(holder);
		} else {

			holder = (InboxViewHolder) view.getTag();
		}

		InboxBindData item = this.getItem(position);
		holder.fromNameView.setText(item.fromName);

		SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd HH:mm",
				Locale.getDefault());
		// A null date shows as empty text instead of being formatted.
		holder.sendDateView.setText((item.sendDate == null ? "" : sd
				.format(item.sendDate)));
		holder.subjectNameView.setText(item.subjectName);
		holder.fromNameView.setTag(item.count);

		// 送信日とsubjectがnullの場合、ディレクトリ表示する
		if ((item.sendDate == null)
				&& (item.subjectName == null || item.subjectName.length() == 0)) {
			// No date and a null or empty subject mark a directory entry, shown with the folder
			// icon.
			holder.sendDateView.setVisibility(View.GONE);
			holder.subjectNameView.setVisibility(View.GONE);
			holder.fromNameView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setImageResource(R.drawable.dir);
		} else {
			holder.sendDateView.setVisibility(View.VISIBLE);
			holder.subjectNameView.setVisibility(View.VISIBLE);
			holder.fromNameView.setVisibility(View.VISIBLE);
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setImageResource(R.drawable.mail);
		}

		// ヘッダーの時
		if (!isEnabled(position)) {
			holder.imageView.setVisibility(View.GONE);
			holder.fromNameView.setVisibility(View.GONE);
			holder.groupimageView.setVisibility(View.VISIBLE);
			holder.groupTitleView.setVisibility(View.VISIBLE);
			// The title nothing, in any letter case, yields an empty header text.
			if (item.groupTitle.equalsIgnoreCase("nothing")) {
				holder.groupTitleView.setText("");
			} else {
				holder.groupTitleView.setText(item.groupTitle);
			}
		} else {
			holder.groupimageView.setVisibility(View.GONE);
			holder.groupTitleView.setVisibility(View.GONE);
		}

		// This view is not cached when the holder is built, so it is looked up on every bind, and
		// its listener is replaced each time to capture the current position.
		holder.txtDispButtonView = (TextView) view
				.findViewById(R.id.txtDispButton);
		// Forwards a tap as an item click at this row's position with id 0; parent must be a
		// ListView or the cast fails.
		holder.txtDispButtonView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ListView) parent).performItemClick(v, position, 0);
			}
		});

		if (item.dispButton != null && item.dispButton.length() > 0) {
			holder.imageView.setVisibility(View.GONE);
			holder.fromNameView.setVisibility(View.GONE);
			holder.groupimageView.setVisibility(View.GONE);
			holder.groupTitleView.setVisibility(View.GONE);
			holder.txtDispButtonView.setText(item.dispButton);

			// The top button shows only when ins reports a page above 3: page 3 hides it and page
			// 4 shows it.
			if (position == 0) {
				if (item.ins.getPageNo() <= 3) {
					holder.txtDispButtonView.setVisibility(View.GONE);
				} else {
					holder.txtDispButtonView.setVisibility(View.VISIBLE);
				}
			} else {
				// Other button rows show only while the page is below the maximum, e.g. page 2 of
				// 5 shows the button and page 5 of 5 hides it.
				if (item.ins.getPageNo() >= item.ins.getPageMaxNo()) {
					holder.txtDispButtonView.setVisibility(View.GONE);
				} else {
					holder.txtDispButtonView.setVisibility(View.VISIBLE);
				}
			}

		} else {
			holder.txtDispButtonView.setVisibility(View.GONE);
		}

		// 保持したViewを返す
		return view;
	}
}
