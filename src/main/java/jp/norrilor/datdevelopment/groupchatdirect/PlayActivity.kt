/*
 * Shows one file given by the launching Intent's data URI: the types mp3, mp4 and wav play in an
 * ExoPlayer view, and every other type is shown as an image. The "gmnno" extra decides whether a
 * cancel button appears, and that button broadcasts MESSAGE_DELETE_FILE inside the app before
 * closing. setVideoPlayer attaches the player to the view, and onDestroy finds it there again to
 * release it.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

class PlayActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play)

        //全てのアクティビティのレイアウトの定義
        val layoutDisplaySize = LayoutDisplaySize(this)

        //インテントから表示するデータを取得する
        val uriPlay  : Uri? = intent.data
        // A missing "type" is null, which falls to the image branch.
        val extPlay = intent.getStringExtra("type")
        // Only the value 1 hides the cancel button; a missing extra defaults to 0 and shows it.
        val gamen = intent.getIntExtra("gmnno", 0)

        val btnClose =  findViewById<Button>(R.id.btnClose)
        layoutDisplaySize.mSetLayoutProperty(btnClose, LayoutDisplaySize.ViewParts.MainBtnClose)
        btnClose.setOnClickListener {
            finish()
        }
        val btnCancel =  findViewById<Button>(R.id.btnCancel)
        btnCancel.setOnClickListener {
            //送信を取り消す
            val cancelIntent = Intent()
            cancelIntent.action = "MESSAGE_DELETE_FILE"
            cancelIntent.setPackage(baseContext.packageName)
            sendBroadcast(cancelIntent)
            //画面を戻す
            finish()
        }
        if(gamen == 1){
            btnCancel.visibility = View.GONE
        }else{
            btnCancel.visibility = View.VISIBLE
        }

        val mPlayView = findViewById<PlayerView>(R.id.player_view)
        val mImgView = findViewById<ImageView>(R.id.image_view)
        when(extPlay){
            "mp3", "mp4", "wav" -> {
                mPlayView.visibility = View.VISIBLE
                mImgView.visibility = View.GONE
                // The !! throws NullPointerException when a media type arrives without a data URI.
                setVideoPlayer(uriPlay!!)
            }
            else -> {
                mPlayView.visibility = View.GONE
                mImgView.visibility = View.VISIBLE
                // A null URI here simply leaves the image view empty instead of throwing.
                mImgView.setImageURI(uriPlay)
            }
        }

        //広告ボタン
        val btnAds : ImageButton = findViewById(R.id.imgBtnAds)
        layoutDisplaySize.mSetLayoutProperty(btnAds, LayoutDisplaySize.ViewParts.ModAdsView)
        btnAds.setOnClickListener {
            val urlAds = getString(R.string.btn_adsview)
            val intentBtnAds: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlAds))
            startActivity(intentBtnAds)
        }
    }
    /**
     * Builds a fresh player for each call, so calling it twice would leave the first player
     * attached to nothing and unreleased.
     */
    fun setVideoPlayer(uri: Uri) {
        val trackSelector = DefaultTrackSelector(this)
        val loadControl = DefaultLoadControl()

        val player = SimpleExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()

        val mediaPlayerView = findViewById<PlayerView>(R.id.player_view)
        mediaPlayerView.player = player

        // The second argument is the user-agent string sent on HTTP requests, and it has no effect
        // on local content URIs.
        val dataSourceFactory = DefaultDataSourceFactory(this, "play-inspect-video")

        val videoSource =
            ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri))

        player.prepare(videoSource)

        // With playWhenReady set, playback begins by itself as soon as enough has buffered.
        player.playWhenReady = true
    }

    override fun onDestroy() {
        // Stops playback and frees the player and its open file.
        findViewById<PlayerView>(R.id.player_view).player?.release()
        super.onDestroy()
    }
}
