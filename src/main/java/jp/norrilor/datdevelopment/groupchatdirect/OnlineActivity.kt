/*
 * Runs an online group chat room stored in a Firebase Realtime Database. onCreate either creates a
 * new room token from a shared counter or joins a room whose token came in the intent, then
 * attaches two listeners under that token: one on "message" and one on "memberlist". The member
 * listener parses the comma-separated member ID string into memberList and compares it with the
 * previous string to find who joined or left; those changes go out as package-local broadcasts
 * that onlineReceiver turns into a join popup or a leave toast. The message listener turns each
 * "memberID:text" value into a chat row. Send, Enter, Invite and Bye all write to nodes keyed by
 * mTokenID, and onDestroy removes the listeners.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

class OnlineActivity : AppCompatActivity() {
    /**
     * Bound passed to Random().nextInt in showInterstitial. With 5 the draw is 0 to 4, so a loaded
     * interstitial is shown with a 1 in 5 chance.
     */
    private val InterstitialInterval: Int = 5
    /**
     * Set to 1 in onAdLoaded just before interstitialAd is assigned, and to 0 on a failed load.
     * showInterstitial reads the lateinit ad only when this is 1.
     */
    private var interstitialval = 0
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Taken from the application in onCreate and handed to the chat adapter there.
     * setOnlineChatText appends to it, and postListener then calls notifyDataSetChanged.
     */
    private lateinit var mChatList : ArrayList<ChatListItem>
    /**
     * Current room members, passed to the member adapter and the invite adapter. memberListener
     * adds entries to it and removes entries from it; setOnlineChatText uses it to resolve a
     * sender's icon and name.
     */
    private val memberList = arrayListOf<FriendListItem>()
    /**
     * Latest raw memberlist value, comma-separated member IDs such as "12,40,7". Bye rebuilds the
     * remaining list from this string.
     */
    private var strmemberlist = ""
    /**
     * Previous memberlist value. It is empty until the first snapshot has been handled, so the
     * first snapshot sends no join broadcasts and runs no removal pass.
     */
    private var oldmemberlist = ""
    private lateinit var interreceiver: BroadcastReceiver
    private lateinit var postListener: ValueEventListener
    private lateinit var memberListener: ValueEventListener
    private lateinit var chatRef: DatabaseReference
    /**
     * Written as the whole room node when a new room is created; only memberlist and timestamp are
     * filled in before that write.
     */
    private val mChatInf = WifiServiceManager.ChatInfItem("","","")
    /**
     * Room token used as the child key under the chat-info node, read by onlineKeyListener and
     * inviteAdapterFunction. It is empty until the counter read or the intent extra sets it.
     * Created tokens have the form counter-memberID-deviceToken.
     */
    var mTokenID = ""
    // メンバー行・チャット行のタップ(オンラインの行はファイルを持たないので何もしない)
    private val memberAdapterFunction: (Int) -> Unit = { }
    private val chatAdapterFunction: (Int) -> Unit = { }


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online)

        val ctx: Context = this
        val mLDSize = LayoutDisplaySize(ctx)
        val database = Firebase.database(getString(R.string.app_server_path))
        val mAppContext = this.application as WifiServiceManager
        mAppContext.initChatList()
        val friendist = mAppContext.getFriendList()
        mChatList = mAppContext.getChatList()
        memberList.clear()

        // 内部関数を渡す
        val memadapter = FriendChatAdapter(ctx, memberAdapterFunction)

        // Runs on every change of the room's memberlist. The first pass adds IDs that are not yet
        // in memberList: the own ID is built from getMyInf, friends are taken from the local
        // friend list, and anyone else is read asynchronously from the member-info node. The
        // second pass compares the previous string with the new one and removes IDs that have
        // gone.
        memberListener = object : ValueEventListener {
            // Tells onlineReceiver that another member came or left, as a socket join does in
            // WifiDirectActivity.
            fun sendMemberBroadcast(action: String, member: FriendListItem) {
                val intentBroad = Intent(action)
                intentBroad.putExtra("member_name", member.friend_name)
                intentBroad.putExtra("member_icon", member.icon_no)
                intentBroad.putExtra("member_msg", member.friend_msg)
                // setPackage restricts delivery to this app's receivers, which include
                // onlineReceiver, registered at the end of onCreate.
                intentBroad.setPackage(baseContext.getPackageName())
                sendBroadcast(intentBroad)
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Get Post object and use the values to update the UI
                val strmeplis = dataSnapshot.value?.toString()
                // A missing node, for example after the last member's Bye deletes the room, gives
                // null. In that case memberList, strmemberlist and oldmemberlist all stay
                // unchanged.
                if(strmeplis != null) {
                    // Members new in a later snapshot are announced; the first one is the room as found.
                    val joined = oldmemberlist != ""
                    strmemberlist = strmeplis
                    // memberList is cleared here. The removal pass below then finds nothing to
                    // remove, so no leave broadcast is sent for this snapshot.
                    if (strmemberlist == "") {
                        memberList.clear()
                    } else {
                        // For example, "12,40" gives ["12","40"], and each part is handled in turn
                        // by the loop below.
                        val strtmlst = strmemberlist.split(",")
                        if (strtmlst.isEmpty()) {
                            memberList.clear()
                            if (strmemberlist != mAppContext.getMyMemberIDString()) {
                                for (i in friendist) {
                                    if (strmemberlist.toInt() == i.memberID) {
                                        memberList.add(i)
                                        break
                                    }
                                }
                            } else {
                                val myInf = mAppContext.getMyInf()
                                val setFL = FriendListItem("",myInf.iconno,myInf.name,
                                    myInf.message,myInf.adrsID,myInf.memberID,
                                    myInf.online,0,0)
                                memberList.add(setFL)
                            }
                        } else {
                            // Parts that are not integers, such as the blank parts produced by
                            // ",," or a trailing comma, are skipped. IDs already in memberList are
                            // left alone, so a repeated snapshot never adds the same member twice.
                            for (i in strtmlst.indices) {
                                if (strtmlst[i].toIntOrNull() == null) continue
                                var rtval = false
                                for (j in memberList) {
                                    if (j.memberID == strtmlst[i].toInt()) {
                                        rtval = true
                                        break
                                    }
                                }
                                if (!rtval) {
                                    // The own ID gets an entry built from getMyInf rather than
                                    // from the friend list, and never triggers a join broadcast.
                                    if (strtmlst[i] != mAppContext.getMyMemberIDString()) {
                                        var rtval2 = false
                                        // For a known friend, the friend-list entry itself is
                                        // added. The join popup fires only when a previous
                                        // snapshot existed.
                                        for (j in friendist) {
                                            if (strtmlst[i].toInt() == j.memberID) {
                                                memberList.add(j)
                                                if (joined) sendMemberBroadcast("MESSAGE_JOIN_GROUP", j)
                                                rtval2 = true
                                                break
                                            }
                                        }
                                        // For a member who is not a friend, the member's record is
                                        // read once. The entry is added when that read completes,
                                        // which can be after this onDataChange has returned, so
                                        // this path calls notifyDataSetChanged itself. A null
                                        // record adds nothing.
                                        if (!rtval2) {
                                            val memberinfRef = database.getReference(getString(R.string.db_member_inf))
                                            memberinfRef.child(strtmlst[i]).get().addOnSuccessListener {
                                                if (it.value != null) {
                                                    val iconno = "${it.child("iconno").value}".toInt()
                                                    val name = "${it.child("name").value}"
                                                    val message = "${it.child("message").value}"
                                                    val memberID = "${it.child("memberID").value}".toInt()
                                                    val adrsID = "${it.child("adrsID").value}"
                                                    // Members fetched this way are stored with online
                                                    // set to 1 and are also recorded in the
                                                    // application's online friend list below.
                                                    val setFL = FriendListItem(
                                                        "", iconno, name,
                                                        message, adrsID, memberID,
                                                        1, 0, 0)
                                                    memberList.add(setFL)
                                                    if (joined) sendMemberBroadcast("MESSAGE_JOIN_GROUP", setFL)
                                                    mAppContext.setOnlineFriendList(memberID, iconno,  name,
                                                        message, adrsID)
                                                    memadapter.notifyDataSetChanged()
                                                }
                                            }
                                        }
                                    } else {
                                        val myInf = mAppContext.getMyInf()
                                        val setFL = FriendListItem("",myInf.iconno,myInf.name,
                                            myInf.message,myInf.adrsID,myInf.memberID,
                                            myInf.online,0,0)
                                        memberList.add(setFL)
                                    }
                                }
                            }
                        }
                    }
                    // The removal pass runs only when a previous snapshot exists. Example: old
                    // "12,40,7" and new "12,7" give sparr [12,40,7] and delarr [12,7]. The matches
                    // are zeroed to give [0,40,0], so only 40 is removed from memberList.
                    if (oldmemberlist != "") {
                        val oldlst = oldmemberlist.split(",")
                        val nwlst = strmemberlist.split(",")
                        val sparr = ArrayList<Int>() // 以前のメンバーID、現在も残っているメンバーは0にする
                        val delarr = ArrayList<Int>() // 現在のメンバーID
                        sparr.clear()
                        delarr.clear()
                        if (oldlst.isEmpty()) {
                            sparr.add(oldmemberlist.toInt())
                        } else {
                            for (i in oldlst) {
                                // Non-numeric parts are dropped, so an empty old string
                                // contributes no IDs.
                                i.toIntOrNull()?.let { sparr.add(it) }
                            }
                        }
                        if (nwlst.isEmpty()) {
                            delarr.add(strmemberlist.toInt())
                        } else {
                            for (i in nwlst) {
                                i.toIntOrNull()?.let { delarr.add(it) }
                            }
                        }
                        for (i in sparr.indices) {
                            for (j in delarr.indices) {
                                if (sparr[i] == delarr[j]) {
                                    sparr[i] = 0
                                    break
                                }
                            }
                        }
                        // 抜けたメンバーをリストから削除
                        for (i in sparr.indices) {
                            if (sparr[i] != 0) {
                                var delflid = -1
                                for (j in memberList.indices) {
                                    if (memberList[j].memberID == sparr[i]) {
                                        delflid = j
                                        break
                                    }
                                }
                                if (delflid != -1) {
                                    // Removing the own ID sends no leave toast. For any other
                                    // member, the name goes out to onlineReceiver before the entry
                                    // is removed.
                                    if (sparr[i] != mAppContext.getMyMemberID()) sendMemberBroadcast("MESSAGE_LEFT_GROUP", memberList[delflid])
                                    memberList.removeAt(delflid)
                                }
                            }
                        }
                    }
                    // Kept for the next call's comparison and its joined flag.
                    oldmemberlist = strmemberlist
                    // Refreshes the member strip after the additions and removals made in this
                    // call. Additions from the asynchronous reads notify on their own.
                    memadapter.notifyDataSetChanged()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        val recyclrChat = findViewById<RecyclerView>(R.id.recycler_chat)
        // Layout設定
        mLDSize.mSetLayoutProperty(recyclrChat, LayoutDisplaySize.ViewParts.ComLyChatList)

        val lsadapter = ChatListAdapter(ctx, chatAdapterFunction)
        lsadapter.setChatList(mChatList, mAppContext.getMyMemberID())
        recyclrChat.adapter = lsadapter
        recyclrChat.layoutManager =
            LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        recyclrChat.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL))

        // The "message" node holds only the latest posted line, so each change appends one chat
        // row and scrolls to the end. Firebase also calls this once on attach with the current
        // value, so the room's last message appears right after joining. An empty or missing value
        // adds nothing.
        postListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val strtxt = dataSnapshot.value?.toString()
                if(strtxt != null) {
                    if (strtxt != "") {
                        setOnlineChatText(strtxt)
                        lsadapter.notifyDataSetChanged()
                        recyclrChat.scrollToPosition(lsadapter.itemCount - 1)
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        // メインで選択したトークIDがあるかどうか確認 なければ新たに作成、あれば参加(メンバー追加)
        val tokenExtra = intent.getStringExtra("tokenID")
        // Both paths below look up the room under this reference, and onDestroy uses it to remove
        // the listeners.
        chatRef = database.getReference(getString(R.string.db_chat_inf))
        // With no token passed in, a new room is created. The shared counter is read, counter+1 is
        // written back, and the token is built; for example, counter 37 and member 12 give
        // "37-12-" followed by the device token.
        if (tokenExtra == "" || tokenExtra == null) {
            val adduserRef = database.getReference(getString(R.string.db_chat_id))
            adduserRef.get().addOnSuccessListener {
                if (it.value != null) {
                    // The counter is read through its string form, so a stored string or a stored
                    // number both parse. It is written back as a string.
                    var tokenLong = "${it.value}".toInt()
                    adduserRef.setValue("${tokenLong + 1}")
                    mTokenID = "$tokenLong"
                    mTokenID += "-"
                    mTokenID += mAppContext.getMyMemberIDString()
                    mTokenID += "-"
                    mTokenID += mAppContext.getMyDeviceUniIDToken()
                    // The creator is the only initial member. The timestamp is formatted as
                    // two-digit year/month/day and 24-hour hour:minute.
                    mChatInf.memberlist = mAppContext.getMyMemberIDString()
                    val sdf = SimpleDateFormat("yy/MM/dd HH:mm")
                    val timestamp = sdf.format(Date(System.currentTimeMillis()))
                    mChatInf.timestamp = timestamp
                    chatRef.child(mTokenID).setValue(mChatInf)
                    val memberInfRef = database.getReference(getString(R.string.db_member_inf))
                    // The member's own tokenID now points at this room; Bye sets it back to an
                    // empty string.
                    memberInfRef.child(mAppContext.getMyMemberIDString()).child("tokenID").setValue(mTokenID)
                    // The listeners are attached only after the room node has been written, so the
                    // first memberlist snapshot already holds the creator.
                    chatRef.child(mTokenID).child("message").addValueEventListener(postListener)
                    chatRef.child(mTokenID).child("memberlist").addValueEventListener(memberListener)
                } else {
                    // If the counter is missing or the read fails, the screen closes without a
                    // room.
                    finish()
                }
            }.addOnFailureListener {
                finish()
            }
        } else { // 前の画面からTokenIDが渡されたとき
            mTokenID = tokenExtra
            // To join, memberlist is read once, the own ID is appended if it is absent, and then
            // the listeners are attached. A null memberlist means no room exists under that token,
            // and the screen closes.
            chatRef.child(mTokenID).child("memberlist").get().addOnSuccessListener {
                if (it.value != null) {
                    val myMemberIDStr = mAppContext.getMyMemberIDString()
                    val oldMemberList = "${it.value}"
                    val strtmem = oldMemberList.split(",")
                    var rtval = false
                    for (i in strtmem.indices) {
                        if (strtmem[i] == myMemberIDStr) {
                            rtval = true
                            break
                        }
                    }
                    if (!rtval) { // メンバーに自分がいないとき追加
                        var newMemberList = myMemberIDStr
                        if (strtmem.isNotEmpty()) {
                            // For example, "12,40" with own ID 7 becomes "12,40,7". The listener
                            // attached just below then sees the updated list.
                            newMemberList = oldMemberList + "," + myMemberIDStr
                        }
                        chatRef.child(mTokenID).child("memberlist").setValue(newMemberList)
                    }
                    chatRef.child(mTokenID).child("message").addValueEventListener(postListener)
                    chatRef.child(mTokenID).child("memberlist").addValueEventListener(memberListener)
                } else {     // TokenID指定なのにTokenが無効
                    finish()
                }
            }.addOnFailureListener {
                finish()
            }
        }

        // A banner ad is loaded at the top; its listener overrides nothing.
        val adView = findViewById<AdView>(R.id.adViewMainTop)
        val postAdReq = AdRequest.Builder().build()
        adView.loadAd(postAdReq)
        val onAdpList = onlineAdListener()
        adView.adListener = onAdpList

        val adPostRequest = AdRequest.Builder().build()
        // The interstitial load sets interstitialval. On success, the callback is attached and
        // showInterstitial makes the 1 in 5 draw right away.
        InterstitialAd.load(
            baseContext, getString(R.string.admob_id_adunit_online),
            adPostRequest, object : InterstitialAdLoadCallback() {
                // 広告のロードに失敗したときのコールバック
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialval = 0
                }

                // 広告のロードが成功したときのコールバック
                override fun onAdLoaded(iad: InterstitialAd) {
                    interstitialval = 1
                    interstitialAd = iad
                    val fulscr = onlineFullScreenCallback()
                    interstitialAd.fullScreenContentCallback = fulscr
                    showInterstitial()
                }
            })

        // Leave toast popup. onlineReceiver writes toastText, and ToastPopupTimer receives this
        // window. Its size comes from LayoutDisplaySize.
        val toastView = layoutInflater.inflate(R.layout.layout_popup_toast, null)
        val toastWindow = PopupWindow(ctx)
        toastWindow.contentView = toastView
        toastWindow.width = mLDSize.mGetWidthWindowToast()
        toastWindow.height = mLDSize.mGetHeightWindowToast()
        toastWindow.setBackgroundDrawable(getDrawable(R.drawable.frame_toast))
        toastWindow.isOutsideTouchable = true
        toastWindow.isFocusable = true
        val toastText = toastView.findViewById<TextView>(R.id.txtViewTextToast)

        // Join popup. onlineReceiver fills the icon, name and message views below before
        // JoinPopupTimer receives this window.
        val joinView = layoutInflater.inflate(R.layout.layout_popup_join, null)
        val joinWindow = PopupWindow(ctx)
        joinWindow.contentView = joinView
        joinWindow.width = mLDSize.mGetWidthWindowFriend()
        joinWindow.height = mLDSize.mGetHeightWindowFriend()
        joinWindow.setBackgroundDrawable(getDrawable(R.drawable.frame_toast))
        joinWindow.isOutsideTouchable = true
        joinWindow.isFocusable = true

        val tvJoin = joinView.findViewById<TextView>(R.id.txtViewTextJoin)
        mLDSize.mSetLayoutProperty(tvJoin, LayoutDisplaySize.ViewParts.PPFriendTopTitle)
        val imgList = joinView.findViewById<ImageView>(R.id.imgViewFriendIcon)
        mLDSize.mSetLayoutProperty(imgList, LayoutDisplaySize.ViewParts.PPFriendView)

        val txtTitleName = joinView.findViewById<TextView>(R.id.txtViewTitleName)
        mLDSize.mSetLayoutProperty(txtTitleName, LayoutDisplaySize.ViewParts.PPFriendTxtTitle)
        val txtJoinName = joinView.findViewById<TextView>(R.id.txtViewTextName)
        mLDSize.mSetLayoutProperty(txtJoinName, LayoutDisplaySize.ViewParts.PPFriendTxtText)

        val tvMsg = joinView.findViewById<TextView>(R.id.txtViewTextMsg)
        mLDSize.mSetLayoutProperty(tvMsg, LayoutDisplaySize.ViewParts.PPFriendView)

        // キーボード入力ウィンドウ設定
        val inputView = layoutInflater.inflate(R.layout.layout_popup_input, null)
        // Text-entry popup. Unlike the other popups, it gets no explicit width or height here.
        val inputWindow = PopupWindow(ctx)
        inputWindow.contentView = inputView
        inputWindow.setBackgroundDrawable(getDrawable(R.drawable.frame_toast))
        inputWindow.isOutsideTouchable = true
        inputWindow.isFocusable = true

        val edtxtInput = inputView.findViewById<EditText>(R.id.editTxtInput)
        val btnFix = inputView.findViewById<Button>(R.id.btnFix)
        val btnFile = inputView.findViewById<Button>(R.id.btnFile)
        btnFile.visibility = View.INVISIBLE // ファイルボタンは非表示

        // EditText Click
        val tvEditText = findViewById<TextView>(R.id.editText)
        // Tapping the on-screen text copies it into the popup editor with the cursor at the end.
        // btnFix copies the edited text back.
        tvEditText.setOnClickListener {
            val tmptext = tvEditText.text.toString()
            edtxtInput.setText(tmptext)
            edtxtInput.setSelection(tmptext.length)
            edtxtInput.requestFocus()
            inputWindow.showAtLocation(tvEditText, Gravity.CENTER, 0, -10)
        }
        // キーボード自動表示対応
        edtxtInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Requests that the keyboard be shown while the popup editor has focus.
                inputWindow.softInputMode = SOFT_INPUT_STATE_ALWAYS_VISIBLE
            }
        }
        // EditText KeyEvent
        val onKyList = onlineKeyListener(mAppContext,this,edtxtInput)
        edtxtInput.setOnKeyListener(onKyList)
        // 入力完了ボタン Click
        btnFix.setOnClickListener {
            inputWindow.dismiss()
            tvEditText.text = edtxtInput.text.toString()
        }

        // 招待ウィンドウ
        val inviteView = layoutInflater.inflate(R.layout.layout_popup_invite, null)
        val inviteWindow = PopupWindow(ctx)
        inviteWindow.contentView = inviteView
        inviteWindow.width = mLDSize.mGetWidthWindowInvite()
        inviteWindow.height = mLDSize.mGetHeightWindowInvite()
        inviteWindow.setBackgroundDrawable(getDrawable(R.drawable.frame_toast))
        inviteWindow.isOutsideTouchable = true
        inviteWindow.isFocusable = true

        val btnClose = inviteView.findViewById<Button>(R.id.btnClose)
        btnClose.setOnClickListener {
            inviteWindow.dismiss()
        }
        val invrecycler = inviteView.findViewById<RecyclerView>(R.id.recycler_invite)
        // Tapping an invite row writes this room's token into that friend's tokenID. The row
        // position indexes friendist, the same list that is given to the adapter below.
        val invfunc = inviteAdapterFunction(friendist,database,this)
        val invProcessAdp = InviteAdapter(ctx, invfunc)
        val setFList = friendist
        invProcessAdp.setFriendList(setFList, memberList)
        invrecycler.adapter = invProcessAdp
        invrecycler.layoutManager =
            LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        invrecycler.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL))

        // Byeボタン メンバーから抜けて終了
        val btnbye = findViewById<Button>(R.id.btnBye)
        // If the member string is only the own ID, the whole room node is deleted. Otherwise the
        // own ID is dropped and the rest are rejoined with commas; for example, "12,7,40" without
        // 7 gives "12,40". In both cases the own tokenID is cleared and the activity finishes.
        btnbye.setOnClickListener {
            // Editing is disabled at once, because finish takes effect only after this handler
            // returns.
            tvEditText.isEnabled = false
            val memberIDStr = mAppContext.getMyMemberIDString()
            if (strmemberlist == mAppContext.getMyMemberIDString()) {
                chatRef.child(mTokenID).removeValue()
            } else {
                val strtlst = strmemberlist.split(",")
                var newMemberList = ""
                for (i in 0 until strtlst.size) {
                    if (strtlst[i] != memberIDStr) {
                        if (newMemberList != "") {
                            newMemberList += ","
                        }
                        newMemberList += strtlst[i]
                    }
                }
                chatRef.child(mTokenID).child("memberlist").setValue(newMemberList)
            }
            val memberAdd = database.getReference(getString(R.string.db_member_inf))
            memberAdd.child(memberIDStr).child("tokenID").setValue("") // free to take other token
            finish()
        }
        // Sendボタン 入力chatを送信
        val btnsend = findViewById<Button>(R.id.btnSend)
        // Writes "memberID:text" to message. Every member's postListener, including this one, then
        // appends the line, so the sender's own row arrives through the listener rather than being
        // added locally. Empty text sends nothing.
        btnsend.setOnClickListener {
            val txtstr = tvEditText.text.toString()
            if (txtstr != "") {
                var nwtxt = mAppContext.getMyMemberIDString()
                nwtxt += ":"
                nwtxt += tvEditText.text
                chatRef.child(mTokenID).child("message").setValue(nwtxt)
                tvEditText.text = ""
            }
        }

        val btnInvite = findViewById<Button>(R.id.btnInvite)
        mLDSize.mSetLayoutProperty(btnInvite, LayoutDisplaySize.ViewParts.OnlineLyBtn)
        btnInvite.setOnClickListener {
            inviteWindow.showAtLocation(btnInvite, Gravity.CENTER, 0, 0)
        }

        val listLayout = findViewById<LinearLayout>(R.id.layout_list)
        mLDSize.mSetLayoutProperty(listLayout, LayoutDisplaySize.ViewParts.OnlineLyFriend)

        val recyclrFList = findViewById<RecyclerView>(R.id.recycler_flist)
        mLDSize.mSetLayoutProperty(recyclrFList, LayoutDisplaySize.ViewParts.OnlineRecyFriend)
        memadapter.setFriendList(memberList)
        recyclrFList.adapter = memadapter
        recyclrFList.layoutManager =
            LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        recyclrFList.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.HORIZONTAL))

        val filter = IntentFilter()
        filter.addAction("MESSAGE_JOIN_GROUP")
        filter.addAction("MESSAGE_LEFT_GROUP")
        interreceiver = onlineReceiver(imgList, txtJoinName,
                        tvMsg, this,toastText, joinWindow,
                        btnsend, toastWindow)
        // Receives the join and leave broadcasts sent by sendMemberBroadcast, and is unregistered
        // in onDestroy.
        registerReceiver(interreceiver, filter)
    }
    override fun onDestroy() {
        super.onDestroy()
        // The listeners were added under this room's token, so they are removed there.
        chatRef.child(mTokenID).child("message").removeEventListener(postListener)
        chatRef.child(mTokenID).child("memberlist").removeEventListener(memberListener)
        unregisterReceiver(interreceiver)
    }

    // 受信したchat(メンバーID:本文)をチャットリストに追加
    private fun setOnlineChatText(strtxt: String) {
        // limit 2 keeps any colons that are part of the text; "12:a:b" gives ["12","a:b"].
        val strchat = strtxt.split(":", limit = 2)
        // Values without a colon, or with a non-numeric sender, are ignored.
        if (strchat.size < 2) return
        val senderID = strchat[0].toIntOrNull() ?: return
        // Only a sender found in memberList produces a row, so a message from a member whose
        // record is still being fetched adds nothing.
        for (i in memberList) {
            if (senderID == i.memberID) {
                val setCL = ChatListItem(i.memberID, i.icon_no, i.friend_name, strchat[1], -1)
                mChatList.add(setCL)
            }
        }
    }
    private fun onlineAdListener() = object : AdListener() {}

    private fun onlineFullScreenCallback() = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
        }

        override fun onAdShowedFullScreenContent() {
        }
    }

    /**
     * Called only from onAdLoaded. It shows the ad when the draw from 0 to InterstitialInterval-1
     * is 0 and an ad has loaded.
     */
    private fun showInterstitial() {
        val result = Random().nextInt(InterstitialInterval)
        if (result == 0 && interstitialval == 1) {
            interstitialAd.show(this)
        }
    }
}

