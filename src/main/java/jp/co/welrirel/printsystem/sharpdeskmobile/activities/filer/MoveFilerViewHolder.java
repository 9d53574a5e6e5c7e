/*
 * Caches a row's icon and title views for reuse by the adapter.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.activities.filer;

import android.widget.ImageView;
import android.widget.TextView;

class MoveFilerViewHolder {

    ImageView imageView;
    TextView textView;

}
