/*
 * Keeps a bound client informed while the app is online: binding posts a status notification and
 * starts watching this member's tokenID entry in Firebase Realtime Database. When that entry
 * changes to a token that does not carry this member's own ID after its first dash, the service
 * reads that chat's member list once. A non-empty list is announced to the app as a PUSH_CHATCALL
 * broadcast, while a missing or empty list, or a failed read, clears the tokenID. onDestroy undoes
 * the notification and the listener, and relies on onBind having run first, because both the
 * reference and the listener are lateinit.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class OnlineService : Service() {
    /**
     * Assigned only in onBind; if onDestroy ran without a prior bind, reading it would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var myRef: DatabaseReference
    private lateinit var postListener: ValueEventListener
    //Binder作成
    private val binder = LocalBinder()

    private val CHANNEL_PUSH_ID = "STALK_SERVICE_ONLINE"

    /**
     * The same ID is used by notify in onBind and cancel in onDestroy, and a repeated bind
     * replaces the notification instead of adding another.
     */
    val notificationID = 1002

    inner class LocalBinder : Binder(){
        //サービス取得
        val service : OnlineService
            get() = this@OnlineService
    }

    /**********************************************************************************
    Bind　クライアント、サービスとの接続確立
     */
    override fun onBind(intent: Intent): IBinder {
        // The cast throws ClassCastException unless the manifest's application class is
        // WifiServiceManager.
        val wifiServiceManager = application as WifiServiceManager
        val myMemberID = wifiServiceManager.getMyMemberIDString()

        val serverURL = getString(R.string.app_server_path)
        val database = Firebase.database(serverURL)

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            //O 8.0 26　APIレベル　Android8.0以上
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating a channel whose ID already exists does not change its importance or
            // vibration settings, so repeated binds leave the first settings in place.
            val mChannelPush = NotificationChannel(CHANNEL_PUSH_ID, CHANNEL_PUSH_ID, NotificationManager.IMPORTANCE_DEFAULT)
            mChannelPush.enableVibration(false)
            mChannelPush.vibrationPattern = longArrayOf(0, 0, 0)
            mChannelPush.setShowBadge(false)
            mChannelPush.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(mChannelPush)
        }
        ////////////////////////////////////////////////////////////////////////////////////////////////////////
        //通知を出す
        //ステータス通知
        val mstatusNB = NotificationCompat.Builder(this@OnlineService, CHANNEL_PUSH_ID)
        mstatusNB.setSmallIcon(R.drawable.status_icon)
        mstatusNB.setContentTitle(getString(R.string.app_name))
        mstatusNB.setContentText(getString(R.string.push_online))
        val offIntent = Intent()
        offIntent.action = "PUSH_SWITCH_OFFLINE"
        // Both PendingIntents use request code 0 but different actions, so they stay separate;
        // FLAG_ONE_SHOT lets each one fire only once.
        val offPendingIntent = PendingIntent.getBroadcast(this@OnlineService, 0, offIntent,  PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        mstatusNB.addAction(0, getString(R.string.title_offline), offPendingIntent)
        val endIntent = Intent()
        endIntent.action = "PUSH_APP_END"
        val endPendingIntent = PendingIntent.getBroadcast(this@OnlineService, 0, endIntent,  PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        mstatusNB.addAction(0, getString(R.string.title_finish), endPendingIntent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // O 8.0 26　APIレベル　Android8.0以上
            mstatusNB.setChannelId(CHANNEL_PUSH_ID)
        }
        NotificationManagerCompat.from(this@OnlineService).notify(notificationID, mstatusNB.build())

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //自分のtokenIDの変化を監視する
        postListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A deleted or null tokenID becomes "", and the check below then ignores it.
                val value = dataSnapshot.value ?: ""
                if (value.toString() != "") {
                    val arrayspl = value.toString().split("-")
                    // The token is split on "-" and skipped when its second part equals this
                    // member's ID: with own ID "12", "abc-12" is ignored, while "abc-7" and the
                    // dashless "abc" go on to the lookup.
                    if (!(arrayspl.size > 1 && arrayspl[1] == wifiServiceManager.getMyMemberIDString())) {
                        // The token value itself is used as the child key under the chat-info
                        // path, and get() reads the member list once instead of listening to it.
                        database.getReference(getString(R.string.db_chat_inf)).child(value.toString())
                            .child("memberlist").get().addOnSuccessListener {
                                if (it.value != null) {
                                    if (it.value.toString() != "") {
                                        //メンバーがいる場合
                                        //通話可能なことをプッシュ通知する
                                        val pushLIntent : Intent =
                                            Intent().putExtra("tokenID", value.toString())
                                        pushLIntent.action = "PUSH_CHATCALL"
                                        // setPackage keeps the broadcast inside this app.
                                        pushLIntent.setPackage(baseContext.packageName)
                                        sendBroadcast(pushLIntent)
                                    } else {
                                        // Clearing the tokenID fires this listener again with "",
                                        // which the empty check above ignores, so the write does
                                        // not loop.
                                        val refF = database.getReference(getString(R.string.db_member_inf))
                                        refF.child(myMemberID).child("tokenID").setValue("")
                                    }
                                } else {
                                    val refF = database.getReference(getString(R.string.db_member_inf))
                                    refF.child(myMemberID).child("tokenID").setValue("")
                                }
                            }.addOnFailureListener {
                                val refF = database.getReference(getString(R.string.db_member_inf))
                                refF.child(myMemberID).child("tokenID").setValue("")
                            }
                    }
                }
            }
            // Cancellation is ignored, so after a permission or network cancel no further token
            // changes are seen until the next bind.
            override fun onCancelled(databaseError: DatabaseError) {
            }
        }
        myRef = database.getReference(getString(R.string.db_member_inf)).child(myMemberID).child("tokenID")
        // Firebase calls onDataChange right away with the current value, so a token that is
        // already stored is handled at bind time.
        myRef.addValueEventListener(postListener)

        return binder
    }
    /**********************************************************************************
    サービスが破棄される
     */
    override fun onDestroy() {
        super.onDestroy()
        // Removal must go through the same reference the listener was added to, which is why both
        // are kept as fields.
        myRef.removeEventListener(postListener)

        NotificationManagerCompat.from(this).cancel(notificationID)
    }
}
