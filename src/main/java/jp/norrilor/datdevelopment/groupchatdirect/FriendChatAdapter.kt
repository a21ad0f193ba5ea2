/*
 * Binds FriendListItem records to layout_flist_row rows of a RecyclerView, and each row shows a
 * background color picked from match_time, an icon picked from icon_no and the friend's name.
 * onCreateViewHolder inflates a row, passes its icon and name views to
 * layoutsize.mSetLayoutProperty, and installs a click listener. onBindViewHolder then fills the
 * holder's views from mArrayList at the given position. The list is replaced through setFriendList
 * or by assigning mArrayList. A click reports the row position to onItemClicked and then rebinds
 * every row.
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

class FriendChatAdapter(context: Context, private val onItemClicked: (Int) -> Unit): RecyclerView.Adapter<FriendChatAdapter.ListViewHolder>()
{
    private val mContext: Context = context
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Held by reference, not copied, and read by both getItemCount and onBindViewHolder, so it
     * must not shrink without a notify call, or a bind could index past its end.
     */
    var mArrayList: List<FriendListItem> = ArrayList()
    val layoutsize = LayoutDisplaySize(context)

    override fun getItemCount(): Int {
        return mArrayList.size
    }

    override fun onBindViewHolder(holder: ListViewHolder, postion: Int) {
        // リストビューに表示するアイテムを設定する
        val item: FriendListItem = mArrayList[postion]

        // コミュニケーション時間によって背景色を変える
        when(item.match_time) {
            // Branches are tried top down: 0 gives white, 1 gives purple, and 15 falls in 10..29
            // and gives green. Anything left, such as 100 or a negative value, gives red.
            0 -> holder.layoutFriend.setBackgroundResource(R.color.colorWhite)
            1 -> holder.layoutFriend.setBackgroundResource(R.color.colorListPurple)
            in 2..9 -> holder.layoutFriend.setBackgroundResource(R.color.colorListBlue)
            in 10..29 -> holder.layoutFriend.setBackgroundResource(R.color.colorListGreen)
            in 30..49 -> holder.layoutFriend.setBackgroundResource(R.color.colorListYellow)
            in 50..99 -> holder.layoutFriend.setBackgroundResource(R.color.colorListOrange)
            else -> holder.layoutFriend.setBackgroundResource(R.color.colorListRed)
        }

        // アイコンを設定
        when(item.icon_no) {
            // Only 0 to 11 and 100 to 111 have their own drawable. 0 and any other number, for
            // example 12 or -1, show silhouette, while 100 shows silhouettex.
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
        holder.txtName.text = item.friend_name
        // The status text is hidden on every bind, but INVISIBLE keeps its space in the row, so
        // the layout does not shift.
        holder.txtStatus.visibility = View.INVISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
        // Viewを生成
        val view = inflater.inflate(R.layout.layout_flist_row, parent, false)
        // イメージビューの大きさを設定
        val imgIcon: ImageView = view.findViewById(R.id.imgViewIcon)
        // Sizing happens once per inflated row, not per bind, because holders are reused across
        // positions.
        layoutsize.mSetLayoutProperty(imgIcon, LayoutDisplaySize.ViewParts.OnlineRecyFriendView)

        // テキストビューの大きさを設定
        val txtName: TextView = view.findViewById(R.id.txtViewName)
        layoutsize.mSetLayoutProperty(txtName, LayoutDisplaySize.ViewParts.OnlineRecyFriendTxtName)

        // ViewHolderを生成
        val holder = ListViewHolder(view)
        // クリックリスナーの登録
        view.setOnClickListener {
            // クリックしたときの処理
            val position = holder.adapterPosition
            // adapterPosition is NO_POSITION when the holder is being removed or the data changed
            // before layout, and returning here keeps -1 from reaching onItemClicked.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            onItemClicked(position)
            // Rebinds every row from mArrayList after the callback, so any change onItemClicked
            // made to the items is shown.
            notifyDataSetChanged()
        }
        return holder
    }

    // 渡されたフレンドリストを代入
    fun setFriendList(mFriendList: ArrayList<FriendListItem>){
        // Swaps in the caller's list without notifying RecyclerView, so rows keep their old
        // content until a notify call.
        mArrayList = mFriendList
    }

    class ListViewHolder(view: View): RecyclerView.ViewHolder(view){
        val layoutFriend: LinearLayout = view.findViewById(R.id.layout_flist)
        val imgIcon: ImageView = view.findViewById(R.id.imgViewIcon)
        val txtName: TextView = view.findViewById(R.id.txtViewName)
        val txtStatus: TextView = view.findViewById(R.id.txtViewStatus)
    }
}
