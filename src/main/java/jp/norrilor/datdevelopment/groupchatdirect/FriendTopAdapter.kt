/*
 * Shows a list of friends, one row each, and reports which row the user tapped. onCreateViewHolder
 * inflates a row once and sizes its icon, name and status views through LayoutDisplaySize.
 * onBindViewHolder then fills the row from mArrayList at that position: a background colour from
 * match_time, an icon from icon_no, the name, and an on/off status label. setFriendList swaps the
 * list without notifying, so a row tap or an outside notify call is what redraws the rows.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * onItemClicked receives the adapter position of the tapped row, not the FriendListItem, so the
 * caller has to look the item up in its own list.
 */
class FriendTopAdapter(context: Context, private val onItemClicked: (Int) -> Unit): RecyclerView.Adapter<FriendTopAdapter.ListViewHolder>() {

    private val mContext: Context = context
    private val inflater = LayoutInflater.from(context)
    /**
     * This list alone decides the row count; an empty list shows no rows. It is public, so it can
     * also be replaced without going through setFriendList.
     */
    var mArrayList: List<FriendListItem> = listOf()
    val layoutsize = LayoutDisplaySize(context)

    override fun getItemCount(): Int {
        return mArrayList.size
    }

    /**
     * Every branch below sets a resource, so a recycled holder never keeps the colour, icon or
     * label of its previous row. For example, match_time 15 falls in 10..29 and gives green, and
     * 100 or more gives red.
     */
    override fun onBindViewHolder(holder: ListViewHolder, postion: Int) {
        val mFriend = mArrayList[postion]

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
            // Only icon_no 0–11 and 100–111 have their own drawable. Any other value, such as 12
            // or 99, falls to the else branch and shows the plain silhouette.
            0 -> holder.imgIcon.setImageResource(R.drawable.silhouette)
            1 -> holder.imgIcon.setImageResource(R.drawable.person1)
            2 -> holder.imgIcon.setImageResource(R.drawable.person2)
            3 -> holder.imgIcon.setImageResource(R.drawable.person3)
            4 -> holder.imgIcon.setImageResource(R.drawable.person4)
            5 -> holder.imgIcon.setImageResource(R.drawable.person5)
            6 -> holder.imgIcon.setImageResource(R.drawable.person6)
            7 -> holder.imgIcon.setImageResource(R.drawable.person7)
            8 -> holder.imgIcon.setImageResource(R.drawable.person8)
            9 -> holder.imgIcon.setImageResource(R.drawable.person9)
            10 -> holder.imgIcon.setImageResource(R.drawable.person10)
            11 -> holder.imgIcon.setImageResource(R.drawable.person11)
            100 -> holder.imgIcon.setImageResource(R.drawable.silhouettex)
            101 -> holder.imgIcon.setImageResource(R.drawable.person101)
            102 -> holder.imgIcon.setImageResource(R.drawable.person102)
            103 -> holder.imgIcon.setImageResource(R.drawable.person103)
            104 -> holder.imgIcon.setImageResource(R.drawable.person104)
            105 -> holder.imgIcon.setImageResource(R.drawable.person105)
            106 -> holder.imgIcon.setImageResource(R.drawable.person106)
            107 -> holder.imgIcon.setImageResource(R.drawable.person107)
            108 -> holder.imgIcon.setImageResource(R.drawable.person108)
            109 -> holder.imgIcon.setImageResource(R.drawable.person109)
            110 -> holder.imgIcon.setImageResource(R.drawable.person110)
            111 -> holder.imgIcon.setImageResource(R.drawable.person111)
            else -> holder.imgIcon.setImageResource(R.drawable.silhouette)
        }

        holder.txtName.text = mFriend.friend_name

        // Only 0 counts as offline; any other value shows the "on" text and frame.
        if (mFriend.online == 0){
            holder.txtStatus.text = mContext.getString(R.string.status_off)
            holder.txtStatus.setBackgroundResource(R.drawable.frame_top_off)
        } else {
            holder.txtStatus.text = mContext.getString(R.string.status_on)
            holder.txtStatus.setBackgroundResource(R.drawable.frame_top_on)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendTopAdapter.ListViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; passing
        // parent still lets the layout params resolve.
        val view = inflater.inflate(R.layout.layout_flist_row, parent, false)

        // アイコン
        val imgViewIcon = view.findViewById<ImageView>(R.id.imgViewIcon)
        // Sizing happens once per holder here, not on every bind, so recycled rows keep the size
        // set at creation.
        layoutsize.mSetLayoutProperty(imgViewIcon, LayoutDisplaySize.ViewParts.MainRecyFriendView)
        // 名前
        val txtName = view.findViewById<TextView>(R.id.txtViewName)
        layoutsize.mSetLayoutProperty(txtName, LayoutDisplaySize.ViewParts.MainRecyFriendTxtName)
        // 状態
        val txtStatus = view.findViewById<TextView>(R.id.txtViewStatus)
        layoutsize.mSetLayoutProperty(txtStatus, LayoutDisplaySize.ViewParts.MainRecyFriendTxtStatus)

        val listViewHolder = ListViewHolder(view)
        view.setOnClickListener {
            // adapterPosition is NO_POSITION while a data change is pending layout, and a tap then
            // is ignored.
            val position = listViewHolder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            onItemClicked(position)
            // Redraws every row after the callback, so any change the callback made to the list or
            // its items shows at once.
            notifyDataSetChanged()
        }

        return listViewHolder

    }

    /**
     * Stores the given list as is and does not notify, so the rows change only on the next notify
     * call or tap.
     */
    fun setFriendList(mFriendList: ArrayList<FriendListItem>) {
        mArrayList = mFriendList
    }

    /**
     * Looks the row's views up once per holder so binding does not search the view tree again.
     */
    class ListViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val layoutFriend: LinearLayout = view.findViewById(R.id.layout_flist)
        val imgIcon: ImageView = view.findViewById(R.id.imgViewIcon)
        val txtName: TextView = view.findViewById(R.id.txtViewName)
        val txtStatus: TextView = view.findViewById(R.id.txtViewStatus)
    }

}
