/*
 * Plain holder pairing one ImageView with one TextView, nothing more.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.preview;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    ImageView imageView;
    TextView textView;
}
