/*
 * Binds MailAttachmentSaveBindData entries into grid or list cells with a thumbnail or type icon,
 * a title and a checkbox. The checkbox state lives in each item's isChecked field rather than in
 * the recycled view. Selections therefore survive scrolling and can be read back from the data
 * list.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PictureCtrl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

/**
 * <PRE>
 * メール添付ファイルのリストアダプタ。
 * </PRE>
 */
class MailAttachmentSaveListAdapter extends ArrayAdapter<MailAttachmentSaveBindData> {

	private final LayoutInflater inflater;
	private boolean isGrid = true;

	/**
	 * Constractor
	 *
	 * @param context
	 * @param objects
	 */
	public MailAttachmentSaveListAdapter(Context context, List<MailAttachmentSaveBindData> objects,boolean isblnGrid) {
		super(context, 0, objects);
		// Inflaterを生成
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isGrid = isblnGrid;

	}


	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// 特定のポジションのViewを返す
		View view = convertView;
		MailAttachmentSaveViewHolder holder;

		if (null == view) {
			if(this.isGrid){
				// Both check layouts must provide list_item_image, title_text and checkbox, the
				// ids the holder looks up.
				view = this.inflater.inflate(R.layout.custom_grid_item_check, parent, false);
			}else{
				view = this.inflater.inflate(R.layout.custom_list_item_check, parent, false);
			}

			//Viewを掴んでおく
			holder = new MailAttachmentSaveViewHolder();
	        holder.imageView = (ImageView) view.findViewById(R.id.list_item_image);
	        holder.textView = (TextView) view.findViewById(R.id.title_text);
	        holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

			view.setTag(holder);
		} else {

			holder = (MailAttachmentSaveViewHolder) view.getTag();
		}

        final MailAttachmentSaveBindData item = this.getItem(position);
        File realFilesDir = new File(item.realFilesDir); //ファイル一覧
        File cacheFilesDir = new File(item.cacheFilesDir); //ファイル一覧

        holder.textView.setText(realFilesDir.getName());

        //ファイルのサムネイルを取得する。なければ画像アイコン
        File sftd = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheFilesDir));
        Bitmap bmp = null;
        // Unlike MailAttachmentListAdapter there is no folder or zip case; every entry tries a
        // thumbnail from the cache directory first, then a type icon.
        if(sftd.exists()){
        	bmp = new PictureCtrl().getThumbnailBMP(sftd.getAbsolutePath());
        }

        if(bmp != null){
        	//サムネイル
        	holder.imageView.setImageBitmap(bmp);
        }else{
        	//アイコン
        	Common.FILE_TYPE fType = Common.checkFiletype(realFilesDir.getName());
        	Common.setFileIcon(holder.imageView, fType);
        }

        // Tags are refreshed on every bind so a recycled cell never carries another item's title
        // tag or cache path.
        holder.textView.setTag(item.tag);
        holder.imageView.setTag(item.cacheFilesDir);

        //チェックボックスにチェックがされたら、対応するデータにフラグを設定する
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			// The listener is replaced before setChecked runs below; otherwise setChecked on a
			// recycled view would fire the previous listener and overwrite the earlier item's
			// flag. With the new listener in place, the call only writes the current item's own
			// value back.
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				item.isChecked = isChecked;
			}
		});

        //チェックボックスの制御(viewHolderが使い回しされるからこちらへ)
        holder.checkBox.setChecked(item.isChecked);

        //保持したViewを返す
        return view;
	}
}
