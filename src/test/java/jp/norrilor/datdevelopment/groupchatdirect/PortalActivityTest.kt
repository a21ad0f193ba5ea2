/*
 * Robolectric tests for the offline Wi-Fi Direct portal and the stored friend list. P2pHost stands
 * in for the system's peer-to-peer service: it counts discoveries, returns the preset peers and
 * records the address a connect asks for. Tests drive the portal by sending the same broadcasts
 * the system sends, then idle the main looper so the receivers run. P2pHost keeps its state in a
 * companion object for the whole process; @Before resets discoveries and connectedTo but not
 * peers, and it also seeds two friends and reloads them into the app.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiP2pManager
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress

/**
 * Robolectric's WifiP2pManager host, plus the two calls its shadow leaves to the (absent) system
 * service: discoverPeers answers at once, and requestPeers hands `peers` to the listener as the
 * system would. connect also notes the address asked for.
 */
@Implements(WifiP2pManager::class)
class P2pHost : ShadowWifiP2pManager() {
    @Implementation
    protected fun discoverPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) {
        // Counts the call and reports success at once, with no real scan.
        discoveries++
        l?.onSuccess()
    }

    @Implementation
    protected fun requestPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.PeerListListener) {
        // The device list constructor takes an ArrayList, so the preset peers are copied into one.
        l.onPeersAvailable(WifiP2pDeviceList(ArrayList(peers)))
    }

    @Implementation
    override fun connect(c: WifiP2pManager.Channel, config: WifiP2pConfig, l: WifiP2pManager.ActionListener?) {
        // Records the requested address, then leaves the connect itself to the base shadow.
        connectedTo = config.deviceAddress
        super.connect(c, config, l)
    }

    companion object {
        var discoveries = 0
        var peers = listOf<WifiP2pDevice>()
        var connectedTo: String? = null
    }
}

