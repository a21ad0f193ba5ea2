package jp.norrilor.datdevelopment.groupchatdirect

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * Holds the views and popup captured at creation so onClick can forward them to
 * WifiDirectActivity.onFirstMemberClick, with the clicked view passed last.
 */
class FirstMemberClickListener(private val list: ArrayList<WifiServiceManager.MemberListItem>, private val iconView: ImageView,
                               private val msgView: TextView, private val nameView: TextView,
                               private val codeView: TextView, private val activity: WifiDirectActivity,
                               private val window: PopupWindow, private val layout: LinearLayout
                               ) : View.OnClickListener {
    override fun onClick(view: View) {
        WifiDirectActivity.onFirstMemberClick(list, iconView, msgView, nameView, codeView, activity, window, layout, view)
    }
}
