/*
 * Drives WifiDirectActivity under Robolectric against loopback sockets that play the other phones,
 * and checks the comma-ended messages passing between them and what the screen and
 * WifiServiceManager then show. Each test calls start to set the group role and open one Peer,
 * then advances time with pump, which idles the main looper and runs any started WiFiDirectService
 * intents by hand; until repeats pump until a condition holds. sendToApp writes one message per
 * connection. received reads the Peer's queue and drops messages of other prefixes, so a test must
 * read messages in the order the app sends them. setUp and tearDown call releaseServers, which
 * waits for the app's AsyncTask server loops so that ports 8990 and 8991 are free for the next
 * test.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.net.wifi.p2p.WifiP2pInfo
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The Wi-Fi Direct group chat and file swap, with the other phones played by plain sockets on
 * 127.0.0.1. The group owner listens on 8991 and sends to 8990; a client does the reverse.
 */
@RunWith(RobolectricTestRunner::class)
class WifiDirectActivityTest {
    /**
     * The shared application object, reset in setUp; the checks read member, chat, friend and file
     * lists and loop states from it rather than from the activity.
     */
    private lateinit var app: WifiServiceManager
    private lateinit var ctl: ActivityController<WifiDirectActivity>
    private val act get() = ctl.get()
    private val peers = mutableListOf<Peer>()
    /**
     * Counts the WiFiDirectService intents that pump has run; the empty-text check compares it
     * before and after Send to show that no send was started.
     */
    private var serviceRuns = 0

    /** The other phone's listening socket: keeps every message (or file stream) sent to it. */
    class Peer(port: Int) : Thread() {
        /**
         * The socket is bound in the constructor, so the port is taken before the activity starts;
         * reuseAddress lets a new Peer bind a port that the last test has just closed.
         */
        val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
        val got = LinkedBlockingQueue<String>()
        override fun run() {
            // One connection is one message: readBytes reads to end of stream, so the app must
            // close each socket after writing. Closing server makes accept throw, which ends the
            // thread quietly.
            try { while (true) server.accept().use { got.add(String(it.getInputStream().readBytes())) } } catch (e: IOException) {}
        }
    }

