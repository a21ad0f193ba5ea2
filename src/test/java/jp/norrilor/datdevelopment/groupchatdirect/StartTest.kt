/*
 * Robolectric tests for the first screens of MainActivity, started with no extras. Each test
 * builds a fresh activity, clicks buttons and checks view visibility, stored preferences or the
 * next started intent. Persistence checks make a second WifiServiceManager on the same base
 * context and reload it with getInitAll.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The start: top screen, consent overlay, ads button and the generated account name. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication() as WifiServiceManager

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The top fragment, which covers the profile until Start is pressed.
     */
    private fun MainActivity.topView() = supportFragmentManager.findFragmentById(R.id.frag_top)!!.requireView()

    @Test
    fun topScreenShowsVersionAndStartOpensProfileAndConsent() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.topView().visibility)
        assertEquals("1.0", activity.findViewById<TextView>(R.id.txtViewVersion).text.toString())
        // The name field stays hidden until Start.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.editTextName).visibility)

        activity.findViewById<Button>(R.id.btnStart).performClick()
        assertEquals(View.GONE, activity.topView().visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgViewFace).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.editTextName).visibility)
        // Consent (layoutCheck) appears with the profile until it is answered.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutCheck).visibility)
    }

    @Test
    fun yesHidesConsentAndIsRememberedOnTheNextStart() {
        val first = start()
        first.findViewById<Button>(R.id.btnStart).performClick()
        first.findViewById<Button>(R.id.btnYes).performClick()
        assertEquals(View.GONE, first.findViewById<View>(R.id.layoutCheck).visibility)
        val prefs = app.getSharedPreferences("GROUPCHATDIRECT_SET", Context.MODE_PRIVATE)
        // Yes stores AccountAgree 1, so later starts skip consent.
        assertEquals(1, prefs.getInt("AccountAgree", 0))

        val next = start()
        next.findViewById<Button>(R.id.btnStart).performClick()
        assertEquals(View.GONE, next.findViewById<View>(R.id.layoutCheck).visibility)
    }

    @Test
    fun noEndsTheTask() {
        val activity = start()
        activity.findViewById<Button>(R.id.btnStart).performClick()
        activity.findViewById<Button>(R.id.btnNo).performClick()
        assertTrue(activity.isFinishing)
        // No finishes the task and leaves agree at 0.
        assertEquals(0, app.getAgree())
    }

    @Test
    fun adsButtonOpensTheAdsAddress() {
        val activity = start()
        activity.findViewById<ImageButton>(R.id.imgBtnAds).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The address comes from the btn_adsview string, sent as view data.
        assertEquals(app.getString(R.string.btn_adsview), opened.dataString)
    }

    @Test
    fun friendsStripListsStoredFriendsOrTheEmptyText() {
        val empty = start()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.txtViewEmptyList).visibility)
        // With no stored friends, the strip is gone and the empty text shows.
        assertEquals(View.GONE, empty.findViewById<View>(R.id.recycler_flist).visibility)

        app.getSharedPreferences("GROUPCHATDIRECT_SET", Context.MODE_PRIVATE).edit().putInt("friend_num", 1)
            .putString("friend_adrs1", "aa:bb:cc:dd:ee:ff").putString("friend_name1", "Bob").commit()
        // Reloads friends from preferences before the new activity reads them.
        app.getInitFriend()
        val strip = start().findViewById<RecyclerView>(R.id.recycler_flist)
        // Unspecified measure specs, then a fixed layout, so the first row is bound.
        strip.measure(0, 0); strip.layout(0, 0, 1000, 400)
        assertEquals(View.VISIBLE, strip.visibility)
        val row = strip.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(row.findViewById<TextView>(R.id.txtViewName).text.contains("Bob"))
    }

    @Test
    fun newInstallGetsAGeneratedNameKeptAcrossARestart() {
        start()
        val name = app.getMyDeviceInfo(0)
        // A new install gets "nm" plus six digits.
        assertTrue(name, Regex("nm\\d{6}").matches(name))

        val restarted = WifiServiceManager()
        // attachBaseContext is protected, hence reflection; the stored name must reload unchanged.
        ReflectionHelpers.callInstanceMethod<Any>(restarted, "attachBaseContext",
            ClassParameter.from(Context::class.java, app.baseContext))
        restarted.getInitAll()
        assertEquals(name, restarted.getMyDeviceInfo(0))
    }
}
