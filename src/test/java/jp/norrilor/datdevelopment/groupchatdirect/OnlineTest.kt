/*
 * Robolectric tests that drive MainActivity and OnlineActivity through their views and check what
 * the app writes to a Firebase Realtime Database under nodes named by string resources. Each test
 * seeds shared preferences and server nodes, acts through clicks, key events, notification actions
 * or direct server writes, then runs the main looper with idle so listeners settle before it
 * asserts. Member and room ids come from counters on the server. Seeded ids such as Bob's add a
 * large offset to the counter, which keeps them apart from the ids the app takes from the same
 * counter. goOnline must run before any test reads the app's own member id.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Online jobs: profile, status On/Off, invitations and the chat room. The database replacement is one
 * process-wide server; "Bob" is another member, a second client writing to it.
 */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    /**
     * The application object; tests call its methods directly and read back its stored profile and
     * friend list.
     */
    private val app = RuntimeEnvironment.getApplication() as WifiServiceManager
    /**
     * Same preferences file the app reads, so friends and account flags seeded here are what the
     * app loads.
     */
    private val prefs = app.getSharedPreferences("GROUPCHATDIRECT_SET", Context.MODE_PRIVATE)
    /**
     * Handle on the same database path the app uses, for reading what the app stored and for
     * writing as another client.
     */
    private val db = Firebase.database(app.getString(R.string.app_server_path))
    /**
     * Notification 1002 is the online status notice, and 1003 is an invitation; tests find both
     * here by id.
     */
    private val notices = shadowOf(app.getSystemService(NotificationManager::class.java))

    // OnlineService is bound for real (created, onBind), as the system would.
    @Before
    fun bindRealServices() { System.setProperty("robolectric.bindRealServices", "true") }

    /**
     * Clears the property so later test classes get Robolectric's default service binding.
     */
    @After
    fun plainBinding() { System.clearProperty("robolectric.bindRealServices") }

    /**
     * Runs everything queued on the main looper: database callbacks, posted UI work and
     * broadcast-driven actions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Folds each key onto the node named by the resource as a child path segment, e.g.
     * ref(db_member_inf, id, "online") gives <member node>/<id>/online.
     */
    private fun ref(node: Int, vararg keys: Any) =
        keys.fold(db.getReference(app.getString(node))) { r, k -> r.child(k.toString()) }

    /**
     * Value at that path, or null when nothing is stored there (the deleted-room check depends on
     * this); whole numbers come back as Long, hence the 1L and 0L in asserts.
     */
    private fun read(node: Int, vararg keys: Any): Any? = ref(node, *keys).get().result.value

    /**
     * Parses the stored counter; an absent node reads as "null" and toInt throws.
     */
    private fun counter(node: Int) = read(node).toString().toInt()

    /**
     * The content of the most recent popup; the app shows its text input and its toasts in popup
     * windows.
     */
    private fun popup() = shadowOf(app).latestPopupWindow.contentView

    /**
     * Sets the text and then sends an Enter key down, which the input popup takes as submit; the
     * trailing idle lets the result reach the server and views.
     */
    private fun enter(input: EditText, text: String) {
        input.setText(text)
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        idle()
    }

    /**
     * The topscreen extra 1 lets these tests click the profile views at once; StartTest's plain
     * start hides them until Start is pressed.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("topscreen", 1)).setup().get()

    /**
     * Clicking Status On registers or reuses a member id and marks it online; the idle lets those
     * server writes finish.
     */
    private fun goOnline() = start().also {
        it.findViewById<View>(R.id.txtViewStatusOn).performClick()
        idle()
    }

    /** Bob: a stored friend of this phone and a member online on the server. */
    private fun bob(): Int {
        // Offset from the counter so Bob's id stays out of the counter range the app allocates
        // from.
        val id = 1_000_000 + counter(R.string.db_member_id)
        // Friend slot 1 with friend_num 1, matching the 1-based keys the app reads.
        prefs.edit().putInt("friend_num", 1).putString("friend_adrs1", "aa:bb:cc:dd:ee:ff")
            .putString("friend_name1", "Bob").putString("friend_msg1", "").putInt("friend_id1", id).commit()
        // Bob's member record on the server, so the app can resolve his name from his id.
        ref(R.string.db_member_inf, id).setValue(MemberInfItem(id, 3, "Bob", "hi", "GCD-x", "", 1))
        return id
    }

    @Test
    fun profileNameMessageAndIconAreKept() {
        val main = start()
        val name = main.findViewById<TextView>(R.id.editTextName)
        // The empty second entry checks that a blank submit keeps the earlier name.
        for (typed in listOf("Alice", "")) {
            name.performClick()
            enter(popup().findViewById(R.id.editTxtInput), typed)
        }
        val msg = main.findViewById<TextView>(R.id.editTextMessage)
        for (typed in listOf("Hello all", "")) {
            msg.performClick()
            enter(popup().findViewById(R.id.editTxtInput), typed)
        }
        assertEquals("Alice", name.text.toString())
        assertEquals("Hello all", msg.text.toString())

        val face = main.findViewById<ImageView>(R.id.imgViewFace)
        face.performClick()
        // The sixth face in the grid stores icon number 5.
        popup().findViewById<View>(R.id.imgViewFriendFace6).performClick()
        assertEquals(5, app.getIconNo())
        face.performClick()
        val grid = popup()
        // btnFaceEx switches the grid to the extended faces; the second one shows the lock
        // drawable, and picking it leaves the icon at 5.
        grid.findViewById<View>(R.id.btnFaceEx).performClick()
        val extended = grid.findViewById<ImageView>(R.id.imgViewFriendFace2)
        assertEquals(R.drawable.lock, shadowOf(extended.drawable).createdFromResId)
        extended.performClick()
        assertEquals(5, app.getIconNo())

        // A fresh instance on the same base context; attachBaseContext is protected, hence
        // reflection, and getInitAll reloads the profile from preferences.
        val restarted = WifiServiceManager()
        ReflectionHelpers.callInstanceMethod<Any>(restarted, "attachBaseContext",
            ClassParameter.from(Context::class.java, app.baseContext))
        restarted.getInitAll()
        assertEquals("Alice", restarted.getMyDeviceInfo(0))
        assertEquals("Hello all", restarted.getMyDeviceInfo(3))
        assertEquals(5, restarted.getIconNo())
    }

    @Test
    fun statusOnRegistersAndBindsOffAndOfflineActionGoOffline() {
        // Going online takes a block of 10 from the member counter, and the new id lies in
        // [before, before + 10).
        val before = counter(R.string.db_member_id)
        val main = goOnline()
        val id = app.getMyMemberID()
        assertEquals(before + 10, counter(R.string.db_member_id))
        assertTrue("$id", id in before until before + 10)
        assertEquals(1L, read(R.string.db_member_inf, id, "online"))
        assertEquals(app.getMyDeviceInfo(0), read(R.string.db_member_inf, id, "name"))
        // The status notification is shown only while online; Off cancels it.
        assertNotNull(notices.getNotification(1002))

        main.findViewById<View>(R.id.txtViewStatusOff).performClick()
        idle()
        assertEquals(0L, read(R.string.db_member_inf, id, "online"))
        assertNull(notices.getNotification(1002))

        main.findViewById<View>(R.id.txtViewStatusOn).performClick()
        idle()
        assertEquals(1L, read(R.string.db_member_inf, id, "online"))
        // Action 0 goes offline, stores AccountOnline 0 and removes the notice.
        notices.getNotification(1002).actions[0].actionIntent.send()
        idle()
        assertEquals(0L, read(R.string.db_member_inf, id, "online"))
        assertEquals(0, prefs.getInt("AccountOnline", 1))
        assertNull(notices.getNotification(1002))
    }

    @Test
    fun finishActionGoesOfflineAndEndsTheTask() {
        val main = goOnline()
        // Action 1 also goes offline and also finishes the task.
        notices.getNotification(1002).actions[1].actionIntent.send()
        idle()
        assertEquals(0L, read(R.string.db_member_inf, app.getMyMemberID(), "online"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun invitationJoinNotJoinAndEmptyRoom() {
        val bob = bob()
        val main = goOnline()
        val me = app.getMyMemberIDString()
        // Room tokens here take the form "<chat id>-<creator id>-<suffix>".
        val room = "900-$bob-ab12"
        ref(R.string.db_chat_inf, room, "memberlist").setValue("$bob")
        // Writing a token into my own tokenID is how another member invites me; the listener reads
        // the room's memberlist to name the inviter.
        ref(R.string.db_member_inf, me, "tokenID").setValue(room)
        idle()
        val invite = notices.getNotification(1003)
        assertTrue(invite.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Bob "))
        // The join action's pending intent is set to this app's package.
        assertEquals(app.packageName, shadowOf(invite.actions[0].actionIntent).savedIntent.`package`)   // the token stays in this app

        // Joining opens OnlineActivity with the token, and once that room is set up it appends my
        // id to the memberlist.
        invite.actions[0].actionIntent.send()
        idle()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(OnlineActivity::class.java.name, opened.component!!.className)
        assertEquals(room, opened.getStringExtra("tokenID"))
        assertNull(notices.getNotification(1003))
        Robolectric.buildActivity(OnlineActivity::class.java, opened).setup()
        idle()
        assertEquals("$bob,$me", read(R.string.db_chat_inf, room, "memberlist"))

        val room2 = "901-$bob-ab12"
        ref(R.string.db_chat_inf, room2, "memberlist").setValue("$bob")
        ref(R.string.db_member_inf, me, "tokenID").setValue(room2)
        idle()
        // Action 1 (not join) clears my tokenID to "" and cancels the notice.
        notices.getNotification(1003).actions[1].actionIntent.send()
        idle()
        assertEquals("", read(R.string.db_member_inf, me, "tokenID"))
        assertNull(notices.getNotification(1003))

        // A token whose room has no chat node is cleared without any notice.
        ref(R.string.db_member_inf, me, "tokenID").setValue("902-$bob-ab12")
        idle()
        assertEquals("", read(R.string.db_member_inf, me, "tokenID"))
        assertNull(notices.getNotification(1003))
    }

    @Test
    fun roomSendEnterFriendMessageInviteAndBye() {
        val bob = bob()
        goOnline()
        val me = app.getMyMemberIDString()
        val before = counter(R.string.db_chat_id)
        val control = Robolectric.buildActivity(OnlineActivity::class.java).setup()
        idle()
        val room = control.get()
        val token = room.mTokenID
        // A new room takes the current chat counter and my id, then adds this device's token part,
        // and the counter goes up by one.
        assertEquals("$before-$me-${app.getMyDeviceUniIDToken()}", token)
        assertEquals(before + 1, counter(R.string.db_chat_id))
        assertEquals(me, read(R.string.db_chat_inf, token, "memberlist"))

        val text = room.findViewById<TextView>(R.id.editText)
        val send = room.findViewById<View>(R.id.btnSend)
        text.text = "hello"
        send.performClick()
        // Clicking the text field opens the input popup; Enter there sends "again" and empties the
        // input.
        text.performClick()
        val input = popup().findViewById<EditText>(R.id.editTxtInput)
        enter(input, "again")
        assertEquals("", input.text.toString())
        val chat = (room.findViewById<RecyclerView>(R.id.recycler_chat).adapter as ChatListAdapter).mArrayList
        assertEquals(listOf("hello", "again"), chat.map { it.talk_text })

        room.findViewById<View>(R.id.btnInvite).performClick()
        val invites = popup().findViewById<RecyclerView>(R.id.recycler_invite)
        // Explicit measure and layout make the invite list create its rows, so getChildAt(0) is
        // Bob's row.
        invites.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        invites.layout(0, 0, 800, 800)
        val inviteBob = invites.getChildAt(0).findViewById<View>(R.id.btnInvite)
        inviteBob.performClick()
        inviteBob.performClick()                                         // again, before the list is laid out anew
        // The invite is Bob's tokenID set to this room's token.
        assertEquals(token, read(R.string.db_member_inf, bob, "tokenID"))

        ref(R.string.db_chat_inf, token, "memberlist").setValue("$me,$bob")
        idle()
        // Room messages have the form "<member id>:<text>"; the id is turned into the friend's
        // name on the row.
        ref(R.string.db_chat_inf, token, "message").setValue("$bob:hi from Bob")
        idle()
        assertEquals("Bob" to "hi from Bob", chat.last().let { it.talk_name to it.talk_text })
        text.text = ""
        // An empty send adds no row and leaves the server message unchanged.
        send.performClick()
        idle()
        assertEquals(3, chat.size)
        assertEquals("$bob:hi from Bob", read(R.string.db_chat_inf, token, "message"))

        room.findViewById<View>(R.id.btnBye).performClick()
        // Bye plus destroying the activity removes me from the memberlist and clears my tokenID.
        control.pause().stop().destroy()
        idle()
        assertEquals("$bob", read(R.string.db_chat_inf, token, "memberlist"))
        assertEquals("", read(R.string.db_member_inf, me, "tokenID"))

        // Alone in a new room: the old room's talk no longer arrives, and Bye deletes the room.
        val alone = Robolectric.buildActivity(OnlineActivity::class.java).setup().get()
        idle()
        ref(R.string.db_chat_inf, token, "message").setValue("$bob:still here")
        idle()
        assertEquals(0, (alone.findViewById<RecyclerView>(R.id.recycler_chat).adapter as ChatListAdapter).itemCount)
        alone.findViewById<View>(R.id.btnBye).performClick()
        idle()
        assertNull(read(R.string.db_chat_inf, alone.mTokenID))
    }

    @Test
    fun profileEditedOfflineReachesTheStoredMemberAtTheNextStart() {
        // A member already on the server, with the stored name "Old".
        val id = 3_000_000 + counter(R.string.db_member_id)
        ref(R.string.db_member_inf, id).setValue(MemberInfItem(id, 0, "Old", "", "GCD-z", "", 0))
        // Online and sync flags are set, with a new name saved only in preferences, as after an
        // offline edit.
        prefs.edit().putInt("MemberID", id).putInt("AccountOnline", 1).putInt("AccountSync", 1)
            .putString("AccountName", "Alice").commit()
        start()
        idle()
        assertEquals("Alice", read(R.string.db_member_inf, id, "name"))
        // Nothing may be written under member id 0.
        assertNull(read(R.string.db_member_inf, 0))
    }

    @Test
    fun aFriendsStatusReachesThatFriendAfterAnEarlierFriendIsDeleted() {
        val bob = bob()
        val carol = 2_000_000 + counter(R.string.db_member_id)
        // Carol goes in friend slot 2, after Bob in slot 1.
        prefs.edit().putInt("friend_num", 2).putString("friend_adrs2", "aa:bb:cc:dd:ee:02")
            .putString("friend_name2", "Carol").putString("friend_msg2", "").putInt("friend_id2", carol).commit()
        ref(R.string.db_member_inf, carol).setValue(MemberInfItem(carol, 2, "Carol", "yo", "GCD-y", "", 1))
        goOnline()
        app.deleteFriendList(0)                                          // as the friend list's swipe does
        // After Bob's slot is deleted, his status change must not touch Carol's entry, which now
        // sits at index 0.
        ref(R.string.db_member_inf, bob, "online").setValue(0)
        idle()
        assertEquals(listOf("Carol" to 1), app.getFriendList().map { it.friend_name to it.online })
        // Carol's own change still updates her entry.
        ref(R.string.db_member_inf, carol, "online").setValue(0)
        idle()
        assertEquals(listOf("Carol" to 0), app.getFriendList().map { it.friend_name to it.online })
    }

    @Test
    fun roomRowsShowAndJoinsAndLeavesAreAnnounced() {
        val bob = bob()
        goOnline()
        val me = app.getMyMemberIDString()
        val carol = 2_000_000 + counter(R.string.db_member_id)
        ref(R.string.db_member_inf, carol).setValue(MemberInfItem(carol, 2, "Carol", "yo", "GCD-y", "", 1))
        val room = Robolectric.buildActivity(OnlineActivity::class.java).setup().get()
        idle()
        val text = room.findViewById<TextView>(R.id.editText)
        for (said in listOf("Konnichiwa", "second line")) {
            text.text = said
            room.findViewById<View>(R.id.btnSend).performClick()
        }
        idle()
        val rows = room.findViewById<RecyclerView>(R.id.recycler_chat)
        assertEquals(2, rows.childCount)
        // Both chat rows must be laid out with nonzero height.
        assertTrue(rows.getChildAt(0).height > 0 && rows.getChildAt(1).height > 0)

        val members = ref(R.string.db_chat_inf, room.mTokenID, "memberlist")
        // Each id added to the memberlist shows a popup with that member's name.
        for ((list, name) in listOf("$me,$bob" to "Bob", "$me,$bob,$carol" to "Carol")) {
            members.setValue(list)
            idle()
            assertEquals(name, popup().findViewById<TextView>(R.id.txtViewTextName).text.toString())
        }
        // Dropping Bob from the memberlist shows a toast of his name followed by the left-group
        // text.
        members.setValue("$me,$carol")
        idle()
        assertEquals("Bob" + app.getString(R.string.ts_left_group),
            popup().findViewById<TextView>(R.id.txtViewTextToast).text.toString())
    }
}