/**
 *	入力ポップアップのEnterキー: Sendと同じ "memberID:本文" をチャットのmessageに書き込み、入力欄を空にする
 */
fun onlineKeyListener(app: WifiServiceManager, activity: OnlineActivity, editText: EditText) =
    View.OnKeyListener { _, keyCode, _ ->
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // The listener sees both key down and key up for Enter. Down writes the text and
            // clears the field, so up finds it empty and writes nothing more. Both events return
            // true.
            val txtstr = editText.text.toString()
            if (txtstr != "") {
                // Builds the same chat-info reference as chatRef and uses mTokenID as it stands
                // when the key is pressed.
                val database = Firebase.database(activity.getString(R.string.app_server_path))
                database.getReference(activity.getString(R.string.db_chat_inf)).child(activity.mTokenID)
                    .child("message").setValue(app.getMyMemberIDString() + ":" + txtstr)
                editText.setText("")
            }
            true
        } else {
            false
        }
    }

/**
 *	招待ボタン: タップした友達のtokenIDにこのチャットのトークンを書き込む(友達のOnlineServiceが監視)
 */
fun inviteAdapterFunction(friendList: ArrayList<FriendListItem>, database: FirebaseDatabase,
                          activity: OnlineActivity): (Int) -> Unit = { position ->
    database.getReference(activity.getString(R.string.db_member_inf))
        .child(friendList[position].memberID.toString()).child("tokenID").setValue(activity.mTokenID)
}

