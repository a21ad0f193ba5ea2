/*
 * Runs the main profile screen: it hides or shows a top fragment according to the "topscreen"
 * extra, lets the user edit a name, a message and an avatar through popup windows, and saves each
 * change through the WifiServiceManager application object. It also shows the friend list,
 * switches an online status that binds or unbinds OnlineService, and opens PortalActivity or
 * OnlineActivity unless an invitation is pending. A broadcast receiver registered at the end of
 * onCreate turns chat invitations into a notification. That notification's Join and Not Join
 * actions come back to the same receiver. The mutable flags initval, inviteflg, statusflg, dispflg
 * and maxflg are the state that the listeners, the receiver, finishTop and the permission
 * callbacks share.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp

/**
 * Implements TopFragment.TopListener, so the fragment can call finishTop to reveal the profile
 * controls that onCreate hid while initval was not 1.
 */
class MainActivity : AppCompatActivity(), TopFragment.TopListener {
    /**
     * Layout inflated once in onCreate and reused by every short message. Callers replace the text
     * of txtViewTextToast before each showAtLocation.
     */
    private lateinit var InputLayoutToast: View
    /**
     * One shared popup for all toast-like messages. Each caller shows it and starts a
     * CountDownTimer whose onFinish dismisses it.
     */
    lateinit var InputWindowToast: PopupWindow
    /**
     * Application object, assigned at the top of onCreate. Every listener and the receiver read
     * and write profile and status data through it, so nothing may touch it before that
     * assignment.
     */
    lateinit var wfmng: WifiServiceManager
    private lateinit var broadreciever: BroadcastReceiver
    /**
     * Copied once from getFriendMax in onCreate. Only the value 1 unlocks the second avatar set
     * (icon numbers 100 to 111); any other value leaves that set showing lock images.
     */
    private var maxflg = 0
    /**
     * Request code for the combined fine and coarse location request in mAllowLocation. Its result
     * starts the chain that goes on to storage and then to notification permission.
     */
    private val PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 1101
    private val PERMISSIONS_REQUEST_CODE_STORAGE = 1102
    private val PERMISSIONS_REQUEST_NOTIFICATION = 1103
    /**
     * 1 means the profile controls are visible and the top fragment is gone. Read from the
     * "topscreen" extra (0 when absent) and set to 1 by finishTop. The permission paths check it
     * before revealing btnOffLine.
     */
    private var initval = 0
    /**
     * Nonzero while an invitation from PUSH_CHATCALL is pending. PUSH_JOIN, PUSH_NOT_JOIN and
     * onDestroy reset it. While it is set, the offline and online buttons show a toast instead of
     * starting an activity.
     */
    private var inviteflg = 0
    /**
     * 1 while the screen is in online status and has asked to bind OnlineService, 0 otherwise. Set
     * from checkOnline in onCreate and flipped by the two status labels and by
     * PUSH_SWITCH_OFFLINE.
     */
    private var statusflg = 0
    /**
     * Selects the page shown in the avatar popup: 0 for icons 0 to 11, 1 for icons 100 to 111.
     * Each face button reads it to decide which icon number to store.
     */
    private var dispflg = 0
    private var mService: OnlineService? = null
    /**
     * Guards unbindService in onDestroy. It is true only between onServiceConnected and an unbind
     * or disconnect.
     */
    private var mBound: Boolean = false
    /**
     * Used both as the channel id and as the user-visible channel name.
     */
    private val CHANNEL_PUSH_ID = "STALK_MAIN_NOTIFY"
    /**
     * A single id for the invitation notification, so a new invitation replaces the previous one
     * and every cancel removes it.
     */
    private val notificationID = 1003

