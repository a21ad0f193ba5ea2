package jp.norrilor.datdevelopment.groupchatdirect

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity that shows the group as up to six fixed member slots, each with a frame, an icon and a
 * name.
 */
class WifiDirectActivity : AppCompatActivity() {

    //for wifi-direct
    lateinit var wfmng: WifiServiceManager

    // Hides the six child slots, then fills each slot that has a member with its frame, icon and name.
    internal fun refleshMemberList()
    {
        // The member list is fetched once per refresh and then read by position below. Like any
        // code that touches views, this method must run on the main thread.
        var mlist = wfmng.getMemberList()
        var childno: Int

        // All six slots are hidden before any is filled. This way a slot whose member has left
        // since the previous refresh does not keep showing its old frame, icon and name. Filling
        // must stay after this step, or it would be hidden again. Each cast throws if the current
        // content view lacks this ID or holds a different view type there, so the layout must
        // define layout_child0 to layout_child5 as LinearLayouts.
        var layout0 = findViewById<View>(R.id.layout_child0) as LinearLayout
        layout0.visibility = View.INVISIBLE
        var layout1 = findViewById<View>(R.id.layout_child1) as LinearLayout
        layout1.visibility = View.INVISIBLE
        var layout2 = findViewById<View>(R.id.layout_child2) as LinearLayout
        layout2.visibility = View.INVISIBLE
        var layout3 = findViewById<View>(R.id.layout_child3) as LinearLayout
        layout3.visibility = View.INVISIBLE
        var layout4 = findViewById<View>(R.id.layout_child4) as LinearLayout
        layout4.visibility = View.INVISIBLE
        var layout5 = findViewById<View>(R.id.layout_child5) as LinearLayout
        layout5.visibility = View.INVISIBLE

        // On an empty member list count is -1, so the range 0..-1 is empty and the loop body never
        // runs. Every slot then stays hidden from the step above. With more than six members,
        // positions 6 and up match no branch of the when below and are not shown at all.
        var count = mlist.size-1
        for(i in 0..count)
        {
            // The slot is chosen by the member's position in the list, not by its childno, so
            // members appear in list order. For example, with three members only slots 0, 1 and 2
            // become visible, whatever their childno values are.
            when(i)
            {
                0-> {
                    // childno is compared with this device's own number just below and is
                    // overwritten in every slot block, so it carries nothing between iterations.
                    childno = mlist.get(i).childno
                    // The member whose childno equals this device's own number gets frame_focus,
                    // and every other slot gets frame_icon. Both cases set the background on each
                    // refresh, so a slot that was focused before is reset when another member
                    // moves into it. If two entries share that childno, both are framed as
                    // focused.
                    if (childno == wfmng.getMyChildNo()) {
                        layout0.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        // frame_icon is set explicitly rather than left as is, because the slot
                        // may have been the focused one at the previous refresh.
                        layout0.setBackgroundResource(R.drawable.frame_icon)
                    }

                    // The cast requires imgViewIconChild0 to be an ImageView in the current
                    // layout, or it throws.
                    var imgviewicon = findViewById<View>(R.id.imgViewIconChild0) as ImageView
                    // Icon mapping: 0 gives silhouette, 1 to 11 give person1 to person11, 100
                    // gives silhouettex, and 101 to 111 give person101 to person111. Any other
                    // value, such as 12, 99 or a negative number, falls to the else branch and
                    // also shows silhouette. Adding an icon means adding a branch here and in the
                    // five matching blocks below.
                    when(mlist.get(i).iconno) {
                        0-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                        1-> {
                            imgviewicon.setBackgroundResource(R.drawable.person1)
                        }
                        2-> {
                            imgviewicon.setBackgroundResource(R.drawable.person2)
                        }
                        3-> {
                            imgviewicon.setBackgroundResource(R.drawable.person3)
                        }
                        4-> {
                            imgviewicon.setBackgroundResource(R.drawable.person4)
                        }
                        5-> {
                            imgviewicon.setBackgroundResource(R.drawable.person5)
                        }
                        6-> {
                            imgviewicon.setBackgroundResource(R.drawable.person6)
                        }
                        7-> {
                            imgviewicon.setBackgroundResource(R.drawable.person7)
                        }
                        8-> {
                            imgviewicon.setBackgroundResource(R.drawable.person8)
                        }
                        9-> {
                            imgviewicon.setBackgroundResource(R.drawable.person9)
                        }
                        10-> {
                            imgviewicon.setBackgroundResource(R.drawable.person10)
                        }
                        11-> {
                            imgviewicon.setBackgroundResource(R.drawable.person11)
                        }
                        // 100 maps to silhouettex rather than to a person drawable, in the same
                        // way that 0 maps to silhouette in the lower range.
                        100-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouettex)
                        }
                        101-> {
                            imgviewicon.setBackgroundResource(R.drawable.person101)
                        }
                        102-> {
                            imgviewicon.setBackgroundResource(R.drawable.person102)
                        }
                        103-> {
                            imgviewicon.setBackgroundResource(R.drawable.person103)
                        }
                        104-> {
                            imgviewicon.setBackgroundResource(R.drawable.person104)
                        }
                        105-> {
                            imgviewicon.setBackgroundResource(R.drawable.person105)
                        }
                        106-> {
                            imgviewicon.setBackgroundResource(R.drawable.person106)
                        }
                        107-> {
                            imgviewicon.setBackgroundResource(R.drawable.person107)
                        }
                        108-> {
                            imgviewicon.setBackgroundResource(R.drawable.person108)
                        }
                        109-> {
                            imgviewicon.setBackgroundResource(R.drawable.person109)
                        }
                        110-> {
                            imgviewicon.setBackgroundResource(R.drawable.person110)
                        }
                        111-> {
                            imgviewicon.setBackgroundResource(R.drawable.person111)
                        }
                        else-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                    }
                    // The cast requires txtViewIconChild0 to be a TextView. An empty childname
                    // leaves the name line blank while the slot is still shown.
                    var textviewname = findViewById<View>(R.id.txtViewIconChild0) as TextView
                    // The name is read from the same list entry as the icon and frame, so the
                    // three always describe one member.
                    textviewname.text = mlist.get(i).childname
                    // Only slots that reach this point become visible again. The rest keep the
                    // INVISIBLE state set at the top, which still reserves their space in the
                    // layout.
                    layout0.visibility = View.VISIBLE
                }
                // Slot 1 repeats slot 0 with its own view IDs (layout_child1, imgViewIconChild1,
                // txtViewIconChild1). Any change to the frame rule, the icon mapping or the name
                // must be made in all six blocks, or the slots will render the same member
                // differently.
                1-> {
                    childno = mlist.get(i).childno
                    if (childno == wfmng.getMyChildNo()) {
                        layout1.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout1.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<View>(R.id.imgViewIconChild1) as ImageView
                    when(mlist.get(i).iconno) {
                        0-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                        1-> {
                            imgviewicon.setBackgroundResource(R.drawable.person1)
                        }
                        2-> {
                            imgviewicon.setBackgroundResource(R.drawable.person2)
                        }
                        3-> {
                            imgviewicon.setBackgroundResource(R.drawable.person3)
                        }
                        4-> {
                            imgviewicon.setBackgroundResource(R.drawable.person4)
                        }
                        5-> {
                            imgviewicon.setBackgroundResource(R.drawable.person5)
                        }
                        6-> {
                            imgviewicon.setBackgroundResource(R.drawable.person6)
                        }
                        7-> {
                            imgviewicon.setBackgroundResource(R.drawable.person7)
                        }
                        8-> {
                            imgviewicon.setBackgroundResource(R.drawable.person8)
                        }
                        9-> {
                            imgviewicon.setBackgroundResource(R.drawable.person9)
                        }
                        10-> {
                            imgviewicon.setBackgroundResource(R.drawable.person10)
                        }
                        11-> {
                            imgviewicon.setBackgroundResource(R.drawable.person11)
                        }
                        100-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouettex)
                        }
                        101-> {
                            imgviewicon.setBackgroundResource(R.drawable.person101)
                        }
                        102-> {
                            imgviewicon.setBackgroundResource(R.drawable.person102)
                        }
                        103-> {
                            imgviewicon.setBackgroundResource(R.drawable.person103)
                        }
                        104-> {
                            imgviewicon.setBackgroundResource(R.drawable.person104)
                        }
                        105-> {
                            imgviewicon.setBackgroundResource(R.drawable.person105)
                        }
                        106-> {
                            imgviewicon.setBackgroundResource(R.drawable.person106)
                        }
                        107-> {
                            imgviewicon.setBackgroundResource(R.drawable.person107)
                        }
                        108-> {
                            imgviewicon.setBackgroundResource(R.drawable.person108)
                        }
                        109-> {
                            imgviewicon.setBackgroundResource(R.drawable.person109)
                        }
                        110-> {
                            imgviewicon.setBackgroundResource(R.drawable.person110)
                        }
                        111-> {
                            imgviewicon.setBackgroundResource(R.drawable.person111)
                        }
                        else-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                    }
                    var textviewname = findViewById<View>(R.id.txtViewIconChild1) as TextView
                    textviewname.text = mlist.get(i).childname
                    layout1.visibility = View.VISIBLE
                }
                // Same steps as slot 0, against layout_child2, imgViewIconChild2 and
                // txtViewIconChild2. This slot is shown only when the list has at least three
                // members.
                2-> {
                    childno = mlist.get(i).childno
                    if (childno == wfmng.getMyChildNo()) {
                        layout2.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout2.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<View>(R.id.imgViewIconChild2) as ImageView
                    when(mlist.get(i).iconno) {
                        0-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                        1-> {
                            imgviewicon.setBackgroundResource(R.drawable.person1)
                        }
                        2-> {
                            imgviewicon.setBackgroundResource(R.drawable.person2)
                        }
                        3-> {
                            imgviewicon.setBackgroundResource(R.drawable.person3)
                        }
                        4-> {
                            imgviewicon.setBackgroundResource(R.drawable.person4)
                        }
                        5-> {
                            imgviewicon.setBackgroundResource(R.drawable.person5)
                        }
                        6-> {
                            imgviewicon.setBackgroundResource(R.drawable.person6)
                        }
                        7-> {
                            imgviewicon.setBackgroundResource(R.drawable.person7)
                        }
                        8-> {
                            imgviewicon.setBackgroundResource(R.drawable.person8)
                        }
                        9-> {
                            imgviewicon.setBackgroundResource(R.drawable.person9)
                        }
                        10-> {
                            imgviewicon.setBackgroundResource(R.drawable.person10)
                        }
                        11-> {
                            imgviewicon.setBackgroundResource(R.drawable.person11)
                        }
                        100-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouettex)
                        }
                        101-> {
                            imgviewicon.setBackgroundResource(R.drawable.person101)
                        }
                        102-> {
                            imgviewicon.setBackgroundResource(R.drawable.person102)
                        }
                        103-> {
                            imgviewicon.setBackgroundResource(R.drawable.person103)
                        }
                        104-> {
                            imgviewicon.setBackgroundResource(R.drawable.person104)
                        }
                        105-> {
                            imgviewicon.setBackgroundResource(R.drawable.person105)
                        }
                        106-> {
                            imgviewicon.setBackgroundResource(R.drawable.person106)
                        }
                        107-> {
                            imgviewicon.setBackgroundResource(R.drawable.person107)
                        }
                        108-> {
                            imgviewicon.setBackgroundResource(R.drawable.person108)
                        }
                        109-> {
                            imgviewicon.setBackgroundResource(R.drawable.person109)
                        }
                        110-> {
                            imgviewicon.setBackgroundResource(R.drawable.person110)
                        }
                        111-> {
                            imgviewicon.setBackgroundResource(R.drawable.person111)
                        }
                        else-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                    }
                    var textviewname = findViewById<View>(R.id.txtViewIconChild2) as TextView
                    textviewname.text = mlist.get(i).childname
                    layout2.visibility = View.VISIBLE
                }
                // Same steps as slot 0, against the IDs ending in 3. This slot is shown only when
                // the list has at least four members.
                3-> {
                    childno = mlist.get(i).childno
                    if (childno == wfmng.getMyChildNo()) {
                        layout3.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout3.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<View>(R.id.imgViewIconChild3) as ImageView
                    when(mlist.get(i).iconno) {
                        0-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                        1-> {
                            imgviewicon.setBackgroundResource(R.drawable.person1)
                        }
                        2-> {
                            imgviewicon.setBackgroundResource(R.drawable.person2)
                        }
                        3-> {
                            imgviewicon.setBackgroundResource(R.drawable.person3)
                        }
                        4-> {
                            imgviewicon.setBackgroundResource(R.drawable.person4)
                        }
                        5-> {
                            imgviewicon.setBackgroundResource(R.drawable.person5)
                        }
                        6-> {
                            imgviewicon.setBackgroundResource(R.drawable.person6)
                        }
                        7-> {
                            imgviewicon.setBackgroundResource(R.drawable.person7)
                        }
                        8-> {
                            imgviewicon.setBackgroundResource(R.drawable.person8)
                        }
                        9-> {
                            imgviewicon.setBackgroundResource(R.drawable.person9)
                        }
                        10-> {
                            imgviewicon.setBackgroundResource(R.drawable.person10)
                        }
                        11-> {
                            imgviewicon.setBackgroundResource(R.drawable.person11)
                        }
                        100-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouettex)
                        }
                        101-> {
                            imgviewicon.setBackgroundResource(R.drawable.person101)
                        }
                        102-> {
                            imgviewicon.setBackgroundResource(R.drawable.person102)
                        }
                        103-> {
                            imgviewicon.setBackgroundResource(R.drawable.person103)
                        }
                        104-> {
                            imgviewicon.setBackgroundResource(R.drawable.person104)
                        }
                        105-> {
                            imgviewicon.setBackgroundResource(R.drawable.person105)
                        }
                        106-> {
                            imgviewicon.setBackgroundResource(R.drawable.person106)
                        }
                        107-> {
                            imgviewicon.setBackgroundResource(R.drawable.person107)
                        }
                        108-> {
                            imgviewicon.setBackgroundResource(R.drawable.person108)
                        }
                        109-> {
                            imgviewicon.setBackgroundResource(R.drawable.person109)
                        }
                        110-> {
                            imgviewicon.setBackgroundResource(R.drawable.person110)
                        }
                        111-> {
                            imgviewicon.setBackgroundResource(R.drawable.person111)
                        }
                        else-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                    }
                    var textviewname = findViewById<View>(R.id.txtViewIconChild3) as TextView
                    textviewname.text = mlist.get(i).childname
                    layout3.visibility = View.VISIBLE
                }
                // Same steps as slot 0, against the IDs ending in 4. This slot is shown only when
                // the list has at least five members.
                4-> {
                    childno = mlist.get(i).childno
                    if (childno == wfmng.getMyChildNo()) {
                        layout4.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout4.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<View>(R.id.imgViewIconChild4) as ImageView
                    when(mlist.get(i).iconno) {
                        0-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                        1-> {
                            imgviewicon.setBackgroundResource(R.drawable.person1)
                        }
                        2-> {
                            imgviewicon.setBackgroundResource(R.drawable.person2)
                        }
                        3-> {
                            imgviewicon.setBackgroundResource(R.drawable.person3)
                        }
                        4-> {
                            imgviewicon.setBackgroundResource(R.drawable.person4)
                        }
                        5-> {
                            imgviewicon.setBackgroundResource(R.drawable.person5)
                        }
                        6-> {
                            imgviewicon.setBackgroundResource(R.drawable.person6)
                        }
                        7-> {
                            imgviewicon.setBackgroundResource(R.drawable.person7)
                        }
                        8-> {
                            imgviewicon.setBackgroundResource(R.drawable.person8)
                        }
                        9-> {
                            imgviewicon.setBackgroundResource(R.drawable.person9)
                        }
                        10-> {
                            imgviewicon.setBackgroundResource(R.drawable.person10)
                        }
                        11-> {
                            imgviewicon.setBackgroundResource(R.drawable.person11)
                        }
                        100-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouettex)
                        }
                        101-> {
                            imgviewicon.setBackgroundResource(R.drawable.person101)
                        }
                        102-> {
                            imgviewicon.setBackgroundResource(R.drawable.person102)
                        }
                        103-> {
                            imgviewicon.setBackgroundResource(R.drawable.person103)
                        }
                        104-> {
                            imgviewicon.setBackgroundResource(R.drawable.person104)
                        }
                        105-> {
                            imgviewicon.setBackgroundResource(R.drawable.person105)
                        }
                        106-> {
                            imgviewicon.setBackgroundResource(R.drawable.person106)
                        }
                        107-> {
                            imgviewicon.setBackgroundResource(R.drawable.person107)
                        }
                        108-> {
                            imgviewicon.setBackgroundResource(R.drawable.person108)
                        }
                        109-> {
                            imgviewicon.setBackgroundResource(R.drawable.person109)
                        }
                        110-> {
                            imgviewicon.setBackgroundResource(R.drawable.person110)
                        }
                        111-> {
                            imgviewicon.setBackgroundResource(R.drawable.person111)
                        }
                        else-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                    }
                    var textviewname = findViewById<View>(R.id.txtViewIconChild4) as TextView
                    textviewname.text = mlist.get(i).childname
                    layout4.visibility = View.VISIBLE
                }
                // Last slot, filled from the sixth list entry. No branch exists past this one, so
                // a seventh member has nowhere to appear and its entry is skipped without error.
                5-> {
                    childno = mlist.get(i).childno
                    if (childno == wfmng.getMyChildNo()) {
                        layout5.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout5.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<View>(R.id.imgViewIconChild5) as ImageView
                    when(mlist.get(i).iconno) {
                        0-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                        1-> {
                            imgviewicon.setBackgroundResource(R.drawable.person1)
                        }
                        2-> {
                            imgviewicon.setBackgroundResource(R.drawable.person2)
                        }
                        3-> {
                            imgviewicon.setBackgroundResource(R.drawable.person3)
                        }
                        4-> {
                            imgviewicon.setBackgroundResource(R.drawable.person4)
                        }
                        5-> {
                            imgviewicon.setBackgroundResource(R.drawable.person5)
                        }
                        6-> {
                            imgviewicon.setBackgroundResource(R.drawable.person6)
                        }
                        7-> {
                            imgviewicon.setBackgroundResource(R.drawable.person7)
                        }
                        8-> {
                            imgviewicon.setBackgroundResource(R.drawable.person8)
                        }
                        9-> {
                            imgviewicon.setBackgroundResource(R.drawable.person9)
                        }
                        10-> {
                            imgviewicon.setBackgroundResource(R.drawable.person10)
                        }
                        11-> {
                            imgviewicon.setBackgroundResource(R.drawable.person11)
                        }
                        100-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouettex)
                        }
                        101-> {
                            imgviewicon.setBackgroundResource(R.drawable.person101)
                        }
                        102-> {
                            imgviewicon.setBackgroundResource(R.drawable.person102)
                        }
                        103-> {
                            imgviewicon.setBackgroundResource(R.drawable.person103)
                        }
                        104-> {
                            imgviewicon.setBackgroundResource(R.drawable.person104)
                        }
                        105-> {
                            imgviewicon.setBackgroundResource(R.drawable.person105)
                        }
                        106-> {
                            imgviewicon.setBackgroundResource(R.drawable.person106)
                        }
                        107-> {
                            imgviewicon.setBackgroundResource(R.drawable.person107)
                        }
                        108-> {
                            imgviewicon.setBackgroundResource(R.drawable.person108)
                        }
                        109-> {
                            imgviewicon.setBackgroundResource(R.drawable.person109)
                        }
                        110-> {
                            imgviewicon.setBackgroundResource(R.drawable.person110)
                        }
                        111-> {
                            imgviewicon.setBackgroundResource(R.drawable.person111)
                        }
                        else-> {
                            imgviewicon.setBackgroundResource(R.drawable.silhouette)
                        }
                    }
                    var textviewname = findViewById<View>(R.id.txtViewIconChild5) as TextView
                    textviewname.text = mlist.get(i).childname
                    // Setting VISIBLE here, after the name, means a slot with a failing cast above
                    // stays hidden instead of showing partly filled.
                    layout5.visibility = View.VISIBLE
                }
            }
        }
    }
}
