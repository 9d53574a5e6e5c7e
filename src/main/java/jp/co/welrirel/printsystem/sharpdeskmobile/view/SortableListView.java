/*
 * List view whose rows can be reordered by a long-press drag while sortable. A long press copies
 * the row into a bitmap and adds it as a floating, untouchable view through the WindowManager.
 * Move events then reposition that view vertically, scroll the list near its top and bottom, and
 * report the row under the finger. An up event reports the final from and to positions before the
 * floating view is removed. The stored ACTION_DOWN event places the view as soon as the long press
 * fires. mPositionFrom is passed through each DragListener call, and the start and during
 * callbacks' return values replace it.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import jp.co.welrirel.printsystem.sharpdeskmobile.R;

public class SortableListView extends ListView implements AdapterView.OnItemLongClickListener {

    /**
     * メンバ変数
     */

    // コンテキスト
    private Context mContext;

    // ソート可否
    private boolean mSortable = false;

    // ドラッグ中か
    private boolean mDragging = false;

    // DragListenerを保持
    private DragListener mDragListener = new DeviceDragListener();

    // 長押し時のアクションイベントを保持
    private MotionEvent mActionDownEvent;

    // 長押し時のViewBitmap保持用背景色
    private int mBitmapBackgroundColor = Color.argb(128, 217, 217, 217);

    // ドラッグ後の画像
    private Bitmap mDragBitmap = null;
    // ドラッグ時に表示するView
    private ImageView mDragImageView = null;
    // ドラッグ時に表示するViewのLayoutParam
    private WindowManager.LayoutParams mLayoutParams = null;
    // DragListenerに渡すポジション
    private int mPositionFrom = -1;

    // 定数
    private static final int SCROLL_SPEED_FAST = 25;
    /**
     * This and SCROLL_SPEED_FAST are the pixels scrolled per move event in duringDrag's inner and
     * outer edge zones.
     */
    private static final int SCROLL_SPEED_SLOW = 8;
    /**
     * ARGB_8888 keeps an alpha channel, so a row captured over a transparent background stays
     * see-through over mBitmapBackgroundColor.
     */
    private static final Bitmap.Config DRAG_BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * コンストラクタ
     */
    public SortableListView(Context context) {
        super(context);
        mContext = context;
        // The list handles its own long presses, which is where a drag begins.
        setOnItemLongClickListener(this);
    }

    public SortableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOnItemLongClickListener(this);
    }

    public SortableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setOnItemLongClickListener(this);
    }

    /**
     * DragListenerを設定
     */
    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    /**
     * リスト順序変更可否設定
     */
    public void setSortable(boolean value) {
        mSortable = value;
    }

    /**
     * デフォルト背景色を設定
     */
    public void setBackgroundColor(int color) {
        // Overrides View.setBackgroundColor: the color only fills behind the floating drag image
        // (by default half-transparent grey), and the list's own background is not changed.
        mBitmapBackgroundColor = color;
    }

    /**
     * リスト順序変更可否取得
     */
    public boolean getSortable() {
        return mSortable;
    }

    /**
     * タッチイベント時の取得情報
     *
     */
    private int eventToPosition(MotionEvent event) {
        // Gives AdapterView.INVALID_POSITION when the point is not over a row.
        return pointToPosition((int)event.getX(), (int)event.getY());
    }

    /**
     * タッチ時
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!mSortable){
            return super.onTouchEvent(event);
        }else{
            int action = event.getAction();
            switch (action) {
                // Each press is kept because the long-press callback has no event of its own to
                // place the overlay with.
                case MotionEvent.ACTION_DOWN:
                    storeMotionEvent(event);
                    break;
                // Moves are consumed only while dragging, so ListView handling does not scroll on
                // them; otherwise they fall through.
                case MotionEvent.ACTION_MOVE:
                    if (duringDrag(event)) {
                        return true;
                    }
                    break;
                // Cancel and outside end the drag without telling the listener about a drop; up
                // reports one.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    if (stopDrag(event, false)) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (stopDrag(event, true)) {
                        return true;
                    }
                    break;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * リスト項目を長押し時
     *
     * @param parent   ListViewのパラメータ
     * @param view     Viewのパラメータ
     * @param position 対象リストが選択された時のポジション
     * @param id       list位置ID
     * @return boolean 排他的SingleTapUp:排他的
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // With 0 or 1 items the long press is consumed without a drag; otherwise it is consumed
        // only if the list is sortable and a drag starts.
        return getCount() <= 1 || (mSortable && startDrag(position));
    }


    /**
     * 共通処理
     *
     */


    /**
     * ドラッグするか判断用に渡されたイベントの情報を保持
     *
     * @param event イベント
     */
    private void storeMotionEvent(MotionEvent event) {
        // The previous copy is recycled before being replaced; obtain makes a copy, since the
        // framework may reuse the original event after dispatch.
        if (mActionDownEvent != null) {
            mActionDownEvent.recycle();
        }
        mActionDownEvent = MotionEvent.obtain(event);
    }

    /**
     * ドラッグ開始する最初のタイミング
     *
     * @param position リスト位置
     * @return boolean リスト順序変更可能or不可能状態
     */
    private boolean startDrag(int position) {
        // A negative position returns before mDragging is set, so later moves and the up event get
        // normal handling.
        mPositionFrom = position;
        // 無効なポジション場合はドラッグしない
        if (position < 0) {
            return false;
        }
        // リスト順序変更状態
        mDragging = true;

        // Viewの画像をキャプチャ
        View view = getChildByIndex(position);
        Canvas canvas = new Canvas();
        WindowManager wm = getWindowManager();
        // 背景透過のbitmapを生成
        view.setBackgroundResource(android.R.color.transparent);
        // The background is made transparent only for the capture and then set to
        // R.drawable.list_row, so the snapshot shows just the content. Whatever background the row
        // had before is replaced by list_row.
        mDragBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), DRAG_BITMAP_CONFIG);
        canvas.setBitmap(mDragBitmap);
        view.draw(canvas);
        view.setBackgroundResource(R.drawable.list_row);

        // ドラッグ時に表示するView作成
        if (mDragImageView != null) {
            // An overlay left from an earlier drag is removed from the window before a new one is
            // added.
            wm.removeView(mDragImageView);
        }
        // Params are built once and reused; later drags change only their y.
        if (mLayoutParams == null) {
            initLayoutParams();
        }
        mDragImageView = new ImageView(mContext);

        // ドラッグ時に表示するBitmapへ背景色を設定
        mDragImageView.setBackgroundColor(mBitmapBackgroundColor);
        mDragImageView.setImageBitmap(mDragBitmap);

        // ドラッグ時に表示するViewを追加
        wm.addView(mDragImageView, mLayoutParams);

        // DragListenerのメソッドを実行
        if (mDragListener != null) {
            mPositionFrom = mDragListener.onStartDrag(mPositionFrom);
        }

        // Replays the stored press so the overlay appears at the press point at once; the result
        // is true, which consumes the long press.
        return duringDrag(mActionDownEvent);
    }

    /**
     * ドラッグ継続するタイミング
     *
     * @param event Touchのパラメータ
     * @return 排他的SingleTapUp:排他的
     */
    private boolean duringDrag(MotionEvent event) {
        // Both the flag and the overlay are checked, so moves before a long press or after
        // stopDrag get normal handling.
        if (!mDragging || mDragImageView == null) {
            return false;
        }

        // 座標・未領域サイズ取得
        int x = (int) event.getX();
        int y = (int) event.getY();
        int height = getHeight();
        int halfHeight = height / 2;
        int lowHeight = height / 9;
        int upperHeight = height / 4;

        // リスト位置の取得
        int direction = 0;
        // Edge scrolling starts only 500 ms after the press. For a 900 px list, lowHeight is 100
        // and upperHeight 225: y=50 scrolls -25, y=150 scrolls -8, y=700 scrolls 8, y=850 scrolls
        // 25, and y from 225 to 675 does not scroll.
        if ((event.getEventTime() - event.getDownTime()) >= 500L) {
            if (y < upperHeight) {
                direction = (y < lowHeight) ? -SCROLL_SPEED_FAST : -SCROLL_SPEED_SLOW;
            } else if (y > height - upperHeight) {
                direction = (y > height - lowHeight) ? SCROLL_SPEED_FAST : SCROLL_SPEED_SLOW;
            }
        }
        if (direction != 0) {
            // The row at the middle of the list anchors the scroll; if the middle falls on a gap,
            // a point one divider height plus 64 px lower is tried.
            int pos = pointToPosition(0, halfHeight);
            if (pos == AdapterView.INVALID_POSITION) {
                pos = pointToPosition(0, halfHeight + getDividerHeight() + 64);
            }
            View view = getChildByIndex(pos);
            if (view != null) {
                // Setting the anchor's top to top - direction moves the content by direction
                // pixels. E.g. top 300 with direction 8 places it at 292, revealing rows below.
                setSelectionFromTop(pos, view.getTop() - direction);
            }
        }

        // Drag用View高さがマイナスならInvisibleに
        if (mDragImageView.getHeight() < 0) {
            mDragImageView.setVisibility(View.INVISIBLE);
        } else {
            mDragImageView.setVisibility(View.VISIBLE);
        }


        // 位置を更新
        updateLayoutParams(x, y);
        // Only y has changed; x stays at the list's left from initLayoutParams, so the image moves
        // vertically only.
        getWindowManager().updateViewLayout(mDragImageView, mLayoutParams);

        // DragListenerのメソッドを実行
        if (mDragListener != null) {
            // positionTo is INVALID_POSITION when the finger is off any row; DeviceDragListener
            // ignores it and keeps from.
            int positionTo = pointToPosition(x, y);
            mPositionFrom = mDragListener.onDuringDrag(mPositionFrom, positionTo);
        }

        return true;
    }

    /**
     * ドラッグ中止するタイミング
     *
     * @param event Touchのパラメータ
     * @return boolean リスト順序変更不可能状態or変更不可能状態
     */
    private boolean stopDrag(MotionEvent event, boolean change) {
        if (!mDragging) {
            return false;
        }

        // DragListenerのメソッドを実行
        if (change && mDragListener != null) {
            // The row under the finger at release is the drop target; onStopDrag's boolean result
            // is not used here.
            mDragListener.onStopDrag(mPositionFrom, eventToPosition(event));
        }

        // flagの設定
        mDragging = false;

        // Dragging用変数をリセット
        if (mDragImageView != null) {
            // True is returned only when an overlay was removed, so that up event is not passed to
            // ListView handling.
            getWindowManager().removeView(mDragImageView);
            mDragImageView = null;
            mDragBitmap = null;
        } else {
            return false;
        }
        return true;
    }

    /**
     * リスト位置の取得
     *
     * @param index int 位置
     * @return View 位置
     */
    private View getChildByIndex(int index) {
        // Converts an adapter position to a child index among the visible rows.
        return getChildAt(index - getFirstVisiblePosition());
    }

    /**
     * WindowManagerを取得
     *
     * @return WindowManager
     */
    private WindowManager getWindowManager() {
        return (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * ドラッグ時に表示するViewのLayoutParamsを設定
     */
    private void initLayoutParams() {
        mLayoutParams = new WindowManager.LayoutParams();
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The floating view takes no touches or focus, so touches keep reaching the list.
        // No-limits lets it pass the screen edge, keep-screen-on holds during the drag, and the
        // translucent format keeps alpha.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        mLayoutParams.format = PixelFormat.TRANSLUCENT;
        mLayoutParams.windowAnimations = 0;
        // With top-left gravity, x and y are offsets from the top-left; they start at this list's
        // position within its parent.
        mLayoutParams.x = getLeft();
        mLayoutParams.y = getTop();
    }

    /**
     * ドラッグ時に表示するViewのLayoutParamsを更新
     *
     * @param x タッチしたViewの左上からのx座標
     * @param y タッチしたViewの左上からのy座標
     */
    private void updateLayoutParams(int x, int y) {
        // Places the image 32 px above the touch point, counted from the list's top.
        mLayoutParams.y = (getTop() + y) - 32 ;
    }


    /**
     *インターフェース
     *
     */

    /**
     * ドラッグリスト変更ListViewのインターフェース
     */
    public interface DragListener {
        /**
         * ドラッグ移動関連
         * @param from ドラッグ開始リスト位置
         * @return int ドラッグ移動リスト位置
         */
        int onStartDrag(int from);

        /**
         * ドラッグ状態関連
         * @param from ドラッグ開始リスト位置
         * @param to ドラッグ移動リスト位置
         * @return boolean リスト順序変更可能or不可能状態
         */
        boolean onStopDrag(int from, int to);

        /**
         * ドラッグ時のポジション取得(リスト位置順序時に使用)
         * @param from ドラッグ開始リスト位置
         * @param to ドラッグ移動リスト位置
         * @return int ドラッグ移動リスト位置
         */
        int onDuringDrag(int from, int to);
    }

    /**
     * Clientクラス定義
     *
     */
    public static class DeviceDragListener implements DragListener{
        /**
         * ドラッグ移動関連
         * @param from ドラッグ開始リスト位置
         * @return int ドラッグリスト位置
         */
        @Override
        public int onStartDrag(int from) {
            // Default listener: the start and during positions pass through unchanged.
            return from;
        }

        /**
         * ドラッグ状態関連(trueでページ更新)
         * @param from ドラッグ開始リスト位置
         * @param to ドラッグ移動リスト位置
         * @return boolean リスト順序変更可能or不可能状態
         */
        @Override
        public boolean onStopDrag(int from, int to) {
            // True when the start is valid and differs from the drop, or when the drop is on a
            // row. E.g. from 2, to -1 gives true; from 3, to 3 gives true; from -1, to -1 gives
            // false.
            return (from != to && from >= 0) || to >= 0;
        }

        /**
         * ドラッグ時のポジション取得
         * @param from ドラッグ開始リスト位置
         * @param to ドラッグ移動リスト位置
         * @return int ドラッグ移動リスト位置
         */
        @Override
        public int onDuringDrag(int from, int to) {
            return from;
        }
    }

}
