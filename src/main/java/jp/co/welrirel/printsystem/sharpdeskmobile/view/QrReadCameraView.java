/*
 * Camera preview view that repeatedly grabs single preview frames and decodes them as QR codes.
 * Surface callbacks drive the camera's lifecycle. Creation opens the first back-facing camera, or
 * the last one listed if none faces back. A size change while the layout still matches its parent
 * rotates the preview, picks a supported preview size and shrinks the view to that aspect ratio
 * before signalling readiness. Destruction releases the camera and restores MATCH_PARENT layout
 * params. readQRCode starts a loop of optional autofocus, one-shot preview callback and decode; it
 * runs until a registered read listener gets a result, or, with no such listener, for as long as
 * resume has set the running flag. Below API 30, setActivity must be called before the first size
 * change, because the display is then taken from the activity.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.welrirel.printsystem.sharpdeskmobile.logic.util.ZxingUtil;

public class QrReadCameraView extends SurfaceView {

    /**
     * 既定値
     *
     */

    /**
     * AF実行間隔（msec）
     */
    public static final long AUTO_FOCUS_INTERVAL = 5000L;
    /**
     * プレビュー画像の最小値
     */
    private static final int PREVIEW_VIEW_MIN_SIZE = 500;

    /**
     * プライベート変数
     *
     */

    /**
     * アクティビティ
     */
    private Activity mActivity;
    /**
     * カメラ
     */
    private Camera mCamera;
    /**
     * カメラID
     */
    private int mCameraID;
    /**
     * サーフェスホルダ
     */
    private SurfaceHolder mHolder;
    /**
     * 実行中か
     */
    private boolean mIsRunning;
    /**
     * 前回AF実行時間
     */
    private long mPrevAutoFocusTime;
    /**
     * カメラ準備完了時イベントリスナ
     */
    private OnCameraReadyListener mCameraReadyListener = null;
    /**
     * QRコード読み取りイベントリスナ
     */
    private OnQRCodeReadListener mQRCodeReadListener = null;
    /**
     * カメラ回転時イベントリスナ
     */
    private OnCameraRotateListener mCameraRotateListener = null;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   属性セット
     */
    public QrReadCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The holder callbacks forward to the private mHolder_ methods, which own opening,
        // configuring and releasing the camera.
        mHolder = getHolder();
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                mHolder_Created(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                mHolder_Changed(holder, format, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mHolder_Destroyed(holder);
            }
        });
    }

    /**
     * パブリックメソッド
     *
     */

    /**
     * カメラ準備完了イベントリスナーを設定
     *
     * @param listener イベントリスナー
     */
    public void setOnCameraReadyListener(OnCameraReadyListener listener) {
        mCameraReadyListener = listener;
    }

    /**
     * カメラ準備完了イベントリスナーを削除
     */
    public void removeOnCameraReadyListener() {
        mCameraReadyListener = null;
    }

    /**
     * QRコード読み取りイベントリスナーを設定
     *
     * @param listener イベントリスナー
     */
    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        mQRCodeReadListener = listener;
    }

    /**
     * QRコード読み取りイベントリスナーを削除
     */
    public void removeOnQRCodeReadListener() {
        mQRCodeReadListener = null;
    }

    /**
     * カメラ回転イベントリスナーを設定
     *
     * @param listener イベントリスナー
     */
    public void setOnCameraRotateListener(OnCameraRotateListener listener) {
        mCameraRotateListener = listener;
    }

    /**
     * カメラ回転イベントリスナーを削除
     */
    public void removeOnCameraRotateListener() {
        mCameraRotateListener = null;
    }

    /**
     * アクティビティを設定
     *
     * @param activity アクティビティ
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * 実行を再開
     */
    public void resume() {
        // Only the flag changes here, not the camera. The flag matters only in
        // mCamera_PreviewFrame when no QR read listener is set, where it decides whether the read
        // loop continues.
        if (!mIsRunning) {
            mIsRunning = true;
        }
    }

    /**
     * 実行を一時停止
     */
    public void pause() {
        if (mIsRunning) {
            mIsRunning = false;
        }
    }

    /**
     * 実行中かを取得
     *
     * @return 実行中か
     */
    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * QRコードを読み取り
     */
    public void readQRCode() {
        // With no open camera (before surface creation or after destruction) the call does nothing
        // and no loop starts.
        if (mCamera == null) {
            return;
        }
        // Autofocus runs only when the last one completed more than AUTO_FOCUS_INTERVAL ms ago.
        // E.g. with the last focus at t=10000, a call at t=14000 grabs a frame at once, while a
        // call at t=15001 focuses first. A stored time of 0, set on surface change or destroy,
        // always forces a focus.
        if (mPrevAutoFocusTime < System.currentTimeMillis() - AUTO_FOCUS_INTERVAL) {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    mCamera_GetPreview(success, camera);
                    mPrevAutoFocusTime = System.currentTimeMillis();
                }
            });
        } else {
            mCamera_GetPreview(true, mCamera);
        }
    }

    /**
     * プライベートメソッド
     *
     */

    /**
     * サーフェスホルダ生成
     *
     * @param holder サーフェスホルダ
     */
    private void mHolder_Created(SurfaceHolder holder) {
        Log.d(this.getClass().getSimpleName(),"mHolder_Created");
        // A surface recreated while a camera is still held keeps that camera instead of opening a
        // second one.
        if (mCamera != null) {
            return;
        }
        try {
            // カメラを取得
            // まずはバックカメラを使用
            for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
                mCameraID = i;
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
            }
            // カメラの設定
            mCamera = Camera.open(mCameraID);
            // Only the display target is attached here; preview is started in mHolder_Changed once
            // the size is known.
            mCamera.setPreviewDisplay(mHolder);
        } catch (Exception e) {
            // Any failure while opening or attaching releases a partly opened camera, so mCamera
            // stays null and later calls do nothing.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            e.printStackTrace();
        }
    }

    /**
     * サーフェスホルダ変更
     *
     * @param holder サーフェスホルダ
     * @param format PixelFormatの定数
     * @param width  変更後の幅
     * @param height 変更後の高さ
     */
    private void mHolder_Changed(SurfaceHolder holder, int format, int width, int height) {
        Log.d(this.getClass().getSimpleName(),"mHolder_Changed");
        Log.d(this.getClass().getSimpleName(),"mHolder_Changed:width:"+width);
        Log.d(this.getClass().getSimpleName(),"mHolder_Changed:height"+height);

        ViewGroup.LayoutParams lp = getLayoutParams();
        Log.d(this.getClass().getSimpleName(),"mHolder_Changed:lp.width:"+lp.width);
        Log.d(this.getClass().getSimpleName(),"mHolder_Changed:lp.height"+lp.height);

        // Acts only with a camera and when the reported surface size differs from the layout
        // params. After setPreviewSize fixes the params, a change reporting exactly that size is
        // ignored.
        if (mCamera != null && (lp.width != width || lp.height != height)) {
            // Params at MATCH_PARENT on both axes mean no size has been chosen yet
            // (mHolder_Destroyed restores this), so full setup runs. Fixed params with a new
            // surface size are treated as a rotation and left to the rotate listener.
            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT && lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                // Viewのサイズが画面いっぱいになっていれば、カメラのプレビューサイズを設定
                mCamera.stopPreview();
                // Preview is stopped before orientation and preview size change. Clearing the
                // pending one-shot callback and zeroing the focus time makes the next readQRCode
                // begin with a fresh autofocus.
                mCamera.setOneShotPreviewCallback(null);
                mPrevAutoFocusTime = 0;
                // カメラの向きに合わせるため、回転する角度を算出
                int rotation = calculateCameraOrientation();
                // カメラの向きを適用する
                mCamera.setDisplayOrientation(rotation);
                // Runs while preview is stopped so the new preview size can be applied. It may
                // also resize this view, which brings another surface change.
                setPreviewSize(width, height);
                mCamera.startPreview();
                // カメラ準備完了イベントを通知
                if (mCameraReadyListener != null) {
                    mCameraReadyListener.onCameraReady();
                }
            } else {
                // Viewのサイズが画面いっぱいになっていなければ、回転後の準備を行う
                if (mCameraRotateListener != null) {
                    mCameraRotateListener.onCameraRotate();
                }
            }
        }
    }

    /**
     * サーフェスホルダー削除
     *
     * @param holder サーフェホルホダ
     */
    private void mHolder_Destroyed(SurfaceHolder holder) {
        Log.d(this.getClass().getSimpleName(),"mHolder_Destroyed");
        // The callback is cleared and preview stopped before release, so no frame is handed to a
        // released camera.
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPrevAutoFocusTime = 0;
            mCamera.release();
            mCamera = null;
        }
        // Restoring MATCH_PARENT lets the next surface change run the full preview setup in
        // mHolder_Changed again.
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(lp);
    }

    /**
     * カメラプレビュー取得
     *
     * @param success 成功可否
     * @param camera  カメラ
     */
    private void mCamera_GetPreview(boolean success, Camera camera) {
        // success is not checked, so a failed autofocus still grabs a frame. A one-shot callback
        // fires for the next frame only, so each loop pass registers a new one.
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    mCamera_PreviewFrame(data, camera);
                }
            });
        }
    }

    /**
     * カメラのプレビューフレーム
     *
     * @param data   画像データ
     * @param camera カメラ
     */
    private void mCamera_PreviewFrame(byte[] data, Camera camera) {
        // The frame buffer has the current preview size, so that size is passed both as the image
        // dimensions and as a crop covering the whole frame from 0,0.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // カメラ画像のデコード
        String result = ZxingUtil.readQRCode(data, previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        // With a read listener, the loop ends once a result is delivered and continues after each
        // failure whatever mIsRunning is. Without one, frames keep being read only while running
        // and any result is dropped.
        if (mQRCodeReadListener != null) {
            if (result != null) {
                // QRコードが読み取れた場合、イベントを通知
                mQRCodeReadListener.onQRCodeRead(result);
            } else {
                // QRコードが読み取れなかった場合、再度QRコード読み取り
                readQRCode();
            }
        } else if (mIsRunning) {
            // 実行中の場合
            // QRコードが読み取れたかに関わらず、QRコード読み取り
            readQRCode();
        }
    }

    /**
     * キーボードが表示されているかを判定
     *
     * @return trueならキーボードが表示されている
     */
    private boolean isKeyboardShow() {
        Set<String> inputMethodProcessNames = new HashSet<>();
        InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ActivityManager activityManager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // 入力方式サービス一覧を取得
        List<InputMethodInfo> inputMethodInfos = inputMethodManager.getInputMethodList();
        for (InputMethodInfo methodInfo : inputMethodInfos) {
            inputMethodProcessNames.add(methodInfo.getServiceInfo().processName);
        }
        // 動作中のサービス一覧を取得
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServiceInfos == null) {
            // 動作中のサービスが取得できなかった場合、キーボードが表示されていないものとする
            return false;
        }
        // サービス一覧から入力方式サービスを取得
        for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {
            if (inputMethodProcessNames.contains(serviceInfo.process)) {
                if (serviceInfo.clientCount > 1) {
                    // 入力方式のクライアント数が1を超える場合、キーボードが表示されているものとする
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * カメラの向きを計算
     *
     * @return カメラの向き
     */
    private int calculateCameraOrientation() {
        // 現在の画面の回転角度を算出
        int rotation = 0;
        Display display;
        // From API 30 the view's own display is used; below that the activity's window manager
        // supplies the default display, so mActivity must be set.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = QrReadCameraView.this.getDisplay();
        } else {
            // 廃止APIの利用
            WindowManager wm = mActivity.getWindowManager();
            display = wm.getDefaultDisplay();
        }
        // Maps the Surface rotation constants to degrees; any other value leaves 0.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;

        }

        // カメラの傾き角度を取得
        CameraInfo cameraInfo = new CameraInfo();
        // Worked cases: a back camera with orientation 90 on a screen at 90 gives (90 - 90 + 360)
        // % 360 = 0. A front camera with orientation 270 on a screen at 0 gives 270, then (360 -
        // 270) % 360 = 90, which undoes the mirroring.
        android.hardware.Camera.getCameraInfo(mCameraID, cameraInfo);

        // 画面の回転角度を考慮して、回転する角度を算出
        if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            // 内部カメラの場合
            rotation = (cameraInfo.orientation + rotation) % 360;
            // 鏡のような状態をなるので補正する
            rotation = (360 - rotation) % 360;
        } else {
            // 背面（外部）カメラの場合
            rotation = (cameraInfo.orientation - rotation + 360) % 360;
        }
        // 回転する角度
        // （値の単位は「0-360」で表される）
        return rotation;
    }

    /**
     * プレビューサイズを設定
     *
     * @param width  View幅
     * @param height View高さ
     */
    private void setPreviewSize(int width, int height) {
        Log.d(this.getClass().getSimpleName(),"setPreviewSize:Start");
        ViewGroup.LayoutParams lp = getLayoutParams();
        Log.d(this.getClass().getSimpleName(),"setPreviewSize:width:"+width);
        Log.d(this.getClass().getSimpleName(),"setPreviewSize:height:"+height);
        Log.d(this.getClass().getSimpleName(),"setPreviewSize:lp.width:"+lp.width);
        Log.d(this.getClass().getSimpleName(),"setPreviewSize:lp.height:"+lp.height);

        // A size is chosen only while the view still matches its parent, so once fixed params are
        // set this returns at once and the view is sized only once per surface lifetime.
        if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT || lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            Log.d(this.getClass().getSimpleName(),"setPreviewSize:End");
            return;
        }
        // プレビューサイズを設定するかは継続処理
        Camera.Parameters params = mCamera.getParameters();
        Camera.Size optimalSize = getOptimalPreviewSize(params.getSupportedPreviewSizes(), width, height);
        // With no supported sizes reported, camera parameters and view size stay unchanged.
        if (optimalSize == null) {
            Log.d(this.getClass().getSimpleName(),"setPreviewSize:End");
            return;
        }
        Log.d(this.getClass().getSimpleName(),"setPreviewSize:optimalSize.width:"+optimalSize.width);
        Log.d(this.getClass().getSimpleName(),"setPreviewSize:optimalSize.height:"+optimalSize.height);
        params.setPreviewSize(optimalSize.width, optimalSize.height);
        mCamera.setParameters(params);
        // Viewのサイズを変更
        int calculateWidth;
        int calculateHeight;
        // For a size reported as 1920x1080 this is 1.7778, the long side over the short side.
        float aspectRatio = optimalSize.width * 1.0f / optimalSize.height;
        boolean swap = false;
        // The fit is computed in portrait, with the short side as width, and swapped back at the
        // end, so a landscape view gets the same fit turned sideways.
        if (width > height) {
            swap = true;
            int w = width;
            width = height;
            height = w;
        }
        // Width is kept and height follows the ratio; if that is too tall, both shrink so the
        // height fits. E.g. a 1080x1800 view with ratio 1.7778 gives height 1920 > 1800, so width
        // becomes 1080 * 1800 / 1920 = 1012.5 and the view is 1012x1800. A 1080x1920 view fits
        // exactly.
        float calculateViewWidth = width;
        float calculateViewHeight = calculateViewWidth * aspectRatio;
        if (calculateViewHeight > height) {
            calculateViewWidth *= 1.0f * height / calculateViewHeight;
            calculateViewHeight = height;
        }
        calculateWidth = swap ? (int) calculateViewHeight : (int) calculateViewWidth;
        calculateHeight = swap ? (int) calculateViewWidth : (int) calculateViewHeight;
        Log.d(this.getClass().getSimpleName(),"setPreviewSize:calculateWidth:"+calculateWidth);
        Log.d(this.getClass().getSimpleName(),"setPreviewSize:calculateHeight:"+calculateHeight);

        // The new params are no longer MATCH_PARENT, which makes later calls return early and
        // marks the view as sized for mHolder_Changed.
        if (lp.width != calculateWidth || lp.height != calculateHeight) {
            lp.width = calculateWidth;
            lp.height = calculateHeight;
            setLayoutParams(lp);
        }
        Log.d(this.getClass().getSimpleName(),"setPreviewSize:End");
    }

    /**
     * 最適なプレビューサイズを取得
     *
     * @param sizes  サイズリスト
     * @param width  幅
     * @param height 高さ
     * @return 最適なサイズ
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        int cWidth = width;
        int cHeight = height;
        // サイズを比較しやすいように縦横の大きい方を変数cWidthに、小さい方を変数cHeightに代入
        if (cWidth <= cHeight) {
            int w = cWidth;
            cWidth = cHeight;
            cHeight = w;
        }
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) cWidth / cHeight;
        if (sizes == null) {
            return null;
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = cHeight;
        for (Camera.Size size : sizes) {
            // A size is skipped only when both sides are under 500; one side of 500 or more keeps
            // it.
            if (size.width < PREVIEW_VIEW_MIN_SIZE && size.height < PREVIEW_VIEW_MIN_SIZE) {
                continue;
            }
            double ratio = (double) size.width / size.height;
            // With a tolerance of 0.1 against 1.7778, both 1280x720 and 1920x1080 qualify, while
            // 640x480 (1.3333) does not.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // Among matches, the height closest to the short side wins, and strict < keeps the
            // earlier size on a tie. E.g. for a target of 1080, 1920x1080 (diff 0) beats 1280x720
            // (diff 360).
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }
        // If no size passed both filters, the closest height over every size is taken, ignoring
        // ratio and minimum; an empty list still yields null.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }


    /**
     * インターフェース
     */

    /**
     * カメラ準備完了イベントリスナ
     */
    public interface OnCameraReadyListener extends EventListener {
        /**
         * カメラ準備完了時に呼ばれる
         */
        void onCameraReady();
    }

    /**
     * QRコード読み取りイベントリスナ
     */
    public interface OnQRCodeReadListener extends EventListener {
        /**
         * QRコードを読み取った際に呼ばれる
         */
        void onQRCodeRead(String result);
    }

    /**
     * カメラ回転時イベントリスナ
     */
    public interface OnCameraRotateListener extends EventListener {
        /**
         * カメラが回転した時に呼ばれる
         */
        void onCameraRotate();
    }
}