    //OnlineServiceとのBinder接続
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast only succeeds if OnlineService's onBind returns its LocalBinder; any other
            // binder throws ClassCastException here.
            val binder = service as OnlineService.LocalBinder
            mService = binder.service
            mBound = true
        }

        // Only clears the flag; mService keeps the reference it already had.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    /**
     * Returns the fixed id of the invitation notification, so a caller holding this activity can
     * update or cancel the same notification.
     */
    fun getNotificationID ():Int{
        return notificationID
    }

    /**
     * Order matters here: wfmng must be set before the listeners that use it exist, and the
     * receiver is registered last, after every view it touches has been found.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        FirebaseApp.initializeApp(this@MainActivity)

        //アプリの共通の変数
        wfmng = application as WifiServiceManager
        // getInitAll runs before getFriendMax and getFriendList, which read from wfmng. The friend
        // list is fetched only here; later only adapter.notifyDataSetChanged refreshes what is on
        // screen.
        wfmng.getInitAll()
        maxflg = wfmng.getFriendMax()
        val friendList = wfmng.getFriendList()
        val conid = R.id.constraint_exchange  //対象のコンストントレイアウトID
        val layout = findViewById<ConstraintLayout>(conid)
        val constraintSet = ConstraintSet()
        val context = this@MainActivity
        val layoutPropertyManager = LayoutDisplaySize(context)  //各コンポーネントの大きさ設定用
        //AdMob初期化
        MobileAds.initialize(this@MainActivity) {}

        //TopフラグメントのVisibolity設定
        initval = intent.getIntExtra("topscreen", 0)

        // The fragment declared as frag_top must be a TopFragment with a created view, or the cast
        // or requireView throws. With initval 1 the fragment is removed from the layout flow with
        // GONE; otherwise it stays visible.
        if(initval != 1){
            val fragment2 = supportFragmentManager.findFragmentById(R.id.frag_top) as TopFragment
            fragment2.requireView().setVisibility(View.VISIBLE);
        }else{
            val fragment2 = supportFragmentManager.findFragmentById(R.id.frag_top) as TopFragment
            fragment2.requireView().setVisibility(View.GONE);
        }

        //InputLayoutToastの設定
        val inflater = layoutInflater
        // レイアウトファイルからビューを取得する
        InputLayoutToast = inflater.inflate(R.layout.layout_popup_toast, null)
        // Size comes from LayoutDisplaySize. Focusable and outside-touchable mean a tap outside
        // closes the popup early, before its timer does.
        InputWindowToast = PopupWindow(this@MainActivity)
        InputWindowToast.contentView = InputLayoutToast
        InputWindowToast.width = layoutPropertyManager.mGetWidthWindowToast()
        InputWindowToast.height = layoutPropertyManager.mGetHeightWindowToast()
        InputWindowToast.setBackgroundDrawable(this@MainActivity.getDrawable(R.drawable.frame_toast))
        InputWindowToast.isOutsideTouchable = true
        InputWindowToast.isFocusable = true

        //FriendFaceLayoutの設定
        val inflaterFriendFace= layoutInflater
        // The avatar picker popup. Its twelve image buttons and its page buttons are wired further
        // down.
        val layoutFriendFace = inflaterFriendFace.inflate(R.layout.layout_popup_friendface, null)
        val friendappWindow = PopupWindow(this@MainActivity)
        friendappWindow.contentView = layoutFriendFace
        friendappWindow.width = layoutPropertyManager.mGetWidthWindowPerson()
        friendappWindow.height = layoutPropertyManager.mGetHeightWindowPerson()
        friendappWindow.isOutsideTouchable = true
        friendappWindow.isFocusable = true

        //MessageTextLayoutの設定
        val inflaterMessage= layoutInflater
        val layoutMessage = inflaterMessage.inflate(R.layout.layout_popup_message, null)
        // Message editor popup. It shares the frame_toast background with the toast and name
        // popups.
        val messageWindow = PopupWindow(this@MainActivity)
        messageWindow.contentView = layoutMessage
        messageWindow.setBackgroundDrawable(this@MainActivity.getDrawable(R.drawable.frame_toast))
        messageWindow.isOutsideTouchable = true
        messageWindow.isFocusable = true

        // The message and name popup layouts both use the ids editTxtInput and txtViewTxtInfo, so
        // each lookup is made on its own inflated layout and not on the activity.
        val inputmessage = layoutMessage.findViewById(R.id.editTxtInput) as EditText
        val infoinputmessage = layoutMessage.findViewById(R.id.txtViewTxtInfo)  as TextView

        //NameTextLayoutの設定
        val inflaterName= layoutInflater
        val layoutName = inflaterName.inflate(R.layout.layout_popup_name, null)
        val NameWindow = PopupWindow(this@MainActivity)
        NameWindow.contentView = layoutName
        NameWindow.setBackgroundDrawable(this@MainActivity.getDrawable(R.drawable.frame_toast))
        NameWindow.isOutsideTouchable = true
        NameWindow.isFocusable = true
        val inputName = layoutName.findViewById(R.id.editTxtInput) as EditText
        val infoinputName = layoutName.findViewById(R.id.txtViewTxtInfo)  as TextView

        //Closeボタンの設定
        val btnClose = findViewById<Button>(R.id.btnClose)
        layoutPropertyManager.mSetLayoutProperty(btnClose,
            LayoutDisplaySize.ViewParts.MainBtnClose)
        // While online, the task is only sent to the back, so this activity, its receiver and its
        // service binding stay alive; offline, the task is finished and removed.
        btnClose.setOnClickListener{
            if(wfmng.checkOnline()) {
                this.moveTaskToBack(false);
            }else{
                this.finishAndRemoveTask();
            }
        }

        //FaceImageViewの設定
        val faceimage = findViewById<ImageView>(R.id.imgViewFace)
        layoutPropertyManager.mSetLayoutProperty(faceimage,
            LayoutDisplaySize.ViewParts.ComMainProfileView)
        // Icons 0 to 11 map to silhouette and person1 to person11, icons 100 to 111 to silhouettex
        // and person101 to person111, and any other value falls back to silhouette. For example,
        // 105 shows person105 and 50 shows silhouette.
        val iconno = wfmng.getIconNo()
        when ( iconno ){
            0 -> faceimage.setBackgroundResource(R.drawable.silhouette)
            1 -> faceimage.setBackgroundResource(R.drawable.person1)
            2 -> faceimage.setBackgroundResource(R.drawable.person2)
            3 -> faceimage.setBackgroundResource(R.drawable.person3)
            4 -> faceimage.setBackgroundResource(R.drawable.person4)
            5 -> faceimage.setBackgroundResource(R.drawable.person5)
            6 -> faceimage.setBackgroundResource(R.drawable.person6)
            7 -> faceimage.setBackgroundResource(R.drawable.person7)
            8 -> faceimage.setBackgroundResource(R.drawable.person8)
            9 -> faceimage.setBackgroundResource(R.drawable.person9)
            10 -> faceimage.setBackgroundResource(R.drawable.person10)
            11 -> faceimage.setBackgroundResource(R.drawable.person11)

            100 -> faceimage.setBackgroundResource(R.drawable.silhouettex)
            101 -> faceimage.setBackgroundResource(R.drawable.person101)
            102 -> faceimage.setBackgroundResource(R.drawable.person102)
            103 -> faceimage.setBackgroundResource(R.drawable.person103)
            104 -> faceimage.setBackgroundResource(R.drawable.person104)
            105 -> faceimage.setBackgroundResource(R.drawable.person105)
            106 -> faceimage.setBackgroundResource(R.drawable.person106)
            107 -> faceimage.setBackgroundResource(R.drawable.person107)
            108 -> faceimage.setBackgroundResource(R.drawable.person108)
            109 -> faceimage.setBackgroundResource(R.drawable.person109)
            110 -> faceimage.setBackgroundResource(R.drawable.person110)
            111 -> faceimage.setBackgroundResource(R.drawable.person111)

            else -> faceimage.setBackgroundResource(R.drawable.silhouette)
        }

        // The profile views use INVISIBLE rather than GONE, so they keep their space in the layout
        // while the top fragment covers the screen.
        if(initval != 1){
            faceimage.setVisibility(View.INVISIBLE);
        }else{
            faceimage.setVisibility(View.VISIBLE);
        }

        //対象が押せるように下線を設定する
        //Nameタイトルの設定
        val txtTitleName = findViewById<TextView>(R.id.txtViewTitleName)
        txtTitleName.setPaintFlags(txtTitleName.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        layoutPropertyManager.mSetLayoutProperty(txtTitleName,
            LayoutDisplaySize.ViewParts.ComMainProfileTitle)

        //NameTextViewの設定
        val editTextName = findViewById<TextView>(R.id.editTextName)
        layoutPropertyManager.mSetLayoutProperty(editTextName,
            LayoutDisplaySize.ViewParts.ComMainProfileTextMsg)
        // Slot 0 of getMyDeviceInfo holds the name; the message uses slot 3. The same slots are
        // written back by setMyDeviceInfo.
        editTextName.setText(wfmng.getMyDeviceInfo(0))

        if(initval != 1){
            editTextName.setVisibility(View.INVISIBLE);
        }else{
            editTextName.setVisibility(View.VISIBLE);
        }

        //onClickListenerの設定(修正ボタン)
        editTextName.setOnClickListener {
            // Copies the shown name into the popup field, puts the cursor after the last
            // character, and shows the info label only when there is text to edit.
            val str = editTextName.text
            inputName.setText(str)
            inputName.setSelection(str.length)
            inputName.requestFocus()

            if(str != "")
                infoinputName.setVisibility(View.VISIBLE);
            else
                infoinputName.setVisibility(View.INVISIBLE);
            //開始位置をトップに変更する
            NameWindow.showAtLocation(
                editTextName,
                Gravity.CENTER, 0, -60
            );
        }

        // Asks for the keyboard while the field has focus, so it opens together with the popup.
        inputName.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                NameWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        // Handles only the Enter key; any other key returns false so the EditText still processes
        // it.
        inputName.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                //Enterキー押下
                if (keyCode == KeyEvent.KEYCODE_ENTER) { //Enterキーの動作
                    // An empty entry keeps the current name. In every case the text now on
                    // editTextName is saved to slot 0. For example, an empty field with "Alpha" on
                    // screen saves "Alpha" again.
                    if(inputName.text.toString() != "")
                        editTextName.text = inputName.text.toString()
                    wfmng.setMyDeviceInfo(0,editTextName.text.toString())
                    NameWindow.dismiss()
                    // The field is cleared 600 ms after the popup closes; the next click refills
                    // it from editTextName anyway.
                    val handler = Handler()
                    handler.postDelayed({
                        inputName.setText("")
                    }, 600)

                    return true
                }
                return false
            }
        })

        inputName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Keeps the info label in step with the field: it is visible while the field holds
            // text and hidden once the field is empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(s.toString() != "")
                    infoinputName.setVisibility(View.VISIBLE);
                else
                    infoinputName.setVisibility(View.INVISIBLE);
            }
            override fun afterTextChanged(s: Editable) {
            }
        })

        //対象が押せるように下線を設定する
        //Messageタイトルの設定
        val txtTitleMsg = findViewById<TextView>(R.id.txtViewTitleMsg)
        txtTitleMsg.setPaintFlags(txtTitleMsg.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        layoutPropertyManager.mSetLayoutProperty(txtTitleMsg,
            LayoutDisplaySize.ViewParts.ComMainProfileTitle)

        //MessageTextViewの設定
        val editTextMsg = findViewById<TextView>(R.id.editTextMessage)
        layoutPropertyManager.mSetLayoutProperty(editTextMsg,
            LayoutDisplaySize.ViewParts.ComMainProfileTextMsg)
        editTextMsg.setText(wfmng.getMyDeviceInfo(3))

        if(initval != 1){
            editTextMsg.setVisibility(View.INVISIBLE);
        }else{
            editTextMsg.setVisibility(View.VISIBLE);
        }

        //onClickListenerの設定(修正ボタン)
        editTextMsg.setOnClickListener {
            // Same flow as the name editor, but for the message stored in slot 3.
            val str = editTextMsg.text
            inputmessage.setText(str)
            inputmessage.setSelection(str.length)
            inputmessage.requestFocus()

            if(str != "")
                infoinputmessage.setVisibility(View.VISIBLE);
            else
                infoinputmessage.setVisibility(View.INVISIBLE);
            //開始位置をトップに変更する
            messageWindow.showAtLocation(
                editTextMsg,
                Gravity.CENTER, 0, -60
            );
        }

        inputmessage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                messageWindow.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        inputmessage.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                //Enterキー押下
                if (keyCode == KeyEvent.KEYCODE_ENTER) { //Enterキーの動作
                    // An empty entry keeps the shown message. The popup is closed first, then the
                    // shown text is saved to slot 3.
                    if(inputmessage.text.toString() != "")
                        editTextMsg.text = inputmessage.text.toString()
                    messageWindow.dismiss()
                    wfmng.setMyDeviceInfo(3,editTextMsg.text.toString())
                    val handler = Handler()
                    handler.postDelayed({
                        inputmessage.setText("")
                    }, 600)

                    return true
                }
                return false
            }
        })

        inputmessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(s.toString() != "")
                    infoinputmessage.setVisibility(View.VISIBLE);
                else
                    infoinputmessage.setVisibility(View.INVISIBLE);
            }
            override fun afterTextChanged(s: Editable) {
            }
        })

        //FriendFaceの設定
        val btnMenu1 = layoutFriendFace.findViewById<Button>(R.id.btnFace1)
        layoutPropertyManager.mSetLayoutProperty(btnMenu1,
            LayoutDisplaySize.ViewParts.ComDetailPPBtn)

        val btnMenu2 = layoutFriendFace.findViewById<Button>(R.id.btnFace2)
        layoutPropertyManager.mSetLayoutProperty(btnMenu2,
            LayoutDisplaySize.ViewParts.ComDetailPPBtn)

        val btnMenu3 = layoutFriendFace.findViewById<Button>(R.id.btnFaceEx)
        layoutPropertyManager.mSetLayoutProperty(btnMenu3,
            LayoutDisplaySize.ViewParts.ComDetailPPBtn)

        // Twelve slots: slot k shows icon k-1 on the first page and icon k+99 on the second page.
        val buttonFace1 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace1)
        layoutPropertyManager.mSetLayoutProperty(buttonFace1,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace2 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace2)
        layoutPropertyManager.mSetLayoutProperty(buttonFace2,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace3 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace3)
        layoutPropertyManager.mSetLayoutProperty(buttonFace3,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace4 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace4)
        layoutPropertyManager.mSetLayoutProperty(buttonFace4,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace5 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace5)
        layoutPropertyManager.mSetLayoutProperty(buttonFace5,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace6 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace6)
        layoutPropertyManager.mSetLayoutProperty(buttonFace6,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace7 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace7)
        layoutPropertyManager.mSetLayoutProperty(buttonFace7,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace8 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace8)
        layoutPropertyManager.mSetLayoutProperty(buttonFace8,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace9 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace9)
        layoutPropertyManager.mSetLayoutProperty(buttonFace9,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace10 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace10)
        layoutPropertyManager.mSetLayoutProperty(buttonFace10,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace11 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace11)
        layoutPropertyManager.mSetLayoutProperty(buttonFace11,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)
        val buttonFace12 = layoutFriendFace.findViewById<ImageView>(R.id.imgViewFriendFace12)
        layoutPropertyManager.mSetLayoutProperty(buttonFace12,
            LayoutDisplaySize.ViewParts.ComDetailPPImgView)

        //onClickListenerの設定
        faceimage.setOnClickListener{
            // The page opens from the stored icon: 0 to 11 open page 0, and any other number opens
            // page 1.
            val i = wfmng.getIconNo()
            when (i) {
                0,1,2,3,4,5,6,7,8,9,10,11 -> {
                    dispflg = 0
                    btnMenu1.setBackgroundResource(R.drawable.button_select)
                    btnMenu3.setBackgroundResource(R.drawable.button_state)
                }
                else -> {
                    dispflg = 1
                    btnMenu1.setBackgroundResource(R.drawable.button_state)
                    btnMenu3.setBackgroundResource(R.drawable.button_select)
                }
            }
            // Clears every frame, then marks the slot of the stored icon. Icons n and n+100 share
            // slot n+1, so 104 marks buttonFace5.
            buttonFace1.setBackgroundResource(R.drawable.frame_face)
            buttonFace2.setBackgroundResource(R.drawable.frame_face)
            buttonFace3.setBackgroundResource(R.drawable.frame_face)
            buttonFace4.setBackgroundResource(R.drawable.frame_face)
            buttonFace5.setBackgroundResource(R.drawable.frame_face)
            buttonFace6.setBackgroundResource(R.drawable.frame_face)
            buttonFace7.setBackgroundResource(R.drawable.frame_face)
            buttonFace8.setBackgroundResource(R.drawable.frame_face)
            buttonFace9.setBackgroundResource(R.drawable.frame_face)
            buttonFace10.setBackgroundResource(R.drawable.frame_face)
            buttonFace11.setBackgroundResource(R.drawable.frame_face)
            buttonFace12.setBackgroundResource(R.drawable.frame_face)

            when (wfmng.getIconNo()) {
                0,100 -> buttonFace1.setBackgroundResource(R.drawable.frame_faceselected)
                1,101 -> buttonFace2.setBackgroundResource(R.drawable.frame_faceselected)
                2,102 -> buttonFace3.setBackgroundResource(R.drawable.frame_faceselected)
                3,103 -> buttonFace4.setBackgroundResource(R.drawable.frame_faceselected)
                4,104 -> buttonFace5.setBackgroundResource(R.drawable.frame_faceselected)
                5,105 -> buttonFace6.setBackgroundResource(R.drawable.frame_faceselected)
                6,106 -> buttonFace7.setBackgroundResource(R.drawable.frame_faceselected)
                7,107 -> buttonFace8.setBackgroundResource(R.drawable.frame_faceselected)
                8,108 -> buttonFace9.setBackgroundResource(R.drawable.frame_faceselected)
                9,109 -> buttonFace10.setBackgroundResource(R.drawable.frame_faceselected)
                10,110 -> buttonFace11.setBackgroundResource(R.drawable.frame_faceselected)
                11,111 -> buttonFace12.setBackgroundResource(R.drawable.frame_faceselected)
            }

            // The second set of pictures is drawn only when maxflg is 1 and the page is 1. When
            // maxflg is not 1, the first set is drawn on either page.
            if(maxflg == 1){
                if(dispflg == 1){
                    buttonFace1.setImageResource(R.drawable.silhouettex)
                    buttonFace2.setImageResource(R.drawable.person101)
                    buttonFace3.setImageResource(R.drawable.person102)
                    buttonFace4.setImageResource(R.drawable.person103)
                    buttonFace5.setImageResource(R.drawable.person104)
                    buttonFace6.setImageResource(R.drawable.person105)
                    buttonFace7.setImageResource(R.drawable.person106)
                    buttonFace8.setImageResource(R.drawable.person107)
                    buttonFace9.setImageResource(R.drawable.person108)
                    buttonFace10.setImageResource(R.drawable.person109)
                    buttonFace11.setImageResource(R.drawable.person110)
                    buttonFace12.setImageResource(R.drawable.person111)
                }else{
                    buttonFace1.setImageResource(R.drawable.silhouette)
                    buttonFace2.setImageResource(R.drawable.person1)
                    buttonFace3.setImageResource(R.drawable.person2)
                    buttonFace4.setImageResource(R.drawable.person3)
                    buttonFace5.setImageResource(R.drawable.person4)
                    buttonFace6.setImageResource(R.drawable.person5)
                    buttonFace7.setImageResource(R.drawable.person6)
                    buttonFace8.setImageResource(R.drawable.person7)
                    buttonFace9.setImageResource(R.drawable.person8)
                    buttonFace10.setImageResource(R.drawable.person9)
                    buttonFace11.setImageResource(R.drawable.person10)
                    buttonFace12.setImageResource(R.drawable.person11)
                }
            }else{
                buttonFace1.setImageResource(R.drawable.silhouette)
                buttonFace2.setImageResource(R.drawable.person1)
                buttonFace3.setImageResource(R.drawable.person2)
                buttonFace4.setImageResource(R.drawable.person3)
                buttonFace5.setImageResource(R.drawable.person4)
                buttonFace6.setImageResource(R.drawable.person5)
                buttonFace7.setImageResource(R.drawable.person6)
                buttonFace8.setImageResource(R.drawable.person7)
                buttonFace9.setImageResource(R.drawable.person8)
                buttonFace10.setImageResource(R.drawable.person9)
                buttonFace11.setImageResource(R.drawable.person10)
                buttonFace12.setImageResource(R.drawable.person11)
            }
            friendappWindow.showAtLocation(
                faceimage,
                Gravity.CENTER, 0, 0
            );
        }

        // On page 0 the face stores the first-set icon. On page 1 it stores the second-set icon
        // only when maxflg is 1. Every tap closes the popup, and a stored icon also updates
        // faceimage at once.
        buttonFace1.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1) {
                    faceimage.setBackgroundResource(R.drawable.silhouettex)
                    wfmng.setIconNo(100)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.silhouette)
                wfmng.setIconNo(0)
            }
            friendappWindow.dismiss()
        }
        buttonFace2.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person101)
                    wfmng.setIconNo(101)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person1)
                wfmng.setIconNo(1)
            }
            friendappWindow.dismiss()
        }
        buttonFace3.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person102)
                    wfmng.setIconNo(102)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person2)
                wfmng.setIconNo(2)
            }
            friendappWindow.dismiss()
        }
        buttonFace4.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person103)
                    wfmng.setIconNo(103)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person3)
                wfmng.setIconNo(3)
            }
            friendappWindow.dismiss()
        }
        buttonFace5.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person104)
                    wfmng.setIconNo(104)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person4)
                wfmng.setIconNo(4)
            }
            friendappWindow.dismiss()
        }
        buttonFace6.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person105)
                    wfmng.setIconNo(105)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person5)
                wfmng.setIconNo(5)
            }
            friendappWindow.dismiss()
        }
        buttonFace7.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person106)
                    wfmng.setIconNo(106)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person6)
                wfmng.setIconNo(6)
            }
            friendappWindow.dismiss()
        }
        buttonFace8.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person107)
                    wfmng.setIconNo(107)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person7)
                wfmng.setIconNo(7)
            }
            friendappWindow.dismiss()
        }
        buttonFace9.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person108)
                    wfmng.setIconNo(108)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person8)
                wfmng.setIconNo(8)
            }
            friendappWindow.dismiss()
        }
        buttonFace10.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person109)
                    wfmng.setIconNo(109)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person9)
                wfmng.setIconNo(9)
            }
            friendappWindow.dismiss()
        }
        buttonFace11.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person110)
                    wfmng.setIconNo(110)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person10)
                wfmng.setIconNo(10)
            }
            friendappWindow.dismiss()
        }
        buttonFace12.setOnClickListener{
            if(dispflg == 1){
                if(maxflg == 1){
                    faceimage.setBackgroundResource(R.drawable.person111)
                    wfmng.setIconNo(111)
                }
            }else {
                faceimage.setBackgroundResource(R.drawable.person11)
                wfmng.setIconNo(11)
            }
            friendappWindow.dismiss()
        }

        // Does nothing if page 0 is already shown. Otherwise it switches tabs, marks only icons 0
        // to 11, and draws the first set.
        btnMenu1.setOnClickListener{
            if(dispflg == 0){
            }else {
                dispflg = 0
                btnMenu1.setBackgroundResource(R.drawable.button_select)
                btnMenu3.setBackgroundResource(R.drawable.button_state)
                buttonFace1.setBackgroundResource(R.drawable.frame_face)
                buttonFace2.setBackgroundResource(R.drawable.frame_face)
                buttonFace3.setBackgroundResource(R.drawable.frame_face)
                buttonFace4.setBackgroundResource(R.drawable.frame_face)
                buttonFace5.setBackgroundResource(R.drawable.frame_face)
                buttonFace6.setBackgroundResource(R.drawable.frame_face)
                buttonFace7.setBackgroundResource(R.drawable.frame_face)
                buttonFace8.setBackgroundResource(R.drawable.frame_face)
                buttonFace9.setBackgroundResource(R.drawable.frame_face)
                buttonFace10.setBackgroundResource(R.drawable.frame_face)
                buttonFace11.setBackgroundResource(R.drawable.frame_face)
                buttonFace12.setBackgroundResource(R.drawable.frame_face)
                val i = wfmng.getIconNo()
                when (i) {
                    0 -> buttonFace1.setBackgroundResource(R.drawable.frame_faceselected)
                    1 -> buttonFace2.setBackgroundResource(R.drawable.frame_faceselected)
                    2 -> buttonFace3.setBackgroundResource(R.drawable.frame_faceselected)
                    3 -> buttonFace4.setBackgroundResource(R.drawable.frame_faceselected)
                    4 -> buttonFace5.setBackgroundResource(R.drawable.frame_faceselected)
                    5 -> buttonFace6.setBackgroundResource(R.drawable.frame_faceselected)
                    6 -> buttonFace7.setBackgroundResource(R.drawable.frame_faceselected)
                    7 -> buttonFace8.setBackgroundResource(R.drawable.frame_faceselected)
                    8 -> buttonFace9.setBackgroundResource(R.drawable.frame_faceselected)
                    9 -> buttonFace10.setBackgroundResource(R.drawable.frame_faceselected)
                    10 -> buttonFace11.setBackgroundResource(R.drawable.frame_faceselected)
                    11 -> buttonFace12.setBackgroundResource(R.drawable.frame_faceselected)
                }
                buttonFace1.setImageResource(R.drawable.silhouette)
                buttonFace2.setImageResource(R.drawable.person1)
                buttonFace3.setImageResource(R.drawable.person2)
                buttonFace4.setImageResource(R.drawable.person3)
                buttonFace5.setImageResource(R.drawable.person4)
                buttonFace6.setImageResource(R.drawable.person5)
                buttonFace7.setImageResource(R.drawable.person6)
                buttonFace8.setImageResource(R.drawable.person7)
                buttonFace9.setImageResource(R.drawable.person8)
                buttonFace10.setImageResource(R.drawable.person9)
                buttonFace11.setImageResource(R.drawable.person10)
                buttonFace12.setImageResource(R.drawable.person11)
            }
        }
        // Switches to page 1. With maxflg 1 it marks icons 100 to 111 and draws the second set.
        // Otherwise it puts the second-set pictures in the backgrounds with a lock image on top,
        // and face taps on this page then only close the popup.
        btnMenu3.setOnClickListener{
            if(dispflg == 1){
            }else {
                dispflg = 1
                btnMenu1.setBackgroundResource(R.drawable.button_state)
                btnMenu3.setBackgroundResource(R.drawable.button_select)
                if(maxflg == 1) {
                    buttonFace1.setBackgroundResource(R.drawable.frame_face)
                    buttonFace2.setBackgroundResource(R.drawable.frame_face)
                    buttonFace3.setBackgroundResource(R.drawable.frame_face)
                    buttonFace4.setBackgroundResource(R.drawable.frame_face)
                    buttonFace5.setBackgroundResource(R.drawable.frame_face)
                    buttonFace6.setBackgroundResource(R.drawable.frame_face)
                    buttonFace7.setBackgroundResource(R.drawable.frame_face)
                    buttonFace8.setBackgroundResource(R.drawable.frame_face)
                    buttonFace9.setBackgroundResource(R.drawable.frame_face)
                    buttonFace10.setBackgroundResource(R.drawable.frame_face)
                    buttonFace11.setBackgroundResource(R.drawable.frame_face)
                    buttonFace12.setBackgroundResource(R.drawable.frame_face)
                    when (wfmng.getIconNo()) {
                        100 -> buttonFace1.setBackgroundResource(R.drawable.frame_faceselected)
                        101 -> buttonFace2.setBackgroundResource(R.drawable.frame_faceselected)
                        102 -> buttonFace3.setBackgroundResource(R.drawable.frame_faceselected)
                        103 -> buttonFace4.setBackgroundResource(R.drawable.frame_faceselected)
                        104 -> buttonFace5.setBackgroundResource(R.drawable.frame_faceselected)
                        105 -> buttonFace6.setBackgroundResource(R.drawable.frame_faceselected)
                        106 -> buttonFace7.setBackgroundResource(R.drawable.frame_faceselected)
                        107 -> buttonFace8.setBackgroundResource(R.drawable.frame_faceselected)
                        108 -> buttonFace9.setBackgroundResource(R.drawable.frame_faceselected)
                        109 -> buttonFace10.setBackgroundResource(R.drawable.frame_faceselected)
                        110 -> buttonFace11.setBackgroundResource(R.drawable.frame_faceselected)
                        111 -> buttonFace12.setBackgroundResource(R.drawable.frame_faceselected)
                    }

                    buttonFace1.setImageResource(R.drawable.silhouettex)
                    buttonFace2.setImageResource(R.drawable.person101)
                    buttonFace3.setImageResource(R.drawable.person102)
                    buttonFace4.setImageResource(R.drawable.person103)
                    buttonFace5.setImageResource(R.drawable.person104)
                    buttonFace6.setImageResource(R.drawable.person105)
                    buttonFace7.setImageResource(R.drawable.person106)
                    buttonFace8.setImageResource(R.drawable.person107)
                    buttonFace9.setImageResource(R.drawable.person108)
                    buttonFace10.setImageResource(R.drawable.person109)
                    buttonFace11.setImageResource(R.drawable.person110)
                    buttonFace12.setImageResource(R.drawable.person111)
                }else{
                    buttonFace1.setBackgroundResource(R.drawable.silhouettex)
                    buttonFace2.setBackgroundResource(R.drawable.person101)
                    buttonFace3.setBackgroundResource(R.drawable.person102)
                    buttonFace4.setBackgroundResource(R.drawable.person103)
                    buttonFace5.setBackgroundResource(R.drawable.person104)
                    buttonFace6.setBackgroundResource(R.drawable.person105)
                    buttonFace7.setBackgroundResource(R.drawable.person106)
                    buttonFace8.setBackgroundResource(R.drawable.person107)
                    buttonFace9.setBackgroundResource(R.drawable.person108)
                    buttonFace10.setBackgroundResource(R.drawable.person109)
                    buttonFace11.setBackgroundResource(R.drawable.person110)
                    buttonFace12.setBackgroundResource(R.drawable.person111)
                    buttonFace1.setImageResource(R.drawable.lock)
                    buttonFace2.setImageResource(R.drawable.lock)
                    buttonFace3.setImageResource(R.drawable.lock)
                    buttonFace4.setImageResource(R.drawable.lock)
                    buttonFace5.setImageResource(R.drawable.lock)
                    buttonFace6.setImageResource(R.drawable.lock)
                    buttonFace7.setImageResource(R.drawable.lock)
                    buttonFace8.setImageResource(R.drawable.lock)
                    buttonFace9.setImageResource(R.drawable.lock)
                    buttonFace10.setImageResource(R.drawable.lock)
                    buttonFace11.setImageResource(R.drawable.lock)
                    buttonFace12.setImageResource(R.drawable.lock)
                }
            }
        }

        //FriendListLayoutの設定
        val layoutList = findViewById<LinearLayout>(R.id.layout_list)
        layoutPropertyManager.mSetLayoutProperty(layoutList,
            LayoutDisplaySize.ViewParts.MainLyFriend)
        //横位置を変更する
        constraintSet.clone(layout)
        constraintSet.connect(
            layoutList.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            layoutPropertyManager.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.MainLyFriend, LayoutDisplaySize.PosDir.Horizontal)
        )
        constraintSet.applyTo(layout)

        if(initval != 1){
            layoutList.setVisibility(View.INVISIBLE);
        }else{
            layoutList.setVisibility(View.VISIBLE);
        }

        //FriendList一覧RecyclerViewの設定
        val recyclerView1 = findViewById<RecyclerView>(R.id.recycler_flist)
        layoutPropertyManager.mSetLayoutProperty(recyclerView1,
            LayoutDisplaySize.ViewParts.MainRecyFriend)

        //アダプターに対する処理設定
        val adapter = FriendTopAdapter(context) { }
        adapter.setFriendList(friendList)
        recyclerView1.setAdapter(adapter)

        // A horizontal row of friends with a divider between items.
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView1.setLayoutManager(layoutManager)
        recyclerView1.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL))


        //Emptyメッセージの設定
        val textMessage = findViewById<TextView>(R.id.txtViewEmptyList)
        layoutPropertyManager.mSetLayoutProperty(textMessage,
            LayoutDisplaySize.ViewParts.MainRecyFriend)

        // This is checked only once: an empty list shows txtViewEmptyList in place of the
        // RecyclerView, and later broadcasts only notify the adapter.
        if(friendList.size != 0){
            recyclerView1.setVisibility(View.VISIBLE);
            textMessage.setVisibility(View.GONE)
        }else{
            recyclerView1.setVisibility(View.GONE);
            textMessage.setVisibility(View.VISIBLE)
        }

        //オフラインボタンの設定
        val btnOffline = findViewById<Button>(R.id.btnOffLine)
        layoutPropertyManager.mSetLayoutProperty(btnOffline,
            LayoutDisplaySize.ViewParts.MainBtnOffline)
        //横位置を変更する
        constraintSet.clone(layout)
        constraintSet.connect(
            btnOffline.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            layoutPropertyManager.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.MainBtnOffline, LayoutDisplaySize.PosDir.Horizontal)
        )
        constraintSet.applyTo(layout)

        if(initval != 1){
            btnOffline.setVisibility(View.INVISIBLE);
        }else{
            btnOffline.setVisibility(View.VISIBLE);
        }

        // A pending invitation blocks PortalActivity and shows the invitation toast instead.
        btnOffline.setOnClickListener{
            if(inviteflg != 0){
                //ここでトーストを設定する
                val view = InputLayoutToast.findViewById<TextView>(R.id.txtViewTextToast)
                view.setText(R.string.ts_check_invite)
                InputWindowToast.showAtLocation(
                    btnOffline,
                    Gravity.CENTER, 0, 0
                );

                // The popup stays up 1500 ms. The 300 ms ticks do nothing; only onFinish matters.
                object : CountDownTimer(1500, 300) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        InputWindowToast.dismiss()
                    }
                }.start()
            }else {
                //PortalActivityを起動
                val intentPortal = Intent(this, PortalActivity::class.java)
                startActivity(intentPortal)
            }
        }

        //オンラインボタンの設定
        val btnOnline = findViewById<Button>(R.id.btnOnLine)
        layoutPropertyManager.mSetLayoutProperty(btnOnline,
            LayoutDisplaySize.ViewParts.MainBtnOnline)
        //横位置を変更する
        constraintSet.clone(layout)
        constraintSet.connect(
            btnOnline.id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            layoutPropertyManager.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.MainBtnOnline, LayoutDisplaySize.PosDir.Horizontal)
        )
        constraintSet.applyTo(layout)
        if(initval != 1){
            btnOnline.setVisibility(View.INVISIBLE);
        }else{
            btnOnline.setVisibility(View.VISIBLE);
        }
        // Checks run in order: offline status shows the status toast first, then a pending
        // invitation shows the invitation toast, and only when neither applies does OnlineActivity
        // start.
        btnOnline.setOnClickListener{
            if(statusflg == 0){
                //ここでトーストを設定する
                val view = InputLayoutToast.findViewById<TextView>(R.id.txtViewTextToast)
                view.setText(R.string.ts_status_online)
                InputWindowToast.showAtLocation(
                    btnOffline,
                    Gravity.CENTER, 0, 0
                );

                object : CountDownTimer(1500, 300) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        InputWindowToast.dismiss()
                    }
                }.start()
            }else if(inviteflg != 0){
                //ここでトーストを設定する
                val view = InputLayoutToast.findViewById<TextView>(R.id.txtViewTextToast)
                view.setText(R.string.ts_check_invite)
                InputWindowToast.showAtLocation(
                    btnOffline,
                    Gravity.CENTER, 0, 0
                );

                object : CountDownTimer(1500, 300) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        InputWindowToast.dismiss()
                    }
                }.start()
            }else {
                //OnlineActivityを起動
                val intentPortal = Intent(this, OnlineActivity::class.java)
                startActivity(intentPortal)
            }
        }

        //広告ボタンの設定
        val imgbtnaad = findViewById(R.id.imgBtnAds) as ImageButton
        layoutPropertyManager.mSetLayoutProperty(imgbtnaad,
            LayoutDisplaySize.ViewParts.ModAdsView)

        // Opens the address held in the btn_adsview string resource with an ACTION_VIEW intent.
        imgbtnaad.setOnClickListener{
            val uriUrl = getString(R.string.btn_adsview)
            val launchBrowser = Intent(Intent.ACTION_VIEW,
                Uri.parse(uriUrl))
            startActivity(launchBrowser)
        }

        //サーバステータスの設定
        if(wfmng.checkOnline()){
            statusflg = 1
        }

        val StatusPanel = findViewById<LinearLayout>(R.id.layout_status)
        layoutPropertyManager.mSetLayoutProperty(StatusPanel,
            LayoutDisplaySize.ViewParts.MainLyStatus)

        val txtTitleStatus = findViewById<TextView>(R.id.txtViewTitleStatus)
        layoutPropertyManager.mSetLayoutProperty(txtTitleStatus,
            LayoutDisplaySize.ViewParts.MainLyStatusTitle)

        val txtStatusOn = findViewById<TextView>(R.id.txtViewStatusOn)
        layoutPropertyManager.mSetLayoutProperty(txtStatusOn,
            LayoutDisplaySize.ViewParts.MainLyStatusText)

        val txtStatusOff = findViewById<TextView>(R.id.txtViewStatusOff)
        layoutPropertyManager.mSetLayoutProperty(txtStatusOff,
            LayoutDisplaySize.ViewParts.MainLyStatusText)

        //ステータス初期化
        if(statusflg == 0){
            txtStatusOff.setBackgroundResource(R.drawable.frame_status_on)
            txtStatusOn.setBackgroundResource(R.drawable.frame_status_off)
        }else{
            txtStatusOff.setBackgroundResource(R.drawable.frame_status_off)
            txtStatusOn.setBackgroundResource(R.drawable.frame_status_on)
            wfmng.getInitMemberInf()  //チャットメンバー情報取得
            val onefile1 = Intent(context, OnlineService::class.java)
            bindService(onefile1, connection,  Context.BIND_AUTO_CREATE)  //Binder接続
        }

        // When offline, this label switches to online, loads member data and binds the service.
        // When already online, it calls getFriendInf instead.
        txtStatusOn.setOnClickListener{
            if(statusflg == 0){
                statusflg = 1
                txtStatusOff.setBackgroundResource(R.drawable.frame_status_off)
                txtStatusOn.setBackgroundResource(R.drawable.frame_status_on)
                wfmng.getInitMemberInf()  //チャットメンバー情報取得

                val onefile = Intent(this, OnlineService::class.java)
                bindService(onefile, connection,  Context.BIND_AUTO_CREATE)  //Binder接続
            }else{
                wfmng.getFriendInf()
            }
        }

        // Acts only when online: it unbinds, clears mBound, and calls setOffline(true). Tapping it
        // while offline does nothing.
        txtStatusOff.setOnClickListener{
            if(statusflg == 1){
                statusflg = 0
                txtStatusOff.setBackgroundResource(R.drawable.frame_status_on)
                txtStatusOn.setBackgroundResource(R.drawable.frame_status_off)
                unbindService(connection)
                mBound = false
                wfmng.setOffline(true)
            }
        }

        //パーミッションチェック
        if(mAllowLocation()) {
            if(initval == 1)
                btnOffline.setVisibility(View.VISIBLE);
            //ストレージ権限を確認する
            if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_DENIED) {
                //許可されていないときの処理
                //許可がない場合は許可ダイアログを出す
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_CODE_STORAGE)
            }else {
                // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions
                // skip the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(baseContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                            this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSIONS_REQUEST_NOTIFICATION
                        )
                    }
                }
            }
        }

        // Runs on the main thread for this activity only while it is registered, between the end
        // of onCreate and onDestroy. It both changes the shared flags and touches views.
        broadreciever = object : BroadcastReceiver() {
            override fun onReceive(contxt: Context?, intent: Intent?) {
                when (intent?.action) {
                    "PUSH_CHATCALL" -> {
                        inviteflg = 1
                        //通知処理を行う。
                        val nameData = intent.getStringExtra("tokenID")
                        // The part between the first and second '-' is looked up as a member name.
                        // For example, "abc-def" gives "def".
                        val nameSplit= nameData!!.split("-")
                        var NameData = nameSplit[1]
                        //ここで相手のデバイス名を取得する
                        NameData = wfmng.getMemFriendName(NameData)
                        // Creating the channel on every invitation is allowed: creating a channel
                        // whose id already exists does not reset the settings the user chose for
                        // it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //API26以上なら
                            //NotificationChannelのオブジェクトを生成して通知管理システムに登録する
                            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                            val channel = NotificationChannel(
                                CHANNEL_PUSH_ID,  //ID
                                CHANNEL_PUSH_ID,  //ユーザーが見えるようにするチャンネル名
                                NotificationManager.IMPORTANCE_DEFAULT //通知の重要度
                            )
                            channel.setShowBadge(false)                  //バッジは表示しない
                            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                            manager.createNotificationChannel(channel)   //NotificationManagerに対して、NotificationChannelオブジェクトを登録
                        }

                        val builder = NotificationCompat.Builder(baseContext, CHANNEL_PUSH_ID)
                        // Milliseconds: no delay, vibrate 1000, pause 300, vibrate 1000.
                        val vibrate = longArrayOf(0, 1000, 300, 1000)
                        builder.setVibrate(vibrate)    // バイブレーションのパターン設定

                        builder.setSmallIcon(R.drawable.status_icon)
                        builder.setContentTitle(getString(R.string.app_name))
                        builder.setContentText(NameData + " " + getString(R.string.ts_online_invite)) //どんな内容を表示するか

                        val intent2 = Intent()
                        // The full tokenID, not the split part, goes on to PUSH_JOIN, and from
                        // there to OnlineActivity unchanged. setPackage keeps it inside this app.
                        intent2.putExtra("tokenID",nameData)
                        intent2.action = "PUSH_JOIN"
                        intent2.setPackage(baseContext.packageName)
                        // Both actions use request code 0, but their intents have different
                        // actions, so they stay separate PendingIntents. FLAG_IMMUTABLE is needed
                        // because apps targeting API 31 and later must state mutability, and
                        // FLAG_ONE_SHOT lets each action fire once.
                        val pendingIntent1: PendingIntent =
                            PendingIntent.getBroadcast(baseContext, 0, intent2,
                                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        //アクションはボタンを表示する
                        builder.addAction(
                            0,
                            getString(R.string.btnJoin),
                            pendingIntent1
                        )

                        // This intent carries no extras; the PUSH_NOT_JOIN branch only resets
                        // state and does not read any.
                        val intent5 = Intent()
                        intent5.action = "PUSH_NOT_JOIN"
                        val pendingIntent2: PendingIntent =
                            PendingIntent.getBroadcast(baseContext, 0, intent5,
                                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                        //アクションはボタンを表示する
                        builder.addAction(
                            1,
                            getString(R.string.btnNotJoin),
                            pendingIntent2
                        )

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //API26以上なら
                            builder.setChannelId(CHANNEL_PUSH_ID) //どのチャンネルIDの通知かを指定(API26以上のみ)
                        }

                        //通知を表示する
                        val notificationManagerCompat = NotificationManagerCompat.from(baseContext)
                        // Using the fixed id replaces an earlier invitation notification that has
                        // not been answered.
                        notificationManagerCompat.notify(notificationID, builder.build())
                    }
                    "PUSH_NOT_JOIN" -> {
                        // Declining clears the pending flag, calls clearToken, and removes the
                        // notification.
                        inviteflg = 0
                        wfmng.clearToken()

                        val notificationManagerCompat = NotificationManagerCompat.from(
                            baseContext
                        )
                        notificationManagerCompat.cancel(notificationID)
                    }
                    "PUSH_JOIN" -> {
                        // Joining clears the pending flag, forwards the unchanged tokenID to
                        // OnlineActivity, and removes the notification.
                        inviteflg = 0
                        val nameData = intent.getStringExtra("tokenID")
                        val intentportal = Intent(baseContext,  OnlineActivity::class.java)
                        intentportal.putExtra("tokenID", nameData)

                        startActivity(intentportal)

                        val notificationManagerCompat = NotificationManagerCompat.from(
                            baseContext
                        )
                        notificationManagerCompat.cancel(notificationID)
                    }
                    "PUSH_SWITCH_OFFLINE" -> {
                        // Same steps as tapping the offline label, triggered by a broadcast; it is
                        // ignored when already offline.
                        if(statusflg == 1){
                            statusflg = 0
                            txtStatusOff.setBackgroundResource(R.drawable.frame_status_on)
                            txtStatusOn.setBackgroundResource(R.drawable.frame_status_off)
                            unbindService(connection)
                            mBound = false
                            wfmng.setOffline(true)
                        }
                    }
                    "PUSH_APP_END" -> {
                        // setOffline is given false here, while the user-driven offline paths pass
                        // true, and then the whole task is closed.
                        wfmng.setOffline(false)
                        finishAndRemoveTask();
                    }
                    "SERVER_GET_STATUS","SERVER_CHANGE_STATUS" ->{
                        // Both server status actions only redraw the adapter's current items; the
                        // friend list itself is not fetched again.
                        adapter.notifyDataSetChanged()
                    }
                    
                }
            }
        }
        // RECEIVER_NOT_EXPORTED admits only broadcasts sent from this app. The notification
        // actions still arrive because a PendingIntent is sent with the identity of the app that
        // created it.
        val deviceListIntent = IntentFilter()
        deviceListIntent.addAction("PUSH_CHATCALL")
        deviceListIntent.addAction("PUSH_SWITCH_OFFLINE")
        deviceListIntent.addAction("PUSH_JOIN")
        deviceListIntent.addAction("PUSH_NOT_JOIN")
        deviceListIntent.addAction("PUSH_APP_END")
        deviceListIntent.addAction("SERVER_GET_STATUS")
        deviceListIntent.addAction("SERVER_CHANGE_STATUS")
        ContextCompat.registerReceiver(this, broadreciever, deviceListIntent, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Undoes what onCreate and the receiver set up: it unregisters the receiver, drops any pending
     * invitation and its notification, and unbinds only when mBound shows a live binding, so
     * unbindService is not called twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadreciever)
        inviteflg = 0

        val notificationManagerCompat = NotificationManagerCompat.from(
            baseContext
        )
        notificationManagerCompat.cancel(notificationID)
        if (mBound) {
            unbindService(connection)
            mBound = false
        }
    }

    /**
     * Called through TopListener. It reveals the profile controls, shows btnOffLine only when
     * location is already granted (mCheckLocation makes no request), hides the fragment, and shows
     * the agreement panel while getAgree returns 0.
     */
    override fun finishTop() {
        val imageView = findViewById<ImageView>(R.id.imgViewFace)
        val txtMessage = findViewById<TextView>(R.id.editTextMessage)
        val txtName = findViewById<TextView>(R.id.editTextName)
        val btnOffline = findViewById<Button>(R.id.btnOffLine)
        val btnOnline = findViewById<Button>(R.id.btnOnLine)
        val layoutList = findViewById<LinearLayout>(R.id.layout_list)
        imageView.setVisibility(View.VISIBLE);
        txtMessage.setVisibility(View.VISIBLE);
        txtName.setVisibility(View.VISIBLE);
        layoutList.setVisibility(View.VISIBLE);
        if(mCheckLocation()) {
            btnOffline.setVisibility(View.VISIBLE);
        }
        btnOnline.setVisibility(View.VISIBLE);


        val fragment2 = supportFragmentManager.findFragmentById(R.id.frag_top) as TopFragment
        fragment2.requireView().setVisibility(View.GONE);

        //チェック画面の表示
        var AgreeVal = wfmng.getAgree()

        if(AgreeVal == 0){
            val layoutTService = findViewById<ConstraintLayout>(R.id.layoutCheck)
            layoutTService.setVisibility(View.VISIBLE);
            //spantextの設定
            val TextAgree = findViewById<TextView>(R.id.txtCheck)
            // LinkMovementMethod makes links in txtCheck respond to taps.
            TextAgree!!.movementMethod = LinkMovementMethod.getInstance()
            //Button Yes
            val btnYes = findViewById<Button>(R.id.btnYes)
            // Yes stores the agreement and hides the panel; No closes the whole task.
            btnYes!!.setOnClickListener { //同意を保存する
                wfmng.setAgree()
                layoutTService.setVisibility(View.GONE);
            }
            //Button No
            val btnNo = findViewById<Button>(R.id.btnNo)
            btnNo!!.setOnClickListener { //アプリを終了する
                this@MainActivity.finishAndRemoveTask();
            }
        }

        // Set last, so permission results that arrive later may reveal btnOffLine.
        initval = 1
    }

    /**
     * Continues the permission chain: a location result goes on to storage, and a storage result
     * goes on to notifications. Each step is skipped when its permission is already granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            val btnTServiceX = findViewById<Button>(R.id.btnOffLine)
            // Only the first result is checked; a denial shows the overlay_warning toast for 1800
            // ms and stops the chain.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (initval == 1)
                    btnTServiceX.setVisibility(View.VISIBLE);
                //ストレージ権限を確認する
                if (ContextCompat.checkSelfPermission(applicationContext,Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_DENIED) {
                    //許可されていないときの処理
                    //許可がない場合は許可ダイアログを出す
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        PERMISSIONS_REQUEST_CODE_STORAGE
                    )
                }else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(baseContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                PERMISSIONS_REQUEST_NOTIFICATION
                            )
                        }
                    }
                }
            } else {
                // 拒否されたときの対応
                //ここでトーストを設定する
                val view = InputLayoutToast.findViewById<TextView>(R.id.txtViewTextToast)
                view.setText(R.string.overlay_warning)
                InputWindowToast.showAtLocation(
                    btnTServiceX,
                    Gravity.CENTER, 0, 0
                );

                object : CountDownTimer(1800, 300) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        InputWindowToast.dismiss()
                    }
                }.start()
            }
        }else if (requestCode == PERMISSIONS_REQUEST_CODE_STORAGE) {
            // Reached whatever the storage answer was, so notifications are still requested after
            // a denial.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(baseContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        PERMISSIONS_REQUEST_NOTIFICATION
                    )
                }
            }
        }
    }

    //確認す必要のある権限群
    private fun mAllowLocation(): Boolean {
        val Allow = ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        if(Allow){
            return true
        }
        // 許可がない場合許可ダイアログを出す
        else {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ), PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION
            )
        }
        return false
    }

    //確認す必要のある権限群
    private fun mCheckLocation(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
    }
}
