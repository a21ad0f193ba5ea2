/*
 * Shows a list of friends to invite, one row each. Every row shows a background colour for
 * match_time, an icon, underlined labels, the name and message, and an invite button. The button
 * state follows a fixed order: an offline friend is blocked; otherwise a member in mJoinList shows
 * "joined"; otherwise a member already in mInviteList shows "invited"; otherwise the button is
 * enabled. A button tap reports the position, adds that memberID to mInviteList and redraws all
 * rows, so the tapped row turns into a disabled "invited" button. setFriendList clears that record
 * and swaps both lists, but does not notify.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * onItemClicked receives the adapter position of the row whose invite button was tapped.
 */
class InviteAdapter(context: Context, private val onItemClicked: (Int) -> Unit): RecyclerView.Adapter<InviteAdapter.ListViewHolder>() {

    private val mContext: Context = context
    private val inflater = LayoutInflater.from(context)
    /**
     * Drives the row count and the position-to-item lookup in the button listener; it is replaced
     * only through setFriendList.
     */
    private var mArrayList: List<FriendListItem>  = listOf()
    private val layoutsize = LayoutDisplaySize(context)
    /**
     * Holds the memberIDs whose button was tapped since the last setFriendList. It is checked with
     * a linear scan on every bind.
     */
    private var mInviteList = mutableListOf<Int>()
    /**
     * Holds the members already joined. A match here wins over a match in mInviteList.
     */
    private var mJoinList : List<FriendListItem> = listOf()

    override fun getItemCount(): Int {
        return mArrayList.size
    }

