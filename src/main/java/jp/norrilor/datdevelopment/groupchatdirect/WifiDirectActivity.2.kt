package jp.norrilor.datdevelopment.groupchatdirect

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.ArrayList

/**
 * Shows a member's profile popup for the first, second or third entry in the member list. Each
 * entry's icon, message, name and derived code fill the popup's views.
 */
class WifiDirectActivity : AppCompatActivity() {
    /**
     * This is lateinit, so it must be assigned before any show*Member call reaches getUniqueCode.
     * Otherwise an UninitializedPropertyAccessException is thrown.
     */
    lateinit var wfmng:WifiServiceManager

    private fun dismissPopup(popup:PopupWindow,v:View) {
        popup.dismiss()
    }

    // Fills the profile popup with the first member of the list and shows it
    private fun showFirstMember(parents:ArrayList<WifiServiceManager.MemberListItem>,
                                icon:ImageView,
                                msg:TextView,
                                name:TextView,
                                code:TextView,
                                activity:WifiDirectActivity,
                                popup:PopupWindow,
                                popupLayout:LinearLayout,
                                v:View) {
        // Index 0 is read only when the list has at least one entry. On an empty list nothing is
        // changed and the popup stays hidden.
        if (parents.size >= 1) {
            // Only 0–11 and 100–111 have their own drawables, with 100 mapping to silhouettex. Any
            // other iconno, including 12–99, negatives and values above 111, falls back to
            // silhouette.
            when (parents[0].iconno) {
                0 -> icon.setBackgroundResource(R.drawable.silhouette)
                1 -> icon.setBackgroundResource(R.drawable.person1)
                2 -> icon.setBackgroundResource(R.drawable.person2)
                3 -> icon.setBackgroundResource(R.drawable.person3)
                4 -> icon.setBackgroundResource(R.drawable.person4)
                5 -> icon.setBackgroundResource(R.drawable.person5)
                6 -> icon.setBackgroundResource(R.drawable.person6)
                7 -> icon.setBackgroundResource(R.drawable.person7)
                8 -> icon.setBackgroundResource(R.drawable.person8)
                9 -> icon.setBackgroundResource(R.drawable.person9)
                10 -> icon.setBackgroundResource(R.drawable.person10)
                11 -> icon.setBackgroundResource(R.drawable.person11)
                100 -> icon.setBackgroundResource(R.drawable.silhouettex)
                101 -> icon.setBackgroundResource(R.drawable.person101)
                102 -> icon.setBackgroundResource(R.drawable.person102)
                103 -> icon.setBackgroundResource(R.drawable.person103)
                104 -> icon.setBackgroundResource(R.drawable.person104)
                105 -> icon.setBackgroundResource(R.drawable.person105)
                106 -> icon.setBackgroundResource(R.drawable.person106)
                107 -> icon.setBackgroundResource(R.drawable.person107)
                108 -> icon.setBackgroundResource(R.drawable.person108)
                109 -> icon.setBackgroundResource(R.drawable.person109)
                110 -> icon.setBackgroundResource(R.drawable.person110)
                111 -> icon.setBackgroundResource(R.drawable.person111)
                else -> icon.setBackgroundResource(R.drawable.silhouette)
            }
            msg.text = parents[0].childmsg
            name.text = parents[0].childname
            // The shown code comes from wfmng derived from the member's childadrs, not from a
            // stored field. It reads activity.wfmng, so that instance's lateinit property must
            // already be assigned or this line throws.
            code.text = activity.wfmng.getUniqueCode(parents[0].childadrs)
            // The popup is shown only after all four views are filled, so it never appears with
            // the previous member's data. Gravity.CENTER with 0,0 offsets centers it in the window
            // that popupLayout belongs to.
            popup.showAtLocation(popupLayout, Gravity.CENTER, 0, 0)
        }
    }
    // Fills the profile popup with the second member of the list and shows it
    private fun showSecondMember(parents:ArrayList<WifiServiceManager.MemberListItem>,
                                 icon:ImageView,
                                 msg:TextView,
                                 name:TextView,
                                 code:TextView,
                                 activity:WifiDirectActivity,
                                 popup:PopupWindow,
                                 popupLayout:LinearLayout,
                                 v:View) {
        // A size of at least 2 is needed before reading index 1. With fewer members the popup is
        // not shown and the views keep their earlier content.
        if (parents.size >= 2) {
            // This uses the same iconno-to-drawable table as the first member. A change to the
            // mapping has to be repeated in all three methods.
            when (parents[1].iconno) {
                0 -> icon.setBackgroundResource(R.drawable.silhouette)
                1 -> icon.setBackgroundResource(R.drawable.person1)
                2 -> icon.setBackgroundResource(R.drawable.person2)
                3 -> icon.setBackgroundResource(R.drawable.person3)
                4 -> icon.setBackgroundResource(R.drawable.person4)
                5 -> icon.setBackgroundResource(R.drawable.person5)
                6 -> icon.setBackgroundResource(R.drawable.person6)
                7 -> icon.setBackgroundResource(R.drawable.person7)
                8 -> icon.setBackgroundResource(R.drawable.person8)
                9 -> icon.setBackgroundResource(R.drawable.person9)
                10 -> icon.setBackgroundResource(R.drawable.person10)
                11 -> icon.setBackgroundResource(R.drawable.person11)
                100 -> icon.setBackgroundResource(R.drawable.silhouettex)
                101 -> icon.setBackgroundResource(R.drawable.person101)
                102 -> icon.setBackgroundResource(R.drawable.person102)
                103 -> icon.setBackgroundResource(R.drawable.person103)
                104 -> icon.setBackgroundResource(R.drawable.person104)
                105 -> icon.setBackgroundResource(R.drawable.person105)
                106 -> icon.setBackgroundResource(R.drawable.person106)
                107 -> icon.setBackgroundResource(R.drawable.person107)
                108 -> icon.setBackgroundResource(R.drawable.person108)
                109 -> icon.setBackgroundResource(R.drawable.person109)
                110 -> icon.setBackgroundResource(R.drawable.person110)
                111 -> icon.setBackgroundResource(R.drawable.person111)
                else -> icon.setBackgroundResource(R.drawable.silhouette)
            }
            msg.text = parents[1].childmsg
            name.text = parents[1].childname
            // The code text depends on wfmng being initialized, just as it does for the first
            // member.
            code.text = activity.wfmng.getUniqueCode(parents[1].childadrs)
            popup.showAtLocation(popupLayout, Gravity.CENTER, 0, 0)
        }
    }
    // Fills the profile popup with the third member of the list and shows it
    private fun showThirdMember(parents:ArrayList<WifiServiceManager.MemberListItem>,
                                icon:ImageView,
                                msg:TextView,
                                name:TextView,
                                code:TextView,
                                activity:WifiDirectActivity,
                                popup:PopupWindow,
                                popupLayout:LinearLayout,
                                v:View) {
        // A size of at least 3 is needed before reading index 2. For example, a two-member list
        // leaves this call with no effect.
        if (parents.size >= 3) {
            // This is the same iconno table as the other two methods. Unlisted values show
            // silhouette.
            when (parents[2].iconno) {
                0 -> icon.setBackgroundResource(R.drawable.silhouette)
                1 -> icon.setBackgroundResource(R.drawable.person1)
                2 -> icon.setBackgroundResource(R.drawable.person2)
                3 -> icon.setBackgroundResource(R.drawable.person3)
                4 -> icon.setBackgroundResource(R.drawable.person4)
                5 -> icon.setBackgroundResource(R.drawable.person5)
                6 -> icon.setBackgroundResource(R.drawable.person6)
                7 -> icon.setBackgroundResource(R.drawable.person7)
                8 -> icon.setBackgroundResource(R.drawable.person8)
                9 -> icon.setBackgroundResource(R.drawable.person9)
                10 -> icon.setBackgroundResource(R.drawable.person10)
                11 -> icon.setBackgroundResource(R.drawable.person11)
                100 -> icon.setBackgroundResource(R.drawable.silhouettex)
                101 -> icon.setBackgroundResource(R.drawable.person101)
                102 -> icon.setBackgroundResource(R.drawable.person102)
                103 -> icon.setBackgroundResource(R.drawable.person103)
                104 -> icon.setBackgroundResource(R.drawable.person104)
                105 -> icon.setBackgroundResource(R.drawable.person105)
                106 -> icon.setBackgroundResource(R.drawable.person106)
                107 -> icon.setBackgroundResource(R.drawable.person107)
                108 -> icon.setBackgroundResource(R.drawable.person108)
                109 -> icon.setBackgroundResource(R.drawable.person109)
                110 -> icon.setBackgroundResource(R.drawable.person110)
                111 -> icon.setBackgroundResource(R.drawable.person111)
                else -> icon.setBackgroundResource(R.drawable.silhouette)
            }
            msg.text = parents[2].childmsg
            name.text = parents[2].childname
            code.text = activity.wfmng.getUniqueCode(parents[2].childadrs)
            popup.showAtLocation(popupLayout, Gravity.CENTER, 0, 0)
        }
    }
}
