package jp.norrilor.datdevelopment.groupchatdirect

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Carries the chat list adapter and RecyclerView with the views; every click goes unchanged to
 * WifiDirectActivity.onSendClick, with the clicked view appended.
 */
class SendClickListener(private val msgText: TextView, private val activity: WifiDirectActivity,
                        private val imgViewFile: ImageView, private val btnBye: Button,
                        private val btnSend: Button, private val adapter: ChatListAdapter,
                        private val recyclerView: RecyclerView) : View.OnClickListener {
    override fun onClick(view: View) {
        WifiDirectActivity.onSendClick(msgText, activity, imgViewFile, btnBye, btnSend, adapter, recyclerView, view)
    }
}
