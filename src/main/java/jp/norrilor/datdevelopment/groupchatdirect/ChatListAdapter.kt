/*
 * Shows a chat log in a RecyclerView, with one bubble row per ChatListItem. The caller hands over
 * the list and its own child number through setChatList. onCreateViewHolder inflates each row
 * once, sizes its views through LayoutDisplaySize and attaches the click listener.
 * onBindViewHolder picks the bubble drawable by sender (childno against myChildNo) and by row kind
 * (file_index -1 for a comment, anything else for a file). It shows the peer's icon and name only
 * on other senders' rows and paints the selected row yellow. A click moves the selection held in
 * mListIndex, reports file_index to the caller and rebinds every row.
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
 * Adapter for chat rows. onItemClicked gets the tapped row's file_index on every tap of a laid-out
 * row, including -1 for comment rows.
 */
class ChatListAdapter(context: Context, private val onItemClicked: (Int) ->Unit) : RecyclerView.Adapter<ChatListAdapter.ListViewHolder>(){

//  フィールド
    var myChildNo:Int = 0
    private val mContext : Context = context
    private val inflater : LayoutInflater = LayoutInflater.from(context)
    /**
     * Replaced wholesale by setChatList; getItemCount and both callbacks index into whichever list
     * is current.
     */
    var mArrayList : List<ChatListItem> = ArrayList()
//  ディスプレイサイズ対応
    val layoutsize = LayoutDisplaySize(mContext)
//  リスト選択色変更用
    private val defaultIndex : Int = -1
    /**
     * Adapter position of the highlighted row, or -1 for none; onBindViewHolder compares each
     * position against it.
     */
    private var mListIndex : Int = defaultIndex


//  ＜呼び出し元での行クリックイベントの処理指定＞
//  recyclerView.adapter = ChatListAdapter(this){編集処理}

//  リスト行数の通知
    override fun getItemCount(): Int {
        return mArrayList.size
    }

//  レイアウトとビューホルダーの紐づけ
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
//      レイアウト読み込み
        val view = inflater.inflate(R.layout.layout_chat_row, parent, false)
//      ビュー取得
        val v_a = view.findViewById<View>(R.id.v_space_a)
        val v_b = view.findViewById<View>(R.id.v_space_b)
        val imgI = view.findViewById<ImageView>(R.id.imgViewIconYou)
        val txtN = view.findViewById<TextView>(R.id.txtViewNameYou)
        val txtC = view.findViewById<TextView>(R.id.txtViewComment)
//      ビューホルダーインスタンス化
        val holder = ListViewHolder(view)

//      ビューへコンポーネントの設定
        view.setOnClickListener {
            //リスト選択行変更
            val position = holder.adapterPosition
            // Unknown until the rows are laid out again after a data-set change.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            //ファイル行以外は色変更
            if (mArrayList[position].file_index <= -1) {
                // Toggle: with row 3 selected, tapping row 3 clears the selection to -1, and
                // tapping row 5 moves it to 5. A tap on a row whose file_index is 0 or more leaves
                // the selection as it was but still reaches onItemClicked.
                mListIndex = if (mListIndex == position) {
                    //同じ位置が押された場合
                    defaultIndex
                } else {
                    //違う位置が押された場合
                    position
                }
            }
            //リスナの通知
            onItemClicked(mArrayList[position].file_index)
            //データ更新通知（選択行の色づけ変更）
            notifyDataSetChanged()
        }
        //ディスプレイサイズ対応（画面の解像度のいかんに関わらず、デバイスのdpiによらず同じ画面サイズで見せる）
        //余白Viewの横幅、テキストViewのtextSizeを動的に設定
        layoutsize.mSetLayoutProperty(v_a, LayoutDisplaySize.ViewParts.ComLyChatIconSpace)
        // Sizing runs once per created holder, not on every bind, so recycled rows keep these
        // sizes.
        layoutsize.mSetLayoutProperty(v_b, LayoutDisplaySize.ViewParts.ComLyChatIconSpace)
        layoutsize.mSetLayoutProperty(imgI, LayoutDisplaySize.ViewParts.ComLyChatIconView)
        layoutsize.mSetLayoutProperty(txtN, LayoutDisplaySize.ViewParts.ComLyChatIconText)
        layoutsize.mSetLayoutProperty(txtC, LayoutDisplaySize.ViewParts.ComLyChatText)
//      実行時の状態保存用識別（＝Viewホルダーと同じ）
        return holder
    }

