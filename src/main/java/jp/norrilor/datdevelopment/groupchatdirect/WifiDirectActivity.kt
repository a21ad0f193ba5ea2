/*
 * Runs a group chat screen over Wi-Fi Direct on top of the WifiServiceManager application object,
 * which holds the member, chat and file lists, the send and receive state values and two message
 * queues. Two Runnables re-post themselves every 100 ms on main-thread Handlers. The send loop
 * turns SendState values into queued packages and hands one package per tick to WiFiDirectService.
 * The receive loop starts one-shot socket server tasks, parses each queued comma-separated message
 * by its SendData ordinal and sets the next states. Buttons mostly act by setting send states, so
 * the network steps happen inside the loops, and neither loop acts until a group is formed.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.norrilor.datdevelopment.groupchatdirect.WifiServiceManager.RecvState
import jp.norrilor.datdevelopment.groupchatdirect.WifiServiceManager.SendState
import jp.norrilor.datdevelopment.groupchatdirect.WifiServiceManager.SendState.state4
import jp.norrilor.datdevelopment.groupchatdirect.WifiServiceManager.SendState.state5
import jp.norrilor.datdevelopment.groupchatdirect.WifiServiceManager.SendState.state7
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.ArrayList
import java.util.Date

/**
 * Hosts one chat session. onCreate wires up the popups, member slots, chat list and input, then
 * starts the send and receive loops and registers InterReceiver. onDestroy stops the loops, closes
 * any waiting server socket and unregisters the receiver. Most session state lives in wfmng rather
 * than in the activity, so the activity itself only holds views, loop handles and the two server
 * tasks.
 */
class WifiDirectActivity: AppCompatActivity() {

    /**
     * Intent action that makes WiFiDirectService send the msg text of a dequeued package; the send
     * loop picks it when the package has no uri.
     */
    private val ACTION_SEND_MESSAGE =
            "jp.norrilor.datdevelopment.groupchatdirect.SEND_MESSAGE"
    /**
     * Action used for a package that carries a uri, so the service streams a file instead of
     * sending a text.
     */
    private val ACTION_SEND_FILE =
            "jp.norrilor.datdevelopment.groupchatdirect.SEND_FILE"
    /**
     * Extra keys for the target address and port; the message intent and the file intent both fill
     * them from the dequeued package.
     */
    private val EXTRAS_GROUP_OWNER_ADDRESS = "go_host"

    private val EXTRAS_GROUP_OWNER_PORT = "go_port"

    /**
     * Extra keys for the payload: SyncSendMessage carries the text string and SyncSendFile carries
     * the file uri.
     */
    private val SyncSendMessage = "ssmessage"
    private val SyncSendFile = "ssfile"
    /**
     * Request code shared by onAttachFileClick and file_select; onActivityResult only takes a
     * picked file when the returned request code equals this value.
     */
    private val CHOOSE_FILE_RESULT_CODE = 20

    private lateinit var jgrSend : Runnable     //送信ステートマシンで使用
    private lateinit var jghandlerSend : Handler    //送信ステートマシンで使用
    private lateinit var jgrRecv : Runnable     //受信ステートマシンで使用
    private lateinit var jghandlerRecv : Handler    //受信ステートマシンで使用
    /**
     * Registered at the end of onCreate for the join, left, full and delete-file actions, and
     * unregistered in onDestroy; the owner's own sendBroadcast calls in the receive loop are
     * delivered to it.
     */
    private lateinit var interreceiver : BroadcastReceiver

    //for wifi-direct
    /**
     * This is lateinit, so it must be assigned before any show*Member call reaches getUniqueCode.
     * Otherwise an UninitializedPropertyAccessException is thrown.
     *
     * Must be assigned before any showMemberProfile method runs, since each one reads it to build
     * the shown code.
     */
    lateinit var wfmng: WifiServiceManager
    /**
     * Server tasks. Each one is assigned only after the group forms and the receive loop starts
     * it, which is why onDestroy checks isInitialized before closing its socket.
     */
    private lateinit var fstask: FileServerAsyncTask
    private lateinit var filetask: FileServerFileAsyncTask

    /**
     * Queues one message for the group. As owner it fans out one package per child; as a child it
     * queues a single package for the owner. Nothing leaves the device here: the send loop takes
     * one package per tick and starts WiFiDirectService for it.
     */
    private fun mSendDataWFDirect(sndno:WifiServiceManager.SendData, strtmp: String) {
        val pkg: WifiServiceManager.SendDataPkg
        val mlist: List<WifiServiceManager.MemberListItem>
        var str: String
        val wfinfo = wfmng.getwfinfo()

        // The !! throws when no connection info is held; the loops call this only after their own
        // getwfinfo check has passed.
        if (wfinfo!!.isGroupOwner) {
            // Owner path. The owner's own member entry is seeded with childno 0 in send state0, so
            // the childno > 0 test skips it. With members numbered 0, 1 and 3, two packages are
            // queued, one for child 1 and one for child 3.
            mlist = wfmng.getMemberList()
            for (item in mlist){
                if(item.childno>0){
                    mSendDataWFDirectOwner(sndno, strtmp, item.childno)
                }
            }
        } else {
            // Child path: a child only ever talks to the group owner, whose address comes from the
            // connection info.
            str = wfinfo.groupOwnerAddress.hostAddress
            pkg = WifiServiceManager.SendDataPkg(str,
                wfmng.getSendPortNo(),
                wfmng.getSendData(sndno, strtmp),
                null)
            // Package layout: target address, send port, the encoded message from getSendData, and
            // no uri, which marks it as a text message for the send loop.
            wfmng.SendEnque(pkg)
        }
    }

    /**
     * Queues one message for a single child, looked up by its childno. The owner uses it for
     * replies meant for one child only, such as connectresp, file headers sent to the next child
     * and fileresp.
     */
    private fun mSendDataWFDirectOwner(sndno:WifiServiceManager.SendData, strtmp: String, childno:Int) {
        val pkg: WifiServiceManager.SendDataPkg
        val str: String

        // A refused phone (child 99) has no member entry, so it is answered at the address its
        // connect came from.
        str = if (childno == 99) wfmng.getIPadr()!! else wfmng.getIPadr(childno)!!
        // Same package shape as the group send: address, send port, encoded text and no uri.
        pkg = WifiServiceManager.SendDataPkg(str,
            wfmng.getSendPortNo(),
            wfmng.getSendData(sndno, strtmp),
            null)
        wfmng.SendEnque(pkg)
    }

    /**
     * Queues a shutdown message to a given address rather than to a childno; the send loop calls
     * it in state8 with the address from getShutdownIPadr.
     */
    private fun mSendDataWFDirectShutdown(ipadr:String) {
        val pkg: WifiServiceManager.SendDataPkg
        pkg = WifiServiceManager.SendDataPkg(ipadr,
            wfmng.getSendPortNo(),
            wfmng.getSendData(WifiServiceManager.SendData.shutdown, ""),
            null)
        wfmng.SendEnque(pkg)
    }

    /**
     * Builds the screen in a fixed order. wfmng comes first, since every later step reads it; then
     * the popups, member slots, chat list and input handlers; last the two polling loops and the
     * broadcast receiver. The loops capture the views and the adapter created earlier, so they
     * must be built after them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val size: LayoutDisplaySize
        val toastWindow: PopupWindow
        val toastTxtText: TextView
        val joinWindow: PopupWindow
        val profWindow: PopupWindow
        val imgViewIconChild0: ImageView
        val txtViewIconChild0: TextView
        val imgViewIconChild1: ImageView
        val txtViewIconChild1: TextView
        val imgViewIconChild2: ImageView
        val txtViewIconChild2: TextView
        val imgViewIconChild3: ImageView
        val txtViewIconChild3: TextView
        val imgViewIconChild4: ImageView
        val txtViewIconChild4: TextView
        val imgViewIconChild5: ImageView
        val txtViewIconChild5: TextView
        val txtViewBtnFix: Button
        val txtViewBtnFile: Button
        val txtViewBtnBye: Button
        val txtViewBtnSend: Button

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_direct)

        /**
         *  WifiServiceManagerの取得
         */
        wfmng = application as WifiServiceManager

        /**
         * 各リストのクリア
         */
        wfmng.initChatList()
        // The application object outlives this activity, so chat and file lists left from an
        // earlier session are cleared here; the same initFileInf call is used further down to
        // detach an attached file.
        wfmng.initFileInf()

        /**
         * 画面サイズ計算クラス生成
         */
        val context: Context = this
        // LayoutDisplaySize sizes every popup and view from the display, through the mGet*Window*
        // sizes and through mSetLayoutProperty with a ViewParts kind.
        size = LayoutDisplaySize(context)

