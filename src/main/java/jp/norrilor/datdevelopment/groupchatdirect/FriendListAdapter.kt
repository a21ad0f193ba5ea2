/*
 * Binds FriendListItem records to layout_friend_row rows of a RecyclerView. Each row gets a
 * background color from match_time, and its icon shows a face from icon_no as the background with
 * a lock or unlock image drawn over it. Underlined title labels sit beside the friend's name, last
 * message and match_time. onCreateViewHolder inflates a row, passes its icon and six text views to
 * layoutsize.mSetLayoutProperty and installs a click listener, and onBindViewHolder fills the
 * holder from mArrayList. A click reports the position to onItemClicked and then rebinds all rows.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class FriendListAdapter(context: Context, private val onItemClicked: (Int) -> Unit): RecyclerView.Adapter<FriendListAdapter.ListViewHolder>()
{
    private val mContext: Context = context
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Shared by getItemCount and onBindViewHolder and held by reference, so its size must match
     * what RecyclerView was last told, or a bind can index out of range.
     */
    var mArrayList: List<FriendListItem> = ArrayList()
    val layoutsize = LayoutDisplaySize(context)

    override fun getItemCount(): Int {
        return mArrayList.size
    }

    override fun onBindViewHolder(holder: ListViewHolder, postion: Int) {
        // リストビューに表示するアイテムを設定する
        val item = mArrayList[postion]

        // コミュニケーション時間によって背景色を変える
        when(item.match_time) {
            // Same bands as the chat list: 0 is white, 1 is purple and 2..9 is blue. 45 lands in
            // 30..49 as yellow, and 100 or more falls to red, as does any negative value.
            0 -> holder.layoutFriend.setBackgroundResource(R.color.colorWhite)
            1 -> holder.layoutFriend.setBackgroundResource(R.color.colorListPurple)
            in 2..9 -> holder.layoutFriend.setBackgroundResource(R.color.colorListBlue)
            in 10..29 -> holder.layoutFriend.setBackgroundResource(R.color.colorListGreen)
            in 30..49 -> holder.layoutFriend.setBackgroundResource(R.color.colorListYellow)
            in 50..99 -> holder.layoutFriend.setBackgroundResource(R.color.colorListOrange)
            else -> holder.layoutFriend.setBackgroundResource(R.color.colorListRed)
        }

        // アイコンを設定
        when(item.icon_no){
            // The face goes into the background, not the image, so the lock image set below sits
            // on top of it. Numbers outside 0..11 and 100..111, such as 50, get silhouette.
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

        // ロックを設定
        if (item.friend_lock != 0){
            // Any nonzero friend_lock, for example 1 or -1, counts as locked, and only 0 shows
            // unlock.
            holder.imgIcon.setImageResource(R.drawable.lock)
        } else {
            holder.imgIcon.setImageResource(R.drawable.unlock)
        }

        // 名前から表示
        holder.txtTitleName.paintFlags = holder.txtTitleName.paintFlags or Paint.UNDERLINE_TEXT_FLAG // 下線
        // The title label gets UNDERLINE_TEXT_FLAG by OR, so binding a recycled row again leaves
        // the flag set instead of toggling it, and the message title below works the same way.
        holder.txtName.text = item.friend_name

        // 最後のメッセージを表示
        holder.txtTitleMessage.paintFlags = holder.txtTitleMessage.paintFlags or Paint.UNDERLINE_TEXT_FLAG // 下線
        holder.txtMessage.text = item.friend_msg

        // コミュニケーション時間を表示
        holder.txtTime.text = item.match_time.toString()

    }

    // Viewを生成してラッパーのViewHolderを返す
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {

            // Viewを生成
            val view = inflater.inflate(R.layout.layout_friend_row, parent, false)
            // イメージビューの大きさを設定
            val imgIcon: ImageView = view.findViewById(R.id.imgViewFriendIcon)
            // Each of the seven views is passed once per inflated row with its own ViewParts key.
            // The two views of each title and text pair get different keys, and the name and
            // message titles share ListRecyTitle.
            layoutsize.mSetLayoutProperty(imgIcon, LayoutDisplaySize.ViewParts.ListRecyView)

            // テキストビュー名前の大きさを設定
            val txtName: TextView = view.findViewById(R.id.txtViewTitleName)
            layoutsize.mSetLayoutProperty(txtName, LayoutDisplaySize.ViewParts.ListRecyTitle)
            val txtFrndName: TextView = view.findViewById(R.id.txtViewTextName)
            layoutsize.mSetLayoutProperty(txtFrndName, LayoutDisplaySize.ViewParts.ListRecyText)

            // テキストビューメッセージの大きさを設定
            val txtMessage: TextView = view.findViewById(R.id.txtViewTitleMsg)
            layoutsize.mSetLayoutProperty(txtMessage, LayoutDisplaySize.ViewParts.ListRecyTitle)
            val txtMSG: TextView = view.findViewById(R.id.txtViewTextMsg)
            layoutsize.mSetLayoutProperty(txtMSG, LayoutDisplaySize.ViewParts.ListRecyText)

            //　テキストビュー時間の大きさを設定
            val txtTime: TextView = view.findViewById(R.id.txtViewTitleTime)
            layoutsize.mSetLayoutProperty(txtTime, LayoutDisplaySize.ViewParts.ListRecyTitleTime)
            val txtMatchTime: TextView = view.findViewById(R.id.txtViewTextTime)
            layoutsize.mSetLayoutProperty(txtMatchTime, LayoutDisplaySize.ViewParts.ListRecyTextTime)

            // ViewHolderを生成
            val holder = ListViewHolder(view)
            // クリックリスナーの登録
            view.setOnClickListener {
                // クリックしたときの処理
                val position = holder.adapterPosition
                // A holder being removed, or not yet laid out after a data change, reports
                // NO_POSITION, and the click is then dropped instead of passing -1 on.
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                onItemClicked(position)
                // The full rebind redraws every visible row from mArrayList, including any lock
                // state or name the callback changed.
                notifyDataSetChanged()
            }
            return holder
    }

    // 渡されたフレンドリストを代入
    fun setFriendList(mFriendList: ArrayList<FriendListItem>){
        // Keeps the caller's list itself, so later edits to it are seen on the next bind, but
        // nothing redraws until a notify call.
        mArrayList = mFriendList
    }

    class ListViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val layoutFriend: LinearLayout = view.findViewById(R.id.layout_friend)
        val imgIcon = view.findViewById<ImageView>(R.id.imgViewFriendIcon)
        val txtTitleName = view.findViewById<TextView>(R.id.txtViewTitleName)
        val txtName = view.findViewById<TextView>(R.id.txtViewTextName)
        val txtTitleMessage = view.findViewById<TextView>(R.id.txtViewTitleMsg)
        val txtMessage = view.findViewById<TextView>(R.id.txtViewTextMsg)
        /**
         * This is txtViewTextTime, which shows match_time as a decimal string, for example 42 as
         * "42". The time title view is sized in onCreateViewHolder but not held here.
         */
        val txtTime = view.findViewById<TextView>(R.id.txtViewTextTime)
    }
}
