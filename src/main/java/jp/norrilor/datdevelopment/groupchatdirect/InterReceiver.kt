/*
 * Turns group-chat broadcasts into screen updates, handling four action strings: a member joining,
 * a member leaving, a full group and a file deletion. Join and leave first ask the activity to
 * refresh its member list. A join fills the join popup's icon, name and message views and starts a
 * JoinPopupTimer. A leave or full-group message writes the shared toast text view and starts a
 * ToastPopupTimer, and both timers anchor their popup on btnSend. A file deletion resets file
 * state through activity.wfmng, hides the file image and clears the activity's editText box.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

/**
 *	ブロードキャスト受信
 */
class InterReceiver(private val activity: WifiDirectActivity, private val imgJoinIcon: ImageView,
                    private val txtJoinName: TextView, private val txtJoinMsg: TextView,
                    private val txttoast: TextView, private val imgvFile: ImageView,
                    private val inputWindowJoin: PopupWindow, private val btnSend: Button,
                    private val inputWindowToast: PopupWindow) : BroadcastReceiver() {
    /**
     * Actions are compared as plain strings, so any other action passes every branch and changes
     * nothing.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "MESSAGE_JOIN_GROUP") {

            activity.refleshMemberList()

            val member_name = intent.getStringExtra("member_name")
            // If the "member_icon" extra is missing, the default 0 selects the silhouette
            // drawable.
            val member_icon = intent.getIntExtra("member_icon", 0)
            val member_msg = intent.getStringExtra("member_msg")


            // Codes 0 to 11 and 100 to 111 each pick their own drawable, and any other code, for
            // example 50, falls to else and shows the same silhouette as 0.
            when (member_icon) {
                0 -> imgJoinIcon.setBackgroundResource(R.drawable.silhouette)
                1 -> imgJoinIcon.setBackgroundResource(R.drawable.person1)
                2 -> imgJoinIcon.setBackgroundResource(R.drawable.person2)
                3 -> imgJoinIcon.setBackgroundResource(R.drawable.person3)
                4 -> imgJoinIcon.setBackgroundResource(R.drawable.person4)
                5 -> imgJoinIcon.setBackgroundResource(R.drawable.person5)
                6 -> imgJoinIcon.setBackgroundResource(R.drawable.person6)
                7 -> imgJoinIcon.setBackgroundResource(R.drawable.person7)
                8 -> imgJoinIcon.setBackgroundResource(R.drawable.person8)
                9 -> imgJoinIcon.setBackgroundResource(R.drawable.person9)
                10 -> imgJoinIcon.setBackgroundResource(R.drawable.person10)
                11 -> imgJoinIcon.setBackgroundResource(R.drawable.person11)
                100 -> imgJoinIcon.setBackgroundResource(R.drawable.silhouettex)
                101 -> imgJoinIcon.setBackgroundResource(R.drawable.person101)
                102 -> imgJoinIcon.setBackgroundResource(R.drawable.person102)
                103 -> imgJoinIcon.setBackgroundResource(R.drawable.person103)
                104 -> imgJoinIcon.setBackgroundResource(R.drawable.person104)
                105 -> imgJoinIcon.setBackgroundResource(R.drawable.person105)
                106 -> imgJoinIcon.setBackgroundResource(R.drawable.person106)
                107 -> imgJoinIcon.setBackgroundResource(R.drawable.person107)
                108 -> imgJoinIcon.setBackgroundResource(R.drawable.person108)
                109 -> imgJoinIcon.setBackgroundResource(R.drawable.person109)
                110 -> imgJoinIcon.setBackgroundResource(R.drawable.person110)
                111 -> imgJoinIcon.setBackgroundResource(R.drawable.person111)
                else -> imgJoinIcon.setBackgroundResource(R.drawable.silhouette)
            }
            // The views are filled before the timer starts, so its first tick shows this member's
            // data.
            txtJoinName.setText(member_name)
            txtJoinMsg.setText(member_msg)

            // A new timer is created per broadcast, so each join popup is shown on its own
            // timer's first tick.
            val timer1 = JoinPopupTimer(inputWindowJoin, btnSend)  //2.4秒後にウィンドウを閉じる
            timer1.start()

        } else if (intent.action == "MESSAGE_LEFT_GROUP") {

            activity.refleshMemberList()

            val left_name = intent.getStringExtra("member_name")

            val left_group = activity.getString(R.string.ts_left_group)

            // The name and the resource text are joined with no separator, and a missing
            // "member_name" extra gives the text "null" in front.
            val toast_text = "$left_name$left_group"
            txttoast.text = toast_text

            // Leave and full-group messages share one toast popup and text view, so a later
            // broadcast overwrites the earlier text.
            val timer1 = ToastPopupTimer(inputWindowToast, btnSend)
            timer1.start()

        } else if (intent.action == "MESSAGE_FULL_GROUP") {

            // Unlike join and leave, this branch leaves the member list unrefreshed and shows only
            // the resource text.
            val full_group = activity.getString(R.string.ts_full_group)

            txttoast.text = full_group

            val timer1 = ToastPopupTimer(inputWindowToast, btnSend)
            timer1.start()

        } else if (intent.action == "MESSAGE_DELETE_FILE") {   //ファイルの削除

            // File state is reset before the thumbnail is hidden, so the stored file and the
            // hidden image change together.
            activity.wfmng.initFileInf()
            imgvFile.visibility = View.INVISIBLE

            // The box is looked up in the activity's layout on each broadcast rather than passed
            // to the constructor.
            val textView = activity.findViewById<TextView>(R.id.editText)
            textView.text=""
            textView.setBackgroundColor(activity.getColor(R.color.colorFrameBackground))    //ボックスの色を変更

        }
    }
}
