/*
 * Displays one page of the print preview: a thumbnail of the session item at its position, or a
 * file-type icon when no image can be decoded. Tapping the page opens NewPrintPreviewActivity with
 * the item's cache folder. Position and session key travel in the argument Bundle filled by
 * newInstance and are read back in onCreate, so a fragment rebuilt by the framework still finds
 * its item. Every lookup goes through V2PrintPreviewSession and checks the index against the
 * current list size before reading.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;

public class V2PrintPreviewImageFragment extends Fragment implements View.OnClickListener {


    /** imageListviewのID */
    private int position;

    /** プリントプレビューセッションキー   */
    private String mPrintPreviewSessionKey;

    // ファグメントのインスタンス作成
    public static V2PrintPreviewImageFragment newInstance(int position, String printPreviewSessionKey){
        V2PrintPreviewImageFragment f = new V2PrintPreviewImageFragment();

        Bundle args = new Bundle();

        // These keys must match the ones read back in onCreate.
        args.putInt("position",position);
        args.putString("sessionkey" , printPreviewSessionKey);
        f.setArguments(args);

        return f;
    }


    // コンストラクタ
    public V2PrintPreviewImageFragment() {

    }

    // このフラグメントらしい始まり
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //　詳細画面(NewPrintPreviewActivity)表示用で利用　
        this.position = this.getArguments().getInt("position");
        // The key is read from the arguments, not from a field, because the framework recreates
        // fragments with the no-argument constructor and only restores the Bundle.
        mPrintPreviewSessionKey = this.getArguments().getString("sessionkey");
    }

    // Viewを返却、大きいものではないためここで表示画像も設定する
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.scanpreviewpagerimage, null);

        ImageView imageView = v.findViewById(R.id.image);

        // loadImage returns null when the index is out of range, the file is missing or decoding
        // ran out of memory, and the file-type icon is shown instead.
        Bitmap b = loadImage();
        if( b != null ){
            imageView.setImageBitmap(b);
        }
        else {
            setFileIcon(imageView);
        }

        imageView.setOnClickListener(this);

        return v;
    }

    // 画像表示が存在しない場合はファイルアイコンを設定する
    private void setFileIcon(ImageView imageView){
        // -1 marks "no matching type"; in that case the ImageView is left as inflated.
        int fileType = -1;

        List<V2PrintPreviewItem> v2PrintPreviewItems = V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();

        // データが無い時のガード
        if( v2PrintPreviewItems.size() > 0
                && v2PrintPreviewItems.size() > position ){
            // ファイル名で判断
            File folder = new File(v2PrintPreviewItems.get(position).getCacheDirectory());
            // The name of the file found in the cache folder decides the icon.
            String filename = ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(folder);

            Common.FILE_TYPE filetype;
            filetype = Common.checkFiletype(filename);

            if(filetype == Common.FILE_TYPE.JPEG){
                fileType = R.drawable.jpg_2;
            }
            else if(filetype == Common.FILE_TYPE.PDF){
                fileType = R.drawable.pdf_2;
            }
            else if(filetype == Common.FILE_TYPE.TIFF){
                fileType = R.drawable.tiff_2;
            }
            else if(filetype == Common.FILE_TYPE.PNG){
                fileType = R.drawable.png_2;
            }
            else if(filetype == Common.FILE_TYPE.WORD){
                fileType = R.drawable.docx_2;
            }
            else if(filetype == Common.FILE_TYPE.EXCEL){
                fileType = R.drawable.xlsx_2;
            }
            else if(filetype == Common.FILE_TYPE.POWERPOINT){
                fileType = R.drawable.pptx_2;
            }
            else if(filetype == Common.FILE_TYPE.HEIC){
                fileType = R.drawable.heic_2;
            }
            else if(filetype == Common.FILE_TYPE.HEIF){
                fileType = R.drawable.heif_2;
            }
            // ファイルアイコンの設定（該当する形式がある場合のみ）
            if (fileType != -1) {
                // An icon is set only for the types listed above.
                imageView.setImageResource(fileType);
            }
        }
    }


    // 画像を読み込む
    private Bitmap loadImage() {

        List<V2PrintPreviewItem> v2PrintPreviewItems = V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();

        Bitmap bmp = null;

        // データが無い時のガード
        if( v2PrintPreviewItems.size() > 0
                && v2PrintPreviewItems.size() > position) {

            // 画像ファイルの生成とデコード
            File folder = new File(v2PrintPreviewItems.get(position).getCacheDirectory());
            String filePath;
            String filename = ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(folder);

            // プレビュー表示ファイル名と形式の決定
            Common.FILE_TYPE filetype;
            filetype = Common.checkFiletype(filename);

            // JPEG uses the file itself, and PNG expects a .jpg with the same base name. Any other
            // type defaults to name_001.jpg but is replaced by the first JPEG path in sorted
            // order; for example, a folder holding doc_001.jpg and doc_002.jpg yields doc_001.jpg.
            // Sorting is by string, so page_10.jpg sorts before page_2.jpg.
            switch (filetype) {
                case JPEG:
                    filePath = folder.getAbsolutePath() + File.separator + ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(folder);
                    break;
                case PNG:
                    filePath = folder.getAbsolutePath() + File.separator + ScanFileUtil.getFilenameFromCacheDirectory(folder) + ".jpg";
                    break;
                default:
                    filePath = folder.getAbsolutePath() + File.separator + ScanFileUtil.getFilenameFromCacheDirectory(folder) + "_001.jpg";
                    // 先頭ページの画像のみ表示する為先頭ファイルをファイル名に使用します。
                    List<String> pictureFilenames = new ArrayList<>();
                    // listFiles returns null when the folder is not a directory or cannot be read,
                    // which keeps the default path.
                    File scandatafiles[] = folder.listFiles( new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return (Common.checkFiletype(name) == Common.FILE_TYPE.JPEG);
                        }
                    });

                    if (scandatafiles != null) {
                        for (File scandatafile : scandatafiles) {
                            pictureFilenames.add(scandatafile.getAbsolutePath());
                        }
                        Collections.sort(pictureFilenames);
                        if (pictureFilenames.size() > 0) {
                            filePath = pictureFilenames.get(0);
                        }
                    }
                    break;
            }

            File file = new File(filePath);

            // A missing file leaves bmp null, so the caller falls back to the icon.
            if(file.exists()){
                // 寸法取得
                BitmapFactory.Options opts = new BitmapFactory.Options();	//Bitmap設定
                // A bounds-only decode fills outWidth and outHeight without allocating pixels,
                // giving the size needed to choose the sample factor.
                opts.inJustDecodeBounds = true;								//Bitmapを生成せずBitmapFactoryで画像サイズを取得する
                BitmapFactory.decodeFile(filePath, opts);

                // Bitmapを生成
                opts.inJustDecodeBounds = false;		//Bitmapを生成可能状態に戻す。

                // The measured size and a 1024 by 1024 target give the subsampling factor, so
                // large pages are decoded smaller.
                opts.inSampleSize = ConvertJpeg.calculateInSampleSize(opts, 1024, 1024);
                try {
                    // If memory runs out, bmp stays null and the file-type icon is shown instead
                    // of crashing.
                    bmp = BitmapFactory.decodeFile(filePath, opts);
                }catch(OutOfMemoryError o){
                    // 処理無し
                }
            }

        }
        // 生成したBitmapを返す
        return bmp;
    }

    // クリック処理
    @Override
    public void onClick(View v) {
        List<View> disabledViews = new ArrayList<>();
        // The tapped view is made unclickable before handling, so a fast second tap cannot start
        // the detail screen twice; afterwards it is passed in a list to
        // Common.setClickableTrueDelay.
        v.setClickable(false);
        disabledViews.add(v);
        onClickDetail(v);
        Common.setClickableTrueDelay(disabledViews);
    }

    private void onClickDetail(View v) {

        int id = v.getId();
        // クリックで詳細を表示する
        if (id == R.id.image) {

            List<V2PrintPreviewItem> v2PrintPreviewItems = V2PrintPreviewSession.getInstance(mPrintPreviewSessionKey).getItems();

            if( v2PrintPreviewItems.size() > 0
                    && v2PrintPreviewItems.size() > position){
                // データが無い時のガード

                File folder  = new File(v2PrintPreviewItems.get(position).getCacheDirectory());
                // The detail screen receives the item's cache folder as a file Uri.
                Intent intent = new Intent(getActivity(), NewPrintPreviewActivity.class);
                intent.setData(Uri.fromFile(folder));
                // Started from the fragment, so the result for request code 8002 is delivered to
                // this fragment.
                startActivityForResult(intent, 8002);
            }
        }
    }

}
