/*
 * Runs the offline portal screen: it sizes and places the profile, device, button and fragment
 * views through LayoutDisplaySize, then drives Wi-Fi Direct through one WifiP2pManager channel.
 * Search starts peer discovery, and the DeviceActionListener callbacks switch between the list and
 * detail fragments and connect, disconnect or cancel. setIsWifiP2pEnabled, getRetryflg, resetData
 * and showMyModel are the public hooks for P2P state. The channel and the
 * WiFiDirectBroadcastReceiver registered between onResume and onPause belong together, so a
 * registered receiver is rebuilt whenever the channel is initialised again. A second receiver,
 * kept from onCreate to onDestroy, opens WifiDirectActivity on GPS_ACTIVITY_CHANGE.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

/**
 * Offline portal: this phone's profile and device, the Wi-Fi Direct peer search
 * (DeviceListFragment), the chosen peer (DeviceDetailFragment) and its Match. On connection
 * (GPS_ACTIVITY_CHANGE) the group chat opens. List opens the friend list, File the file list.
 */
class PortalActivity : AppCompatActivity(), WifiP2pManager.ChannelListener,
    DeviceListFragment.DeviceActionListener {
    /**
     * The toast layout and window are built once in onCreate and reused by every mShowToast call,
     * so only the text inside them changes between toasts.
     */
    private lateinit var InputLayoutToast: View
    lateinit var InputWindowToast: PopupWindow
    lateinit var wfmng: WifiServiceManager
    private lateinit var manager: WifiP2pManager
    /**
     * Set by manager.initialize; onChannelDisconnected replaces it, and every receiver built after
     * that uses the new one.
     */
    private lateinit var channel: WifiP2pManager.Channel
    /**
     * Registered only while resumed; null otherwise.
     */
    private var receiver: WiFiDirectBroadcastReceiver? = null
    /**
     * Filled with the four P2P actions in onCreate and reused each time a
     * WiFiDirectBroadcastReceiver is registered.
     */
    private val intentFilter = IntentFilter()
    private lateinit var broadreciever: BroadcastReceiver
    /**
     * Stays false until setIsWifiP2pEnabled reports true; the Search button checks it before any
     * discovery.
     */
    private var isWifiP2pEnabled = false
    /**
     * false while a lost channel is being initialised again, until the new channel reports the
     * P2P state; the receiver skips connection changes meanwhile.
     */
    private var retryflg = true
    /**
     * This phone's own P2P device, as the last THIS_DEVICE_CHANGED reported it.
     */
    private var myDevice: WifiP2pDevice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portal)

        //アプリの共通の変数
        wfmng = application as WifiServiceManager
        val layout = findViewById<ConstraintLayout>(R.id.constraint_portal)
        val constraintSet = ConstraintSet()
        val layoutPropertyManager = LayoutDisplaySize(this@PortalActivity)  //各コンポーネントの大きさ設定用

        //InputLayoutToastの設定
        InputLayoutToast = layoutInflater.inflate(R.layout.layout_popup_toast, null)
        InputWindowToast = PopupWindow(this@PortalActivity)
        InputWindowToast.contentView = InputLayoutToast
        InputWindowToast.width = layoutPropertyManager.mGetWidthWindowToast()
        InputWindowToast.height = layoutPropertyManager.mGetHeightWindowToast()
        InputWindowToast.setBackgroundDrawable(this@PortalActivity.getDrawable(R.drawable.frame_toast))
        // With a background drawable set, a touch outside the focusable window closes it, which
        // can happen before the timer in mShowToast does.
        InputWindowToast.isOutsideTouchable = true
        InputWindowToast.isFocusable = true

        //プロフィールの設定
        val layoutProfile = findViewById<LinearLayout>(R.id.layout_profile)
        val faceimage = findViewById<ImageView>(R.id.imgViewFace)
        layoutPropertyManager.mSetLayoutProperty(faceimage, LayoutDisplaySize.ViewParts.ComMainProfileView)
        faceimage.setBackgroundResource(faceResource(wfmng.getIconNo()))
        layoutPropertyManager.mSetLayoutProperty(findViewById(R.id.txtViewTitleName), LayoutDisplaySize.ViewParts.ComMainProfileTitle)
        val txtName = findViewById<TextView>(R.id.txtViewTextName)
        layoutPropertyManager.mSetLayoutProperty(txtName, LayoutDisplaySize.ViewParts.ComMainProfileTextMsg)
        // getMyDeviceInfo is indexed with 0 for the name and 3 for the message; indexes 1 and 2
        // fill the model and code fields below.
        txtName.text = wfmng.getMyDeviceInfo(0)
        layoutPropertyManager.mSetLayoutProperty(findViewById(R.id.txtViewTitleMsg), LayoutDisplaySize.ViewParts.ComMainProfileTitle)
        val txtMsg = findViewById<TextView>(R.id.txtViewTextMsg)
        layoutPropertyManager.mSetLayoutProperty(txtMsg, LayoutDisplaySize.ViewParts.ComMainProfileTextMsg)
        txtMsg.text = wfmng.getMyDeviceInfo(3)

        //機種(この端末のデバイス名とコード)の設定
        val layoutKisyu = findViewById<LinearLayout>(R.id.layout_kisyu)
        layoutPropertyManager.mSetLayoutProperty(findViewById(R.id.txtViewTitleKisyu), LayoutDisplaySize.ViewParts.ComMainTxtTt)
        layoutPropertyManager.mSetLayoutProperty(findViewById(R.id.txtViewTextKisyu), LayoutDisplaySize.ViewParts.ComMainTxtTx)
        layoutPropertyManager.mSetLayoutProperty(findViewById(R.id.txtViewTitleCode), LayoutDisplaySize.ViewParts.ComMainTxtTt)
        layoutPropertyManager.mSetLayoutProperty(findViewById(R.id.txtViewTextCode), LayoutDisplaySize.ViewParts.ComMainTxtTx)
        findViewById<TextView>(R.id.txtViewTextKisyu).text = wfmng.getMyDeviceInfo(1)
        // These stored values are shown first; showMyModel later replaces the model with the P2P
        // device name and sets the code from index 2 again.
        findViewById<TextView>(R.id.txtViewTextCode).text = wfmng.getMyDeviceInfo(2)

        //ボタンの設定
        val btnSearch = findViewById<Button>(R.id.btnSearch)
        val btnList = findViewById<Button>(R.id.btnList)
        val btnFile = findViewById<Button>(R.id.btnFile)
        layoutPropertyManager.mSetLayoutProperty(btnSearch, LayoutDisplaySize.ViewParts.ComMainButton)
        layoutPropertyManager.mSetLayoutProperty(btnList, LayoutDisplaySize.ViewParts.ComMainButton)
        layoutPropertyManager.mSetLayoutProperty(btnFile, LayoutDisplaySize.ViewParts.ComMainButton)

        //フラグメントの設定(一覧と詳細は同じ場所に重ね、片方だけを表示する)
        val fragList = supportFragmentManager.findFragmentById(R.id.frag_list) as DeviceListFragment
        val fragDetail = supportFragmentManager.findFragmentById(R.id.frag_detail) as DeviceDetailFragment
        layoutPropertyManager.mSetLayoutProperty(fragList.requireView(), LayoutDisplaySize.ViewParts.ComMainFragment)
        layoutPropertyManager.mSetLayoutProperty(fragDetail.requireView(), LayoutDisplaySize.ViewParts.ComMainFragment)
        // Both fragments sit in the same place, so only one may be visible at a time; the list
        // starts shown, and showDetails and showList swap the two.
        fragDetail.requireView().visibility = View.GONE

        //表示位置を変更する
        constraintSet.clone(layout)
        // Each pair ties a view's top and start edges to the parent with the offsets
        // LayoutDisplaySize gives for that part; both fragments use ComMainFragment, so they
        // overlap exactly.
        for ((vid, pno) in arrayOf(
            layoutProfile.id to LayoutDisplaySize.PosParts.ComMainLyProfile,
            layoutKisyu.id to LayoutDisplaySize.PosParts.ComMainLyKisyu,
            btnSearch.id to LayoutDisplaySize.PosParts.ComMainBtnSearch,
            btnList.id to LayoutDisplaySize.PosParts.ComMainBtnList,
            btnFile.id to LayoutDisplaySize.PosParts.ComMainBtnFile,
            R.id.frag_list to LayoutDisplaySize.PosParts.ComMainFragment,
            R.id.frag_detail to LayoutDisplaySize.PosParts.ComMainFragment)) {
            constraintSet.connect(vid, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
                layoutPropertyManager.mGetPosLayoutProperty(pno, LayoutDisplaySize.PosDir.Vertical))
            constraintSet.connect(vid, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,
                layoutPropertyManager.mGetPosLayoutProperty(pno, LayoutDisplaySize.PosDir.Horizontal))
        }
        constraintSet.applyTo(layout)

        //Wi-Fi Directの設定
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        manager = getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager
        // Passing this as the ChannelListener sends a lost channel to onChannelDisconnected.
        channel = manager.initialize(this, mainLooper, this)

        //Searchボタン: 周辺の端末を探す
        btnSearch.setOnClickListener {
            if (!isWifiP2pEnabled) {
                mShowToast(btnSearch, R.string.ts_p2p_off)
            } else {
                // showList runs first so that the peer list is visible when results arrive, even
                // if a detail view was open.
                showList()
                // The progress popup shows until the peer list arrives.
                fragList.onInitiateDiscovery()
                manager.discoverPeers(channel, object : WifiP2pManager.ActionListener {
                    override fun onSuccess() {
                        // 結果はWIFI_P2P_PEERS_CHANGED_ACTIONで届く
                    }

                    override fun onFailure(reasonCode: Int) {
                        mShowToast(btnSearch, R.string.ts_search_failed)
                    }
                })
            }
        }

        //Listボタン: フレンドリストを開く
        btnList.setOnClickListener {
            startActivity(Intent(this, FriendActivity::class.java))
        }

        //Fileボタン: ファイルリストを開く
        btnFile.setOnClickListener {
            startActivity(Intent(this, FileActivity::class.java))
        }

        //接続の通知(DeviceDetailFragmentが送る)でグループチャットを開く
        broadreciever = object : BroadcastReceiver() {
            override fun onReceive(contxt: Context?, intent: Intent?) {
                when (intent?.action) {
                    "GPS_ACTIVITY_CHANGE" -> {
                        // 送受信の状態を初期化する
                        wfmng.initialState()
                        wfmng.clearMemberList()
                        // This connection is taken; only a new search result sets the flag again,
                        // so a repeated or later connection notice does not open the chat twice.
                        wfmng.setConnectflg(false)
                        // The portal is not finished here, so it stays in the back stack under the
                        // chat.
                        val intentChat = Intent(this@PortalActivity, WifiDirectActivity::class.java)
                        startActivity(intentChat)
                    }
                }
            }
        }
        ContextCompat.registerReceiver(this, broadreciever, IntentFilter("GPS_ACTIVITY_CHANGE"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onResume() {
        super.onResume()
        // A new receiver is built on each resume from the current channel field, so a channel that
        // was replaced while the portal was paused is picked up here.
        val rcv = WiFiDirectBroadcastReceiver(manager, channel, this)
        receiver = rcv
        ContextCompat.registerReceiver(this, rcv, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        // Clearing the field tells onChannelDisconnected that no registered receiver needs
        // replacing.
        unregisterReceiver(receiver)
        receiver = null
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadreciever)
    }

    /**
     * Puts the given string into the shared toast, shows it centred over the anchor's window and
     * dismisses it 1500 ms later; the 300 ms ticks do nothing. Each call starts its own timer, so
     * a toast shown within 1500 ms of another is closed by the earlier timer.
     */
    private fun mShowToast(anchor: View, strid: Int) {
        val view = InputLayoutToast.findViewById<TextView>(R.id.txtViewTextToast)
        view.setText(strid)
        InputWindowToast.showAtLocation(anchor, Gravity.CENTER, 0, 0)
        object : CountDownTimer(1500, 300) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                InputWindowToast.dismiss()
            }
        }.start()
    }

    /**
     * Only true resets retryflg; false records the state and leaves a pending retry as it is.
     */
    fun setIsWifiP2pEnabled(isWifiP2pEnabled: Boolean) {
        this.isWifiP2pEnabled = isWifiP2pEnabled
        // The state arriving on the (new) receiver ends a channel retry.
        if (isWifiP2pEnabled) {
            retryflg = true
        }
    }

    fun getRetryflg(): Boolean {
        return retryflg
    }

    /**
     * Clears the peers and puts the detail views back to blank.
     */
    fun resetData() {
        // The lookups use safe calls, so a fragment that is not found is skipped instead of
        // causing a throw.
        val fragmentList = supportFragmentManager.findFragmentById(R.id.frag_list) as DeviceListFragment?
        val fragmentDetails = supportFragmentManager.findFragmentById(R.id.frag_detail) as DeviceDetailFragment?
        fragmentList?.clearPeers()
        fragmentDetails?.resetViews()
    }

    /**
     * Worked case: with retryflg true, a lost channel sets the flag to false, clears the peers and
     * details, and makes a new channel. If the new channel then reports P2P enabled,
     * setIsWifiP2pEnabled sets the flag back to true and a later loss retries again. If the
     * channel is lost before that, only the ts_channel_lost toast shows.
     */
    override fun onChannelDisconnected() {
        // チャネルを一度だけ取り直す
        if (retryflg) {
            retryflg = false
            resetData()
            channel = manager.initialize(this, mainLooper, this)
            // The receiver holds the channel, so a registered one is replaced by one on the new channel.
            if (receiver != null) {
                unregisterReceiver(receiver)
                val rcv = WiFiDirectBroadcastReceiver(manager, channel, this)
                receiver = rcv
                ContextCompat.registerReceiver(this, rcv, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        } else {
            mShowToast(findViewById(R.id.btnSearch), R.string.ts_channel_lost)
        }
    }

    override fun showDetails(device: WifiP2pDevice?) {
        // DeviceDetailFragment's Match reads the device from here.
        wfmng.setwfdevice(device)
        // The device is stored for Match before the list is hidden and the detail fragment is
        // filled.
        supportFragmentManager.findFragmentById(R.id.frag_list)!!.requireView().visibility = View.GONE
        (supportFragmentManager.findFragmentById(R.id.frag_detail) as DeviceDetailFragment).showDetails(device!!)
    }

    override fun showList() {
        supportFragmentManager.findFragmentById(R.id.frag_detail)!!.requireView().visibility = View.GONE
        supportFragmentManager.findFragmentById(R.id.frag_list)!!.requireView().visibility = View.VISIBLE
    }

    /**
     * Kept for cancelDisconnect, which chooses between disconnect and cancelConnect from this
     * device's status.
     */
    override fun showMyModel(device: WifiP2pDevice?) {
        myDevice = device
        // A null device gives null, which the TextView shows as empty text.
        findViewById<TextView>(R.id.txtViewTextKisyu).text = device?.deviceName
        findViewById<TextView>(R.id.txtViewTextCode).text = wfmng.getMyDeviceInfo(2)
    }

    override fun connect(config: WifiP2pConfig?) {
        // onSuccess only means the request was accepted; on failure the ts_connect_failed toast
        // shows over the Search button.
        manager.connect(channel, config, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                // 接続はWIFI_P2P_CONNECTION_CHANGED_ACTIONで届く
            }

            override fun onFailure(reason: Int) {
                mShowToast(findViewById(R.id.btnSearch), R.string.ts_connect_failed)
            }
        })
    }

    override fun disconnect() {
        // The detail views are reset before removeGroup runs; the list shows again only when the
        // removal succeeds, and a failure is ignored.
        val fragment = supportFragmentManager.findFragmentById(R.id.frag_detail) as DeviceDetailFragment
        fragment.resetViews()
        manager.removeGroup(channel, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                showList()
            }

            override fun onFailure(reasonCode: Int) {
            }
        })
    }

    override fun cancelDisconnect() {
        // 接続済み(または自端末が不明)なら切断し、接続待ちなら接続要求を取り消す
        val device = myDevice
        // Worked cases: no recorded device, or status CONNECTED, leads to disconnect; AVAILABLE or
        // INVITED cancels the pending request with no listener; any other status, such as FAILED
        // or UNAVAILABLE, does nothing.
        if (device == null || device.status == WifiP2pDevice.CONNECTED) {
            disconnect()
        } else if (device.status == WifiP2pDevice.AVAILABLE || device.status == WifiP2pDevice.INVITED) {
            manager.cancelConnect(channel, null)
        }
    }
}
