package jp.co.welrirel.printsystem.sharpdeskmobile.activities.print;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;
import jp.co.welrirel.printsystem.sharpdeskmobile.common.PathConstants;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.FileControl;
import jp.co.welrirel.printsystem.sharpdeskmobile.logic.file.ScanFileUtil;

/**
 * Print preview screen whose pages come from the V2PrintPreviewSession selected by
 * printPreviewSessionKey; it shows file details and Wi-Fi state and adds gallery picks to the
 * session.
 */
public class V2BasePrintPreviewActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Destination folder for every copy made by FileControl.createTemp; it must be set before a
     * gallery result arrives, since its path is read unguarded.
     */
    File mPicPath;

    protected String printPreviewSessionKey;


    // 初回の画像追加か
    protected boolean isFirstAddImage = false;

    /**
     * Set from the first page image's shape, where width no greater than height counts as
     * vertical, so a square image is vertical. It is only updated while isSingle is true.
     */
    private boolean isVertical = true;
    private boolean isSingle = true;

    private void wifiSettingResult() {
        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The SSID arrives in a callback and is also stored in Common.wifiSSIDName for other
        // screens. A Wi-Fi Direct printer's name takes priority over the SSID.
        Common.getSsid(wm, this, wifiSSIDName -> {
            Common.wifiSSIDName = wifiSSIDName;
            if (getSelectedPrinterData() != null && getSelectedPrinterData().getIsWifiDirect()) {

                Button changeWifi = (Button) findViewById(R.id.PrintPreview12);
                changeWifi.setText(getSelectedPrinterData().getWifiDirectName());

                TextView txtSsid = (TextView) this.findViewById(R.id.txtSsid);
                txtSsid.setText(R.string.wifi_direct_item);

            } else {
                TextView txtSsid = (TextView) this.findViewById(R.id.txtSsid);
                txtSsid.setText(R.string.wifi_item);

                // With no SSID name, the button shows only whether Wi-Fi is connected.
                if (wifiSSIDName != null && wifiSSIDName.length() != 0) {
                    Button changeWifi = (Button) findViewById(R.id.PrintPreview12);
                    changeWifi.setText(wifiSSIDName);
                } else {
                    if (Common.checkWifiConnect(wm)) {
                        Button changeWifi = (Button) findViewById(R.id.PrintPreview12);
                        changeWifi.setText(R.string.preview_print_ssid_connection);
                    } else {
                        Button changeWifi = (Button) findViewById(R.id.PrintPreview12);
                        changeWifi.setText(R.string.preview_print_ssid_noconnection);
                    }
                }
            }
        });
    }

    /**
     * アクティビティを終了して、タスクからも削除する
     */
    private void finishRemoveTask() {
        finishAndRemoveTask();
    }

    /**
     * ギャラリー追加画像に対応するRequestが返ってきた場合の処理を行う。
     *
     * @param data Intent data
     */
    private void onActivityResultDetailAddImageGallery(Intent data) {

        try {
            if (data == null) {
                return;
            }
            Uri uri = data.getData();
            if (uri == null) {
                return;
            }
            String cameraPath = null;
            int[] outErrorCode = new int[]{0};
            FileOutputStream fosTemp = null;

            if (uri.toString().contains("content://")) {
                ContentResolver cr = this.getContentResolver();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = cr.query(uri, filePathColumn, null, null, null);
                // With no cursor there is no file path to read, so the bytes are streamed out of
                // the content provider instead.
                if (cursor == null) {
                    //タイプ情報が取得できる場合
                    String type;
                    //typeはMETAのものにする
                    if (data.getType() != null && !data.getType().equals("")) {
                        // The MIME type from the Intent is used first, and the resolver's type
                        // only when the Intent's is null or empty.
                        type = data.getType();
                    } else {
                        type = cr.getType(uri);
                    }
                    if (type == null) {
                        Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                        return;
                    }

                    //Byte配列
                    byte[] buffer = new byte[4096];
                    InputStream input = null;

                    String cameraPathTemp;

                    // Only these four exact MIME strings are accepted. Each maps to its own fixed
                    // temp file, so a new pick of the same type overwrites the last one.
                    switch (type) {
                        case "image/png":
                            cameraPathTemp = PathConstants.TEMP_PNG;
                            break;
                        case "image/jpeg":
                            cameraPathTemp = PathConstants.TEMP_JPEG;
                            break;
                        case "image/tiff":
                            cameraPathTemp = PathConstants.TEMP_TIFF;
                            break;
                        case "application/pdf":
                            cameraPathTemp = PathConstants.TEMP_PDF;
                            break;
                        default:
                            Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                            return;
                    }

                    try {
                        input = this.getContentResolver().openInputStream(uri);
                        fosTemp = new FileOutputStream(cameraPathTemp);
                        int length = -1;
                        while (-1 != (length = input.read(buffer))) {
                            fosTemp.write(buffer, 0, length);
                        }
                        fosTemp.close();
                        input.close();

                        // eContentからファイルコピーなので、cacheに格納する
                        cameraPath = FileControl.createTemp(new File(cameraPathTemp), true, false, mPicPath.getAbsolutePath(), this, outErrorCode, true, true);
                        // createTemp reports errors through outErrorCode; only this value triggers
                        // the alert, and other values go on with whatever path was returned.
                        if (-6 == outErrorCode[0]) {
                            Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                            return;
                        }

                    } catch (Exception e) {
                        // 処理なし
                    } finally {

                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                // 処理なし
                            }
                        }
                        if (fosTemp != null) {
                            try {
                                fosTemp.close();
                            } catch (IOException e) {
                                // 処理なし
                            }
                        }
                    }
                } else {
                    cursor.moveToFirst();
                    if (cursor.getColumnCount() > 0 && cursor.getString(0) != null && !cursor.getString(0).startsWith("content://")) {
                        cameraPath = FileControl.createTemp(new File(cursor.getString(0)), true, false, mPicPath.getAbsolutePath(), this, outErrorCode, true, true);

                        if (-6 == outErrorCode[0]) {
                            Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                            cursor.close();
                            return;
                        }
                    } else {
                        //タイプ情報が取得できる場合
                        String type;
                        //typeはMETAのものにする
                        if (data.getType() != null && !data.getType().equals("")) {
                            type = data.getType();
                        } else {
                            type = cr.getType(uri);
                        }
                        if (type == null) {
                            Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                            cursor.close();
                            return;
                        }
                        //Byte配列
                        byte[] buffer = new byte[4096];
                        InputStream input = null;

                        String cameraPathTemp;

                        switch (type) {
                            case "image/png":
                                cameraPathTemp = PathConstants.TEMP_PNG;
                                break;
                            case "image/jpeg":
                                cameraPathTemp = PathConstants.TEMP_JPEG;
                                break;
                            case "image/tiff":
                                cameraPathTemp = PathConstants.TEMP_TIFF;
                                break;
                            case "application/pdf":
                                cameraPathTemp = PathConstants.TEMP_PDF;
                                break;
                            default:
                                Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                                cursor.close();
                                return;
                        }

                        try {
                            input = this.getContentResolver().openInputStream(uri);
                            fosTemp = new FileOutputStream(cameraPathTemp);
                            int length = -1;
                            while (-1 != (length = input.read(buffer))) {
                                fosTemp.write(buffer, 0, length);
                            }
                            fosTemp.close();
                            input.close();

                            // eContentからファイルコピーなので、cacheに格納する
                            cameraPath = FileControl.createTemp(new File(cameraPathTemp), true, false, mPicPath.getAbsolutePath(), this, outErrorCode, true, true);
                            if (-6 == outErrorCode[0]) {
                                Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                                return;
                            }

                        } catch (Exception e) {
                            // 処理なし
                        } finally {

                            if (input != null) {
                                try {
                                    input.close();
                                } catch (IOException e) {
                                    // 処理なし
                                }
                            }
                            if (fosTemp != null) {
                                try {
                                    fosTemp.close();
                                } catch (IOException e) {
                                    // 処理なし
                                }
                            }
                        }
                    }
                    cursor.close();
                }
            } else {
                try {
                    // uri.getPath() is the file path for file URIs. Exceptions are swallowed, and
                    // the null check below ends the method.
                    cameraPath = FileControl.createTemp(new File(uri.getPath()), true, false, mPicPath.getAbsolutePath(), this, outErrorCode, true, true);
                    if (-6 == outErrorCode[0]) {
                        Common.showSimpleAlertDialog(R.string.MSG_NO_VIEW_FILE, this);
                        return;
                    }
                } catch (Exception e) {
                    // 処理なし
                }
            }


            // A null path means no copy was made, so no page is added.
            if (cameraPath == null) {
                return;
            }

            //リストにファイルの情報を付加する
            List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

            // The parent of the copy is stored as the item's cache directory, and
            // setFileAttributes and getIsVertical later scan it for JPEG pages.
            String padPath = new File(cameraPath).getParent();

            V2PrintPreviewItem screenItem = new V2PrintPreviewItem(padPath, cameraPath);
            items.add(screenItem);

            // JPEGとPNG限定で画像が横置き(Orientation=6)の場合は回転させる
            if (Common.checkFiletype(cameraPath) == Common.FILE_TYPE.JPEG || Common.checkFiletype(cameraPath) == Common.FILE_TYPE.PNG) {
                ExifInterface exif = null;
                // EXIF is read from the original URI, not from the copy.
                try (InputStream fis = getContentResolver().openInputStream(uri)) {
                    exif = new ExifInterface(fis);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String orientation = exif != null ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
                if (orientation != null) {
                    // ORIENTATION_ROTATE_90 is EXIF value 6; other orientations are left
                    // unrotated.
                    if (Integer.parseInt(orientation) == ExifInterface.ORIENTATION_ROTATE_90) {
                        Common.rotatePortraitImage(cameraPath);
                    }
                }
            }
            createImageView(false, isFirstAddImage);
        } catch (Throwable thrown) {
            // Any Throwable is passed to rethrow$ and thrown on.
            throw rethrow$(thrown);
        }
    }


    /**
     * ViewPagerの設定を行う
     */
    private void setViewPagerSetting() {
        // 画像を表示するViewPagerの作成
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        V2PrintPreviewFragmentPagerAdapter fragmentAdapter = new V2PrintPreviewFragmentPagerAdapter(getSupportFragmentManager());
        fragmentAdapter.setPrintPreviewSessionKey(printPreviewSessionKey);
        viewPager.setAdapter(fragmentAdapter);

        final List<V2PrintPreviewItem> items = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems();

        // ボタンの表示を制御
        final View btnPrev = findViewById(R.id.button_previous);
        final View btnNext = findViewById(R.id.button_next);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        // The previous button is hidden on the first page and the next button on the last, so a
        // single page hides both.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    btnPrev.setVisibility(View.INVISIBLE);
                } else {
                    btnPrev.setVisibility(View.VISIBLE);
                }
                if (position == items.size() - 1) {
                    btnNext.setVisibility(View.INVISIBLE);
                } else {
                    btnNext.setVisibility(View.VISIBLE);
                }

                setFileAttributes(position);

            }
        });
        // 初期状態として1ページ目が表示されるので、↑ボタンは非表示にしておく
        btnPrev.setVisibility(View.INVISIBLE);

        // ViewPagerのページ数が1ページであれば↓ボタンを非表示に、1ページ以上であれば↓ボタンを表示する
        if (items.size() > 1) {
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.INVISIBLE);
        }

        // Details are only set when a page exists. An empty session clears the three text fields
        // so no old values stay on screen.
        if (items.size() > 0) {
            setFileAttributes(0);
        } else {
            ((TextView)findViewById(R.id.filename_value)).setText("");
            ((TextView)findViewById(R.id.date_value)).setText("");
            ((TextView)findViewById(R.id.size_value)).setText("");
        }

    }

    /**
     * Shows the name, date and size of the page at position, which must be a valid index into the
     * session items. Its first JPEG also sets isVertical.
     */
    private void setFileAttributes(int position) {
        V2PrintPreviewItem item = V2PrintPreviewSession.getInstance(printPreviewSessionKey).getItems().get(position);

        File imageFileDir = new File(item.getCacheDirectory());
        // Default image path built from the cache directory's file name, such as name_001.jpg. It
        // is used only when the folder holds no JPEG.
        String imageFilepath = imageFileDir.getAbsolutePath() + File.separator + ScanFileUtil.getFilenameFromCacheDirectory(imageFileDir) + "_001.jpg";

        // パスのソート
        List<String> imageFilenames = new ArrayList<String>();
        // ディレクトリ内のJPEGファイルの一覧を取得
        FilenameFilter filer = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                return Common.checkFiletype(filename) == Common.FILE_TYPE.JPEG;
            }
        };
        File[] files = imageFileDir.listFiles(filer);

        // ファイルがある場合はソートし1枚目をセット
        for (File file : files) {
            imageFilenames.add(file.getAbsolutePath());
        }
        // Sorting the absolute paths makes the lexically first JPEG, such as name_001 before
        // name_002, the one measured.
        Collections.sort(imageFilenames);
        if (imageFilenames.size() > 0) {
            imageFilepath = imageFilenames.get(0);
        }
        File imageFile = new File(imageFilepath);
        String filePath = item.getScandataFilepath();
        File file = new File(filePath);
        TextView textView = (TextView) findViewById(R.id.filename_value);
        textView.setText(file.getName());
        if (imageFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, giving the width and height without loading pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilepath, options);
            if (isSingle) {
                isVertical = options.outWidth <= options.outHeight;
            }
        }
        if (file.exists()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            Date lastModifiedTime = new Date(file.lastModified());
            TextView fileDate = (TextView) findViewById(R.id.date_value);
            fileDate.setText(sdf.format(lastModifiedTime));

            TextView fileSize = (TextView) findViewById(R.id.size_value);

            // JPEG and PNG files show pixel size, for example 1920×1080, in place of byte size.
            if (Common.checkFiletype(filePath) == Common.FILE_TYPE.JPEG || Common.checkFiletype(filePath) == Common.FILE_TYPE.PNG) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                fileSize.setText(options.outWidth + "×" + options.outHeight);
            } else {

                double byte_size = file.length();

                int counter = 0;    // 何回↓の式に当てはめるか格納用

                //  1024以下になるまで式に当てはめる
                //  When substituting it with <1024>, I repeat it
                while (byte_size > 1024) {
                    byte_size /= 1024;
                    counter++;
                }

                switch (counter) {
                    case 0:
                        //  Byte
                        fileSize.setText(Double.toString(byte_size) + getString(R.string.unit_byte));
                        break;
                    case 1:
                        //  KB
                        fileSize.setText(String.format("%.1f", Double.valueOf(byte_size)) + getString(R.string.unit_kb));
                        break;
                    case 2:
                        //  MB
                        fileSize.setText(String.format("%.1f", Double.valueOf(byte_size)) + getString(R.string.unit_mb));
                        break;
                    default:
                        //  GB
                        fileSize.setText(String.format("%.1f", Double.valueOf(byte_size)) + getString(R.string.unit_gb));
                        break;
                }
            }
        } else {
            TextView fileDate = (TextView) findViewById(R.id.date_value);
            fileDate.setText("");

            TextView fileSize = (TextView) findViewById(R.id.size_value);
            fileSize.setText("");
        }

    }

    /**
     * Same lookup as setFileAttributes for any cache directory. It returns true when the image
     * file is missing, and treats width no greater than height as vertical.
     */
    private boolean getIsVertical(String padPath) {
        File imageFileDir = new File(padPath);
        String imageFilepath = imageFileDir.getAbsolutePath() + File.separator + ScanFileUtil.getFilenameFromCacheDirectory(imageFileDir) + "_001.jpg";

        // パスのソート
        List<String> imageFilenames = new ArrayList<String>();
        // ディレクトリ内のJPEGファイルの一覧を取得
        FilenameFilter filer = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                return Common.checkFiletype(filename) == Common.FILE_TYPE.JPEG;
            }
        };
        File[] files = imageFileDir.listFiles(filer);

        // ファイルがある場合はソートし1枚目をセット
        for (File file : files) {
            imageFilenames.add(file.getAbsolutePath());
        }
        Collections.sort(imageFilenames);
        if (imageFilenames.size() > 0) {
            imageFilepath = imageFilenames.get(0);
        }
        File imageFile = new File(imageFilepath);

        if (imageFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFilepath, options);
            return options.outWidth <= options.outHeight;
        } else {
            return true;
        }
    }

}
