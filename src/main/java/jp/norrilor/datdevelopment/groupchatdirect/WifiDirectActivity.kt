package jp.norrilor.datdevelopment.groupchatdirect

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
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
import java.io.File

/**
 * Chat screen for a Wi-Fi Direct group. Two 100 ms loops on main-thread handlers drive it: the
 * send loop reads SendState and drains the send queue, and the receive loop reads RecvState and
 * parses the receive queue. Both loops share state through wfmng.
 */
class WifiDirectActivity: AppCompatActivity() {

    private val ACTION_SEND_MESSAGE =
            "jp.norrilor.datdevelopment.groupchatdirect.SEND_MESSAGE"
    private val ACTION_SEND_FILE =
            "jp.norrilor.datdevelopment.groupchatdirect.SEND_FILE"
    private val EXTRAS_GROUP_OWNER_ADDRESS = "go_host"

    private val EXTRAS_GROUP_OWNER_PORT = "go_port"

    private val SyncSendMessage = "ssmessage"
    private val SyncSendFile = "ssfile"
    private val CHOOSE_FILE_RESULT_CODE = 20


    private lateinit var jghandlerRecv: Handler
    private lateinit var jghandlerSend: Handler
    private lateinit var jgrSend: Runnable
    private lateinit var jgrRecv: Runnable

    lateinit var wfmng: WifiServiceManager
    private lateinit var fstask: FileServerAsyncTask
    private lateinit var filetask: FileServerFileAsyncTask
    private lateinit var interreceiver: BroadcastReceiver

    /**
     * Every packet queued here goes to the group owner's address on Port_Number_Send, whether or
     * not this device is the owner. The packet is only queued; the send loop takes it out later.
     * getwfinfo() must be non-null, because the !! throws otherwise. The loops call this only
     * after checking that info is non-null.
     */
    private fun mSendDataWFDirect(sndno: WifiServiceManager.SendData, strtmp: String) {
        val hostAddress = wfmng.getwfinfo()!!.groupOwnerAddress.hostAddress
        wfmng.addSendDeque(WifiServiceManager.SendDataPkg(hostAddress, Port_Number_Send, strtmp))
    }

    /**
     * Owner fan-out. The originating child (childno) and this device are skipped. Child 0 is
     * reached through the queue to the owner address, and other children through setOwnerSendList.
     * For a file, strwk is rebuilt once the child-0 entry is handled. Children listed after that
     * entry therefore get a header naming this device as sender, while earlier ones get strtmp
     * unchanged.
     */
    private fun mSendDataWFDirectOwner(sndno: WifiServiceManager.SendData, strtmp: String, childno: Int) {
        var strwk = strtmp
        val membersList = wfmng.memberList
        for (item in membersList) {
            if (childno == item.childno) continue
            if (item.childno == wfmng.myChildNo) continue
            if (item.childno == 0) {
                val ownerAddr = wfmng.getwfinfo()!!.groupOwnerAddress.hostAddress
                wfmng.addSendDeque(WifiServiceManager.SendDataPkg(ownerAddr, Port_Number_Send, strtmp))
                if (sndno == WifiServiceManager.SendData.file) {
                    strwk = wfmng.myChildNo.toString() + "," + wfmng.fileInf.friend_adrs + "," + wfmng.fileInf.mimetype + "," + wfmng.fileInf.file_date
                }
            } else {
                wfmng.setOwnerSendList(item.childno, sndno, strwk)
            }
        }
    }

    private fun mSendDataWFDirectShutdown(ipadr: String) {
    }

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
        // Clears any attachment left from an earlier session, so the attach icon state starts out
        // consistent.
        wfmng.initFileInf()

        /**
         * 画面サイズ計算クラス生成
         */
        val context: Context = this
        size = LayoutDisplaySize(context)

        /**
         * Toastウインドウレイアウト生成
         */
        val inflaterToast = layoutInflater
        // With a null root, the layout's root parameters are ignored; the popup size is set
        // explicitly below.
        val layoutToast = inflaterToast.inflate(R.layout.layout_popup_toast, null as ViewGroup?)
        toastWindow = PopupWindow(context)
        toastWindow.setContentView(layoutToast)
        toastWindow.width = size.mGetWidthWindowToast()
        toastWindow.height = size.mGetHeightWindowToast()
        toastWindow.setBackgroundDrawable(getDrawable(R.drawable.frame_toast))
        // Outside touch, focusable and a background drawable together let a tap outside the popup
        // dismiss it.
        toastWindow.isOutsideTouchable = true
        toastWindow.isFocusable = true
        val txtViewToast = layoutToast.findViewById<TextView>(R.id.txtViewTextToast)
        toastTxtText= txtViewToast