        /**
         * Toastウインドウレイアウト生成
         */
        val inflaterToast = layoutInflater
        // Inflated with a null parent because the layout goes into a PopupWindow, not into the
        // activity's own view tree.
        val layoutToast = inflaterToast.inflate(R.layout.layout_popup_toast, null)
        toastWindow = PopupWindow(context)
        toastWindow.setContentView(layoutToast)
        toastWindow.width = size.mGetWidthWindowToast()
        toastWindow.height = size.mGetHeightWindowToast()
        toastWindow.setBackgroundDrawable(getDrawable(R.drawable.frame_toast))
        // With a background set and outside touch enabled, a tap outside the popup dismisses it;
        // focusable lets the popup take key input.
        toastWindow.isOutsideTouchable = true
        toastWindow.isFocusable = true
        // Kept so the member-list handler and InterReceiver can write the toast text before
        // showing toastWindow.
        toastTxtText = layoutToast.findViewById<TextView>(R.id.txtViewTextToast)

        /**
         * Joinウインドウレイアウト生成
         */
        val inflaterJoin = layoutInflater
        // Join popup: shown when a single member joins. Its icon, name and message views are
        // filled by the member-list handler or by InterReceiver.
        val layoutJoin = inflaterJoin.inflate(R.layout.layout_popup_join, null)
        joinWindow = PopupWindow(context)
        joinWindow.setContentView(layoutJoin)
        joinWindow.width = size.mGetWidthWindowFriend()
        joinWindow.height = size.mGetHeightWindowFriend()
        joinWindow.setBackgroundDrawable(getDrawable(R.drawable.frame_toast))
        joinWindow.isOutsideTouchable = true
        joinWindow.isFocusable = true
        val txtViewJoinText = layoutJoin.findViewById<TextView>(R.id.txtViewTextJoin)
        size.mSetLayoutProperty(txtViewJoinText, LayoutDisplaySize.ViewParts.PPFriendTopTitle)
        val imgViewFriendIcon = layoutJoin.findViewById<ImageView>(R.id.imgViewFriendIcon)
        size.mSetLayoutProperty(imgViewFriendIcon, LayoutDisplaySize.ViewParts.PPFriendView)
        val txtViewTitleName = layoutJoin.findViewById<TextView>(R.id.txtViewTitleName)
        size.mSetLayoutProperty(txtViewTitleName, LayoutDisplaySize.ViewParts.PPFriendTxtTitle)
        val txtViewTextName = layoutJoin.findViewById<TextView>(R.id.txtViewTextName)
        size.mSetLayoutProperty(txtViewTextName, LayoutDisplaySize.ViewParts.PPFriendTxtText)
        val txtViewTextMsg = layoutJoin.findViewById<TextView>(R.id.txtViewTextMsg)
        size.mSetLayoutProperty(txtViewTextMsg, LayoutDisplaySize.ViewParts.PPFriendView)

        /**
         * Profileウインドウレイアウト生成
         */
        val inflaterProf = layoutInflater
        val layoutProf = inflaterProf.inflate(R.layout.layout_popup_profile, null)
        // Profile popup shared by all six member slots; each slot click refills the same views
        // before showing it.
        profWindow = PopupWindow(context)
        profWindow.setContentView(layoutProf)
        profWindow.width = size.mGetWidthWindowProfile()
        profWindow.height = size.mGetHeightWindowProfile()
        profWindow.setBackgroundDrawable(getDrawable(R.drawable.frame_toast))
        profWindow.isOutsideTouchable = true
        profWindow.isFocusable = true
        val btnYobi = layoutProf.findViewById<Button>(R.id.btnYobi)
        size.mSetLayoutProperty(btnYobi, LayoutDisplaySize.ViewParts.PPProfBtnYobi)
        val btnClose = layoutProf.findViewById<Button>(R.id.btnClose)
        size.mSetLayoutProperty(btnClose, LayoutDisplaySize.ViewParts.PPProfBtnClose)
        // Close only dismisses the popup; no other state changes.
        btnClose.setOnClickListener(View.OnClickListener { view ->
            profWindow.dismiss()
        })
        val imgViewProfIcon = layoutProf.findViewById<ImageView>(R.id.imgViewProfIcon)
        size.mSetLayoutProperty(imgViewProfIcon, LayoutDisplaySize.ViewParts.PPProfView)
        val txtViewProfTitleMsg = layoutProf.findViewById<TextView>(R.id.txtViewProfTitleMsg)
        size.mSetLayoutProperty(txtViewProfTitleMsg, LayoutDisplaySize.ViewParts.PPProfText)
        // The OR keeps the flags already set and adds the underline.
        txtViewProfTitleMsg.paintFlags = txtViewProfTitleMsg.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val txtViewProfTxtMsg = layoutProf.findViewById<TextView>(R.id.txtViewProfTxtMsg)
        size.mSetLayoutProperty(txtViewProfTxtMsg, LayoutDisplaySize.ViewParts.PPProfText)
        val txtViewProfTitleName = layoutProf.findViewById<TextView>(R.id.txtViewProfTitleName)
        size.mSetLayoutProperty(txtViewProfTitleName, LayoutDisplaySize.ViewParts.PPProfText)
        txtViewProfTitleName.paintFlags = txtViewProfTitleName.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val txtViewProfTxtName = layoutProf.findViewById<TextView>(R.id.txtViewProfTxtName)
        size.mSetLayoutProperty(txtViewProfTxtName, LayoutDisplaySize.ViewParts.PPProfText)
        val textViewTitileKisyuAdrs = layoutProf.findViewById<TextView>(R.id.txtViewProfTitleKisyuAdrs)
        size.mSetLayoutProperty(textViewTitileKisyuAdrs, LayoutDisplaySize.ViewParts.PPProfKisyuTitle)
        val textViewTextKisyuAdrs = layoutProf.findViewById<TextView>(R.id.txtViewProfTxtKisyuAdrs)
        size.mSetLayoutProperty(textViewTextKisyuAdrs, LayoutDisplaySize.ViewParts.PPProfKisyuText)

        /**
         * 子機レイアウトイベントの設定
         */
        val fmembers = wfmng.getMemberList()
        val child0layout = findViewById<LinearLayout>(R.id.layout_child0)
        // Slot i shows the member at list index i, the order in which refleshMemberList fills the
        // slots.
        child0layout.setOnClickListener(FirstMemberClickListener(fmembers, imgViewProfIcon, txtViewProfTxtMsg, txtViewProfTxtName, textViewTextKisyuAdrs, this, profWindow, child0layout))
        val child1layout = findViewById<LinearLayout>(R.id.layout_child1)
        // The first two slots use listener classes that end in the companion functions; slots 2 to
        // 5 call the show methods directly from lambdas. Both routes end in the same kind of show
        // method.
        child1layout.setOnClickListener(SecondMemberClickListener(fmembers, imgViewProfIcon, txtViewProfTxtMsg, txtViewProfTxtName, textViewTextKisyuAdrs, this, profWindow, child1layout))
        val child2layout = findViewById<LinearLayout>(R.id.layout_child2)
        child2layout.setOnClickListener { view ->
            showThirdMember(fmembers, imgViewProfIcon, txtViewProfTxtMsg, txtViewProfTxtName, textViewTextKisyuAdrs, this, profWindow, child2layout, view)
        }
        val child3layout = findViewById<LinearLayout>(R.id.layout_child3)
        child3layout.setOnClickListener { view ->
            showMemberProfile3(fmembers, imgViewProfIcon, txtViewProfTxtMsg, txtViewProfTxtName, textViewTextKisyuAdrs, this, profWindow, child3layout, view)
        }
        val child4layout = findViewById<LinearLayout>(R.id.layout_child4)
        child4layout.setOnClickListener { view ->
            showMemberProfile4(fmembers, imgViewProfIcon, txtViewProfTxtMsg, txtViewProfTxtName, textViewTextKisyuAdrs, this, profWindow, child4layout, view)
        }
        val child5layout = findViewById<LinearLayout>(R.id.layout_child5)
        child5layout.setOnClickListener { view ->
            showMemberProfile5(fmembers, imgViewProfIcon, txtViewProfTxtMsg, txtViewProfTxtName, textViewTextKisyuAdrs, this, profWindow, child5layout, view)
        }

