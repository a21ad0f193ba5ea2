package jp.norrilor.datdevelopment.groupchatdirect

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Holds the views and popup captured at creation so onClick can forward them to
 * WifiDirectActivity.onClickLambda1, with the clicked view passed last.
 */
class WifiDirectActivityClickListener1(private val list: ArrayList<*>, private val imageView: ImageView,
                                       private val textView1: TextView, private val textView2: TextView,
                                       private val textView3: TextView, private val activity: WifiDirectActivity,
                                       private val window: PopupWindow, private val layout: LinearLayout
                                       ) : View.OnClickListener {
    override fun onClick(view: View) {
        WifiDirectActivity.onClickLambda1(list, imageView, textView1, textView2, textView3, activity, window, layout, view)
    }
}