/**
 *	ブロードキャスト受信(参加ウィンドウ・退出トースト、InterReceiverと同じ)
 */
fun onlineReceiver(imgJoinIcon: ImageView, txtJoinName: TextView, txtJoinMsg: TextView,
                   activity: OnlineActivity, txttoast: TextView, inputWindowJoin: PopupWindow,
                   btnSend: Button, inputWindowToast: PopupWindow): BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "MESSAGE_JOIN_GROUP") {
            // The icon number goes through faceResource; a missing extra gives 0, which maps to
            // the silhouette.
            imgJoinIcon.setBackgroundResource(faceResource(intent.getIntExtra("member_icon", 0)))
            txtJoinName.setText(intent.getStringExtra("member_name"))
            txtJoinMsg.setText(intent.getStringExtra("member_msg"))
            // The join popup's views are filled in before JoinPopupTimer starts with the window
            // and the Send button.
            JoinPopupTimer(inputWindowJoin, btnSend).start()
        } else if (intent.action == "MESSAGE_LEFT_GROUP") {
            // The toast text is the member's name followed by the ts_left_group string.
            txttoast.text = intent.getStringExtra("member_name") + activity.getString(R.string.ts_left_group)
            ToastPopupTimer(inputWindowToast, btnSend).start()
        }
    }
}

/**
 *	アイコン番号の画像(0から11と100から111、それ以外はシルエット)。ポータルのプロフィールと参加ウィンドウが使う
 */
fun faceResource(iconno: Int): Int = when (iconno) {
    // Icon 0, and any number not listed, maps to the silhouette.
    0 -> R.drawable.silhouette
    1 -> R.drawable.person1
    2 -> R.drawable.person2
    3 -> R.drawable.person3
    4 -> R.drawable.person4
    5 -> R.drawable.person5
    6 -> R.drawable.person6
    7 -> R.drawable.person7
    8 -> R.drawable.person8
    9 -> R.drawable.person9
    10 -> R.drawable.person10
    11 -> R.drawable.person11
    // Numbers 100 to 111 have their own image set, with a separate silhouettex at 100.
    100 -> R.drawable.silhouettex
    101 -> R.drawable.person101
    102 -> R.drawable.person102
    103 -> R.drawable.person103
    104 -> R.drawable.person104
    105 -> R.drawable.person105
    106 -> R.drawable.person106
    107 -> R.drawable.person107
    108 -> R.drawable.person108
    109 -> R.drawable.person109
    110 -> R.drawable.person110
    111 -> R.drawable.person111
    else -> R.drawable.silhouette
}