//  行のデータを更新する
    override fun onBindViewHolder(holder: ListViewHolder, postion: Int) {
        // Every branch below sets the drawable, visibility and color again, so a recycled view
        // keeps nothing from its earlier row.
        val t_dat = mArrayList[postion]

//      自分のコメントかピアのコメントかで、レイアウトを分ける
        if (myChildNo == t_dat.childno) {
            //発信元と自分が同じ
            if (t_dat.file_index == -1) {
                //コメント行とファイル行で背景を分ける
                holder.layoutChat.setBackgroundResource(R.drawable.comment_me)
            } else {
                holder.layoutChat.setBackgroundResource(R.drawable.file_me)
            }
            //ピアのアイコン・名前は表示しない、テキストは、呼び出し側の指定から。ファイルの場合にはファイル名表示
            holder.imgIcon.visibility = View.INVISIBLE
            // INVISIBLE rather than GONE keeps the icon and name space, so own rows keep the same
            // layout width.
            holder.txtName.visibility = View.INVISIBLE
        } else {
            //自分以外
            if (t_dat.file_index == -1) {
                //コメント行とファイル行で背景を分ける
                holder.layoutChat.setBackgroundResource(R.drawable.comment_you)
            } else {
                holder.layoutChat.setBackgroundResource(R.drawable.file_you)
            }
            //ピアのアイコン・名前を表示。テキストは、直接代入。ファイルの場合にはファイル名表示
            holder.imgIcon.visibility = View.VISIBLE
            holder.txtName.visibility = View.VISIBLE
            // Values 0 to 11 pick the built-in icons and 100 to 111 a second set; any other value,
            // such as 12, falls back to the silhouette.
            when (t_dat.icon_no){
                //既存アイコン
                0 ->holder.imgIcon.setBackgroundResource(R.drawable.silhouette)
                1 ->holder.imgIcon.setBackgroundResource(R.drawable.person1)
                2 ->holder.imgIcon.setBackgroundResource(R.drawable.person2)
                3 ->holder.imgIcon.setBackgroundResource(R.drawable.person3)
                4 ->holder.imgIcon.setBackgroundResource(R.drawable.person4)
                5 ->holder.imgIcon.setBackgroundResource(R.drawable.person5)
                6 ->holder.imgIcon.setBackgroundResource(R.drawable.person6)
                7 ->holder.imgIcon.setBackgroundResource(R.drawable.person7)
                8 ->holder.imgIcon.setBackgroundResource(R.drawable.person8)
                9 ->holder.imgIcon.setBackgroundResource(R.drawable.person9)
                10 ->holder.imgIcon.setBackgroundResource(R.drawable.person10)
                11 ->holder.imgIcon.setBackgroundResource(R.drawable.person11)
                //子機追加アイコン
                100 ->holder.imgIcon.setBackgroundResource(R.drawable.silhouettex)
                101 ->holder.imgIcon.setBackgroundResource(R.drawable.person101)
                102 ->holder.imgIcon.setBackgroundResource(R.drawable.person102)
                103 ->holder.imgIcon.setBackgroundResource(R.drawable.person103)
                104 ->holder.imgIcon.setBackgroundResource(R.drawable.person104)
                105 ->holder.imgIcon.setBackgroundResource(R.drawable.person105)
                106 ->holder.imgIcon.setBackgroundResource(R.drawable.person106)
                107 ->holder.imgIcon.setBackgroundResource(R.drawable.person107)
                108 ->holder.imgIcon.setBackgroundResource(R.drawable.person108)
                109 ->holder.imgIcon.setBackgroundResource(R.drawable.person109)
                110 ->holder.imgIcon.setBackgroundResource(R.drawable.person110)
                111 ->holder.imgIcon.setBackgroundResource(R.drawable.person111)
                //アイコンなし
                else ->holder.imgIcon.setBackgroundResource(R.drawable.silhouette)

            }
            holder.txtName.text = t_dat.talk_name
        }

//      選択行を目立たせる
        if(postion == mListIndex){
            // Every bind sets one of the two colors, so a recycled row cannot keep a stale
            // highlight.
            holder.layoutBackground.setBackgroundColor(mContext.getColor(R.color.colorBackgroundYellow))
        } else {
            holder.layoutBackground.setBackgroundColor(mContext.getColor(R.color.colorBackgroundWhite))
        }

//      レイアウトの内容を設定
        holder.txtComment.text = t_dat.talk_text
    }

//  呼び出し元からのList＜ChatListItem＞を設定（コンストラクタのほうが良いかな）
    fun setChatList(mChatList : ArrayList<ChatListItem>, childno : Int) {
        // The list reference is stored without notifying the RecyclerView, so nothing redraws
        // until the caller notifies it.
        this.mArrayList = mChatList
        myChildNo = childno
    }

//  一行のレイアウトに対するビューホルダー
    class ListViewHolder(view: View): RecyclerView.ViewHolder(view) {
        /**
         * layout_chat carries the selection color, while layout_comment below carries the bubble
         * drawable.
         */
        val layoutBackground : LinearLayout = view.findViewById(R.id.layout_chat)
        val imgIcon : ImageView = view.findViewById(R.id.imgViewIconYou)
        val txtName : TextView = view.findViewById(R.id.txtViewNameYou)
        val txtComment : TextView = view.findViewById(R.id.txtViewComment)
        val layoutChat : LinearLayout = view.findViewById(R.id.layout_comment)
    }
}
