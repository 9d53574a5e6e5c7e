/*
 * Shows the preview image for one scanned file as a pager page and opens print preview when the
 * image is tapped. newInstance puts the path in the arguments bundle, onCreate reads it back into
 * fileName, and onCreateView shows the JPEG that loadImage decodes from the path's parent
 * directory. When no image is decoded, a file-type icon is shown instead. A tap starts
 * NewPrintPreviewActivity with that directory as its data.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.scan;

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
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.activities.print.NewPrintPreviewActivity;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.image.ConvertJpeg;

public class ScanPreviewImageFragment extends Fragment implements View.OnClickListener {

	private String fileName;

	/**
	 * インスタンスを取得するファクトリーメソッド
	 *
	 * @param fileName 表示するファイル名
	 * @return ScanPreviewImageFragment ScanPreviewImageFragment
	 */
	public static ScanPreviewImageFragment newInstance(String fileName) {
		ScanPreviewImageFragment fragment = new ScanPreviewImageFragment();
		Bundle args = new Bundle();
		args.putString("targetFileName", fileName);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading the path from the arguments bundle lets it come back when the system recreates
		// the fragment.
		fileName = getArguments().getString("targetFileName");
	}

	/**
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// レイアウトinflate
		LinearLayout rootLayout = (LinearLayout)inflater.inflate(R.layout.scanpreviewpagerimage, null);


		// プレビュー画像設定
		ImageView imageView = (ImageView) rootLayout.findViewById(R.id.image);
		Bitmap bitmap = loadImage();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// When no bitmap is produced, the icon is chosen from the type of the file found in
			// the same directory.
			File directory = new File(fileName).getParentFile();
			Common.setFileIcon(imageView, Common.checkFiletype(ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(directory)));
		}
		// クリック処理設定
		imageView.setOnClickListener(this);

		return rootLayout;
	}

	/**
	 *
	 * @return bitmap
	 */
	private Bitmap loadImage() {
		File file = new File(fileName);
		File directory = file.getParentFile();
		String imageName = "";
		// The preview path depends on that file's type: JPEG uses the file itself, PNG uses its
		// base name plus ".jpg", and any other type uses base name plus "_001.jpg", e.g. "scan"
		// becomes "scan_001.jpg".
		switch (Common.checkFiletype(ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(directory))) {
		case JPEG:
			imageName = directory.getAbsolutePath() + File.separator + ScanFileUtil.getFilenameWithExtentionFromCacheDirectory(directory);
			break;
		case PNG:
			imageName = directory.getAbsolutePath() + File.separator + ScanFileUtil.getFilenameFromCacheDirectory(directory) + ".jpg";
			break;
		default:
			imageName = directory.getAbsolutePath() + File.separator + ScanFileUtil.getFilenameFromCacheDirectory(directory) + "_001.jpg";
			break;
		}

		File f = new File(imageName);
		// A missing preview file returns null, so onCreateView falls back to the icon.
		if (!f.exists()) {
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		// 画像のサイズだけ取得
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode fills only the width and height in options and
		// loads no pixels.
		BitmapFactory.decodeFile(imageName, options);
		options.inJustDecodeBounds = false;

		// These 1024 by 1024 bounds go to calculateInSampleSize, whose result sets the downscale
		// factor for the real decode.
		int requestPrevWidth = 1024;
		int requestPrevHeight = 1024;

		// 画像のサイズから画像の縮小率を計算
		options.inSampleSize = ConvertJpeg.calculateInSampleSize(options, requestPrevWidth, requestPrevHeight);

		// アプリのメモリーサイズを超えないようにTry Catch入れておく
		Bitmap bmp = null;
		// An OutOfMemoryError leaves bmp null, so an image too large to decode shows the icon
		// rather than ending the app.
		try{
			bmp = BitmapFactory.decodeFile(imageName, options);
		}
		catch(OutOfMemoryError e) {
		}

		return bmp;
	}

	/**
	 * @see View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View v) {
		// The image view is made unclickable while the tap is handled and is re-enabled later
		// through Common.
		List<View> lv = new ArrayList<View>();
		v.setClickable(false);
		lv.add(v);

		onClickDetail(v);

		Common.setClickableTrueDelay(lv);
	}

	private void onClickDetail(View v) {
		switch(v.getId()) {

		case R.id.image:

			// 画像ファイル取得
			File file = new File(fileName);

			// 印刷プレビューを起動
			Intent intent = new Intent(getActivity(), NewPrintPreviewActivity.class);
			// Print preview receives the URI of the parent directory, not of the file itself.
			intent.setData(Uri.fromFile(file.getParentFile()));
			startActivityForResult(intent, 8002);
			break;
		}
	}

}
