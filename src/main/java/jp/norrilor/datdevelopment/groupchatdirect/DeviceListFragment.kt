/*
 * Shows nearby Wi-Fi Direct peers in a list, with a progress popup while discovery runs. The host
 * activity must implement DeviceActionListener and the application must be a WifiServiceManager,
 * because both are cast directly. onCreateView builds the view and popup. onActivityCreated binds
 * the adapter to the shared peers list, onInitiateDiscovery opens the popup, and onPeersAvailable
 * closes it, refills the list and redraws the rows. Each row's color, icon, name and short code
 * come from WifiServiceManager lookups keyed by the peer's device address.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Context
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pManager
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.ListFragment

class DeviceListFragment : ListFragment(), WifiP2pManager.PeerListListener {
    /**
     * The adapter holds this same list object. Change it in place and then call
     * notifyDataSetChanged; replacing the list would leave the adapter showing the old one.
     */
    private val peers: MutableList<WifiP2pDevice> = arrayListOf()
    var mContentView: View? = null
    var wfmng: WifiServiceManager? = null
    /**
     * Both popup fields are assigned in onCreateView. onPeersAvailable and onInitiateDiscovery
     * throw if they run before that.
     */
    private lateinit var InputWindowProgress: PopupWindow
    private lateinit var InputLayoutProgress: View

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // ArrayAdapter keeps the passed list rather than copying it, so later edits to peers show
        // up on the next notify.
        this.listAdapter = WiFiPeerListAdapter(requireActivity(), requireActivity().baseContext, R.layout.row_devices, peers)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.mContentView = inflater.inflate(R.layout.device_list, null)
        this.wfmng = (requireActivity().application as WifiServiceManager)

        val mLayout = LayoutDisplaySize(requireActivity().baseContext)

        run {
            this.InputLayoutProgress = inflater.inflate(R.layout.layout_popup_progress, null)
            // The popup is anchored to the fragment's root view, and layout_popup_progress becomes
            // its content. LayoutDisplaySize supplies the size.
            this.InputWindowProgress = PopupWindow(this.mContentView)
            InputWindowProgress.contentView = InputLayoutProgress
            InputWindowProgress.width = mLayout.mGetWidthWindowProgress()
            InputWindowProgress.height = mLayout.mGetHeightWindowProgress()
            InputWindowProgress.isOutsideTouchable = true
            // Focusable lets the popup take key input, so back can dismiss it, as the message set
            // in onInitiateDiscovery tells the user.
            InputWindowProgress.isFocusable = true
        }

        return this.mContentView
    }


    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // The item comes from the peers list at the clicked position.
        val device = this.listAdapter!!.getItem(position) as WifiP2pDevice
        (activity as DeviceActionListener).showDetails(device)
    }

    fun updateThisDevice(device: WifiP2pDevice?) {
        (activity as DeviceActionListener).showMyModel(device)
        // Pushes the local device to the host for display first, then stores it in the shared
        // manager.
        wfmng!!.setmydevice(device)
    }

    override fun onPeersAvailable(peerList: WifiP2pDeviceList) {
        // Closes the discovery popup whenever a result arrives, even an empty one.
        InputWindowProgress.dismiss()

        this.peers.clear()
        this.peers.addAll(peerList.deviceList)
        val tv = mContentView!!.findViewById<TextView>(R.id.list_label)
        // The label shows the raw count, for example "(3)" for three peers.
        tv.text = getString(R.string.label_peers) + "(" + peerList.deviceList.size + ")"
        (this.listAdapter as WiFiPeerListAdapter).notifyDataSetChanged()
        // An empty list returns early and leaves the connect flag unchanged. Only a non-empty list
        // sets it to true.
        if (this.peers.size == 0) {
            return
        }
        wfmng!!.setConnectflg(true)
    }

    fun clearPeers() {
        peers.clear()
        (this.listAdapter as WiFiPeerListAdapter).notifyDataSetChanged()
    }

    fun initPeers() {
        // Unlike clearPeers, this does not notify the adapter, so visible rows stay until the next
        // notify.
        peers.clear()
    }

    /**
     * Callbacks the host activity provides. This fragment calls showDetails and showMyModel.
     */
    interface DeviceActionListener {
        fun showDetails(device: WifiP2pDevice?)
        fun showMyModel(device: WifiP2pDevice?)
        fun connect(config: WifiP2pConfig?)
        fun disconnect()
        fun cancelDisconnect()
        fun showList()
    }

    fun onInitiateDiscovery() {
        // showAtLocation does nothing on a popup that is already showing. Dismissing first makes
        // each discovery call reopen it with the new text.
        this.InputWindowProgress.dismiss()

        (this.InputLayoutProgress.findViewById<TextView>(R.id.txtViewTextProgress)).text = (
                getString(R.string.txt_find_message) + "\n" +
                        getString(R.string.txt_press_back))

        this.InputWindowProgress.showAtLocation(this.mContentView, Gravity.CENTER, 0, 0)
    }

    private class WiFiPeerListAdapter(activity: FragmentActivity, context: Context, textViewResourceId: Int,
                                      objects: List<WifiP2pDevice>) : ArrayAdapter<WifiP2pDevice>(context, textViewResourceId, objects) {
        /**
         * Same list object as the fragment's peers, so positions match the fragment's list.
         */
        val items: List<WifiP2pDevice> = objects
        var mLayout : LayoutDisplaySize
        val wfmng: WifiServiceManager?

        init {
            mLayout = LayoutDisplaySize(context)
            wfmng = activity.application as WifiServiceManager
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView

            // A recycled row is reused as it is. Only a missing row is inflated, without a parent.
            if (convertView == null) {
                val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = vi.inflate(R.layout.row_devices, null)
            }
            val device = items[position]

            val layoutDevice = convertView!!.findViewById<LinearLayout>(R.id.layout_device)
            if (layoutDevice != null) {
                // The friend count picks a background band. For example, 35 falls in 30..49 and
                // gives yellow. Values of 100 and above, and any negative value, reach the final
                // red branch.
                val ftime = wfmng!!.getFriendTime(device.deviceAddress)

                if (ftime == 0) {
                    layoutDevice.setBackgroundResource(R.color.colorWhite)
                } else if (ftime == 1) {
                    layoutDevice.setBackgroundResource(R.color.colorListPurple)
                } else if ((2 <= ftime) && (ftime < 10)) {
                    layoutDevice.setBackgroundResource(R.color.colorListBlue)
                } else if ((10 <= ftime) && (ftime < 30)) {
                    layoutDevice.setBackgroundResource(R.color.colorListGreen)
                } else if ((30 <= ftime) && (ftime < 50)) {
                    layoutDevice.setBackgroundResource(R.color.colorListYellow)
                } else if ((50 <= ftime) && (ftime < 100)) {
                    layoutDevice.setBackgroundResource(R.color.colorListOrange)
                } else {
                    layoutDevice.setBackgroundResource(R.color.colorListRed)
                }
            }

            val iconview = convertView.findViewById<View>(R.id.icon)
            if (iconview != null) {
                mLayout.mSetLayoutProperty(iconview, LayoutDisplaySize.ViewParts.ComMainLstIcon)

                val iconNo  = wfmng!!.getFriendIconNo(device.deviceAddress)
                // 0 and every unmatched number both give silhouette. 100 uses the separate
                // silhouettex drawable.
                when (iconNo) {
                    0 //アンノウン
                    -> iconview.setBackgroundResource(R.drawable.silhouette)
                    1 -> iconview.setBackgroundResource(R.drawable.person1)
                    2 -> iconview.setBackgroundResource(R.drawable.person2)
                    3 -> iconview.setBackgroundResource(R.drawable.person3)
                    4 -> iconview.setBackgroundResource(R.drawable.person4)
                    5 -> iconview.setBackgroundResource(R.drawable.person5)
                    6 -> iconview.setBackgroundResource(R.drawable.person6)
                    7 -> iconview.setBackgroundResource(R.drawable.person7)
                    8 -> iconview.setBackgroundResource(R.drawable.person8)
                    9 -> iconview.setBackgroundResource(R.drawable.person9)
                    10 -> iconview.setBackgroundResource(R.drawable.person10)
                    11 -> iconview.setBackgroundResource(R.drawable.person11)
                    100 -> iconview.setBackgroundResource(R.drawable.silhouettex)
                    101 -> iconview.setBackgroundResource(R.drawable.person101)
                    102 -> iconview.setBackgroundResource(R.drawable.person102)
                    103 -> iconview.setBackgroundResource(R.drawable.person103)
                    104 -> iconview.setBackgroundResource(R.drawable.person104)
                    105 -> iconview.setBackgroundResource(R.drawable.person105)
                    106 -> iconview.setBackgroundResource(R.drawable.person106)
                    107 -> iconview.setBackgroundResource(R.drawable.person107)
                    108 -> iconview.setBackgroundResource(R.drawable.person108)
                    109 -> iconview.setBackgroundResource(R.drawable.person109)
                    110 -> iconview.setBackgroundResource(R.drawable.person110)
                    111 -> iconview.setBackgroundResource(R.drawable.person111)
                    else -> iconview.setBackgroundResource(R.drawable.silhouette)
                }
            }

            val txt1 = convertView.findViewById<TextView>(R.id.device_name)
            mLayout.mSetLayoutProperty(txt1, LayoutDisplaySize.ViewParts.ComMainLstText)
            val strval = wfmng!!.getFriendName(device.deviceAddress)
            // A stored friend name takes priority. An empty result falls back to the peer's own
            // device name.
            if (strval != "") {
                txt1.text = strval
            } else {
                txt1.text = device.deviceName
            }

            val txt2 = convertView.findViewById<TextView>(R.id.device_details)
            mLayout.mSetLayoutProperty(txt2, LayoutDisplaySize.ViewParts.ComMainLstText)
            // The second text line shows the short code built from the MAC-style address.
            txt2.text =  getUniqueCode(device.deviceAddress)

            return convertView
        }

        /**
         * Splits the address on ':' and parses each part as hex. Each part's value modulo 30 picks
         * one table entry, followed by a space, and the sum of all parts modulo 30 picks a final
         * entry. For example, "0a:1f" gives 10 and index 10, then 31 and index 1, then the sum 41
         * and index 11. A part that is not hex throws NumberFormatException.
         */
        fun getUniqueCode(stradrs : String) : String {
            var calcval = 0
            var retstr = ""
            val coderndm = arrayOf(
                    "A", "9", "Z", "B", "8", "Y", "C", "2", "X", "D",
                    "3", "W", "E", "4", "T", "F", "4", "R", "G", "6",
                    "Q", "H", "7", "P", "K", "8", "N", "L", "9", "M"
            )
            val addrs = stradrs.split(":")
            // An input with no ':' skips the loop, so calcval stays 0 and only the entry at index
            // 0 is returned.
            if (addrs.size > 1) {
                for (str in addrs) {
                    val aa = Integer.parseInt(str, 16)
                    calcval += aa
                    retstr = retstr + coderndm[aa % 30]
                    retstr += " "
                }
            }
            // The entry chosen by the sum is appended after the per-part entries, with no trailing
            // space.
            retstr = retstr + coderndm[calcval % 30]
            return retstr
        }
    }
}
