package jp.norrilor.datdevelopment.groupchatdirect

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Carries the chat list adapter and RecyclerView with the views; every click goes unchanged to
 * WifiDirectActivity.onClickLambda8, with the clicked view appended.
 */
class WifiDirectActivityClickListener8(private val textView: TextView, private val activity: WifiDirectActivity,
                                       private val imageView: ImageView, private val button1: Button,
                                       private val button2: Button, private val adapter: ChatListAdapter,
                                       private val recyclerView: RecyclerView) : View.OnClickListener {
    override fun onClick(view: View) {
        WifiDirectActivity.onClickLambda8(textView, activity, imageView, button1, button2, adapter, recyclerView, view)
    }
}