        /**
         * Joinウインドウレイアウト生成
         */
        val inflaterJoin = layoutInflater
        val layoutJoin = inflaterJoin.inflate(R.layout.layout_popup_join, null as ViewGroup?)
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
        val layoutProf = inflaterProf.inflate(R.layout.layout_popup_profile, null as ViewGroup?)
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
        btnClose.setOnClickListener(View.OnClickListener { view ->
            profWindow.dismiss()
        })
        val imgViewProfIcon = layoutProf.findViewById<ImageView>(R.id.imgViewProfIcon)
        size.mSetLayoutProperty(imgViewProfIcon, LayoutDisplaySize.ViewParts.PPProfView)
        val txtViewProfTitleMsg = layoutProf.findViewById<TextView>(R.id.txtViewProfTitleMsg)
        size.mSetLayoutProperty(txtViewProfTitleMsg, LayoutDisplaySize.ViewParts.PPProfText)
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
        val fmembers = wfmng.memberList
        val child0layout = findViewById<LinearLayout>(R.id.layout_child0)
        // When this device is not the owner, slots 0 and 1 swap the number passed (1 and 0). Slots
        // 2 to 5 pass their own number in both branches.
        child0layout.setOnClickListener { view -> // 自分の場合
            if (wfmng.getIsOwner()) {
                wfmng.dispChildProfile(fmembers, 0, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            } else {
                wfmng.dispChildProfile(fmembers, 1, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            }
        }
        val child1layout = findViewById<LinearLayout>(R.id.layout_child1)
        child1layout.setOnClickListener {
            if (wfmng.getIsOwner()) {
                wfmng.dispChildProfile(fmembers, 1, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            } else {
                wfmng.dispChildProfile(fmembers, 0, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            }
        }
        val child2layout = findViewById<LinearLayout>(R.id.layout_child2)
        child2layout.setOnClickListener {
            if (wfmng.getIsOwner()) {
                wfmng.dispChildProfile(fmembers, 2, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            } else {
                wfmng.dispChildProfile(fmembers, 2, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            }
        }
        val child3layout = findViewById<LinearLayout>(R.id.layout_child3)
        child3layout.setOnClickListener { view ->
            if (wfmng.getIsOwner()) {
                wfmng.dispChildProfile(fmembers, 3, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            } else {
                wfmng.dispChildProfile(fmembers, 3, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            }
        }
        val child4layout = findViewById<LinearLayout>(R.id.layout_child4)
        child4layout.setOnClickListener { view ->
            if (wfmng.getIsOwner()) {
                wfmng.dispChildProfile(fmembers, 4, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            } else {
                wfmng.dispChildProfile(fmembers, 4, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            }
        }
        val child5layout = findViewById<LinearLayout>(R.id.layout_child5)
        child5layout.setOnClickListener { view ->
            if (wfmng.getIsOwner()) {
                wfmng.dispChildProfile(fmembers, 5, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            } else {
                wfmng.dispChildProfile(fmembers, 5, imgViewProfIcon, txtViewProfTxtName, txtViewProfTxtMsg, textViewTextKisyuAdrs, profWindow)
            }
        }

        /**
         * 入力エディタウインドウレイアウト生成
         */
        val inflaterInput = layoutInflater
        val layoutInput = inflaterInput.inflate(R.layout.layout_popup_input, null as ViewGroup?)
        val inputWindow = PopupWindow(context)
        inputWindow.contentView = layoutInput
        inputWindow.setBackgroundDrawable(getDrawable(R.drawable.frame_toast))
        inputWindow.isOutsideTouchable = true
        inputWindow.isFocusable = true
        val editTxtInput = layoutInput.findViewById<EditText>(R.id.editTxtInput)
        val txtViewBtnFix1 = layoutInput.findViewById<Button>(R.id.btnFix)
        txtViewBtnFix = txtViewBtnFix1
        val txtViewBtnFile1 = layoutInput.findViewById<Button>(R.id.btnFile)
        txtViewBtnFile = txtViewBtnFile1
        // Checked only once, at creation. INVISIBLE keeps the button's layout space.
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
        // index refers to wfmng.fileList. Negative or out-of-range values open nothing.
        val adapter = ChatListAdapter(context) { index: Int ->
            if (index > -1) {
                val filemember = wfmng.fileList
                if (filemember.size > index) {
                    val intent = Intent(this@WifiDirectActivity, PlayActivity::class.java)
                    intent.putExtra("gmnno", 1)
                    intent.putExtra("type", filemember[index].filetype)
                    intent.data = filemember[index].uri
                    startActivity(intent)
                }
            }
        }
        adapter.setChatList(wfmng.chatList, wfmng.myChildNo)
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
        editTextView!!.setOnClickListener { view ->
            val viewswk = window.decorView
            val anchorView = viewswk.findViewById<View>(R.id.editText)
            inputWindow.isFocusable = true
            inputWindow.showAsDropDown(anchorView, 0, 0)
            editTxtInput.isFocusableInTouchMode = true
            editTxtInput.setText("")
            editTxtInput.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editTxtInput, InputMethodManager.SHOW_IMPLICIT)
        }
        editTxtInput.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            val viewswk = window.decorView
            val anchorView = viewswk.findViewById<View>(R.id.editText)
            inputWindow.isFocusable = true
            inputWindow.showAsDropDown(anchorView, 0, 0)
        }
        // Returns true for every key, so this listener consumes all key events that reach it;
        // delete is handled by hand below.
        editTxtInput.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                var strwk: String
                if (event!!.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                    // While an attachment is pending, delete removes the attachment and resets the
                    // field instead of deleting a character.
                    if (wfmng.checkSendFile()) {
                        // 添付ファイルを解除する
                        wfmng.initFileInf()
                        findViewById<ImageView>(R.id.imgViewFile).visibility = View.INVISIBLE
                        editTextView!!.text = ""
                        editTextView!!.setBackgroundColor(getColor(R.color.colorFrameBackground))
                        editTxtInput.setText("")
                    } else {
                        strwk = editTxtInput.text.toString()
                        // An empty text is left as it is. Otherwise the last character is removed
                        // and the cursor is placed at the end.
                        if (strwk.length > 0) {
                            strwk = strwk.substring(0, strwk.length - 1)
                            editTxtInput.setText(strwk)
                            editTxtInput.setSelection(strwk.length)
                        }
                    }
                }
                return true
            }
        })

        /**
         * 添付ボタンイベント設定
         */
        val imgViewFileChk = findViewById<ImageView>(R.id.imgViewFile)
        // Same picker as file_select. If no app handles ACTION_GET_CONTENT, the exception is
        // swallowed and nothing happens.
        imgViewFileChk.setOnClickListener { v ->
            var eintent: Intent

            eintent = Intent()

            // アクション設定（コンテンツの取得）
            eintent.action = Intent.ACTION_GET_CONTENT

            // コンテンツのタイプを指定（全てのフォーマット）
            eintent.type = "*/*"

            try {
                startActivityForResult(eintent, CHOOSE_FILE_RESULT_CODE)
            } catch (e: ActivityNotFoundException) {
            }
        }

        /**
         * 決定ボタンイベント設定
         */
        txtViewBtnFix.setOnClickListener { view ->
            view.isClickable = false
            inputWindow.dismiss()
            // Empty input leaves the previous text in the field.
            if (editTxtInput.text.toString().length > 0) {
                editTextView!!.text = editTxtInput.text.toString()
                editTextView!!.setBackgroundColor(resources.getColor(R.color.colorFrameTextInput))
            }
            view.isClickable = true
        }

        /**
         * 添付ボタンイベント設定
         */
        txtViewBtnFile.setOnClickListener { view ->
            view.isClickable = false
            inputWindow.dismiss()
            file_select()
            view.isClickable = true
        }

        /**
         * 終了ボタンイベント設定
         */
        txtViewBtnBye = findViewById<Button>(R.id.btnBye)
        // The bye text goes out as an ordinary text message through state4, not through
        // SendState.state7.
        txtViewBtnBye.setOnClickListener { view ->
            view.isClickable = false
            if (editTextView!!.text.toString().length > 0) {
                editTextView!!.text = getString(R.string.strHint)
                editTextView!!.setBackgroundColor(resources.getColor(R.color.colorFrameBackground))
            }
            wfmng.sendText = getString(R.string.bye_text)
            wfmng.setSendState(WifiServiceManager.SendState.state4)
            view.isClickable = true
        }

        /**
         * 送信ボタンイベント設定
         */
        txtViewBtnSend = findViewById<Button>(R.id.btnSend)
        txtViewBtnSend.setOnClickListener { view ->
            txtViewBtnSend.isClickable = false
            var strwk = editTextView!!.text.toString()
            // If the field still starts with the hint, nothing was typed. A visible attach icon
            // then means a file is pending, which starts the file send (state5).
            if (strwk.startsWith(getString(R.string.strHint))) {
                if (imgViewFileChk.visibility == View.VISIBLE) {
                    wfmng.setSendState(WifiServiceManager.SendState.state5)
                } else {
                    txtViewBtnSend.isClickable = true
                }
            } else {
                // Removes runs of two or more newlines entirely instead of collapsing them. For
                // example, "a\n\nb" becomes "ab", while "a\nb" is unchanged.
                strwk = strwk.replace("\n{2,}".toRegex(), "").replace("\n{2,}".toRegex(), "")
                wfmng.sendText = strwk
                wfmng.setSendState(WifiServiceManager.SendState.state4)
            }
            view.isClickable = true
        }

        /**
         * 定期実行処理 送信系
         */
        var cntBye:Int = 0
        jgrSend = object : Runnable {
            override fun run() {

                // グループが構成されていないので処理しない
                val info = wfmng.getwfinfo()
                // Until the group has formed, the loop only reschedules itself. State handling and
                // queue draining both wait, so queued packages stay queued.
                if (info == null || !info.groupFormed) {
                    jgrSend?.let { jghandlerSend.postDelayed(it, 100) }
                    return
                }

                // Most states first move to state1, so each request runs only once. state7 and
                // state8 keep their state and are handled again on every tick.
                when (wfmng.checkSendState()) {
                    WifiServiceManager.SendState.state0 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        // A client announces itself with a colon-separated payload:
                        // iconNo:info0:info3:info4:memberID. The owner sends nothing and instead
                        // registers itself in the member list as child number 0.
                        if (!info.isGroupOwner) {
                            val strtmp = wfmng.iconNo.toString() + ":" + wfmng.getMyDeviceInfo(0) + ":" + wfmng.getMyDeviceInfo(3) + ":" + wfmng.getMyDeviceInfo(4) + ":" + wfmng.myMemberIDString
                            mSendDataWFDirect(WifiServiceManager.SendData.connect,strtmp)
                        } else {
                            wfmng.setInitMemberList(
                                    WifiServiceManager.MemberListItem(
                                            0,
                                            wfmng.iconNo,
                                            wfmng.getMyDeviceInfo(0),
                                            wfmng.getMyDeviceInfo(3),
                                            wfmng.getMyDeviceInfo(4),
                                            "",
                                            wfmng.myMemberID
                                    )
                            )
                        }
                    }

                    // The owner answers a join. The assigned listChildNo is both the payload and
                    // the childno argument of mSendDataWFDirectOwner.
                    WifiServiceManager.SendState.state21 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        val jnno = wfmng.listChildNo
                        mSendDataWFDirectOwner(WifiServiceManager.SendData.connectresp,jnno.toString(), jnno)
                    }

                    WifiServiceManager.SendState.state30 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        mSendDataWFDirect(WifiServiceManager.SendData.memberreq,"")
                    }

                    WifiServiceManager.SendState.state3 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        mSendDataWFDirect(WifiServiceManager.SendData.member,wfmng.mmberListString)
                    }

                    // The owner appends its own message to the chat locally before sending. The
                    // payload is "childNo:text"; for example, child 2 sending "hi" gives "2:hi".
                    WifiServiceManager.SendState.state4 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        if (info.isGroupOwner) {
                            wfmng.setCharListElm(0, wfmng.iconNo, wfmng.getMyDeviceInfo(0), wfmng.sendText, -1)
                            adapter.setChatList(wfmng.chatList, wfmng.myChildNo)
                            adapter.notifyDataSetChanged()
                            recyclerChat.scrollToPosition(adapter.itemCount - 1)
                        }
                        val strtmp = wfmng.myChildNo.toString() + ":" + wfmng.sendText
                        mSendDataWFDirect(WifiServiceManager.SendData.text,strtmp)
                    }

                    // The owner relays broadText after it receives a text (receive branch below).
                    WifiServiceManager.SendState.state41 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        mSendDataWFDirect(WifiServiceManager.SendData.text,wfmng.broadText)
                    }

                    // File header format: childNo,friend_adrs,mimetype,file_date. The owner sends
                    // only when sendList is not 0.
                    WifiServiceManager.SendState.state5 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        val strtmp =
                                wfmng.myChildNo.toString() + "," + wfmng.fileInf.friend_adrs + "," + wfmng.fileInf.mimetype + "," + wfmng.fileInf.file_date
                        if (wfmng.getIsOwner()) {
                            val jcno = wfmng.sendList
                            if (jcno != 0) {
                                mSendDataWFDirectOwner(WifiServiceManager.SendData.file,strtmp, jcno)
                            }
                        } else {
                            mSendDataWFDirect(WifiServiceManager.SendData.file,strtmp)
                        }
                    }

                    // Entered after a file is received (RecvState.state4). The owner sends the
                    // header to the next child from sendList. When sendList is 0, the owner clears
                    // the attachment, re-enables Bye and Send, and sends filecomp. A client clears
                    // the attachment and sends fileget to the owner.
                    WifiServiceManager.SendState.state50 -> {
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                        if (wfmng.getIsOwner()) {
                            val jcno = wfmng.sendList
                            if (jcno != 0) {
                                val strtmp =
                                        wfmng.myChildNo.toString() + "," + wfmng.fileInf.friend_adrs + "," + wfmng.fileInf.mimetype + "," + wfmng.fileInf.file_date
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

                    // The bye is sent only on the first tick (cntBye 0). Ticks 1 and 2 just wait.
                    // On tick 3, about 300 ms later, the loop switches to RecvState.state5 to
                    // leave the screen.
                    WifiServiceManager.SendState.state7 -> {
                        if ( cntBye < 3) {
                            if ( cntBye == 0 ) {
                                mSendDataWFDirect(WifiServiceManager.SendData.bye, wfmng.myChildNo.toString())
                            }
                        } else {
                            wfmng.setSendState(WifiServiceManager.SendState.state1)
                            wfmng.setRecvState(WifiServiceManager.RecvState.state5)
                        }
                        cntBye++
                    }

                    // The state stays state8, so this call repeats on every tick until another
                    // state is set.
                    WifiServiceManager.SendState.state8 -> {
                        mSendDataWFDirectShutdown (wfmng.shutdownIPadr)
                    }
                    else -> {
                        // cntBye is reset only when the loop sees a state that is not listed
                        // above, for example state1 after the bye sequence ends.
                        cntBye = 0
                    }

                }

                // ファイル、メッセージが登録されていれば送信する
                val sd: WifiServiceManager.SendDataPkg = wfmng.SendDeque()
                if ( sd.ipadr != "" ) {
                    // A package without a uri is text and goes out through ACTION_SEND_MESSAGE. A
                    // package with a uri is a file stream and goes out through ACTION_SEND_FILE.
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
                jgrSend?.let { jghandlerSend.postDelayed(it, 100) }
            }
        }

        // Handler() binds to the thread that creates it, which here is the main thread. The loops
        // can therefore update views directly.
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
                    // The text server task starts once. Moving to state1 keeps it from being
                    // started again on every tick.
                    WifiServiceManager.RecvState.state0 -> {
                        wfmng.setRecvState(WifiServiceManager.RecvState.state1)
                        fstask = FileServerAsyncTask(wfmng)
                        fstask.execute()
                    }

                    // The file server is given the app-specific external directory named after
                    // app_name, plus the current write-permission result.
                    WifiServiceManager.RecvState.state2 -> {
                        wfmng.setRecvState(WifiServiceManager.RecvState.state3)
                        val sddir = getExternalFilesDir(getString(R.string.app_name)).toString()
                        val perm = ContextCompat.checkSelfPermission( applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        filetask = FileServerFileAsyncTask(sddir, perm, wfmng)
                        filetask.execute()
                    }

                    // A file has arrived. The text server is restarted, the chat list is
                    // refreshed, and state50 continues the file relay.
                    WifiServiceManager.RecvState.state4 -> {
                        wfmng.setRecvState(WifiServiceManager.RecvState.state1)
                        fstask = FileServerAsyncTask(wfmng)
                        fstask.execute()
                        adapter.notifyDataSetChanged()
                        recyclerChat.scrollToPosition(adapter.itemCount - 1)
                        wfmng.setSendState(WifiServiceManager.SendState.state50)
                    }

                    // Leaving the screen. state6 keeps this branch from running twice. CLEAR_TOP
                    // returns to an existing PortalActivity.
                    WifiServiceManager.RecvState.state5 -> {
                        wfmng.setRecvState(WifiServiceManager.RecvState.state6)
                        val intent = Intent(baseContext, PortalActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                    }
                }

                // メッセージが登録されていれば解析する
                val recdt:String = wfmng.RecvDeque()
                if ( recdt != "") {
                    val nwkstr = recdt.split(",")
                    val rcvno = nwkstr[0].toIntOrNull() ?: -1
                    val msg = nwkstr.getOrElse(1) { "" }
                    if (rcvno == WifiServiceManager.SendData.connect.ordinal) {
                        if ( wfmng.getIsOwner()) {
                            // addMemberList returns the new member's index in memberList, or a
                            // negative value when the member cannot be added. In that case
                            // MESSAGE_FULL_GROUP is broadcast. Either way the reply goes out
                            // through state21.
                            val isMemberSt: Int = wfmng.addMemberList(msg)
                            val members = wfmng.memberList
                            val intentBroad = Intent()
                            if (isMemberSt >= 0) {
                                intentBroad.action = "MESSAGE_JOIN_GROUP"
                                intentBroad.putExtra("member_name", members[isMemberSt].childname)
                                intentBroad.putExtra("member_icon", members[isMemberSt].iconno)
                                intentBroad.putExtra("member_msg", members[isMemberSt].childmsg)
                            } else {
                                intentBroad.action = "MESSAGE_FULL_GROUP"
                            }
                            // setPackage keeps the broadcast inside this app; it is received by
                            // InterReceiver registered below.
                            intentBroad.setPackage(baseContext.packageName)
                            sendBroadcast(intentBroad)
                            wfmng.setSendState(WifiServiceManager.SendState.state21)
                        } else {
                            wfmng.setSendState(WifiServiceManager.SendState.state1)
                        }
                    } else if (rcvno == WifiServiceManager.SendData.connectresp.ordinal) {
                        // A non-numeric reply is ignored. The number becomes this device's child
                        // number. 99 makes the device leave instead of requesting the member list.
                        val strnw = msg.toIntOrNull()
                        if (strnw != null) {
                            wfmng.myChildNo = strnw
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
                        wfmng.setMemberList(msg)
                        refleshMemberList()

                        var members:String = ""
                        val iolist = wfmng.getIOList()
                        if ( iolist.size > 0 ) {
                            // io 1 marks a join and 0 a leave (see the join/left strings below).
                            // Exactly one join shows the join popup. Any other mix, including a
                            // single leave, shows a toast with one line per member. An empty list
                            // shows nothing.
                            if ( iolist.size == 1 && iolist[0].io == 1 ) {
                            // The icon is chosen from the entry's childno. Values not listed get
                            // the plain silhouette.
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
                                JoinPopupTimer(joinWindow, txtViewBtnSend).start()
                            } else {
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
                        wfmng.setSendState(WifiServiceManager.SendState.state1)
                    } else if (rcvno == WifiServiceManager.SendData.text.ordinal) {
                        wfmng.setChatText(msg)
                        val cText = wfmng.chatList
                        adapter.setChatList(cText, wfmng.myChildNo)
                        adapter.notifyDataSetChanged()
                        recyclerChat.scrollToPosition(adapter.itemCount - 1)
                        // The owner relays the text to the other children through state41.
                        if (wfmng.getIsOwner()) {
                            wfmng.setSendState(WifiServiceManager.SendState.state41)
                        } else {
                            wfmng.setSendState(WifiServiceManager.SendState.state1)
                        }
                    } else if (rcvno == WifiServiceManager.SendData.file.ordinal) {
                        val fileChildNo = msg.toIntOrNull()
                        // Field 1 is the sender's child number; fields 2 to 4 are friend_adrs,
                        // mimetype and file_date. Headers with fewer than 5 fields are ignored.
                        // Bye and Send stay disabled until filecomp arrives.
                        if (fileChildNo != null && nwkstr.size > 4) {
                            wfmng.setFileInfRecv(fileChildNo, nwkstr[2], nwkstr[3], nwkstr[4])
                            txtViewBtnBye.isEnabled = false
                            txtViewBtnSend.isEnabled = false
                            if (wfmng.getIsOwner()) {
                                val strtmp = wfmng.myChildNo.toString()
                                // The sender is excluded, so the owner's reply does not go back to
                                // the child that sent the file.
                                mSendDataWFDirectOwner(WifiServiceManager.SendData.fileresp,strtmp, fileChildNo)
                            } else {
                                val strtmp = wfmng.myChildNo.toString()
                                mSendDataWFDirect(WifiServiceManager.SendData.fileresp,strtmp)
                            }
                        }
                    } else if (rcvno == WifiServiceManager.SendData.fileresp.ordinal) {
                        val respChildNo = msg.toIntOrNull()
                        if (respChildNo != null) {
                            // The receiver has confirmed with its child number; streaming starts
                            // now.
                            mSendFile(respChildNo)
                        }
                    } else if (rcvno == WifiServiceManager.SendData.fileget.ordinal) {
                        // Only the owner acts on fileget; it does the same as SendState.state50.
                        if (wfmng.getIsOwner()) {
                            val jcno: Int = wfmng.sendList
                            if (jcno != 0) {
                                val strtmp = wfmng.myChildNo.toString() + "," + wfmng.fileInf.friend_adrs + "," + wfmng.fileInf.mimetype + "," + wfmng.fileInf.file_date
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
                        // For the owner, a non-numeric bye is ignored. A numeric one removes that
                        // member, announces the leave and moves to state8. A client leaves on any
                        // bye.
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
        // InterReceiver updates these views for the package-local broadcasts sent by the receive
        // loop.
        interreceiver = InterReceiver(
                this,
                imgViewFriendIcon,
                txtViewTextName,
                txtViewTextMsg,
                txtViewToast,
                imgViewFileChk,
                joinWindow,
                txtViewBtnSend,
                toastWindow
        )
        registerReceiver(interreceiver, receiverFilter)
    }

    /**
     * グループメンバーリスト更新処理
     */
    fun refleshMemberList() {
        // First resets all six slots to a silhouette with no name, so members who left disappear.
        // Then it fills the slots by childno 0 to 5; other numbers are not shown. The slot icon is
        // always the silhouette.
        val imgViewIconChild0 = findViewById<ImageView>(R.id.imgViewIconChild0)
        val txtViewIconChild0 = findViewById<TextView>(R.id.txtViewIconChild0)
        val imgViewIconChild1 = findViewById<ImageView>(R.id.imgViewIconChild1)
        val txtViewIconChild1 = findViewById<TextView>(R.id.txtViewIconChild1)
        val imgViewIconChild2 = findViewById<ImageView>(R.id.imgViewIconChild2)
        val txtViewIconChild2 = findViewById<TextView>(R.id.txtViewIconChild2)
        val imgViewIconChild3 = findViewById<ImageView>(R.id.imgViewIconChild3)
        val txtViewIconChild3 = findViewById<TextView>(R.id.txtViewIconChild3)
        val imgViewIconChild4 = findViewById<ImageView>(R.id.imgViewIconChild4)
        val txtViewIconChild4 = findViewById<TextView>(R.id.txtViewIconChild4)
        val imgViewIconChild5 = findViewById<ImageView>(R.id.imgViewIconChild5)
        val txtViewIconChild5 = findViewById<TextView>(R.id.txtViewIconChild5)
        imgViewIconChild0.setBackgroundResource(R.drawable.silhouette)
        txtViewIconChild0.text = ""
        imgViewIconChild1.setBackgroundResource(R.drawable.silhouette)
        txtViewIconChild1.text = ""
        imgViewIconChild2.setBackgroundResource(R.drawable.silhouette)
        txtViewIconChild2.text = ""
        imgViewIconChild3.setBackgroundResource(R.drawable.silhouette)
        txtViewIconChild3.text = ""
        imgViewIconChild4.setBackgroundResource(R.drawable.silhouette)
        txtViewIconChild4.text = ""
        imgViewIconChild5.setBackgroundResource(R.drawable.silhouette)
        txtViewIconChild5.text = ""
        for (member in wfmng.memberList) {
            when (member.childno) {
                0 -> {
                    txtViewIconChild0.text = member.childname
                    imgViewIconChild0.setBackgroundResource(R.drawable.silhouette)
                }
                1 -> {
                    txtViewIconChild1.text = member.childname
                    imgViewIconChild1.setBackgroundResource(R.drawable.silhouette)
                }
                2 -> {
                    txtViewIconChild2.text = member.childname
                    imgViewIconChild2.setBackgroundResource(R.drawable.silhouette)
                }
                3 -> {
                    txtViewIconChild3.text = member.childname
                    imgViewIconChild3.setBackgroundResource(R.drawable.silhouette)
                }
                4 -> {
                    txtViewIconChild4.text = member.childname
                    imgViewIconChild4.setBackgroundResource(R.drawable.silhouette)
                }
                5 -> {
                    txtViewIconChild5.text = member.childname
                    imgViewIconChild5.setBackgroundResource(R.drawable.silhouette)
                }
            }
        }
    }

    /**
     * ファイル送信処理
     *
     * @param childno 送信先子機番号
     */
    private fun mSendFile(childno: Int) {
        // Does nothing until a file has been registered. The first entry of fileList is the one
        // sent.
        if (wfmng.fileList.isEmpty()) return
        val strtmp = wfmng.myChildNo.toString() + "," + wfmng.fileInf.friend_adrs + "," + wfmng.fileInf.mimetype + "," + wfmng.fileInf.file_date

        // データを送信する
        if (wfmng.getIsOwner()) {
            // The owner sets the target child's address before queuing. The package itself is
            // still addressed to groupOwnerAddress.
            wfmng.setSendIPadr(childno)
        } else {
            wfmng.mySendIPadr
        }
        // Because the package carries a uri, the send loop routes it to ACTION_SEND_FILE.
        wfmng.addSendDeque(WifiServiceManager.SendDataPkg(wfmng.getwfinfo()!!.groupOwnerAddress.hostAddress, Port_Number_Send, strtmp, wfmng.fileList[0].uri))
    }

    /**
     * ファイル登録処理
     */
    private fun file_select() {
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
     * ファイル選択結果処理
     *
     * @param requestCode パラメータ
     * @param resultCode パラメータ
     * @param data パラメータ
     */
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        val fileuri: Uri
        val fs = Array<String?>(2, {null})

        // コンテンツがなければ帰る
        if (data == null) return

        // 選択したファイルのuriを取得
        fileuri = data.data ?: return

        // ファイル選択チェック
        if (requestCode == CHOOSE_FILE_RESULT_CODE) {
        } else {
            return
        }

        var cul: Cursor? = null

        // コンテンツから情報を取得
        if (fileuri.scheme == ContentResolver.SCHEME_CONTENT) {
            cul = contentResolver.query(
                    fileuri,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null,
                    null,
                    null
            )
        }

        // 取得した情報を設定する
        if (cul != null) {
            try {
                val indexName = cul.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val indexSize = cul.getColumnIndex(OpenableColumns.SIZE)
                cul.moveToFirst()
                fs[0] = cul.getString(indexName)
                val fsz = cul.getLong(indexSize)
                // Example: a size of 2048 gives "2048byte".
                fs[1] = "" + fsz + "byte"
            } finally {
                cul.close()
            }
        }

        // ファイル保存先ディレクトリを取得
        val svfile = getExternalFilesDir(
                getString(R.string.app_name)
        ).toString()

        // ファイル情報を設定情報クラスにセットする
        wfmng.setFileInf(svfile + File.separator + fs[0], fs[0], fs[1], fileuri)

        // アイコンを選択状態にする
        findViewById<ImageView>(R.id.imgViewFile).visibility = View.VISIBLE
    }
}
