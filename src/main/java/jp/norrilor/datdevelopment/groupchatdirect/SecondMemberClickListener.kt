package jp.norrilor.datdevelopment.groupchatdirect

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

class SecondMemberClickListener(private val list: ArrayList<WifiServiceManager.MemberListItem>, private val iconView: ImageView,
                                private val msgView: TextView, private val nameView: TextView,
                                private val codeView: TextView, private val activity: WifiDirectActivity,
                                private val window: PopupWindow, private val layout: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The three TextViews share one type, so swapping their order still compiles; the order
        // must match onSecondMemberClick's parameters.
        WifiDirectActivity.onSecondMemberClick(list, iconView, msgView, nameView, codeView, activity, window, layout, view)
    }
}