        /**
         * 入力エディタウインドウレイアウト生成
         */
        val inflaterInput = layoutInflater
        // Editor popup for the message text. editTxtInput edits a copy of the main text view's
        // text, and onInputDone writes it back.
        val layoutInput = inflaterInput.inflate(R.layout.layout_popup_input, null)
        val inputWindow = PopupWindow(context)
        inputWindow.contentView = layoutInput
        inputWindow.setBackgroundDrawable(getDrawable(R.drawable.frame_toast))
        inputWindow.isOutsideTouchable = true
        inputWindow.isFocusable = true
        val editTxtInput = layoutInput.findViewById<EditText>(R.id.editTxtInput)
        txtViewBtnFix = layoutInput.findViewById<Button>(R.id.btnFix)
        txtViewBtnFile = layoutInput.findViewById<Button>(R.id.btnFile)
        // Without the storage permission the attach button is hidden, so no file can be picked
        // from the editor. The file server task later gets the same check result and skips saving
        // when permission is denied.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            txtViewBtnFile.visibility = View.INVISIBLE
        } else {
            txtViewBtnFile.visibility = View.VISIBLE
        }

        /**
         * メインウインドウレイアウト生成
         */
        imgViewIconChild0 = findViewById<ImageView>(R.id.imgViewIconChild0)
        size.mSetLayoutProperty(imgViewIconChild0, LayoutDisplaySize.ViewParts.ComLyProfileView)
        txtViewIconChild0 = findViewById<TextView>(R.id.txtViewIconChild0)
        size.mSetLayoutProperty(txtViewIconChild0, LayoutDisplaySize.ViewParts.ComLyProfileText)
        imgViewIconChild1 = findViewById<ImageView>(R.id.imgViewIconChild1)
        size.mSetLayoutProperty(imgViewIconChild1, LayoutDisplaySize.ViewParts.ComLyProfileView)
        txtViewIconChild1 = findViewById<TextView>(R.id.txtViewIconChild1)
        size.mSetLayoutProperty(txtViewIconChild1, LayoutDisplaySize.ViewParts.ComLyProfileText)
        imgViewIconChild2 = findViewById<ImageView>(R.id.imgViewIconChild2)
        size.mSetLayoutProperty(imgViewIconChild2, LayoutDisplaySize.ViewParts.ComLyProfileView)
        txtViewIconChild2 = findViewById<TextView>(R.id.txtViewIconChild2)
        size.mSetLayoutProperty(txtViewIconChild2, LayoutDisplaySize.ViewParts.ComLyProfileText)
        imgViewIconChild3 = findViewById<ImageView>(R.id.imgViewIconChild3)
        size.mSetLayoutProperty(imgViewIconChild3, LayoutDisplaySize.ViewParts.ComLyProfileView)
        txtViewIconChild3 = findViewById<TextView>(R.id.txtViewIconChild3)
        size.mSetLayoutProperty(txtViewIconChild3, LayoutDisplaySize.ViewParts.ComLyProfileText)
        imgViewIconChild4 = findViewById<ImageView>(R.id.imgViewIconChild4)
        size.mSetLayoutProperty(imgViewIconChild4, LayoutDisplaySize.ViewParts.ComLyProfileView)
        txtViewIconChild4 = findViewById<TextView>(R.id.txtViewIconChild4)
        size.mSetLayoutProperty(txtViewIconChild4, LayoutDisplaySize.ViewParts.ComLyProfileText)
        imgViewIconChild5 = findViewById<ImageView>(R.id.imgViewIconChild5)
        size.mSetLayoutProperty(imgViewIconChild5, LayoutDisplaySize.ViewParts.ComLyProfileView)
        txtViewIconChild5 = findViewById<TextView>(R.id.txtViewIconChild5)
        size.mSetLayoutProperty(txtViewIconChild5, LayoutDisplaySize.ViewParts.ComLyProfileText)

        /**
         * チャットレイアウト生成
         */
        val recyclerChat = findViewById<RecyclerView>(R.id.recycler_chat)
        size.mSetLayoutProperty(recyclerChat, LayoutDisplaySize.ViewParts.ComLyChatList)
        // Callback from a chat row. index is a position in the file list, not in the chat list. A
        // negative value means the row has no file, and the size check ignores an index past the
        // end. A valid index opens PlayActivity with the file's type and uri.
        val adapter = ChatListAdapter(context) { index: Int ->
            if (index > -1) {
                val filemember = wfmng.getFileList()
                if (filemember.size > index) {
                    val intent = Intent(this@WifiDirectActivity, PlayActivity::class.java)
                    intent.putExtra("gmnno", 1)
                    intent.putExtra("type", filemember[index].filetype)
                    intent.data = filemember[index].uri
                    startActivity(intent)
                }
            }
        }
        // The adapter gets my child number together with the list, so it can tell my own rows
        // apart from other members' rows.
        adapter.setChatList(wfmng.getChatList(), wfmng.getMyChildNo())
        recyclerChat.adapter = adapter
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerChat.layoutManager = manager
        recyclerChat.addItemDecoration(
                DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )

        /**
         * 入力ビューイベント設定
         */
        val editTextView = findViewById<TextView>(R.id.editText)
        // Tapping the main text opens the editor, or previews the file instead if one is attached.
        editTextView!!.setOnClickListener { view ->
            onInputViewClick(this, editTextView, editTxtInput, inputWindow, view)
        }
        // Keeps the soft keyboard showing whenever the editor text gets focus.
        editTxtInput.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            onInputFocusChange(inputWindow, view, b)
        }
        // Only delete is consumed and handled by hand below; other keys, Back among them, go on
        // as usual.
        editTxtInput.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                var strwk: String
                // event!! throws if a key call arrives without an event. Only key-down of delete
                // does any work; key-up of delete falls through to the return below.
                if (event!!.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                    // With a file attached, delete removes the attachment: the file info is
                    // cleared, the attach icon is hidden, and the main text is reset to empty with
                    // the frame color.
                    if (wfmng.checkSendFile()) {
                        // 添付ファイルを解除する
                        wfmng.initFileInf()
                        findViewById<ImageView>(R.id.imgViewFile).visibility = View.INVISIBLE
                        editTextView!!.text = ""
                        editTextView!!.setBackgroundColor(getColor(R.color.colorFrameBackground))
                        editTxtInput.setText("")
                    } else {
                        // With no file attached, one character is cut from the end and the cursor
                        // moves to the new end. Example: "abc" becomes "ab" with the cursor at 2.
                        // Empty text stays empty.
                        strwk = editTxtInput.text.toString()
                        if (strwk.length > 0) {
                            strwk = strwk.substring(0, strwk.length - 1)
                            editTxtInput.setText(strwk)
                            editTxtInput.setSelection(strwk.length)
                        }
                    }
                }
                // Delete is consumed on both key-down and key-up, so the EditText's own delete
                // never runs and each press removes exactly one character.
                return keyCode == KeyEvent.KEYCODE_DEL
            }
        })

        /**
         * 添付ボタンイベント設定
         */
        val imgViewFileChk = findViewById<ImageView>(R.id.imgViewFile)
        // Tapping the attach icon previews the attached file; with no file attached, the handler
        // does nothing.
        imgViewFileChk.setOnClickListener { v ->
            onSendFileClick(this, v)
        }

        /**
         * 決定ボタンイベント設定
         */
        txtViewBtnFix.setOnClickListener { view ->
            onInputDone(inputWindow, editTxtInput, editTextView, view)
        }

        /**
         * 添付ボタンイベント設定
         */
        txtViewBtnFile.setOnClickListener { view ->
            onAttachFileClick(inputWindow, this, view)
        }

        /**
         * 終了ボタンイベント設定
         */
        txtViewBtnBye = findViewById<Button>(R.id.btnBye)
        // Bye disables itself and sets send state7, so leaving runs through the send loop.
        txtViewBtnBye.setOnClickListener { view ->
            onCancelSendClick(txtViewBtnBye, this, view)
        }

        /**
         * 送信ボタンイベント設定
         */
        txtViewBtnSend = findViewById<Button>(R.id.btnSend)
        // Send goes through SendClickListener to onSendClick in the companion and then to
        // onSendMessageClick, together with the views that method updates.
        txtViewBtnSend.setOnClickListener(SendClickListener(editTextView, this, imgViewFileChk, txtViewBtnBye, txtViewBtnSend, adapter, recyclerChat))

        /**
         * 定期実行処理 送信系
         */
        var cntBye:Int = 0
        // Send loop: one run every 100 ms on the main thread. It first acts on the current send
        // state, then sends at most one queued package.
        jgrSend = object : Runnable {
            override fun run() {

                // グループが構成されていないので処理しない
                val info = wfmng.getwfinfo()
                // Until the group is formed, nothing is sent and the states stay as they are; the
                // loop just posts itself again.
                if (info == null || !info.groupFormed) {
                    jgrSend?.let { jghandlerSend.postDelayed(it, 100) }
                    return
                }

                when (wfmng.checkSendState()) {
                    // Each branch sets state1 before doing its work, so its action runs only once;
                    // a branch that needs a follow-up sets a new state afterwards or leaves it to
                    // a received reply. In state0 a child announces itself to the owner, while the
                    // owner adds itself to the member list with childno 0.
                    WifiServiceManager.SendState.state0 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        if (!info.isGroupOwner) {
                            // The connect payload joins the icon number, three device info values
                            // and the member ID with colons; the owner's addMemberList takes this
                            // string.
                            val strtmp = wfmng.getIconNo().toString() + ":" + wfmng.getMyDeviceInfo(0) + ":" + wfmng.getMyDeviceInfo(3) + ":" + wfmng.getMyDeviceInfo(4) + ":" + wfmng.getMyMemberIDString()
                            mSendDataWFDirect(WifiServiceManager.SendData.connect,strtmp)
                        } else {
                            wfmng.setInitMemberList(
                                    WifiServiceManager.MemberListItem(
                                            0,
                                            wfmng.getIconNo(),
                                            wfmng.getMyDeviceInfo(0),
                                            wfmng.getMyDeviceInfo(3),
                                            wfmng.getMyDeviceInfo(4),
                                            "",
                                            wfmng.getMyMemberID()
                                    )
                            )
                        }
                    }

                    // Owner's reply to a connect. getListChildNo gives the number for the new
                    // child; 99 marks a refusal, and mSendDataWFDirectOwner then answers at the
                    // address the connect came from.
                    WifiServiceManager.SendState.state21 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        val jnno = wfmng.getListChildNo()
                        mSendDataWFDirectOwner(WifiServiceManager.SendData.connectresp,jnno.toString(), jnno)
                    }

                    // A child that has received its number asks the owner for the full member
                    // list.
                    WifiServiceManager.SendState.state30 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        mSendDataWFDirect(WifiServiceManager.SendData.memberreq,"")
                    }

                    // The owner sends the member list string to every child, so all devices redraw
                    // their slots.
                    WifiServiceManager.SendState.state3 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        mSendDataWFDirect(WifiServiceManager.SendData.member,wfmng.getMmberListString())
                    }

                    // state4 sends my own text. The owner adds it to its chat list at once,
                    // because the owner is where texts are collected; a child's own text appears
                    // on that child only when the owner's relay comes back in state41.
                    WifiServiceManager.SendState.state4 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        if (info.isGroupOwner) {
                            wfmng.setCharListElm(0, wfmng.getIconNo(), wfmng.getMyDeviceInfo(0), wfmng.getSendText(), -1)
                            adapter.setChatList(wfmng.getChatList(), wfmng.getMyChildNo())
                            adapter.notifyDataSetChanged()
                            recyclerChat.scrollToPosition(adapter.itemCount - 1)
                        }
                        // The payload is "childNo:text". Example: child 2 sending "hi" produces
                        // "2:hi".
                        val strtmp = wfmng.getMyChildNo().toString() + ":" + wfmng.getSendText()
                        mSendDataWFDirect(WifiServiceManager.SendData.text,strtmp)
                    }

                    // The owner relays the text that getBroadText gives to all children, the
                    // original sender among them.
                    WifiServiceManager.SendState.state41 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        mSendDataWFDirect(WifiServiceManager.SendData.text,wfmng.getBroadText())
                    }

                    // File header format: childNo,friend_adrs,mimetype,file_date. The owner sends
                    // only when sendList is not 0; with nobody to send to, state50 ends the send.
                    WifiServiceManager.SendState.state5 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        val strtmp =
                                wfmng.getMyChildNo().toString() + "," + wfmng.getFileInf().friend_adrs + "," + wfmng.getFileInf().mimetype + "," + wfmng.getFileInf().file_date
                        if (wfmng.getIsOwner()) {
                            val jcno = wfmng.getSendList()
                            if (jcno != 0) {
                                mSendDataWFDirectOwner(WifiServiceManager.SendData.file,strtmp, jcno)
                            } else {
                                wfmng.setSendState(WifiServiceManager.SendState.state50)
                            }
                        } else {
                            mSendDataWFDirect(WifiServiceManager.SendData.file,strtmp)
                        }
                    }

                    // state50 is reached after a file is fully received (set by receive state4),
                    // and also when an owner has no one to send to in state5. The owner forwards
                    // the file to the next child from getSendList. When no child is left, it
                    // clears the file, enables bye and send, and tells all children the transfer
                    // is complete.
                    WifiServiceManager.SendState.state50 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        if (wfmng.getIsOwner()) {
                            val jcno = wfmng.getSendList()
                            if (jcno != 0) {
                                val strtmp =
                                        wfmng.getMyChildNo().toString() + "," + wfmng.getFileInf().friend_adrs + "," + wfmng.getFileInf().mimetype + "," + wfmng.getFileInf().file_date
                                mSendDataWFDirectOwner(WifiServiceManager.SendData.file,strtmp, jcno)
                            } else {
                                wfmng.initFileInf()
                                txtViewBtnBye.isEnabled = true
                                txtViewBtnSend.isEnabled = true
                                mSendDataWFDirect(WifiServiceManager.SendData.filecomp,"")
                            }
                        } else {
                            wfmng.initFileInf()
                            mSendDataWFDirect(WifiServiceManager.SendData.fileget,"")
                        }
                    }

                    // state7 leaves the group. On the first tick bye is sent with my child number;
                    // the next two ticks only wait. On the fourth tick, about 300 ms after the
                    // bye, the receive loop is sent to state5, which leaves the screen. As owner
                    // the bye goes to all children; as a child it goes to the owner.
                    WifiServiceManager.SendState.state7 -> {
                        if ( cntBye < 3) {
                            if ( cntBye == 0 ) {
                                mSendDataWFDirect(WifiServiceManager.SendData.bye, wfmng.getMyChildNo().toString())
                            }
                        } else {
                            wfmng.setSendState(WifiServiceManager.SendState.state1)
                            wfmng.setRecvState(WifiServiceManager.RecvState.state5)
                        }
                        cntBye++
                    }

                    // Set by the bye handler after the owner has removed a leaving child; sends
                    // the shutdown to the address that getShutdownIPadr gives.
                    WifiServiceManager.SendState.state8 -> {
                        mSendDataWFDirectShutdown (wfmng.getShutdownIPadr())
                    }
                    else -> {
                        cntBye = 0
                    }

                }

                // ファイル、メッセージが登録されていれば送信する
                val sd: WifiServiceManager.SendDataPkg = wfmng.SendDeque()
                if ( sd.ipadr != "" ) {
                    // A package without a uri is a text message. A package with a uri is a file,
                    // which mSendFile queues after a fileresp arrives.
                    if (sd.uri == null) {
                        val intent = Intent(
                            baseContext,
                            WiFiDirectService::class.java
                        ).setAction(ACTION_SEND_MESSAGE)
                        intent.putExtra(EXTRAS_GROUP_OWNER_ADDRESS, sd.ipadr)
                        intent.putExtra(EXTRAS_GROUP_OWNER_PORT, sd.port)
                        intent.putExtra(SyncSendMessage, sd.msg)
                        startService(intent)
                    } else {
                        val serviceIntent = Intent(baseContext, WiFiDirectService::class.java)
                        serviceIntent.action = ACTION_SEND_FILE
                        serviceIntent.putExtra(EXTRAS_GROUP_OWNER_ADDRESS, sd.ipadr)
                        serviceIntent.putExtra(EXTRAS_GROUP_OWNER_PORT, sd.port)
                        serviceIntent.putExtra(SyncSendFile, sd.uri)
                        startService(serviceIntent)
                    }
                }
                // Re-posting at the end keeps the loop going; onDestroy removes the pending run to
                // stop it.
                jgrSend?.let { jghandlerSend.postDelayed(it, 100) }
            }
        }

        // Created on the main thread during onCreate, so both loops run on the UI thread and can
        // touch views directly.
        jghandlerSend = Handler()
        jgrSend?.let { jghandlerSend.post(it) }

        /**
         * 定期実行処理 受信系
         */
        jgrRecv = object : Runnable {
            override fun run() {

                // グループが構成されていないので処理しない
                val info = wfmng.getwfinfo()
                if (info == null || !info.groupFormed) {
                    jgrRecv?.let { jghandlerRecv.postDelayed(it, 100) }
                    return
                }
                when (wfmng.checkRecvState()) {
                    // state0 starts the message server. state1 then means a server task is
                    // waiting; its onPostExecute sets state0 again, or state2 for a file header.
                    WifiServiceManager.RecvState.state0 -> {
                        wfmng.setRecvState(WifiServiceManager.RecvState.state1)
                        fstask = FileServerAsyncTask(wfmng)
                        fstask.execute()
                    }

                    // state2 starts the file server after a file header arrives, and state3 holds
                    // until the file task sets state4. The storage check result passed in here
                    // decides, inside the task, whether the stream is saved.
                    WifiServiceManager.RecvState.state2 -> {
                        wfmng.setRecvState(WifiServiceManager.RecvState.state3)
                        val sddir = getExternalFilesDir(getString(R.string.app_name)).toString()
                        val perm = ContextCompat.checkSelfPermission( applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        filetask = FileServerFileAsyncTask(sddir, perm, wfmng)
                        filetask.execute()
                    }

                    // state4 means the file has been received. A new message server is started,
                    // the chat list is redrawn with the entry that setChatFile added, and send
                    // state50 continues the file relay.
                    WifiServiceManager.RecvState.state4 -> {
                        wfmng.setRecvState(WifiServiceManager.RecvState.state1)
                        fstask = FileServerAsyncTask(wfmng)
                        fstask.execute()
                        adapter.notifyDataSetChanged()
                        recyclerChat.scrollToPosition(adapter.itemCount - 1)
                        wfmng.setSendState(WifiServiceManager.SendState.state50)
                    }

                    // state5 leaves the chat. Moving on to state6 makes this run only once;
                    // NEW_TASK with CLEAR_TOP brings up PortalActivity, and this activity
                    // finishes.
                    WifiServiceManager.RecvState.state5 -> {
                        wfmng.setRecvState(WifiServiceManager.RecvState.state6)
                        val intent = Intent(baseContext, PortalActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                    }
                    else -> {}
                }

                // メッセージが登録されていれば解析する
                val recdt:String = wfmng.RecvDeque()
                if ( recdt != "") {
                    // Field 0 is a SendData ordinal and field 1 is taken as the payload. The
                    // unused zero bytes of the buffer decode to NUL characters at the end of the
                    // string, so they end up in the last field, which substringBeforeLast drops
                    // for texts. Example: "t,2:hi, all,x", with t the text ordinal, gives msg
                    // "2:hi, all", while nwkstr[1] alone would be "2:hi".
                    val nwkstr = recdt.split(",")
                    // A non-numeric field 0 gives -1, which matches no ordinal, so the message is
                    // dropped.
                    val rcvno = nwkstr[0].toIntOrNull() ?: -1
                    // A text keeps its commas: all between the first and the closing comma.
                    val msg = if (rcvno == WifiServiceManager.SendData.text.ordinal) recdt.substringAfter(",").substringBeforeLast(",") else nwkstr.getOrElse(1) { "" }
                    // connect. Only the owner handles it; a child that receives one just returns
                    // to send state1.
                    if (rcvno == WifiServiceManager.SendData.connect.ordinal) {
                        if ( wfmng.getIsOwner()) {
                            // addMemberList returns the new member's index in the member list,
                            // used for the join broadcast, or a negative value when the member
                            // cannot be added, which leads to the full broadcast. In both cases
                            // state21 then sends connectresp with the child's number.
                            val isMemberSt: Int = wfmng.addMemberList(msg)
                            val members = wfmng.getMemberList()
                            val intentBroad = Intent()
                            if (isMemberSt >= 0) {
                                intentBroad.action = "MESSAGE_JOIN_GROUP"
                                intentBroad.putExtra("member_name", members[isMemberSt].childname)
                                intentBroad.putExtra("member_icon", members[isMemberSt].iconno)
                                intentBroad.putExtra("member_msg", members[isMemberSt].childmsg)
                            } else {
                                intentBroad.action = "MESSAGE_FULL_GROUP"
                            }
                            // setPackage limits delivery to this app, where InterReceiver shows
                            // the join popup or the full message.
                            intentBroad.setPackage(baseContext.packageName)
                            sendBroadcast(intentBroad)
                            wfmng.setSendState(WifiServiceManager.SendState.state21)
                        } else {
                            wfmng.setSendState(WifiServiceManager.SendState.state1)
                        }
                    } else if (rcvno == WifiServiceManager.SendData.connectresp.ordinal) {
                        // connectresp carries my child number from the owner. Any number other
                        // than 99 leads to the member request; 99 means refused, and the receive
                        // loop then leaves the screen. A payload that is not a number is ignored.
                        val strnw = msg.toIntOrNull()
                        if (strnw != null) {
                            wfmng.setMyChildNo(strnw)
                            if (strnw != 99) {
                                wfmng.setSendState(WifiServiceManager.SendState.state30)
                            } else {
                                wfmng.setRecvState(WifiServiceManager.RecvState.state5)
                                wfmng.setSendState(WifiServiceManager.SendState.state1)
                            }
                        }
                    } else if (rcvno == WifiServiceManager.SendData.memberreq.ordinal) {
                        wfmng.setSendState(WifiServiceManager.SendState.state3)
                    } else if (rcvno == WifiServiceManager.SendData.member.ordinal) {
                        // member: the list is replaced and the slots are redrawn, then the joins
                        // and leaves reported by getIOList are shown.
                        wfmng.setMemberList(msg)
                        refleshMemberList()

                        var members:String = ""
                        val iolist = wfmng.getIOList()
                        if ( iolist.size > 0 ) {
                            // A single join gets the join popup with the member's picture, name
                            // and message; the picture is picked by the entry's childno through
                            // the usual icon table. Any other set of changes, including a single
                            // leave, gets a toast.
                            if ( iolist.size == 1 && iolist[0].io == 1 ) {
                            when ( iolist[0].childno ) {
                                0 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.silhouette)
                                }
                                1 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person1)
                                }
                                2 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person2)
                                }
                                3 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person3)
                                }
                                4 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person4)
                                }
                                5 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person5)
                                }
                                6 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person6)
                                }
                                7 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person7)
                                }
                                8 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person8)
                                }
                                9 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person9)
                                }
                                10 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person10)
                                }
                                11 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person11)
                                }
                                100 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.silhouettex)
                                }
                                101 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person101)
                                }
                                102 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person102)
                                }
                                103 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person103)
                                }
                                104 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person104)
                                }
                                105 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person105)
                                }
                                106 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person106)
                                }
                                107 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person107)
                                }
                                108 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person108)
                                }
                                109 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person109)
                                }
                                110 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person110)
                                }
                                111 -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.person111)
                                }
                                else -> {
                                    imgViewFriendIcon.setBackgroundResource(R.drawable.silhouette)
                                }
                            }
                                txtViewTextName.text = iolist[0].childname
                                txtViewTextMsg.text = iolist[0].childmsg
                                // JoinPopupTimer is given the send button as well as the popup.
                                JoinPopupTimer(joinWindow, txtViewBtnSend).start()
                            } else {
                                // One line per change: each name is followed by the join or left
                                // text, chosen by its io flag. Example: A joined and B left gives
                                // "A" plus the join text, a line break, then "B" plus the left
                                // text.
                                for (elem in iolist) {
                                    if ( members != "") {
                                        members += "\n"
                                    }
                                    members += elem.childname
                                    if (elem.io != 0 ) {
                                        members += getString(R.string.ts_join_group)
                                    } else {

                                        members += getString(R.string.ts_left_group)
                                    }
                                }
                                toastTxtText.text = members
                                ToastPopupTimer(toastWindow, txtViewBtnSend).start()
                            }
                        }
                        // Both popup paths end with the send state back at state1.
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                    } else if (rcvno == WifiServiceManager.SendData.text.ordinal) {
                        // text: setChatText takes the "childNo:text" payload, and the adapter gets
                        // the new list and scrolls to the last row.
                        wfmng.setChatText(msg)
                        val cText = wfmng.getChatList()
                        adapter.setChatList(cText, wfmng.getMyChildNo())
                        adapter.notifyDataSetChanged()
                        recyclerChat.scrollToPosition(adapter.itemCount - 1)
                        // The owner passes each child's text on in state41; a child only shows it.
                        if (wfmng.getIsOwner()) {
                            wfmng.setSendState(WifiServiceManager.SendState.state41)
                        } else {
                            wfmng.setSendState(WifiServiceManager.SendState.state1)
                        }
                    } else if (rcvno == WifiServiceManager.SendData.file.ordinal) {
                        // File header. The fields are sender childNo, friend_adrs, mimetype and
                        // file_date, as built in send state5. A header with fewer than five fields
                        // or a non-numeric sender is dropped.
                        val fileChildNo = msg.toIntOrNull()
                        if (fileChildNo != null && nwkstr.size > 4) {
                            wfmng.setFileInfRecv(fileChildNo, nwkstr[2], nwkstr[3], nwkstr[4])
                            // Bye and send stay disabled for the whole transfer; filecomp, or the
                            // owner reaching the end of the relay, enables them again.
                            txtViewBtnBye.isEnabled = false
                            txtViewBtnSend.isEnabled = false
                            if (wfmng.getIsOwner()) {
                                val strtmp = wfmng.getMyChildNo().toString()
                                // The reply goes to the child that sent the file, which then
                                // streams it to the owner.
                                mSendDataWFDirectOwner(WifiServiceManager.SendData.fileresp,strtmp, fileChildNo)
                            } else {
                                val strtmp = wfmng.getMyChildNo().toString()
                                mSendDataWFDirect(WifiServiceManager.SendData.fileresp,strtmp)
                            }
                        }
                    } else if (rcvno == WifiServiceManager.SendData.fileresp.ordinal) {
                        val respChildNo = msg.toIntOrNull()
                        if (respChildNo != null) {
                            mSendFile(respChildNo)
                        }
                    } else if (rcvno == WifiServiceManager.SendData.fileget.ordinal) {
                        if (wfmng.getIsOwner()) {
                            val jcno: Int = wfmng.getSendList()
                            if (jcno != 0) {
                                val strtmp = wfmng.getMyChildNo().toString() + "," + wfmng.getFileInf().friend_adrs + "," + wfmng.getFileInf().mimetype + "," + wfmng.getFileInf().file_date
                                mSendDataWFDirectOwner(WifiServiceManager.SendData.file, strtmp, jcno)
                            } else {
                                wfmng.initFileInf()
                                txtViewBtnBye.isEnabled = true
                                txtViewBtnSend.isEnabled = true
                                mSendDataWFDirect(WifiServiceManager.SendData.filecomp,"")
                            }
                        }
                    } else if (rcvno == WifiServiceManager.SendData.filecomp.ordinal) {
                        wfmng.initFileInf()
                        txtViewBtnBye.isEnabled = true
                        txtViewBtnSend.isEnabled = true
                    } else if (rcvno == WifiServiceManager.SendData.bye.ordinal) {
                        val byeChildNo = msg.toIntOrNull()
                        if (wfmng.getIsOwner() && byeChildNo == null) {
                            wfmng.setSendState(WifiServiceManager.SendState.state1)
                        } else if (wfmng.getIsOwner() && byeChildNo != null) {
                            val delstr = wfmng.delMemberList(byeChildNo)
                            if ( delstr != "" ) {
                                val intentBroad = Intent()
                                intentBroad.action = "MESSAGE_LEFT_GROUP"
                                intentBroad.putExtra("member_name", delstr)
                                intentBroad.setPackage(baseContext.getPackageName());
                                sendBroadcast(intentBroad);
                            }
                            wfmng.setSendState(WifiServiceManager.SendState.state8)
                        } else {
                            wfmng.setSendState(WifiServiceManager.SendState.state1)
                            wfmng.setRecvState(WifiServiceManager.RecvState.state5)
                        }
                    } else if (rcvno == WifiServiceManager.SendData.shutdown.ordinal) {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        wfmng.setRecvState(WifiServiceManager.RecvState.state5)
                    }
                }
                // Re-posting keeps the loop running until onDestroy removes it.
                jgrRecv?.let { jghandlerRecv.postDelayed(it, 100) }
            }
        }

        jghandlerRecv = Handler()
        jgrRecv?.let { jghandlerRecv.post(it) }

        /**
         * メッセージブロードキャスト受信設定
         *
         * 自分のアクションに対する子機の参加、退出通知をキャッチする
         */
        val receiverFilter = IntentFilter()
        receiverFilter.addAction("MESSAGE_JOIN_GROUP")
        receiverFilter.addAction("MESSAGE_LEFT_GROUP")
        receiverFilter.addAction("MESSAGE_FULL_GROUP")
        receiverFilter.addAction("MESSAGE_DELETE_FILE")
        interreceiver = InterReceiver(
                this,
                imgViewFriendIcon,
                txtViewTextName,
                txtViewTextMsg,
                toastTxtText,
                imgViewFileChk,
                joinWindow,
                txtViewBtnSend,
                toastWindow
        )
        registerReceiver(interreceiver, receiverFilter)
    }

    /**
     * Activity that shows the group as up to six fixed member slots, each with a frame, an icon and a
     * name.
     */
    // Hides the six child slots, then fills each slot that has a member with its frame, icon and name.
    internal fun refleshMemberList()
    {
        // Read on every call, so the slots reflect the latest setMemberList.
        var mlist = wfmng.getMemberList()
        var childno: Int

        // All six slots are hidden before any is filled. This way a slot whose member has left
        // since the previous refresh does not keep showing its old frame, icon and name. Filling
        // must stay after this step, or it would be hidden again. Each lookup throws if the current
        // content view lacks this ID or holds a different view type there, so the layout must
        // define layout_child0 to layout_child5 as LinearLayouts.
        var layout0 = findViewById<LinearLayout>(R.id.layout_child0)
        layout0.visibility = View.INVISIBLE
        var layout1 = findViewById<LinearLayout>(R.id.layout_child1)
        layout1.visibility = View.INVISIBLE
        var layout2 = findViewById<LinearLayout>(R.id.layout_child2)
        layout2.visibility = View.INVISIBLE
        var layout3 = findViewById<LinearLayout>(R.id.layout_child3)
        layout3.visibility = View.INVISIBLE
        var layout4 = findViewById<LinearLayout>(R.id.layout_child4)
        layout4.visibility = View.INVISIBLE
        var layout5 = findViewById<LinearLayout>(R.id.layout_child5)
        layout5.visibility = View.INVISIBLE

        // Indices 0 to size-1 are visited. An empty list gives 0..-1, which runs nothing, so all
        // slots stay hidden; entries past index 5 match no branch and are not shown.
        var count = mlist.size-1
        for(i in 0..count)
        {
            when(i)
            {
                0-> {
                    childno = mlist.get(i).childno
                    // My own entry gets the focus frame and every other entry the plain icon
                    // frame; getMyChildNo is the number set from connectresp.
                    if (childno == wfmng.getMyChildNo()) {
                        layout0.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout0.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<ImageView>(R.id.imgViewIconChild0)
                    // Icon table: 0 and 100 are silhouettes, 1 to 11 and 101 to 111 are person
                    // pictures, and any other number falls back to the silhouette. The same table
                    // is repeated for every slot, in the join popup and in the profile methods, so
                    // a new icon must be added in each place.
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
                    var textviewname = findViewById<TextView>(R.id.txtViewIconChild0)
                    textviewname.text = mlist.get(i).childname
                    layout0.visibility = View.VISIBLE
                }
                // Slot 1 shows the second member, with the same steps applied to its own frame,
                // icon and name views.
                1-> {
                    childno = mlist.get(i).childno
                    if (childno == wfmng.getMyChildNo()) {
                        layout1.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout1.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<ImageView>(R.id.imgViewIconChild1)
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
                    var textviewname = findViewById<TextView>(R.id.txtViewIconChild1)
                    textviewname.text = mlist.get(i).childname
                    layout1.visibility = View.VISIBLE
                }
                // Slot 2 shows the third member in the same way.
                2-> {
                    childno = mlist.get(i).childno
                    if (childno == wfmng.getMyChildNo()) {
                        layout2.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout2.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<ImageView>(R.id.imgViewIconChild2)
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
                    var textviewname = findViewById<TextView>(R.id.txtViewIconChild2)
                    textviewname.text = mlist.get(i).childname
                    layout2.visibility = View.VISIBLE
                }
                // Slot 3 shows the fourth member in the same way.
                3-> {
                    childno = mlist.get(i).childno
                    if (childno == wfmng.getMyChildNo()) {
                        layout3.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout3.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<ImageView>(R.id.imgViewIconChild3)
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
                    var textviewname = findViewById<TextView>(R.id.txtViewIconChild3)
                    textviewname.text = mlist.get(i).childname
                    layout3.visibility = View.VISIBLE
                }
                // Slot 4 shows the fifth member in the same way.
                4-> {
                    childno = mlist.get(i).childno
                    if (childno == wfmng.getMyChildNo()) {
                        layout4.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout4.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<ImageView>(R.id.imgViewIconChild4)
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
                    var textviewname = findViewById<TextView>(R.id.txtViewIconChild4)
                    textviewname.text = mlist.get(i).childname
                    layout4.visibility = View.VISIBLE
                }
                // Slot 5 shows the sixth and last member that has a slot.
                5-> {
                    childno = mlist.get(i).childno
                    if (childno == wfmng.getMyChildNo()) {
                        layout5.setBackgroundResource(R.drawable.frame_focus)
                    } else {
                        layout5.setBackgroundResource(R.drawable.frame_icon)
                    }

                    var imgviewicon = findViewById<ImageView>(R.id.imgViewIconChild5)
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
                    var textviewname = findViewById<TextView>(R.id.txtViewIconChild5)
                    textviewname.text = mlist.get(i).childname
                    layout5.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Queues the attached file uri with empty text, which the send loop turns into an
     * ACTION_SEND_FILE start. The owner sends to the child with the given number; a child always
     * sends to the owner and does not use the number.
     */
    private fun mSendFile(childno:Int){
        val leader = wfmng.getwfinfo()
        val fileinf = wfmng.getFileInf()
        val pkg:WifiServiceManager.SendDataPkg

        var iPadr:String
        if (leader!!.isGroupOwner) {
            // getIPadr(childno)!! throws if no address is known for that child.
            iPadr = wfmng.getIPadr(childno)!!
            pkg = WifiServiceManager.SendDataPkg(iPadr,
                wfmng.getSendPortNo(),
                "",
                fileinf.uri)

            wfmng.SendEnque(pkg)
        } else {
            iPadr = leader.groupOwnerAddress.hostAddress
            // オーナーへファイル送信
            pkg = WifiServiceManager.SendDataPkg(iPadr,
                wfmng.getSendPortNo(),
                "",
                fileinf.uri)

            wfmng.SendEnque(pkg)
        }
    }

    /**
     * ファイル登録処理
     */
    private fun file_select() {
        // Opens a picker for any file type through ACTION_GET_CONTENT; if no app can handle it,
        // the exception is caught and nothing happens.
        var eintent: Intent
        eintent = Intent()
        eintent.action = Intent.ACTION_GET_CONTENT
        eintent.type = "*/*"
        try {
            startActivityForResult(eintent, CHOOSE_FILE_RESULT_CODE)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Takes the picked file when the request code matches and data came back. The file info gets
     * the uri, the attach icon is shown, and the main text shows the send format text on a white
     * background.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //画像を選択していたら
        if (requestCode == CHOOSE_FILE_RESULT_CODE && data != null) {
            // data.data!! throws if the result carries no uri.
            wfmng.setFileInf(data.data!!)   //ファイル名を格納
            val imgViewFile: ImageView = findViewById(R.id.imgViewFile)
            imgViewFile.visibility = View.VISIBLE
            val textView:TextView = findViewById(R.id.editText)
            // This text marks that a file is attached. It also gives the main view the non-empty
            // text that onSendMessageClick requires before it acts.
            textView.text = getString(R.string.txt_format_send)
            textView.setBackgroundColor(getColor(R.color.colorBackgroundWhite))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the pending runs stops both loops; otherwise they would keep polling for a
        // finished activity.
        jghandlerSend.removeCallbacks(jgrSend)
        jghandlerRecv.removeCallbacks(jgrRecv)
        // A server task still waiting in accept() would hold its port and block the next task.
        if (::fstask.isInitialized) fstask.server?.close()
        if (::filetask.isInitialized) filetask.server?.close()
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(interreceiver)
    }

    /*** onInputViewClick:
     * 「タイトル名」をクリックした時に呼び出される
     */
    private fun onInputViewClick(wfdAct: WifiDirectActivity,
                                 titleText: TextView,
                                 editText: EditText,
                                 inputWindowEdit: PopupWindow,
                                 titleLayout: View) {
        // With a file attached, tapping the main text previews it in PlayActivity; otherwise the
        // editor opens with the current text and the cursor at its end.
        val wfmng = wfdAct.wfmng
        //送信ファイル選択済み？
        if (wfmng.checkSendFile()) {
            val fileInf = wfmng.getFileInf()
            val map = MimeTypeMap.getSingleton()
            val extension =
                    map.getExtensionFromMimeType(wfdAct.baseContext.contentResolver.getType(fileInf.uri!!))
                val intent = Intent(wfdAct, PlayActivity::class.java)
                intent.putExtra("gmnno", 2)
                intent.putExtra("type", extension)
                intent.data = fileInf.uri
                wfdAct.startActivity(intent)
        }else {
            //編集ウィンドウを表示する。
            val inputString = titleText.text.toString()
            editText.setText(inputString)
            editText.setSelection(inputString.length)   //カーソル位置設定
            editText.requestFocus()
            // Centered on the main text's window and shifted 10 pixels up.
            inputWindowEdit.showAtLocation(
                titleText,
                Gravity.CENTER,
                0,
                -10
            )
        }
    }

    /**
     * onInputFocusChange: Input EditTextのフォーカス変更時に呼び出される
     */
    private fun onInputFocusChange(inputWindowEdit: PopupWindow,view: View,hasFocus: Boolean){
        // Only gaining focus changes the mode; losing focus leaves it as it is.
        if (hasFocus)   //EditTextにフォーカスが当たっている時
            inputWindowEdit.softInputMode =
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
    }

    /**
     * onSendFileClick: 送信ファイル表示ボタンが押された時に呼び出される。
     */
    private fun onSendFileClick(wfdAct: WifiDirectActivity,view: View){
        // Same preview as tapping the main text while a file is attached; with no file attached,
        // the click does nothing.
        val wfmng = wfdAct.wfmng
        //送信ファイル選択済み？
        if (wfmng.checkSendFile()) {
            val fileInf = wfmng.getFileInf()
            val map = MimeTypeMap.getSingleton()
            val extension =
                map.getExtensionFromMimeType(wfdAct.baseContext.contentResolver.getType(fileInf.uri!!))
            val intent = Intent(wfdAct, PlayActivity::class.java)
            intent.putExtra("gmnno", 2)
            intent.putExtra("type", extension)
            intent.data = fileInf.uri
            wfdAct.startActivity(intent)
        }
    }

    /**
     * onInputDone:
     * Input EditTextの「完了」ボタンが押された時に呼び出される。
     * 編集ウィンドウを閉じ、入力した文字をタイトルに反映する。
     */
    private fun onInputDone(inputWindowEdit: PopupWindow, editText: EditText, titleText: TextView, titleLayout: View)
    {
        // The text is only copied to the main view; the send button later reads it from there.
        inputWindowEdit.dismiss()
        val inputString = editText.text.toString()
        titleText.setText(inputString)
    }

    /**
     * onAttachFileClick: 添付ボタンが押された時に呼び出される
     */
    private fun onAttachFileClick(inputWindowEdit: PopupWindow, wfdAct: WifiDirectActivity,titleLayout: View)
    {
        // ACTION_OPEN_DOCUMENT lists any file type, and the result returns to onActivityResult
        // under CHOOSE_FILE_RESULT_CODE.
        inputWindowEdit.dismiss()
        val chooseFile: Intent
        chooseFile = Intent(Intent.ACTION_OPEN_DOCUMENT)
        chooseFile.type = "*/*"
        wfdAct.startActivityForResult(chooseFile, wfdAct.CHOOSE_FILE_RESULT_CODE)
    }
    /**
     * onCancelSendClick: 送信取消ボタンが押された時に呼び出される
     */
    private fun onCancelSendClick(btnCancel: TextView, wfdAct: WifiDirectActivity,titleLayout: View)
    {
        // The button stays disabled, because the leave sequence ends on PortalActivity; the send
        // loop does the rest from state7.
        btnCancel.isEnabled = false
        val wfmng = wfdAct.wfmng
        wfmng.setSendState(state7)  //送信取消
    }

    /**
     * onSendMessageClick: 送信ボタンが押された時に呼び出される
     */
    private fun onSendMessageClick(msgText: TextView,
                                   wfdAct: WifiDirectActivity,
                                   imgViewFile: ImageView,
                                   btnBye: Button,
                                   btnSend: Button,
                                   theChatListAdapter: ChatListAdapter,
                                   recyclerView_chat: RecyclerView,
                                   titleLayout: View)
    {
        //メッセージが入力済みの時又はファイルが選ばれていた時
        if (msgText.text.toString() != "") {
            // Acts only when the text is non-empty and both the receive state and the send state
            // are state1, so a send cannot start while another step is running; otherwise the tap
            // is ignored and the text kept.
            val wfmng = wfdAct.wfmng
            //受信状態チェック [RecvState.state1]
            val recvState = wfmng.checkRecvState()
            if (recvState == RecvState.state1) {
                //送信状態チェック [SendState.state1]
                val sendState = wfmng.checkSendState()
                if (sendState == SendState.state1) {
                    //ファイルを選択していたらファイル送信。
                    if (wfmng.checkSendFile()) {
                        val fileInf = wfmng.getFileInf()
                        val uri = fileInf.uri
                        //送信ファイルリストに追加。
                        //(URI,送信元情報,タイムスタンプ)
                        val fileNo = wfmng.saveFileList(uri!!,
                            wfmng.getMyDeviceInfo(4), Date(System.currentTimeMillis()))
                        if (fileNo>=0) {
                            //成功したら続行!
                            wfmng.setSendText(wfdAct.getString(R.string.txt_format_recv))    //[LAN]送信内容をセット
                            //下記はファイル送信をチャットリストに追加して表示
                            msgText.text = ""   //テキストクリア
                            msgText.setBackgroundColor(
                                wfdAct.getColor(R.color.colorFrameBackground)
                            )
                            imgViewFile.visibility = View.INVISIBLE
                            // Bye and send stay disabled while the file is being sent, so a
                            // second send cannot start.
                            btnBye.isEnabled = false //テキスト送信不可にする
                            btnSend.isEnabled = false
                            // The chat row gets fileNo, which the chat adapter's callback later
                            // uses as a file list index to open the file.
                            wfmng.setCharListElm(
                                wfmng.getMyChildNo(),
                                wfmng.getIconNo(),
                                wfmng.getMyDeviceInfo(0),
                                wfdAct.getString(R.string.txt_format_send),
                                fileNo
                            )      //送信1枚目
                            val listData = wfmng.getChatList()
                            theChatListAdapter.setChatList(listData, wfmng.getMyChildNo())
                            theChatListAdapter.notifyDataSetChanged()
                            recyclerView_chat.scrollToPosition(theChatListAdapter.itemCount - 1)
                            // state5 makes the send loop send the header to the owner, or from an
                            // owner to the first child.
                            wfmng.setSendState(state5)      //アンテナ送信状態
                        }
                    }
                    else {
                        //テキスト送信の場合
                        val msgStr = msgText.text.toString()
                        // Text path: state4 sends the stored text on the next tick; the main text
                        // is cleared right away.
                        wfmng.setSendText(msgStr)    //送信内容をセット
                        msgText.text = ""   //テキストクリア
                        //メッセージ送信インタラプト
                        wfmng.setSendState(state4)      //テキスト送信状態
                    }
                    //タップ再開
                    btnSend.isFocusable = true
                    btnSend.isFocusableInTouchMode = true
                }
            }
        }
    }

    private fun dismissPopup(popup:PopupWindow,v:View) {
        popup.dismiss()
    }

    /**
     * Shows a member's profile popup for the first, second or third entry in the member list. Each
     * entry's icon, message, name and derived code fill the popup's views.
     */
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
        // The size check comes first, so tapping a slot with no member leaves the popup closed.
        // Example: with only two members, a click on the third slot does nothing.
        if (parents.size >= 1) {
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
            // The code line shows getUniqueCode of the member's childadrs.
            code.text = activity.wfmng.getUniqueCode(parents[0].childadrs)
            // Shown centered in the window of the slot that was tapped.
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
        // The second slot needs at least two entries and shows index 1.
        if (parents.size >= 2) {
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
        // The third slot needs at least three entries and shows index 2.
        if (parents.size >= 3) {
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

        // The fourth slot (layout_child3) shows index 3, so at least four entries are needed.
        if (mlist.size >= 4) {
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
            codeView.text = activity.wfmng.getUniqueCode( mlist[3].childadrs )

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

        // The fifth slot shows index 4 and needs at least five entries.
        if (mlist.size >= 5) {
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

        // The sixth slot shows index 5 and needs at least six entries.
        if (mlist.size >= 6) {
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
            codeView.text = activity.wfmng.getUniqueCode( mlist[5].childadrs )

            profileWindow.showAtLocation(layout, Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Static entry points for the listener classes. Because they sit inside this class, they can
     * call the private show and send methods on the activity they are given.
     */
    companion object {
        // Click handlers behind FirstMemberClickListener, SendClickListener and SecondMemberClickListener.
        fun onFirstMemberClick(list: ArrayList<WifiServiceManager.MemberListItem>, icon: ImageView, msg: TextView, name: TextView, code: TextView,
                               activity: WifiDirectActivity, popup: PopupWindow, popupLayout: LinearLayout, v: View) {
            // Forwards to showFirstMember on the given activity, with the same arguments.
            activity.showFirstMember(list, icon, msg, name, code, activity, popup, popupLayout, v)
        }

        fun onSendClick(msgText: TextView, wfdAct: WifiDirectActivity, imgViewFile: ImageView, btnBye: Button,
                        btnSend: Button, theChatListAdapter: ChatListAdapter, recyclerView_chat: RecyclerView, titleLayout: View) {
            // Forwards to onSendMessageClick on the given activity.
            wfdAct.onSendMessageClick(msgText, wfdAct, imgViewFile, btnBye, btnSend, theChatListAdapter, recyclerView_chat, titleLayout)
        }

        fun onSecondMemberClick(list: ArrayList<WifiServiceManager.MemberListItem>, icon: ImageView, msg: TextView, name: TextView, code: TextView,
                                activity: WifiDirectActivity, popup: PopupWindow, popupLayout: LinearLayout, v: View) {
            // Forwards to showSecondMember on the given activity.
            activity.showSecondMember(list, icon, msg, name, code, activity, popup, popupLayout, v)
        }
    }

    // サーバー処理：メッセージ受信のみ
    private class FileServerAsyncTask(wfmng:WifiServiceManager) : AsyncTask<Void, Void, String>(){
        /**
         * One-shot message server: it waits for one connection on the receive port, reads one
         * buffer, queues it and closes. onPostExecute then sets the receive state, so the loop
         * starts the next server.
         */
        private val syncwfm:WifiServiceManager = wfmng
        /**
         * Holds the decoded buffer that is queued and returned.
         */
        private var putmoji:String? = null
        // Closed by onDestroy to end a waiting accept().
        @Volatile var server: ServerSocket? = null

        /**
         * Runs off the main thread. It returns the queued string on success and "" on any failure.
         */
        override fun doInBackground(vararg params: Void): String? {
            var client: Socket? = null
            try {
                /**
                 * Create a server socket and wait for client connections. This
                 * call blocks until a connection is accepted from a client
                 */
                server = ServerSocket(syncwfm.getRecvPortNo())
                client = server!!.accept()
                /**
                 * If this code is reached, a client has connected
                 * Call close() regardless of success or exception
                 */
                val putip: String = client.getInetAddress().hostAddress
                // The sender's address is stored for replies, such as the refusal answered to
                // child 99.
                syncwfm.setIPadr(putip)    // 送信元IPのセット

                val inputstream: InputStream = client.getInputStream()
                // One read of at most 1024 bytes: anything beyond that is not read, and bytes not
                // filled by the read stay zero.
                val byteArr = ByteArray(1024)
                inputstream.read(byteArr)
                inputstream.close()
                // Decodes the whole buffer, zero bytes included, which is why the parser drops the
                // last field of a text.
                putmoji = String(byteArr)

                // Queued before onPostExecute runs; the receive loop parses it on one of its own
                // ticks.
                syncwfm.RecvEnque(putmoji!!)
                try {
                    client?.close()
                    server!!.close()
                } catch (e: IOException) {
                }
                return putmoji
            }
            catch (e1:Throwable){
                try {
                    client?.close()
                    server?.close()
                } catch (e: IOException) {
                }
            }
            return ""
        }

        /**
         * Runs on the main thread. A null or empty result restarts the server through state0. A
         * file header leads to state2, so the file server takes the next connection. Any other
         * message goes back to state0.
         */
        override fun onPostExecute(result: String?) {
            if(result == null){
                syncwfm.setRecvState(WifiServiceManager.RecvState.state0)
            }
            else if(result == ""){
                syncwfm.setRecvState(WifiServiceManager.RecvState.state0)
            }
            else{
                var splstr:List<String>
                splstr = result.split(",")
                if(splstr[0].toInt()==WifiServiceManager.SendData.file.ordinal){
                    syncwfm.setRecvState(WifiServiceManager.RecvState.state2)
                }
                else{
                    syncwfm.setRecvState(WifiServiceManager.RecvState.state0)
                }
            }
        }

        override fun onPreExecute() {
        }
    }


    // サーバー処理：メッセージ受信後、ファイル受信
    private class FileServerFileAsyncTask(filepath:String, wflg:Int, wfmng:WifiServiceManager) : AsyncTask<Void, Void, String>(){
        /**
         * One-shot file server: it waits for the file stream on the receive port and saves it
         * under the app's external files folder when writing is allowed. It then registers the
         * file in the file and chat lists and closes.
         */
        private val fpath = filepath
        /**
         * Holds the checkSelfPermission result. PERMISSION_DENIED is -1, so any other value lets
         * the stream be saved.
         */
        private val writeflg = wflg
        private val syncwfm = wfmng
        // Closed by onDestroy to end a waiting accept().
        @Volatile var server:ServerSocket? = null

        override fun doInBackground(vararg params: Void): String {
            var client:Socket? = null
            try {
                // Stays "" when saving is skipped, so the task then returns an empty name.
                var putname:String = ""
                /**
                 * Create a server socket and wait for client connections. This
                 * call blocks until a connection is accepted from a client
                 */
                server = ServerSocket(syncwfm.getRecvPortNo())
                client = server!!.accept()
                /**
                 * If this code is reached, a client has connected
                 * Call close() regardless of success or exception
                 */
                val putip: String = client.getInetAddress().hostAddress
                syncwfm.setIPadr(putip)    // 送信元IPのセット

                val inputstream: InputStream = client.getInputStream()
                // ファイルを保存
                if(writeflg!=-1){
                    val fileinf = syncwfm.getFileInf()
                    // The name comes from getSaveFileName, using file_date and filetype from the
                    // header; it is checked before anything is written.
                    putname = syncwfm.getSaveFileName(File(fpath), fileinf.file_date, fileinf.filetype)
                    val file = File(fpath, putname)
                    // A name that resolves outside fpath, for example one containing "../", is
                    // rejected. The IOException reaches the outer catch, which closes the sockets
                    // and returns "".
                    if (!isInsideBase(file)) {
                        throw IOException("invalid file name: $putname")
                    }
                    // Creates any missing folders between fpath and the file.
                    val dir = File(file.parent)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    file.createNewFile()
                    // Copies until the sender closes the stream; copyFile closes both streams.
                    copyFile(inputstream, FileOutputStream(file))
                    // ファイルリストに追加
                    var uritmp: Uri
                    uritmp = Uri.fromFile(file)
                    // setFileList returns the file's index in the file list. setChatFile stores it
                    // with the sender's childno, so the chat row can open the file.
                    val strinf: Int = syncwfm.setFileList(putname, uritmp, fileinf.friend_adrs, fileinf.filetype, fileinf.mimetype, fileinf.file_date)
                    // チャットリストに追加
                    uritmp = Uri.fromFile(file)
                    // The saved file becomes the current file info, which send state50 then
                    // forwards to the next child.
                    syncwfm.setFileInf(uritmp)
                    syncwfm.setChatFile(fileinf.childno, strinf)
                    putname = file.absolutePath
                }

                try {
                    client?.close()
                    server!!.close()
                } catch (e: IOException) {
                }
                return putname
            }
            catch (e1:Throwable){
                try {
                    client?.close()
                    server?.close()
                } catch (e: IOException) {
                }
            }
            return ""
        }

        /**
         * Always sets state4, whether the file was saved or not, so the relay carries on in both
         * cases.
         */
        override fun onPostExecute(result: String?) {
            syncwfm.setRecvState(WifiServiceManager.RecvState.state4)
        }

        /**
         * Canonical paths resolve ".." and links, and the added trailing separator stops a sibling
         * folder with the same prefix from passing. Example: with base /b/App, /b/App/x.jpg
         * passes, while /b/App2/x.jpg and /b/x.jpg fail.
         */
        private fun isInsideBase(file: File): Boolean {
            val base = File(fpath, ".").canonicalFile.path
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            return file.canonicalPath.startsWith(prefix)
        }

        override fun onPreExecute() {}

        //ここでファイルをコピー
        fun copyFile(inputStream:InputStream, out:OutputStream):Boolean {
            val buffer = ByteArray(1024)
            var read:Int = 0
            try {
                // The lambda assigns read and then yields it, so the loop tests the count it has
                // just read.
                while ({read = inputStream.read(buffer);read}() != -1) {
                    out.write(buffer, 0, read)
                }
                out.close()
                inputStream.close()
                return true
            } catch (e:IOException) {
                return false
            } finally {
                out.close()
                inputStream.close()
            }
        }
    }
}