/** The offline portal (PortalActivity) and the friend list (FriendActivity). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [P2pHost::class])
class PortalActivityTest {
    private val app = RuntimeEnvironment.getApplication() as WifiServiceManager
    private val prefs = app.getSharedPreferences("GROUPCHATDIRECT_SET", Context.MODE_PRIVATE)
    private val friendA = "aa:bb:cc:dd:ee:01"

    @Before
    fun storeTwoFriends() {
        P2pHost.discoveries = 0
        P2pHost.connectedTo = null
        // Friend keys are 1-based: slot i + 1 holds Hanako, then Taro, each with icon i + 1 and
        // unlocked.
        val editor = prefs.edit().putInt("friend_num", 2)
        listOf(friendA to "Hanako", "aa:bb:cc:dd:ee:02" to "Taro").forEachIndexed { i, (adrs, name) ->
            editor.putString("friend_adrs${i + 1}", adrs).putInt("friend_iconno${i + 1}", i + 1)
                .putString("friend_name${i + 1}", name).putString("friend_msg${i + 1}", "hi")
                .putInt("friend_time${i + 1}", 3).putInt("friend_lock${i + 1}", 0).putInt("friend_id${i + 1}", 0)
        }
        editor.commit()
        // Reloads the app's in-memory friend list from the preferences just written.
        app.getInitAll()
    }

    /** A broadcast as the system sends it. */
    private fun host(action: String, extras: Intent.() -> Unit = {}) {
        // Sent to the application so that receivers registered by the portal get it; the idle runs
        // them before the test asserts.
        app.sendBroadcast(Intent(action).apply(extras))
        ShadowLooper.idleMainLooper()
    }

    private fun device(adrs: String, name: String) = WifiP2pDevice().apply { deviceAddress = adrs; deviceName = name }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Takes the next queued started activity; the !! fails when nothing was started.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity.component!!.className

    private fun portal() = Robolectric.buildActivity(PortalActivity::class.java).setup().get()

    @Test
    fun offlineButtonOpensThePortalWithThisPhonesProfileAndDevice() {
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("topscreen", 1)).setup().get()
        main.findViewById<Button>(R.id.btnOffLine).performClick()
        assertEquals(PortalActivity::class.java.name, nextStarted())

        val portal = portal().window.decorView
        assertEquals(app.getMyDeviceInfo(0), portal.text(R.id.txtViewTextName))
        host(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION) {
            putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("02:00:00:00:00:00", "MyPhone"))
        }
        assertEquals("MyPhone", portal.text(R.id.txtViewTextKisyu))
        // The code field shows the app's own device info item 2.
        assertEquals(app.getMyDeviceInfo(2), portal.text(R.id.txtViewTextCode))
    }

    @Test
    fun searchListsPeersAndMatchConnectsAndTheConnectionOpensTheChat() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val portal = portal()
        val search = portal.findViewById<Button>(R.id.btnSearch)
        search.performClick()
        // Until a state broadcast reports P2P enabled, Search shows the off toast and does not
        // discover.
        assertEquals(0, P2pHost.discoveries)
        assertEquals(app.getString(R.string.ts_p2p_off), shadowOf(app).latestPopupWindow.contentView.text(R.id.txtViewTextToast))

        host(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION) {
            putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED)
        }
        search.performClick()
        assertEquals(1, P2pHost.discoveries)
        val progress = shadowOf(app).latestPopupWindow
        assertTrue(progress.isShowing)
        assertEquals(app.getString(R.string.txt_find_message) + "\n" + app.getString(R.string.txt_press_back),
            progress.contentView.text(R.id.txtViewTextProgress))

        val stranger = "aa:bb:cc:dd:ee:09"
        P2pHost.peers = listOf(device(friendA, "Pixel"), device(stranger, "Galaxy"))
        host(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        // The peers broadcast makes the portal request the peers and close the progress popup.
        assertFalse(progress.isShowing)
        val listFragment = portal.supportFragmentManager.findFragmentById(R.id.frag_list) as DeviceListFragment
        val list = listFragment.listView
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        val names = rows.map { it.text(R.id.device_name) }
        // A stored friend's address shows the stored name (Hanako, not Pixel), and a stranger
        // shows its device name; the order is not fixed, hence the set compare.
        assertEquals(setOf("Hanako", "Galaxy"), names.toSet())
        rows.forEachIndexed { i, row ->
            assertEquals(app.getUniqueCode((list.adapter.getItem(i) as WifiP2pDevice).deviceAddress), row.text(R.id.device_details))
        }

        val pos = names.indexOf("Galaxy")
        list.performItemClick(rows[pos], pos, 0)
        // Tapping a row shows the detail fragment and hides the list.
        val detail = portal.supportFragmentManager.findFragmentById(R.id.frag_detail)!!.requireView()
        assertEquals(View.VISIBLE, detail.visibility)
        assertEquals(View.GONE, listFragment.requireView().visibility)
        assertEquals("Galaxy", detail.text(R.id.device_name))
        detail.findViewById<Button>(R.id.btnMatch).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(stranger, P2pHost.connectedTo)

        app.setRecvState(WifiServiceManager.RecvState.state6)
        val info = WifiP2pInfo().apply { groupFormed = true; groupOwnerAddress = InetAddress.getByName("127.0.0.1") }
        // Connection info is bound to the portal's private channel, which is read by reflection so
        // the request on that channel returns this info.
        shadowOf(app.getSystemService(Context.WIFI_P2P_SERVICE) as WifiP2pManager)
            .setConnectionInfo(ReflectionHelpers.getField(portal, "channel"), info)
        host(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) {
            putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED))
        }
        assertSame(info, app.getwfinfo())
        // A formed connection stores the info, resets the receive state from state6 to state0 and
        // opens WifiDirectActivity.
        assertEquals(WifiServiceManager.RecvState.state0, app.checkRecvState())
        assertEquals(WifiDirectActivity::class.java.name, nextStarted())
    }

    @Test
    fun fileAndListOpenTheirScreens() {
        val portal = portal()
        portal.findViewById<Button>(R.id.btnFile).performClick()
        assertEquals(FileActivity::class.java.name, nextStarted())
        portal.findViewById<Button>(R.id.btnList).performClick()
        assertEquals(FriendActivity::class.java.name, nextStarted())
    }

    private fun RecyclerView.laidOut() = apply {
        // Idles first so pending adapter updates land, then lays out at 1000 by 1000 so rows are
        // bound; without it row lookups return null.
        ShadowLooper.idleMainLooper()
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 1000)
    }

    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!

    @Test
    fun friendListCountsLocksOnTapAndDeletesOnlyTheUnlockedOnSwipe() {
        val activity = Robolectric.buildActivity(FriendActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_friend).laidOut()
        // The count text reads stored friends over the limit of 100.
        assertEquals("2 / 100", activity.window.decorView.text(R.id.txtViewNum))
        assertEquals(listOf("Hanako", "Taro"), (0..1).map { list.row(it).itemView.text(R.id.txtViewTextName) })

        // Tapping a row locks that friend: friend_lock1 becomes 1 and the icon shows the lock.
        list.row(0).itemView.performClick()
        list.laidOut()
        assertEquals(1, prefs.getInt("friend_lock1", 0))
        val icon = list.row(0).itemView.findViewById<ImageView>(R.id.imgViewFriendIcon)
        assertEquals(R.drawable.lock, shadowOf(icon.drawable).createdFromResId)

        // ItemTouchHelper attaches as an item decoration, which is how the test finds it; its
        // callback is in a private field.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }
            .filterIsInstance<ItemTouchHelper>().single()
        val callback = ReflectionHelpers.getField<ItemTouchHelper.Callback>(helper, "mCallback")
        // Swiping the locked first row deletes nothing.
        callback.onSwiped(list.row(0), ItemTouchHelper.RIGHT)
        list.laidOut()
        assertEquals(2, list.adapter!!.itemCount)
        // Swiping the unlocked Taro removes him, lowers friend_num to 1 and updates the count.
        callback.onSwiped(list.row(1), ItemTouchHelper.RIGHT)
        list.laidOut()
        assertEquals(listOf("Hanako"), app.getFriendList().map { it.friend_name })
        assertEquals(1, prefs.getInt("friend_num", 0))
        assertEquals("1 / 100", activity.window.decorView.text(R.id.txtViewNum))
    }
}
