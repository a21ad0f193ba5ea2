package jp.norrilor.datdevelopment.groupchatdirect

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class WifiDirectActivity : AppCompatActivity() {

    /**
     * Must be assigned before any showMemberProfile method runs, since each one reads it to build
     * the shown code.
     */
    lateinit var wfmng: WifiServiceManager

    //メンバープロフィール表示
    private fun showMemberProfile3(
        mlist: ArrayList<WifiServiceManager.MemberListItem>,
        iconView: ImageView,
        msgView: TextView,
        nameView: TextView,
        codeView: TextView,
        activity: WifiDirectActivity,
        profileWindow: PopupWindow,
        layout: LinearLayout,
        v: View
    ) {

        // The number in the method name is the list index, so this shows the fourth member. With
        // fewer than four entries nothing is filled and the popup stays closed.
        if (mlist.size >= 4) {
            // Only 0–11 and 100–111 have their own drawable. 0 and any other value, such as 12 or
            // -1, get the plain silhouette, while 100 gets silhouettex.
            when (mlist[3].iconno) {
                0 -> iconView.setBackgroundResource(R.drawable.silhouette)
                1 -> iconView.setBackgroundResource(R.drawable.person1)
                2 -> iconView.setBackgroundResource(R.drawable.person2)
                3 -> iconView.setBackgroundResource(R.drawable.person3)
                4 -> iconView.setBackgroundResource(R.drawable.person4)
                5 -> iconView.setBackgroundResource(R.drawable.person5)
                6 -> iconView.setBackgroundResource(R.drawable.person6)
                7 -> iconView.setBackgroundResource(R.drawable.person7)
                8 -> iconView.setBackgroundResource(R.drawable.person8)
                9 -> iconView.setBackgroundResource(R.drawable.person9)
                10 -> iconView.setBackgroundResource(R.drawable.person10)
                11 -> iconView.setBackgroundResource(R.drawable.person11)

                100 -> iconView.setBackgroundResource(R.drawable.silhouettex)
                101 -> iconView.setBackgroundResource(R.drawable.person101)
                102 -> iconView.setBackgroundResource(R.drawable.person102)
                103 -> iconView.setBackgroundResource(R.drawable.person103)
                104 -> iconView.setBackgroundResource(R.drawable.person104)
                105 -> iconView.setBackgroundResource(R.drawable.person105)
                106 -> iconView.setBackgroundResource(R.drawable.person106)
                107 -> iconView.setBackgroundResource(R.drawable.person107)
                108 -> iconView.setBackgroundResource(R.drawable.person108)
                109 -> iconView.setBackgroundResource(R.drawable.person109)
                110 -> iconView.setBackgroundResource(R.drawable.person110)
                111 -> iconView.setBackgroundResource(R.drawable.person111)

                else -> iconView.setBackgroundResource(R.drawable.silhouette)
            }

            msgView.text = mlist[3].childmsg
            nameView.text = mlist[3].childname
            // Read through the passed activity rather than this instance. wfmng is lateinit, so
            // reaching it before it is assigned throws UninitializedPropertyAccessException.
            codeView.text = activity.wfmng.getUniqueCode( mlist[3].childadrs )

            // The icon and texts are set before this call, so the popup opens already showing this
            // member. It is centred on layout with no offset.
            profileWindow.showAtLocation(layout, Gravity.CENTER, 0, 0)
        }
    }
    //メンバープロフィール表示
    private fun showMemberProfile4(
        mlist: ArrayList<WifiServiceManager.MemberListItem>,
        iconView: ImageView,
        msgView: TextView,
        nameView: TextView,
        codeView: TextView,
        activity: WifiDirectActivity,
        profileWindow: PopupWindow,
        layout: LinearLayout,
        v: View
    ) {

        // Same steps as showMemberProfile3, but for index 4, the fifth member. It needs at least
        // five entries, or nothing happens.
        if (mlist.size >= 5) {
            // Same icon table as showMemberProfile3. Adding an iconno there without adding it here
            // makes this member fall back to silhouette.
            when (mlist[4].iconno) {
                0 -> iconView.setBackgroundResource(R.drawable.silhouette)
                1 -> iconView.setBackgroundResource(R.drawable.person1)
                2 -> iconView.setBackgroundResource(R.drawable.person2)
                3 -> iconView.setBackgroundResource(R.drawable.person3)
                4 -> iconView.setBackgroundResource(R.drawable.person4)
                5 -> iconView.setBackgroundResource(R.drawable.person5)
                6 -> iconView.setBackgroundResource(R.drawable.person6)
                7 -> iconView.setBackgroundResource(R.drawable.person7)
                8 -> iconView.setBackgroundResource(R.drawable.person8)
                9 -> iconView.setBackgroundResource(R.drawable.person9)
                10 -> iconView.setBackgroundResource(R.drawable.person10)
                11 -> iconView.setBackgroundResource(R.drawable.person11)

                100 -> iconView.setBackgroundResource(R.drawable.silhouettex)
                101 -> iconView.setBackgroundResource(R.drawable.person101)
                102 -> iconView.setBackgroundResource(R.drawable.person102)
                103 -> iconView.setBackgroundResource(R.drawable.person103)
                104 -> iconView.setBackgroundResource(R.drawable.person104)
                105 -> iconView.setBackgroundResource(R.drawable.person105)
                106 -> iconView.setBackgroundResource(R.drawable.person106)
                107 -> iconView.setBackgroundResource(R.drawable.person107)
                108 -> iconView.setBackgroundResource(R.drawable.person108)
                109 -> iconView.setBackgroundResource(R.drawable.person109)
                110 -> iconView.setBackgroundResource(R.drawable.person110)
                111 -> iconView.setBackgroundResource(R.drawable.person111)

                else -> iconView.setBackgroundResource(R.drawable.silhouette)
            }

            msgView.text = mlist[4].childmsg
            nameView.text = mlist[4].childname
            // The code text is derived from the member's childadrs by getUniqueCode, not read from
            // the list item itself.
            codeView.text = activity.wfmng.getUniqueCode( mlist[4].childadrs )

            profileWindow.showAtLocation(layout, Gravity.CENTER, 0, 0)
        }
    }
    //メンバープロフィール表示
    private fun showMemberProfile5(
        mlist: ArrayList<WifiServiceManager.MemberListItem>,
        iconView: ImageView,
        msgView: TextView,
        nameView: TextView,
        codeView: TextView,
        activity: WifiDirectActivity,
        profileWindow: PopupWindow,
        layout: LinearLayout,
        v: View
    ) {

        // Index 5, the sixth member. It needs at least six entries, or the popup is not opened.
        if (mlist.size >= 6) {
            // Keep in step with the other two icon tables. Values missing here fall to the else
            // branch and show silhouette.
            when (mlist[5].iconno) {
                0 -> iconView.setBackgroundResource(R.drawable.silhouette)
                1 -> iconView.setBackgroundResource(R.drawable.person1)
                2 -> iconView.setBackgroundResource(R.drawable.person2)
                3 -> iconView.setBackgroundResource(R.drawable.person3)
                4 -> iconView.setBackgroundResource(R.drawable.person4)
                5 -> iconView.setBackgroundResource(R.drawable.person5)
                6 -> iconView.setBackgroundResource(R.drawable.person6)
                7 -> iconView.setBackgroundResource(R.drawable.person7)
                8 -> iconView.setBackgroundResource(R.drawable.person8)
                9 -> iconView.setBackgroundResource(R.drawable.person9)
                10 -> iconView.setBackgroundResource(R.drawable.person10)
                11 -> iconView.setBackgroundResource(R.drawable.person11)

                100 -> iconView.setBackgroundResource(R.drawable.silhouettex)
                101 -> iconView.setBackgroundResource(R.drawable.person101)
                102 -> iconView.setBackgroundResource(R.drawable.person102)
                103 -> iconView.setBackgroundResource(R.drawable.person103)
                104 -> iconView.setBackgroundResource(R.drawable.person104)
                105 -> iconView.setBackgroundResource(R.drawable.person105)
                106 -> iconView.setBackgroundResource(R.drawable.person106)
                107 -> iconView.setBackgroundResource(R.drawable.person107)
                108 -> iconView.setBackgroundResource(R.drawable.person108)
                109 -> iconView.setBackgroundResource(R.drawable.person109)
                110 -> iconView.setBackgroundResource(R.drawable.person110)
                111 -> iconView.setBackgroundResource(R.drawable.person111)

                else -> iconView.setBackgroundResource(R.drawable.silhouette)
            }

            msgView.text = mlist[5].childmsg
            nameView.text = mlist[5].childname
            // As in the other methods, this reads wfmng via activity and fails if it has not been
            // assigned yet.
            codeView.text = activity.wfmng.getUniqueCode( mlist[5].childadrs )

            profileWindow.showAtLocation(layout, Gravity.CENTER, 0, 0)
        }
    }
}
