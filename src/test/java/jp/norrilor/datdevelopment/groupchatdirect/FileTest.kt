/*
 * Robolectric tests for the saved-file list, its swipe deletion and the viewer. Before each test,
 * saveTwoFiles writes a PNG and an MP4 into the app's external files folder, records them as
 * entries 1 and 2 in the GROUPCHATDIRECT_SET preferences, and adds their paths to media.paths.
 * Each test then loads that state with getInitAll, either through openList or directly, so what is
 * written here is exactly what the app reads. openList lays the list out at a fixed size so rows
 * exist, and viewer builds PlayActivity from the same extras and file URI that a list tap
 * produces.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The file list (FileActivity, FileDeleteService) and the viewer (PlayActivity). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileTest {
    /**
     * The cast requires the test application to be WifiServiceManager; the tests call its
     * getInitAll and getFileList directly.
     */
    private val app = RuntimeEnvironment.getApplication() as WifiServiceManager
    private val prefs = app.getSharedPreferences("GROUPCHATDIRECT_SET", Context.MODE_PRIVATE)
    private lateinit var dir: File
    /**
     * Its paths list receives each saved file's absolute path in saveTwoFiles and is compared
     * again after FileDeleteService runs.
     */
    private val media = MediaRows.install()

    @Before
    fun saveTwoFiles() {
        // The folder is named after the app_name string; the saved files and the viewer URIs all
        // point into it.
        dir = app.getExternalFilesDir(app.getString(R.string.app_name))!!
        dir.mkdirs()
        val editor = prefs.edit().putInt("file_num", 2)
        listOf("ts_2412011200.png" to "image/png", "ts_2412011300.mp4" to "video/mp4").forEachIndexed { i, (name, type) ->
            File(dir, name).outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            media.paths.add(File(dir, name).absolutePath)
            // Entries are numbered from 1, so i 0 writes file_name1. substring(3, 13) drops the
            // ts_ prefix, so ts_2412011200.png stores 2412011200 as file_date1.
            editor.putString("file_name${i + 1}", name).putString("file_type${i + 1}", type)
                .putString("file_adrs${i + 1}", "").putString("file_date${i + 1}", name.substring(3, 13))
        }
        editor.commit()
    }

    private fun openList(): RecyclerView {
        // Reloads the file list from the preferences and the disk before the activity reads it.
        app.getInitAll()
        val activity = Robolectric.buildActivity(FileActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_collect)
        // Without an exact measure and layout the RecyclerView creates no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        return list
    }

    private fun RecyclerView.text(row: Int, id: Int) =
        findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsSavedFilesAndATapOpensTheViewer() {
        val list = openList()
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(list.text(0, R.id.txtViewFileDate).isNotEmpty())
        // Row 1 holds the mp4 entry, and its name view is expected to show the txt_format_name
        // string rather than the file name.
        assertEquals(app.getString(R.string.txt_format_name), list.text(1, R.id.txtViewFileName))

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(PlayActivity::class.java.name, opened.component!!.className)
        // The type extra carries the extension mp4, not the stored MIME type video/mp4, and the
        // data is a file URI for that row's file.
        assertEquals("mp4", opened.getStringExtra("type"))
        assertEquals(Uri.fromFile(File(dir, "ts_2412011300.mp4")), opened.data)
    }

    @Test
    fun swipingTheFirstRowDeletesItsOwnMediaStoreRow() {
        val list = openList()
        // ItemTouchHelper adds itself as an item decoration, so it is found there; the swipe is
        // then driven by calling its callback's onSwiped directly.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }
            .filterIsInstance<ItemTouchHelper>().single()
        val callback = ReflectionHelpers.getField<ItemTouchHelper.Callback>(helper, "mCallback")
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.RIGHT)

        assertEquals(1, list.adapter!!.itemCount)
        // Deleting entry 1 renumbers the rest, so the mp4 moves into file_name1 and file_num drops
        // to 1.
        assertEquals(1, prefs.getInt("file_num", 0))
        assertEquals("ts_2412011300.mp4", prefs.getString("file_name1", ""))

        val service = shadowOf(app).nextStartedService
        // The deletion is expected to start FileDeleteService; running it with that intent must
        // remove only the png's path from media.paths.
        Robolectric.buildService(FileDeleteService::class.java, service).create().startCommand(0, 1)
        assertEquals(listOf(File(dir, "ts_2412011300.mp4").absolutePath), media.paths)
    }

    @Test
    fun anEntryWhoseFileIsGoneIsDroppedAtStart() {
        // With the png gone from disk, getInitAll keeps only entries whose files exist and writes
        // back the smaller file_num.
        File(dir, "ts_2412011200.png").delete()
        app.getInitAll()
        assertEquals(listOf("ts_2412011300.mp4"), app.getFileList().map { it.file_name })
        assertEquals(1, prefs.getInt("file_num", 0))
    }

    /**
     * With gmnno 1 the Cancel button is expected to be hidden; gmnno 2 opens the preview whose
     * Cancel button a later test clicks.
     */
    private fun viewer(type: String, name: String, gmnno: Int) = Robolectric.buildActivity(PlayActivity::class.java,
        Intent(app, PlayActivity::class.java).putExtra("type", type).putExtra("gmnno", gmnno)
            .setData(Uri.fromFile(File(dir, name)))).setup()
    private fun play(type: String, name: String, gmnno: Int) = viewer(type, name, gmnno).get()

    @Test
    fun viewerShowsImagesAndPlaysVideo() {
        val image = play("png", "ts_2412011200.png", 1)
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.image_view).visibility)
        assertEquals(View.GONE, image.findViewById<View>(R.id.player_view).visibility)
        assertEquals(View.GONE, image.findViewById<View>(R.id.btnCancel).visibility)

        val video = play("mp4", "ts_2412011300.mp4", 1)
        val player = video.findViewById<PlayerView>(R.id.player_view)
        assertEquals(View.VISIBLE, player.visibility)
        assertEquals(View.GONE, video.findViewById<View>(R.id.image_view).visibility)
        assertNotNull(player.player)
        player.player!!.release()
    }

    @Test
    fun cancelInTheAttachmentPreviewDropsTheAttachment() {
        val preview = play("png", "ts_2412011200.png", 2)
        preview.findViewById<Button>(R.id.btnCancel).performClick()
        // Idling the main looper runs what the click posted before the broadcasts are checked;
        // InterReceiver handles MESSAGE_DELETE_FILE by clearing the attachment.
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "MESSAGE_DELETE_FILE" })
        assertTrue(preview.isFinishing)
    }

    @Test
    fun anMp3FromAnotherPhoneIsSavedAsMp3AndOpensInThePlayer() {
        val phones = WifiDirectActivityTest()
        phones.setUp()
        // setUp and tearDown are called by hand because WifiDirectActivityTest serves here as a
        // helper, and finally tears it down even if a step fails.
        try {
            phones.ownerWithBob()
            phones.sendToApp(8991, "5,1,aa:bb:cc:dd:ee:01,audio/mpeg,2501021530,")   // Bob sends an mp3
            phones.received("6,0,")
            phones.sendToApp(8991, "BOB-SONG")
            phones.received("8,")
        } finally { phones.tearDown() }
        // The saved name takes the digits from the message with an mp3 extension, and the file
        // holds the bytes sent after that message.
        assertEquals("BOB-SONG", File(dir, "ts_2501021530.mp3").readText())
        // The received mp3 becomes a third entry after the two from setup, so it appears at row 2.
        openList().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val song = Robolectric.buildActivity(PlayActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        assertEquals(View.VISIBLE, song.get().findViewById<View>(R.id.player_view).visibility)
        song.destroy()
    }

    @Test
    fun aStoredMp3IsListedWithThePlayIcon() {
        File(dir, "ts_2412011400.mp3").writeText("SONG")
        prefs.edit().putInt("file_num", 3).putString("file_name3", "ts_2412011400.mp3").putString("file_type3", "audio/mpeg")
            .putString("file_adrs3", "").putString("file_date3", "2412011400").commit()
        val icon = openList().findViewHolderForAdapterPosition(2)!!.itemView.findViewById<ImageView>(R.id.imgViewFile)
        assertEquals(R.drawable.play, shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun closeReleasesThePlayer() {
        // Eight silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each).
        File(dir, "song.mp3").writeBytes(ByteArray(417 * 8).also { for (i in it.indices step 417) { it[i] = -1; it[i + 1] = -5; it[i + 2] = -112 } })
        val song = viewer("mp3", "song.mp3", 1)
        val player = song.get().findViewById<PlayerView>(R.id.player_view).player!!
        song.get().findViewById<Button>(R.id.btnClose).performClick()
        // After Close, driving the activity through pause, stop and destroy must leave the player
        // idle.
        song.pause().stop().destroy()
        assertEquals(Player.STATE_IDLE, player.playbackState)
    }
}
