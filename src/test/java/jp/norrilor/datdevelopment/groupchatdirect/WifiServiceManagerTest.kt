package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the group chat's join handshake, chat rows, friend records and device codes rest on. */
@RunWith(RobolectricTestRunner::class)
class WifiServiceManagerTest {
    private val app = RuntimeEnvironment.getApplication() as WifiServiceManager
    /**
     * The preferences that friend records are saved in, read directly to check what was stored.
     */
    private val prefs = app.getSharedPreferences("GROUPCHATDIRECT_SET", Context.MODE_PRIVATE)

    @Before
    fun ownerAlone() {
        app.getInitAll()
        // A joiner's IP address comes from this value, as Bob's record shows.
        app.setIPadr("127.0.0.1")
        app.setInitMemberList(WifiServiceManager.MemberListItem(0, 1, "Owner", "hey", "", "", 0))
    }

    @Test
    fun joiningMembersGetTheLowestFreeChildNumberUntilTheGroupIsFull() {
        assertEquals(1, app.addMemberList("3:Bob:hi:aa:bb:cc:dd:ee:ff:42"))
        // Cy's address dev1 has no colon and Bob's has five: the address is everything between the
        // message and the last field, the member ID.
        assertEquals(2, app.addMemberList("5:Cy:yo:dev1:7"))
        val (bob, cy) = app.getMemberList().drop(1)
        assertEquals(listOf(1, "aa:bb:cc:dd:ee:ff", 42, "127.0.0.1"), listOf(bob.childno, bob.childadrs, bob.childmemid, bob.childipadr))
        assertEquals(listOf(2, "dev1", 7), listOf(cy.childno, cy.childadrs, cy.childmemid))
        // An icon field that is not a number, or a lone field, is refused with -1.
        assertEquals(-1, app.addMemberList("x:Bad"))
        assertEquals(-1, app.addMemberList("1"))
        assertEquals("Bob", app.getFriendName("aa:bb:cc:dd:ee:ff"))

        app.delMemberList(1)
        // After Bob leaves, Dan, given only an icon and a name, takes the freed child number 1,
        // while the call returns 2.
        assertEquals(2, app.addMemberList("2:Dan"))
        assertEquals(1, app.getMemberList().last().childno)
        repeat(4) { assertEquals(it + 3, app.addMemberList("2:M$it")) }
        // The owner plus six members is the limit, so the eighth member is refused.
        assertEquals(-1, app.addMemberList("2:Late"))
    }

    @Test
    fun theMemberListStringBringsJoinsAndLeavesToAMember() {
        app.addMemberList("3:Bob:hi:aa:bb:cc:dd:ee:ff:42")
        app.addMemberList("5:Cy:yo:dev1:7")
        val all = app.getMmberListString()
        app.delMemberList(2)
        val withoutCy = app.getMmberListString()

        app.clearMemberList()
        // From here the test acts as Bob, child 1, receiving the owner's list strings.
        app.setMyChildNo(1)
        app.setMemberList(all)
        assertEquals(listOf("Owner", "Bob", "Cy"), app.getMemberList().map { it.childname })
        assertEquals(listOf(42, 7), app.getMemberList().drop(1).map { it.childmemid })
        // The IO list holds the members who came since the last list, with io 1; the own child
        // number is left out.
        assertEquals(listOf("Owner" to 1, "Cy" to 1), app.getIOList().map { it.childname to it.io })

        app.setMemberList(withoutCy)
        assertEquals(listOf("Owner", "Bob"), app.getMemberList().map { it.childname })
        // A member missing from the new list is reported with io 0.
        assertEquals(listOf("Cy" to 0), app.getIOList().map { it.childname to it.io })
    }

    @Test
    fun aChatRowTakesTheTextAfterTheFirstColonFromAKnownMember() {
        // The text follows the first colon, so later colons stay; a child number with no member,
        // or a line with no colon, adds no row.
        app.setChatText("0:hello:world")
        app.setChatText("5:nobody")
        app.setChatText("no colon")
        assertEquals(listOf("Owner" to "hello:world"), app.getChatList().map { it.talk_name to it.talk_text })
    }

    @Test
    fun aFriendMetAgainCountsUpAndAMovedFriendIsFoundByMemberID() {
        app.setFriendList("aa:bb:cc:dd:ee:ff", 3, "Bob", "hi", 42)
        app.setFriendList("aa:bb:cc:dd:ee:ff", 4, "Bobby", "hi", 42)
        // Meeting the same address again updates the record and counts 2 meetings.
        assertEquals(2, app.getFriendTime("aa:bb:cc:dd:ee:ff"))
        // The ID regroups the octets of aa:bb:cc:dd:ee:ff in pairs: cc with ff, dd with aa, and ee
        // with bb.
        assertEquals("GCD-ccff-ddaa-eebb", app.getFriendList().single().adrsID)

        // The same member ID 42 from a new address counts as the same friend: one record, moved to
        // the new address, saved under the index-1 keys with a count of 3.
        app.setFriendList("11:22:33:44:55:66", 4, "Bobby", "hi", 42)
        assertEquals(1, app.getFriendSize())
        assertEquals("Bobby", app.getFriendName("11:22:33:44:55:66"))
        assertEquals("11:22:33:44:55:66", prefs.getString("friend_adrs1", ""))
        assertEquals(3, prefs.getInt("friend_time1", 0))
    }

    @Test
    fun deviceCodesFollowTheAddressOctets() {
        assertEquals("9 A A A A A 9", app.getUniqueCode("1f:00:00:00:00:00"))
        // An address with no colons gives a single A, and getDeviceUniID returns a string with no
        // colons unchanged.
        assertEquals("A", app.getUniqueCode("no-colons"))
        assertEquals("plain", app.getDeviceUniID("plain"))
    }
}
