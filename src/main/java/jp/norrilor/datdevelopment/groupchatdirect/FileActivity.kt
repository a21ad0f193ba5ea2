/*
 * Shows the files held by the WifiServiceManager application object in a list, where the user can
 * open or delete them. onCreate sizes and places the title and the RecyclerView through
 * LayoutDisplaySize. It then binds a FileListAdapter to the same fileList object. A tap sends the
 * item's uri and type to PlayActivity. A right swipe removes the entry through the manager and
 * passes its index and file name to FileDeleteService. About one start in ten loads and shows an
 * interstitial ad, and blnLock is the flag the close button checks before finishing.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Intent
import android.graphics.Canvas
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.util.Random

class FileActivity : AppCompatActivity() {

    /**
     * While true, the close button does nothing; it is set and cleared around the interstitial
     * load.
     */
    private var blnLock: Boolean = false
    /**
     * Upper bound for the random draw in showInterstitial; 10 gives one chance in ten.
     */
    private val InterstitialInterval = 10
    /**
     * Assigned only in onAdLoaded; because it is lateinit, reading it before a successful load
     * throws.
     */
    private lateinit var interstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file)
        val wfmng = application as WifiServiceManager
        val fileList = wfmng.getFileList()
        val canvas = this
        val size = LayoutDisplaySize(canvas)
        val constraint_file = this.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.constraint_file)
        val constraintSet = ConstraintSet()

        val txtViewTitleFile = this.findViewById<TextView>(R.id.txtViewTitleFile)
        size.mSetLayoutProperty(txtViewTitleFile, LayoutDisplaySize.ViewParts.ListLyTitle)

        val recycler_collect = this.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_collect)
        size.mSetLayoutProperty(recycler_collect, LayoutDisplaySize.ViewParts.FileRecy)
        // Cloning first copies the layout's existing constraints, so applyTo keeps them and
        // changes only the two connections added below.
        constraintSet.clone(constraint_file)
        // The top and start margins come from LayoutDisplaySize, so the list's offset scales with
        // the display.
        constraintSet.connect(
            recycler_collect.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP,
            size.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.FileRecy, LayoutDisplaySize.PosDir.Vertical)
        )
        constraintSet.connect(
            recycler_collect.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,
            size.mGetPosLayoutProperty(LayoutDisplaySize.PosParts.FileRecy, LayoutDisplaySize.PosDir.Horizontal)
        )
        constraintSet.applyTo(constraint_file)

        // The tap handler given to the adapter uses the position to index fileList, sends the
        // item's filetype as the type extra and sets its uri as the intent data for PlayActivity.
        val listener = {adapterPosition:Int ->
            val fIntent = Intent(this, PlayActivity::class.java)
            fIntent.putExtra("gmnno",1)
            fIntent.putExtra("type",fileList[adapterPosition].filetype)
            fIntent.data = fileList[adapterPosition].uri
            startActivity(fIntent)
        }
        // setFileList stores this very fileList reference, not a copy, so the adapter and the
        // swipe handler index the same list object.
        val fileListAdapter = FileListAdapter(canvas,listener)
        with(fileListAdapter){
            setFileList(fileList)
        }
        recycler_collect.adapter = fileListAdapter
        recycler_collect.layoutManager = LinearLayoutManager(
            canvas,
            LinearLayoutManager.VERTICAL, false
        )
        recycler_collect.addItemDecoration(
            DividerItemDecoration(
                canvas,
                DividerItemDecoration.VERTICAL
            )
        )
        // Drag flags are 0, so ItemTouchHelper starts no drag and handles only right swipes.
        val simpleCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.RIGHT
        ) {
            // getDrawable can return null; onChildDraw then skips the icon and draws only the row.
            private val deleteIcon = this@FileActivity.getDrawable(R.drawable.dustbox)
            // The icon's width and height are taken from LayoutDisplaySize rather than from the
            // drawable's own size.
            private val deleteIconIntrinsicWidth = size.mGetWidthListRecy()
            private val deleteIconIntrinsicHeight = size.mGetWidthListRecyView()
            override fun onSwiped(
                viewHolder: RecyclerView.ViewHolder,
                direction: Int
            ) {
                // Read before deleting, because the index and the file name are sent to FileDeleteService.
                val pos = viewHolder.adapterPosition
                val fname = fileList[pos].file_name
                wfmng.deleteFileList(pos)
                    fileListAdapter.notifyDataSetChanged()
                // The service gets the index and name as extras because it can no longer look the
                // entry up in the list.
                val serviceIntent = Intent(baseContext, FileDeleteService::class.java).apply {
                    putExtra("file_index", pos)
                    putExtra("file_name", fname)
                }
                startService(serviceIntent)
            }

            override fun onChildDraw(
                c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
            ) {
                val itemView = viewHolder.itemView
                val itemHeight = itemView.bottom - itemView.top

                deleteIcon?.let {
                    // dX is 0 or more for a right swipe, the only direction enabled, so the icon
                    // is drawn at the row's left edge, which the row uncovers as it slides right.
                    if(!(dX < 0.0)) {
                        // The icon is centred vertically, and its left margin equals the vertical
                        // gap. For example, a row height of 120 and an icon height of 60 give a
                        // gap of 30, so the icon spans top+30 to top+90 and starts 30 px in from
                        // the row's left.
                        val deleteIconTop = itemView.top + (itemHeight - deleteIconIntrinsicHeight) / 2
                        val deleteIconMargin = (itemHeight - deleteIconIntrinsicHeight) / 2
                        val deleteIconLeft = itemView.left + deleteIconMargin
                        val deleteIconRight = itemView.left + deleteIconMargin + deleteIconIntrinsicWidth
                        val deleteIconBottom = deleteIconTop + deleteIconIntrinsicHeight

                        deleteIcon.setBounds(
                            deleteIconLeft, deleteIconTop,
                            deleteIconRight, deleteIconBottom
                        )
                        deleteIcon.draw(c)
                    }
                }
                    // Runs after the icon is drawn, so the default translation of the row is still
                    // applied on top of it.
                    super.onChildDraw(
                        c, recyclerView, viewHolder, dX, dY,
                        actionState, isCurrentlyActive
                    )
            }
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return true
            }
        }

        // Attaching the helper is what makes the swipe callback act on this list.
        val touchHelper = ItemTouchHelper(simpleCallback)
        touchHelper.attachToRecyclerView(recycler_collect)

        // Finishing is skipped while blnLock is true.
        this.findViewById<Button>(R.id.btnClose).setOnClickListener {
            if(!blnLock) {
                finish()
            }
        }

        val myActivity = this
// インターステシャル広告
        if(showInterstitial()) {
            // Locks the close button until the load callback reports back.
            blnLock = true
            InterstitialAd.load(
                baseContext,
                resources.getString(R.string.admob_id_adunit_file),
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(p0: InterstitialAd) {
                        interstitialAd = p0
                        interstitialAd.fullScreenContentCallback =
                            object : FullScreenContentCallback() {

                                override fun onAdDismissedFullScreenContent() {
                                }

                                override fun onAdShowedFullScreenContent() {
                                }
                            }
                        // The ad is shown over this activity as soon as it loads, and the lock is
                        // released once show has been called.
                        interstitialAd.show(myActivity)
                        blnLock = false
                    }

                    // If the load fails, no ad is shown and closing is allowed again.
                    override fun onAdFailedToLoad(p0: LoadAdError) {
                        blnLock = false
                    }
                })
            blnLock = false
        }
    }

    private fun showInterstitial(): Boolean
    {
        // nextInt(10) yields 0 to 9, so only a draw of 0 returns true, which is about one start in
        // ten.
        val randmNum: Int = Random().nextInt(InterstitialInterval)
        return (randmNum % InterstitialInterval) == 0

    }
}