    override fun onBindViewHolder(holder: ListViewHolder, postion: Int) {
        val mFriend = mArrayList[postion]

        // Uses the same colour buckets as the friend list, e.g. match_time 1 gives purple and 50
        // gives orange.
        when (mFriend.match_time) {
            0 -> holder.layoutFriend.setBackgroundResource(R.color.colorWhite) // 0 回目 匹 白色
            1 -> holder.layoutFriend.setBackgroundResource(R.color.colorListPurple) // 1 回目 淡紫色
            in 2..9 -> holder.layoutFriend.setBackgroundResource(R.color.colorListBlue) // 2 回目〜9回目 淡青色
            in 10..29 -> holder.layoutFriend.setBackgroundResource(R.color.colorListGreen) //10 回目〜29回目 翡翠色
            in 30..49 -> holder.layoutFriend.setBackgroundResource(R.color.colorListYellow) // 30 回目〜49回目 淡黄色
            in 50..99 -> holder.layoutFriend.setBackgroundResource(R.color.colorListOrange) // 50 回目〜99回目 淡橙色
            else -> { // 100 回目以上 淡紅色
                holder.layoutFriend.setBackgroundResource(R.color.colorListRed)
            }
        }

        // アイコン番号
        when (mFriend.icon_no) {
            // Sets the icon as the view's background, not its image. icon_no values outside 0–11
            // and 100–111 fall back to the silhouette.
            0 -> holder.imgIcon.setBackgroundResource(R.drawable.silhouette)
            1 -> holder.imgIcon.setBackgroundResource(R.drawable.person1)
            2 -> holder.imgIcon.setBackgroundResource(R.drawable.person2)
            3 -> holder.imgIcon.setBackgroundResource(R.drawable.person3)
            4 -> holder.imgIcon.setBackgroundResource(R.drawable.person4)
            5 -> holder.imgIcon.setBackgroundResource(R.drawable.person5)
            6 -> holder.imgIcon.setBackgroundResource(R.drawable.person6)
            7 -> holder.imgIcon.setBackgroundResource(R.drawable.person7)
            8 -> holder.imgIcon.setBackgroundResource(R.drawable.person8)
            9 -> holder.imgIcon.setBackgroundResource(R.drawable.person9)
            10 -> holder.imgIcon.setBackgroundResource(R.drawable.person10)
            11 -> holder.imgIcon.setBackgroundResource(R.drawable.person11)
            100 -> holder.imgIcon.setBackgroundResource(R.drawable.silhouettex)
            101 -> holder.imgIcon.setBackgroundResource(R.drawable.person101)
            102 -> holder.imgIcon.setBackgroundResource(R.drawable.person102)
            103 -> holder.imgIcon.setBackgroundResource(R.drawable.person103)
            104 -> holder.imgIcon.setBackgroundResource(R.drawable.person104)
            105 -> holder.imgIcon.setBackgroundResource(R.drawable.person105)
            106 -> holder.imgIcon.setBackgroundResource(R.drawable.person106)
            107 -> holder.imgIcon.setBackgroundResource(R.drawable.person107)
            108 -> holder.imgIcon.setBackgroundResource(R.drawable.person108)
            109 -> holder.imgIcon.setBackgroundResource(R.drawable.person109)
            110 -> holder.imgIcon.setBackgroundResource(R.drawable.person110)
            111 -> holder.imgIcon.setBackgroundResource(R.drawable.person111)
            else -> holder.imgIcon.setBackgroundResource(R.drawable.silhouette)
        }

        // 項目名
        holder.txtTitleName.paintFlags = holder.txtTitleName.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // 名前
        holder.txtName.text = mFriend.friend_name
        // 項目メッセージ
        holder.txtTitleMessage.paintFlags = holder.txtTitleMessage.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        //　メッセージ
        holder.txtMessage.text  = mFriend.friend_msg

        // An offline friend gets a disabled "offline" button, whatever the join and invite lists
        // hold.
        if (mFriend.online == 0){
            holder.btnInvite.text = mContext.getString(R.string.title_offline)
            holder.btnInvite.isEnabled = false
        } else {
            // One flag serves both checks. It stays false after the join scan finds no match, so
            // the invite scan can reuse it.
            var ContainSize: Boolean = false

            // Example: a friend with memberID 7, online, in both mJoinList and mInviteList takes
            // this branch, matches in the join scan, and shows a disabled "joined" button. The
            // invite list is never scanned for that friend.
            when {
                mJoinList.isNotEmpty() -> {
                    for (mJoin in mJoinList) {
                        if (mFriend.memberID == mJoin.memberID) { // memberID が参加状態
                            ContainSize = true
                            break
                        }
                    }
                    // Every path below sets both the text and isEnabled, so a recycled holder
                    // never keeps a stale disabled or enabled state.
                    if (ContainSize) {
                        holder.btnInvite.text = mContext.getString(R.string.btnJoined)
                        holder.btnInvite.isEnabled = false
                    } else if (mInviteList.isNotEmpty()) {
                        for (invite in mInviteList) {
                            if (mFriend.memberID == invite) { // memberID と一致
                                ContainSize = true
                                break
                            }
                        }
                        if (ContainSize) {
                            holder.btnInvite.text = mContext.getString(R.string.btnInvited)
                            holder.btnInvite.isEnabled = false
                        } else {
                            holder.btnInvite.text = mContext.getString(R.string.btnInvite)
                            holder.btnInvite.isEnabled = true
                        }
                    } else {
                        holder.btnInvite.text = mContext.getString(R.string.btnInvite)
                        holder.btnInvite.isEnabled = true
                    }
                }
                // Reached only when mJoinList is empty, so only the invite record can disable the
                // button.
                mInviteList.isNotEmpty() -> { // mJoinList == empty && mInviteList != empty
                    for (invite in mInviteList) {
                        if (mFriend.memberID == invite) { // memberID と一致
                            ContainSize = true
                            break
                        }
                    }
                    if (ContainSize) {
                        holder.btnInvite.text = mContext.getString(R.string.btnInvited)
                        holder.btnInvite.isEnabled = false
                    } else {
                        holder.btnInvite.text = mContext.getString(R.string.btnInvite)
                        holder.btnInvite.isEnabled = true
                    }
                }
                else -> { // mJoinList == empty && mInviteList == empty
                    // No join or invite records exist, so every online friend can be invited.
                    holder.btnInvite.text = mContext.getString(R.string.btnInvite)
                    holder.btnInvite.isEnabled = true
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InviteAdapter.ListViewHolder {
        val view = inflater.inflate(R.layout.layout_invite_row, parent, false)

        // アイコン
        val imgViewIcon = view.findViewById<ImageView>(R.id.imgViewFriendIcon)
        // Sizing runs once per holder. Both heading labels use ListRecyTitle and both value texts
        // use ListRecyText, so they match across rows.
        layoutsize.mSetLayoutProperty(imgViewIcon, LayoutDisplaySize.ViewParts.ListRecyView)
        // 項目名
        val txtViewTitleName = view.findViewById<TextView>(R.id.txtViewTitleName)
        layoutsize.mSetLayoutProperty(txtViewTitleName, LayoutDisplaySize.ViewParts.ListRecyTitle)
        // 名前
        val txtViewTextName = view.findViewById<TextView>(R.id.txtViewTextName)
        layoutsize.mSetLayoutProperty(txtViewTextName, LayoutDisplaySize.ViewParts.ListRecyText)
        // 項目メッセージ
        val txtViewTitleMsg = view.findViewById<TextView>(R.id.txtViewTitleMsg)
        layoutsize.mSetLayoutProperty(txtViewTitleMsg, LayoutDisplaySize.ViewParts.ListRecyTitle)
        // メッセージ
        val txtViewTextMsg = view.findViewById<TextView>(R.id.txtViewTextMsg)
        layoutsize.mSetLayoutProperty(txtViewTextMsg, LayoutDisplaySize.ViewParts.ListRecyText)
        // 配置ボタン
        val btnInvite = view.findViewById<Button>(R.id.btnInvite)
        layoutsize.mSetLayoutProperty(btnInvite, LayoutDisplaySize.ViewParts.ListRecyBtn)

        val listViewHolder = ListViewHolder(view)
        // Only the button reacts to taps; a tap elsewhere on the row does nothing.
        btnInvite.setOnClickListener {
            val position = listViewHolder.adapterPosition
            // Unknown until the rows are laid out again after a data-set change.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            // The callback runs before the memberID is recorded, so mInviteList does not yet hold
            // it while onItemClicked runs.
            onItemClicked(position)
            // Reads the member from mArrayList at the tapped position, so this list must still
            // match what the rows show.
            mInviteList.add(mArrayList[position].memberID) // 選択した memberID を保存する。
            // Rebinding every row makes the tapped row match in mInviteList and show a disabled
            // "invited" button.
            notifyDataSetChanged()
        }

        return listViewHolder

    }

    /**
     * Clears the invite record first, so every member starts uninvited against the new lists. Both
     * lists are stored as passed, and nothing is redrawn until a notify call.
     */
    fun setFriendList(mFriendList: ArrayList<FriendListItem>, mJoinList: ArrayList<FriendListItem>) {
        mInviteList.clear()
        mArrayList = mFriendList // 友達リスト
        this.mJoinList = mJoinList
    }

    /**
     * Looks each row view up once per holder, and onBindViewHolder writes to these fields.
     */
    class ListViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val layoutFriend: LinearLayout = view.findViewById(R.id.layout_friend)
        val imgIcon: ImageView = view.findViewById(R.id.imgViewFriendIcon)
        val txtTitleName: TextView = view.findViewById(R.id.txtViewTitleName)
        val txtName: TextView = view.findViewById(R.id.txtViewTextName)
        val txtTitleMessage: TextView = view.findViewById(R.id.txtViewTitleMsg)
        val txtMessage: TextView = view.findViewById(R.id.txtViewTextMsg)
        val btnInvite: Button = view.findViewById(R.id.btnInvite)
    }

}
