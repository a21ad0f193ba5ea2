/*
 * Routes Wi-Fi P2P system broadcasts to PortalActivity and to the fragments it holds. Each call
 * looks at the intent action and handles one of four cases: P2P on/off, changed peers, changed
 * connection and a changed local device. Peer and connection queries go through WifiP2pManager on
 * the given channel. Their results are delivered to the fragments found at frag_list and
 * frag_detail, so those fragments must be attached and of the cast types.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pManager.Channel
import android.net.wifi.p2p.WifiP2pManager.PeerListListener

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

/**
 * A BroadcastReceiver that notifies of important Wi-Fi p2p events.
 */
internal class WiFiDirectBroadcastReceiver(
    private val manager: WifiP2pManager?,
    private val channel: Channel,
    private val activity: PortalActivity
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val fragmentManager: FragmentManager = activity.supportFragmentManager
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION == action) {
            // 通知リソースを取得
            val state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                // 有効
                activity.setIsWifiP2pEnabled(true)
            } else {
                // 無効
                activity.setIsWifiP2pEnabled(false)
                // Clears activity data when P2P is off, so stale peers or connection details are
                // not kept.
                activity.resetData()
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION == action) {
            // 位置情報取得許可を得られているかチェック
            val permissionCheckFineLocation = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            val permissionCheckCoarseLocation = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            // Peers are requested only when both fine and coarse location are granted; otherwise
            // the broadcast is ignored.
            if (permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED
                && permissionCheckCoarseLocation == PackageManager.PERMISSION_GRANTED
            ) {
                // The list fragment receives the result as the PeerListListener; a null manager
                // skips the request.
                manager?.requestPeers(
                    channel, fragmentManager.findFragmentById(R.id.frag_list) as PeerListListener
                )
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION == action) {
            if (manager == null) {
                return
            }
            // When getRetryflg returns false, the broadcast is dropped, so connection changes
            // during that time do not reset data or query connection info.
            if(!activity.getRetryflg()){
                // Retry処理中の場合は処理抜け
                return
            }
            // 接続状態を取得
            val networkInfo: NetworkInfo? =
                intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO)
            // Assumes the broadcast carries EXTRA_NETWORK_INFO; the !! throws if it is absent.
            if (networkInfo!!.isConnected) {
                // 接続された
                val fragment: DeviceDetailFragment =
                    fragmentManager.findFragmentById(R.id.frag_detail) as DeviceDetailFragment
                // The connection details arrive asynchronously at the detail fragment, which acts
                // as the ConnectionInfoListener.
                manager.requestConnectionInfo(channel, fragment)
            } else {
                activity.resetData()
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION == action) {
            // デバイス情報変化
            val fragment: DeviceListFragment =
                fragmentManager.findFragmentById(R.id.frag_list) as DeviceListFragment
            val device: WifiP2pDevice? =
                intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)
            // Passes the local device's new details to the list fragment; the extra must be
            // present, or the !! throws.
            fragment.updateThisDevice(device!!)
        }
    }
}
