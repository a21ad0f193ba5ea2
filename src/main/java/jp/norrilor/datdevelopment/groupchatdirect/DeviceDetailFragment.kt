/*
 * Shows one Wi-Fi Direct peer's icon, name and code, and lets the user start a push-button
 * connection to it or go back to the list. onCreateView inflates the layout, sizes the text views,
 * builds a progress popup anchored on the content view, and wires both buttons to the hosting
 * activity as a DeviceActionListener. The peer to connect to comes from the application-wide
 * WifiServiceManager, which also supplies names, icon numbers and codes keyed by device address.
 * When connection info arrives, the popup closes and, only if the manager's connect flag is set,
 * the info is stored and a package-scoped broadcast is sent.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Intent
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.norrilor.datdevelopment.groupchatdirect.DeviceListFragment.DeviceActionListener

/**
 * onConnectionInfoAvailable touches the lateinit popup, so it must not run before onCreateView has
 * built it.
 */
class DeviceDetailFragment : Fragment(), WifiP2pManager.ConnectionInfoListener {

    /**
     * showDetails and resetViews dereference this with !!, so they may only be called after
     * onCreateView has set it.
     */
    private var mContentView: View? = null
    /**
     * Shows progress text while a connection is pending and is closed by
     * onConnectionInfoAvailable.
     */
    private lateinit var InputWindowProgress: PopupWindow
    private lateinit var InputLayoutProgress: View
    /**
     * Application object used as shared state: it holds the selected device, friend data and the
     * connect flag.
     */
    private var wfmng: WifiServiceManager? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null parent, the layout_ attributes of the layout's root are not applied against
        // the container.
        mContentView = inflater.inflate(R.layout.device_detail, null)
        wfmng = requireActivity().application as WifiServiceManager
        val mContext = requireActivity().baseContext
        val mSetLayout = LayoutDisplaySize(mContext)
        val sDeviceName: TextView = mContentView!!.findViewById(R.id.device_name)
        mSetLayout.mSetLayoutProperty(sDeviceName, LayoutDisplaySize.ViewParts.ComMainLstText)
        val sDeviceDetails: TextView = mContentView!!.findViewById(R.id.device_details)
        mSetLayout.mSetLayoutProperty(sDeviceDetails, LayoutDisplaySize.ViewParts.ComMainLstText)
        InputLayoutProgress = inflater.inflate(R.layout.layout_popup_progress,null)
        // The view passed to the constructor is replaced as content on the next line, and the size
        // comes from LayoutDisplaySize.
        InputWindowProgress = PopupWindow(mContentView)
        InputWindowProgress.contentView = InputLayoutProgress
        InputWindowProgress.width = mSetLayout.mGetWidthWindowProgress()
        InputWindowProgress.height = mSetLayout.mGetHeightWindowProgress()
        val sProgress = InputLayoutProgress.findViewById<TextView>(R.id.txtViewTextProgress)
        // A focusable popup takes key events, so Back dismisses it, as the shown text asks;
        // outside touches also dismiss it.
        InputWindowProgress.isOutsideTouchable = true
        InputWindowProgress.isFocusable = true
        mContentView!!.findViewById<View>(R.id.btnMatch)
            .setOnClickListener {

                // The device selected earlier in the manager; if none is set, the !! on it throws.
                val device = wfmng!!.getwfdevice()
                val config = WifiP2pConfig()
                config.deviceAddress = device!!.deviceAddress
                // PBC means push-button WPS setup, so no PIN is exchanged.
                config.wps.setup = WpsInfo.PBC
                // showAtLocation does nothing while the popup is already showing, so dismissing
                // first lets a repeated tap show it again.
                InputWindowProgress.dismiss()
                sProgress.text = getString(R.string.txt_press_back)
                InputWindowProgress.showAtLocation(
                  mContentView,
                  Gravity.CENTER,
                  0,
                  0
                )
                (activity as DeviceActionListener).connect(config)
            }
        mContentView!!.findViewById<View>(R.id.btnBack)
            .setOnClickListener {
                (activity as DeviceActionListener).showList()
            }
        return mContentView
    }

    override fun onConnectionInfoAvailable(info: WifiP2pInfo) {
        // The popup closes on every callback, even when the flag below is off and nothing else
        // happens.
        InputWindowProgress.dismiss()
        if (wfmng!!.getConnectflg()) {
            wfmng!!.setwfinfo(info)
            val intent = Intent()
            intent.action = "GPS_ACTIVITY_CHANGE"
            // setPackage restricts delivery of this broadcast to receivers in this app.
            intent.setPackage(requireContext().packageName)
            requireActivity().sendBroadcast(intent)
        }
    }

    fun showDetails(device: WifiP2pDevice) {
        requireView().visibility = View.VISIBLE
        val mContext = requireActivity().baseContext
        val mSetLayout = LayoutDisplaySize(mContext)
        val iView: ImageView = mContentView!!.findViewById(R.id.imgViewIcon)
        val iMac = device.deviceAddress
        // Numbers 0 to 11 and 100 to 111 each map to their own drawable; any other value, for
        // example 12 or -1, falls back to the silhouette.
        val mIcn = wfmng!!.getFriendIconNo(iMac)
        mSetLayout.mSetLayoutProperty(iView, LayoutDisplaySize.ViewParts.ComMainLstIcon)
        when (mIcn) {
            0 -> iView.setBackgroundResource(R.drawable.silhouette)
            1 -> iView.setBackgroundResource(R.drawable.person1)
            2 -> iView.setBackgroundResource(R.drawable.person2)
            3 -> iView.setBackgroundResource(R.drawable.person3)
            4 -> iView.setBackgroundResource(R.drawable.person4)
            5 -> iView.setBackgroundResource(R.drawable.person5)
            6 -> iView.setBackgroundResource(R.drawable.person6)
            7 -> iView.setBackgroundResource(R.drawable.person7)
            8 -> iView.setBackgroundResource(R.drawable.person8)
            9 -> iView.setBackgroundResource(R.drawable.person9)
            10 -> iView.setBackgroundResource(R.drawable.person10)
            11 -> iView.setBackgroundResource(R.drawable.person11)
            100 -> iView.setBackgroundResource(R.drawable.silhouettex)
            101 -> iView.setBackgroundResource(R.drawable.person101)
            102 -> iView.setBackgroundResource(R.drawable.person102)
            103 -> iView.setBackgroundResource(R.drawable.person103)
            104 -> iView.setBackgroundResource(R.drawable.person104)
            105 -> iView.setBackgroundResource(R.drawable.person105)
            106 -> iView.setBackgroundResource(R.drawable.person106)
            107 -> iView.setBackgroundResource(R.drawable.person107)
            108 -> iView.setBackgroundResource(R.drawable.person108)
            109 -> iView.setBackgroundResource(R.drawable.person109)
            110 -> iView.setBackgroundResource(R.drawable.person110)
            111 -> iView.setBackgroundResource(R.drawable.person111)
            else -> iView.setBackgroundResource(R.drawable.silhouette)
        }
        val sDeviceName: TextView = mContentView!!.findViewById(R.id.device_name)
        mSetLayout.mSetLayoutProperty(sDeviceName, LayoutDisplaySize.ViewParts.ComMainLstText)
        val mMac = device.deviceAddress
        val mString = wfmng!!.getFriendName(mMac)
        // An empty stored name falls back to the name the device advertises, so "" shows
        // device.deviceName.
        if (mString != "") {
            sDeviceName.text = mString
        } else {
            sDeviceName.text = device.deviceName
        }
        val sDeviceDetails: TextView = mContentView!!.findViewById(R.id.device_details)
        mSetLayout.mSetLayoutProperty(sDeviceDetails, LayoutDisplaySize.ViewParts.ComMainLstText)
        val gMac = device.deviceAddress
        val gCode = wfmng!!.getUniqueCode(gMac)
        sDeviceDetails.text = gCode
    }

    /**
     * Restores the placeholder icon and blanks both texts; visibility is left as showDetails set
     * it.
     */
    fun resetViews() {
        val iView: ImageView = mContentView!!.findViewById(R.id.imgViewIcon)
        iView.setBackgroundResource(R.drawable.silhouette)
        val sDeviceName: TextView = mContentView!!.findViewById(R.id.device_name)
        sDeviceName.setText(R.string.empty)
        val sDeviceDetails: TextView = mContentView!!.findViewById(R.id.device_details)
        sDeviceDetails.setText(R.string.empty)
    }

}
