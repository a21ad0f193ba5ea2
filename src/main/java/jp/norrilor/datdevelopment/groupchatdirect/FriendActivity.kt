/*
 * Builds the friend list screen on top of the WifiServiceManager application object. It sizes the
 * views and sets their offsets from the parent through LayoutDisplaySize and a ConstraintSet, then
 * binds the list from getFriendList to a FriendListAdapter. A tap passes that friend's dvs_adrs to
 * setFriendLock. A right swipe asks the manager to delete the entry at that position, and the
 * count text is then read again from getFriendSize. All friend state lives in the manager, and the
 * activity keeps only one list reference and its views.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the friend list and its count out of 100. Tapping a row locks or unlocks that friend,
 * swiping a row right deletes the friend unless it is locked.
 */
class FriendActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend)
        // The application class must be WifiServiceManager or this cast throws; every lock, delete
        // and count below goes through it.
        val wfmng = application as WifiServiceManager
        // This list goes to the adapter and is also indexed by adapter position in the tap
        // listener and the swipe check, so those positions must keep matching it.
        val friendList = wfmng.getFriendList()
        val canvas = this
        val size = LayoutDisplaySize(canvas)
        val constraint_friend = this.findViewById<ConstraintLayout>(R.id.constraint_friend)
        val constraintSet = ConstraintSet()

        size.mSetLayoutProperty(findViewById(R.id.txtViewTitleFriend), LayoutDisplaySize.ViewParts.ListLyTitle)
        val txtViewInfo = this.findViewById<TextView>(R.id.txtViewInfo)
        size.mSetLayoutProperty(txtViewInfo, LayoutDisplaySize.ViewParts.ListTxtInfo)
        // 登録数(最大100人)
        val txtViewNum = this.findViewById<TextView>(R.id.txtViewNum)
        size.mSetLayoutProperty(txtViewNum, LayoutDisplaySize.ViewParts.ListTxtNum)
        txtViewNum.text = getString(R.string.txt_friend_num, wfmng.getFriendSize())

        val recycler_friend = this.findViewById<RecyclerView>(R.id.recycler_friend)
        size.mSetLayoutProperty(recycler_friend, LayoutDisplaySize.ViewParts.ListRecy)
        // clone copies the layout's current constraints first, so applyTo below replaces only the
        // TOP and START links set here and keeps every other constraint.
        constraintSet.clone(constraint_friend)
        constraintSet.connect(
            txtViewInfo.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
            size.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.ListTxtInfo, LayoutDisplaySize.PosDir.Vertical)
        )
        constraintSet.connect(
            txtViewInfo.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,
            size.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.ListTxtInfo, LayoutDisplaySize.PosDir.Horizontal)
        )
        constraintSet.connect(
            recycler_friend.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
            size.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.ListRecy, LayoutDisplaySize.PosDir.Vertical)
        )
        constraintSet.connect(
            recycler_friend.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,
            size.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.ListRecy, LayoutDisplaySize.PosDir.Horizontal)
        )
        constraintSet.applyTo(constraint_friend)

        // タップでロックを切り替える(アダプターが行を描き直す)
        val listener: (Int) -> Unit = { adapterPosition ->
            wfmng.setFriendLock(friendList[adapterPosition].dvs_adrs)
        }
        val friendListAdapter = FriendListAdapter(canvas, listener)
        friendListAdapter.setFriendList(friendList)
        recycler_friend.adapter = friendListAdapter
        recycler_friend.layoutManager = LinearLayoutManager(canvas, LinearLayoutManager.VERTICAL, false)
        recycler_friend.addItemDecoration(DividerItemDecoration(canvas, DividerItemDecoration.VERTICAL))

        // 右スワイプで削除する(ロック中のフレンドは削除せず行を戻す)
        val simpleCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val pos = viewHolder.adapterPosition
                // Only friend_lock 0 counts as unlocked; any other value keeps the friend and
                // leaves the count text unchanged.
                if (friendList[pos].friend_lock == 0) {
                    wfmng.deleteFriendList(pos)
                    txtViewNum.text = getString(R.string.txt_friend_num, wfmng.getFriendSize())
                }
                // Runs in both branches: after a deletion it drops the row, and for a locked
                // friend it rebinds the row the swipe moved away, so it shows again.
                friendListAdapter.notifyDataSetChanged()
            }

            // The drag directions passed to SimpleCallback are 0, so no drag can start and this
            // result has no effect.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return true
            }
        }
        ItemTouchHelper(simpleCallback).attachToRecyclerView(recycler_friend)

        // Closing only finishes the activity, because each lock or delete already reached the
        // manager when it happened.
        this.findViewById<Button>(R.id.btnClose).setOnClickListener {
            finish()
        }
    }
}
