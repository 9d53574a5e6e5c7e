/*
 * Binds MailAttachmentBindData entries into grid or list cells that hold an icon and a title. The
 * name comes from the real path. Folders and .zip files get the folder icon; other files get a
 * thumbnail found through the cache directory or, failing that, a type icon. Each cell's title and
 * icon views carry the item's tag and cache path as view tags.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
class MailAttachmentListAdapter extends ArrayAdapter<MailAttachmentBindData> {

	private final LayoutInflater inflater;
	/**
	 * Chosen once in the constructor; both layouts must define list_item_image and title_text,
	 * since the holder looks up those ids.
	 */
	private boolean isGrid = true;

	/**
	 * Constractor
	 *
	 * @param context
	 * @param objects
	 */
	public MailAttachmentListAdapter(Context context, List<MailAttachmentBindData> objects,boolean isblnGrid) {
		super(context, 0, objects);
		// Inflaterを生成
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isGrid = isblnGrid;

	}


	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// 特定のポジションのViewを返す
		View view = convertView;
		MailAttachmentViewHolder holder;

		if (null == view) {
			if(this.isGrid){
				view = this.inflater.inflate(R.layout.custom_grid_item, parent, false);
			}else{
				view = this.inflater.inflate(R.layout.custom_list_item, parent, false);
			}

			//Viewを掴んでおく
			holder = new MailAttachmentViewHolder();
	        holder.imageView = (ImageView) view.findViewById(R.id.list_item_image);
	        holder.textView = (TextView) view.findViewById(R.id.title_text);

	        view.setTag(holder);
		} else {

			holder = (MailAttachmentViewHolder) view.getTag();
		}

        MailAttachmentBindData item = this.getItem(position);
        File realFilesDir = new File(item.realFilesDir); //ファイル一覧
        File cacheFilesDir = new File(item.cacheFilesDir); //ファイル一覧

        holder.textView.setText(realFilesDir.getName());

        // The zip test lowercases the name, so a.ZIP also gets the folder icon; a path that does
        // not exist is neither a directory nor a file and goes to the else branch.
        if(realFilesDir.isDirectory() || (realFilesDir.isFile() && realFilesDir.getName().toLowerCase().endsWith(".zip"))){
        	//フォルダ、あるいはzipファイルの場合、フォルダマークをセット
        	holder.imageView.setImageResource(R.drawable.dir);

        }else{
        	//ファイルのサムネイルを取得する。なければ画像アイコン
        	File sftd = new File(ScanFileUtil.getThumbnailFilepathFromCacheDirectory(cacheFilesDir));
        	Bitmap bmp = null;
        	// The thumbnail is decoded only if its file exists; otherwise bmp stays null.
        	if(sftd.exists()){
        		bmp = new PictureCtrl().getThumbnailBMP(sftd.getAbsolutePath());
        	}

        	// A null bitmap falls back to an icon chosen from the real file's name.
        	if(bmp != null){
        		//サムネイル
        		holder.imageView.setImageBitmap(bmp);
        	}else{
        		//アイコン
        		Common.FILE_TYPE fType = Common.checkFiletype(realFilesDir.getName());
        		Common.setFileIcon(holder.imageView, fType);
        	}

        }

        // Tags are set on every bind so a recycled cell never keeps another item's values.
        holder.textView.setTag(item.tag);
        holder.imageView.setTag(item.cacheFilesDir);

        //保持したViewを返す
        return view;
	}
}