    /** The document picker's side: a PNG, a note of a type with no known extension, or a file of no type. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only the last path segment picks the type: picked.png gives image/png, note gives a type
         * that MimeTypeMap has no extension for, and any other name, such as untyped, gets null.
         */
        override fun getType(uri: Uri) = mapOf("picked.png" to "image/png", "note" to "application/x-gcd-note")[uri.lastPathSegment]
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as WifiServiceManager
        app.getInitAll()        // as MainActivity does at start
        app.initialState()      // as the portal does on connection
        // Granted before any activity starts, for the file tests that save into the app's external
        // files directory.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Frees ports still held by server tasks from an earlier test before this one binds them.
        releaseServers()
    }

    @After
    fun tearDown() {
        // Only tests that called start have a controller; the loneOwner test destroys its first
        // controller itself and gets a new one from its second start.
        if (::ctl.isInitialized) ctl.pause().stop().destroy()
        // Closing each Peer's socket ends its accept loop and frees its port.
        peers.forEach { it.server.close() }
        releaseServers()
    }

    /** Waits for the app's server tasks to end; [poke] releases any still waiting on 8990/8991 to free the ports. */
    private fun releaseServers(poke: Boolean = true) {
        val drained = CountDownLatch(1)
        // SERIAL_EXECUTOR runs one task at a time in order, so this latch counts down only after
        // every app task queued before it has ended.
        AsyncTask.SERIAL_EXECUTOR.execute { drained.countDown() }
        var n = 0
        // Waits in 20 ms steps and gives up after about 500 steps, some ten seconds, instead of
        // hanging the run.
        while (!drained.await(20, TimeUnit.MILLISECONDS) && n++ < 500) {
            // A server task blocked in accept on either port gets a connection carrying a 10,
            // message, the same prefix the membersBye test expects the owner to send a leaver, so
            // that the task can end; a refused connection means nothing listens there.
            if (poke) for (port in listOf(8990, 8991)) try { Socket("127.0.0.1", port).use { it.getOutputStream().write("10,,".toByteArray()) } } catch (e: IOException) {}
        }
    }

    private fun start(owner: Boolean) {
        app.setwfinfo(WifiP2pInfo().apply {
            // The group owner's address is loopback, so the app, when it is a client, connects to
            // the test's own sockets.
            groupFormed = true; isGroupOwner = owner; groupOwnerAddress = InetAddress.getByName("127.0.0.1")
        })
        // An owner sends to 8990 and a client sends to 8991, so the Peer listens on the port the
        // app sends to. It starts before setup because a client app sends its connect message at
        // once.
        peers += Peer(if (owner) 8990 else 8991).also { it.start() }
        // setup runs create, start and resume, which start the app's loops for the role just set.
        ctl = Robolectric.buildActivity(WifiDirectActivity::class.java).setup()
    }

    /** One 100 ms step of the app's loops; WiFiDirectService's intents run as the system would. */
    private fun pump() {
        // Moves the main looper's clock forward 100 ms, which runs the posts and timers that fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        while (true) {
            // Robolectric records startService calls instead of running them; each is taken in
            // order until none is left, including any started while earlier ones were handled.
            val intent = shadowOf(app).nextStartedService ?: break
            val svc = Robolectric.buildService(WiFiDirectService::class.java, intent).create()
            // onHandleIntent is protected, so reflection calls it directly on the created service,
            // on the test thread and not on a worker thread.
            WiFiDirectService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(svc.get(), intent)
            svc.destroy()
            serviceRuns++
        }
        // Gives the app's socket threads and the Peer thread real time to run, because the
        // looper's clock is simulated.
        Thread.sleep(5)
    }

    private fun until(what: String, cond: () -> Boolean) {
        // Allows at most 1000 pumps, about 100 s of looper time and at least 5 s of real time,
        // before the test fails with the given label.
        repeat(1000) { if (cond()) return; pump() }
        throw AssertionError("timed out: $what")
    }

    /** The other phone sends to the app (retrying until the app's server task listens). */
    fun sendToApp(port: Int, data: String) {
        until("app listening on $port") {
            // Only a refused connection counts as not yet listening and is retried; any other IO
            // error fails the test. Closing the socket after the write ends the app's read.
            try { Socket("127.0.0.1", port).use { it.getOutputStream().write(data.toByteArray()) }; true } catch (e: ConnectException) { false }
        }
    }

    fun received(what: String): String {
        var msg = ""
        // Messages that do not start with the prefix are taken off the queue and lost; for
        // example, the membersBye test must read 10, before 3, because that is the order the app
        // sends them.
        until("peer receives $what") { msg = peers[0].got.poll() ?: ""; msg.startsWith(what) }
        return msg
    }

    private fun <T : View> view(id: Int): T = act.findViewById(id)
    private fun slot(i: Int) = act.findViewById<TextView>(
        listOf(R.id.txtViewIconChild0, R.id.txtViewIconChild1, R.id.txtViewIconChild2)[i]).text.toString()
    /**
     * Returns null when no popup has been shown or the view is missing, which the until conditions
     * treat as not yet.
     */
    private fun popupText(id: Int) = shadowOf(app).latestPopupWindow?.contentView?.findViewById<TextView>(id)?.text?.toString()

    /** Both loops idle, as when the user taps Send between messages. */
    private fun ready() = until("idle loops") {
        app.checkRecvState() == WifiServiceManager.RecvState.state1 && app.checkSendState() == WifiServiceManager.SendState.state1
    }

    /** Owner with Bob (child 1) joined, as a peer announcing icon:name:message:address:memberID. */
    fun ownerWithBob() {
        start(owner = true)
        // The address aa:bb:cc:dd:ee:01 holds colons of its own, so the fields cannot be found by
        // splitting on every colon; the trailing comma ends the message.
        sendToApp(8991, "0,3:Bob:hello:aa:bb:cc:dd:ee:01:123,")
        assertEquals("1,1,", received("1,"))   // connectresp: child number 1
    }

    /** Types text through the input popup and Fix, as the user does. */
    private fun type(text: String) {
        view<TextView>(R.id.editText).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The input popup is the latest PopupWindow only after the click's posts have run, hence
        // the idle just above.
        shadowOf(app).latestPopupWindow.contentView.findViewById<EditText>(R.id.editTxtInput).setText(text)
        shadowOf(app).latestPopupWindow.contentView.findViewById<Button>(R.id.btnFix).performClick()
    }

    @Test
    fun ownerJoinsPeersAndSendsTheMemberList() {
        ownerWithBob()
        // Both the slot text and the join popup appear only after the receive loop has run, so
        // they are polled together.
        until("Bob in slot 1 and the join popup") { slot(1) == "Bob" && popupText(R.id.txtViewTextName) == "Bob" }
        assertEquals(app.getMyDeviceInfo(0), slot(0))
        assertTrue(app.getFriendList().any { it.friend_name == "Bob" && it.dvs_adrs == "aa:bb:cc:dd:ee:01" && it.memberID == 123 })
        sendToApp(8991, "2,")                                            // memberreq
        val list = received("3,")
        // After the count 2, each member appears as child number, icon and name, as in 1:3:Bob;
        // the client test below sends a list of the same shape.
        assertTrue(list, list.startsWith("3,2:0:") && list.contains(":1:3:Bob:#"))
        sendToApp(8991, "0,5:Carol:hi:aa:bb:cc:dd:ee:02:124,")
        assertEquals("1,2,", received("1,"))
        until("Carol in slot 2") { slot(2) == "Carol" }
        act.findViewById<View>(R.id.layout_child1).performClick()        // Bob's profile popup
        assertEquals("Bob", popupText(R.id.txtViewProfTxtName))
        assertEquals("hello", popupText(R.id.txtViewProfTxtMsg))
    }

    @Test
    fun clientJoinsAndGetsTheOwnersListThenByeReturnsToPortal() {
        start(owner = false)
        val connect = received("0,")
        // The connect message holds the phone's own name between colons, in the
        // icon:name:message:address:memberID shape a joining peer uses.
        assertTrue(connect, connect.contains(":" + app.getMyDeviceInfo(0) + ":"))
        sendToApp(8990, "1,1,")                                          // connectresp: child 1
        received("2,")                                                   // memberreq
        // Two members: child 0 is Olivia with icon 4 and child 1 is this phone with icon 0. After
        // # come message and address pairs, and after ; come the member IDs 15 and 0.
        sendToApp(8990, "3,2:0:4:Olivia:1:0:" + app.getMyDeviceInfo(0) + ":#hey#aa:bb:cc:dd:ee:09#me#x#;15;0;,")
        until("owner in slot 0 and the join popup") { slot(0) == "Olivia" && popupText(R.id.txtViewTextName) == "Olivia" }
        assertEquals(app.getMyDeviceInfo(0), slot(1))
        assertEquals(1, app.getMyChildNo())
        view<Button>(R.id.btnBye).performClick()
        assertEquals("9,1,", received("9,"))
        // Bye sends 9 with the own child number 1; the activity then starts PortalActivity and
        // finishes.
        until("portal opened") { shadowOf(act).peekNextStartedActivity()?.component?.className == PortalActivity::class.java.name }
        assertTrue(act.isFinishing)
    }

    @Test
    fun textIsShownAndRelayedByTheOwner() {
        ownerWithBob()
        type("hello all")
        ready()
        view<Button>(R.id.btnSend).performClick()
        // The owner is child 0, so its own text goes out as 4,0:text.
        assertEquals("4,0:hello all,", received("4,"))
        assertEquals("hello all", app.getChatList().last().talk_text)
        sendToApp(8991, "4,1:hi, from Bob,")
        assertEquals("4,1:hi, from Bob,", received("4,"))               // relayed back to the members
        val row = app.getChatList().last()
        assertEquals("Bob" to "hi, from Bob", row.talk_name to row.talk_text)
        // Fix with empty text leaves nothing to send, so Send starts no service and adds no chat
        // row; the list keeps only the two rows above.
        type("")                                                         // empty input sends nothing
        ready()
        val runs = serviceRuns
        view<Button>(R.id.btnSend).performClick()
        repeat(5) { pump() }
        assertEquals(runs, serviceRuns)
        assertEquals(2, app.getChatList().size)
    }

    private fun attachPicked(name: String = "picked.png", bytes: String = "PNG-BYTES"): Uri {
        // Registers the provider under the authority wda.picked, so resolving the type of the
        // picked URI asks PickedFiles.
        Robolectric.buildContentProvider(PickedFiles::class.java).create("wda.picked")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        val uri = Uri.parse("content://wda.picked/$name")
        // The content resolver's input stream for this URI then yields the given bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.byteInputStream() }
        act.findViewById<TextView>(R.id.editText).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<Button>(R.id.btnFile).performClick()
        // The file button must ask for a document with ACTION_OPEN_DOCUMENT for a result; the
        // picked URI is fed back as an OK result.
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(View.VISIBLE, view<ImageView>(R.id.imgViewFile).visibility)
        return uri
    }

    @Test
    fun fileIsSentAndAReceivedFileIsSavedListedAndOpens() {
        val media = MediaRows.install()
        ownerWithBob()
        attachPicked()
        ready()
        view<Button>(R.id.btnSend).performClick()
        // By the comment's order: 5, sender child 0, the owner's own address from
        // getMyDeviceInfo(4), the MIME type, and a date that also names the saved copy.
        val header = received("5,").split(",")                          // file,child,adrs,mime,date
        assertEquals(listOf("5", "0", app.getMyDeviceInfo(4), "image/png"), header.subList(0, 4))
        val dir = app.getExternalFilesDir(app.getString(R.string.app_name))
        // The sender keeps its own copy, named ts_<date>.<extension>, in the external files
        // directory named after the app.
        assertEquals("PNG-BYTES", File(dir, "ts_" + header[4] + ".png").readText())   // saveFileList
        assertEquals(listOf(File(dir, "ts_" + header[4] + ".png").absolutePath), media.paths)
        // Send stays disabled until the transfer ends with the 8, below.
        assertFalse(view<Button>(R.id.btnSend).isEnabled)
        sendToApp(8991, "6,1,")                                          // fileresp from Bob
        // After Bob's fileresp the owner streams the file raw on a connection of its own, so the
        // Peer gets exactly the bytes with no header.
        assertEquals("PNG-BYTES", received("PNG"))                      // the stream
        sendToApp(8991, "7,")                                            // fileget: nobody left
        received("8,")                                                   // filecomp
        until("send enabled") { view<Button>(R.id.btnSend).isEnabled }

        sendToApp(8991, "5,1,aa:bb:cc:dd:ee:01,image/png,2501021530,")  // Bob sends a file
        received("6,0,")                                                 // fileresp
        // The file body follows as a bare connection of bytes; the app saves it under the date
        // from the header.
        sendToApp(8991, "BOB-IMAGE")
        received("8,")                                                   // filecomp after saving
        assertEquals("BOB-IMAGE", File(dir, "ts_2501021530.png").readText())
        val saved = app.getFileList().last()
        assertEquals("ts_2501021530.png" to "Bob", saved.file_name to saved.friend_name)
        val recycler = view<RecyclerView>(R.id.recycler_chat)
        // A RecyclerView makes view holders only once it is laid out, so it is measured and laid
        // out by hand.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 2000)
        assertEquals("Bob", app.getChatList().last().talk_name)
        val fileRow = recycler.findViewHolderForAdapterPosition(recycler.adapter!!.itemCount - 1)!!.itemView
        fileRow.performClick()
        // Only the first started activity is checked: PlayActivity with the file's URI and its
        // extension as the type extra.
        fileRow.performClick()                                           // again, before the rows are laid out anew
        val open = shadowOf(act).nextStartedActivity
        assertEquals(PlayActivity::class.java.name, open.component!!.className)
        assertEquals(Uri.fromFile(File(dir, "ts_2501021530.png")) to "png", open.data to open.getStringExtra("type"))
    }

    @Test
    fun filesOfNoKnownExtensionAreSavedAndTwoOfOneTypeInOneMinuteAreBothKept() {
        MediaRows.install()
        start(owner = true)
        // Two notes of a type with no known extension, then one file with no type at all. No
        // member has joined, so each send ends on its own and Send is enabled again.
        for ((name, bytes) in listOf("note" to "FIRST", "note" to "SECOND", "untyped" to "THIRD")) {
            attachPicked(name, bytes)
            ready()
            view<Button>(R.id.btnSend).performClick()
            until("$name sent") { view<Button>(R.id.btnSend).isEnabled }
        }
        val dir = app.getExternalFilesDir(app.getString(R.string.app_name))
        // All three copies keep their own contents, so two files sent close together get distinct
        // names and the second does not overwrite the first.
        assertEquals(listOf("FIRST", "SECOND", "THIRD"), app.getFileList().map { File(dir, it.file_name).readText() })
    }

    @Test
    fun cancelInTheAttachmentPreviewDropsTheAttachment() {
        start(owner = true)
        attachPicked()
        view<ImageView>(R.id.imgViewFile).performClick()
        val preview = shadowOf(act).nextStartedActivity
        // The preview intent must carry gmnno 2; the default of 0 makes a missing extra fail.
        assertEquals(2, preview.getIntExtra("gmnno", 0))
        Robolectric.buildActivity(PlayActivity::class.java, preview).setup().get()
            .findViewById<Button>(R.id.btnCancel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancel in PlayActivity clears the pending attachment in the app and hides the thumbnail
        // in the chat screen.
        assertFalse(app.checkSendFile())
        assertEquals(View.INVISIBLE, view<ImageView>(R.id.imgViewFile).visibility)
    }

    @Test
    fun membersByeRemovesItWithTheLeaveToast() {
        ownerWithBob()
        sendToApp(8991, "0,5:Carol:hi:aa:bb:cc:dd:ee:02:124,")
        received("1,2,")
        until("Carol in slot 2") { slot(2) == "Carol" }
        sendToApp(8991, "9,2,")
        // The toast is the leaver's name followed by the ts_left_group string.
        until("leave toast") { popupText(R.id.txtViewTextToast) == "Carol" + app.getString(R.string.ts_left_group) }
        assertEquals(View.INVISIBLE, act.findViewById<View>(R.id.layout_child2).visibility)
        // 10, goes to the leaver and then a new 3, list goes to the rest; both arrive at the one
        // Peer in that order.
        received("10,")                                                  // shutdown to the leaver
        val list = received("3,")                                        // list to the rest
        assertTrue(list, list.startsWith("3,2:") && !list.contains("Carol"))
    }

    @Test
    fun loneOwnersFileSendEndsThenAfterByeASecondGroupAsClientAnnouncesItsOwnMembers() {
        MediaRows.install()
        start(owner = true)
        attachPicked()
        ready()
        view<Button>(R.id.btnSend).performClick()
        until("Send and Bye enabled") { view<Button>(R.id.btnSend).isEnabled && view<Button>(R.id.btnBye).isEnabled }
        view<Button>(R.id.btnBye).performClick()
        until("chat closed") { act.isFinishing }
        ctl.pause().stop().destroy()
        // No poke here: the chat's server task should end on its own, and the latch shows that it
        // has.
        releaseServers(poke = false)                                     // the chat's server task has ended
        // Frees 8990 and drops the owner's Peer, so that peers[0] is the client's new Peer.
        peers.removeAt(0).server.close()
        Robolectric.buildActivity(PortalActivity::class.java).setup()
        // setPackage limits the broadcast to this app's receivers; the portal built just above
        // must be live to receive it, and pump delivers it.
        app.sendBroadcast(Intent("GPS_ACTIVITY_CHANGE").setPackage(app.packageName))   // connected to Olivia's group
        pump()
        start(owner = false)
        received("0,")
        sendToApp(8990, "1,2,")
        received("2,")
        sendToApp(8990, "3,3:0:4:Olivia:1:5:Dan:2:0:" + app.getMyDeviceInfo(0) + ":#hey#aa:bb:cc:dd:ee:09#yo#aa:bb:cc:dd:ee:08#me#x#;15;16;0;,")
        val joined = app.getString(R.string.ts_join_group)
        // Both joiners are named in one toast, one per line, each followed by the ts_join_group
        // string.
        until("join toast") { popupText(R.id.txtViewTextToast) == "Olivia$joined\nDan$joined" }
        assertTrue(app.getFriendList().any { it.friend_name == "Olivia" })
    }

    @Test
    fun eighthPhoneIsRefusedAndTheOwnerCarriesOnWithAColonText() {
        ownerWithBob()
        for (i in 2..7) {
            sendToApp(8991, "0,5:P$i:hi:aa:bb:cc:dd:ee:0$i:$i,")
            // Bob is child 1 and P2 to P6 get 2 to 6; P7 would be the eighth phone and gets 99, a
            // refusal.
            assertEquals(if (i < 7) "1,$i," else "1,99,", received("1,"))
        }
        // Colons after the first belong to the text, so the chat row keeps Meet at 12:30 whole.
        sendToApp(8991, "4,1:Meet at 12:30,")
        assertEquals("4,1:Meet at 12:30,", received("4,"))             // relayed to the six members
        assertEquals("Meet at 12:30", app.getChatList().last().talk_text)
    }
}
