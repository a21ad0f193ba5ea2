/*
 * Keeps the app-wide state of a Wi-Fi Direct group chat in an Application subclass, so every
 * screen and service shares the same account, lists and connection data. getInitAll loads the
 * account, device identity, friend list and received-file list from one SharedPreferences file.
 * Friends and files are written back key by key under 1-based suffixes, while the account's and
 * friends' profiles and online states are mirrored in a Firebase Realtime Database. The members,
 * chat lines and transfer states of the current group live only in memory. The member list travels
 * to peers as the delimited string built by getMmberListString and is rebuilt by setMemberList,
 * which also derives join and leave events and records new peers as friends. Outgoing packages and
 * incoming messages pass through two FIFO queues that getInitAll creates, so getInitAll must run
 * before any enqueue or dequeue call.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.NetworkInterface
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Random
import java.util.UUID

class WifiServiceManager: Application() {
    /**
     * Set to 1 after the first getInitAll, so later calls neither reload preferences nor replace
     * the queues and clear the chat and member lists.
     */
    private var initflg = 0
    private var mAccountName = ""
    private var mAccountMsg = ""
    private var mIconNo = 0
    private var myDeviceName :String = ""
    /**
     * Display code made from myDeviceAdrsReal by getUniqueCode; friend matching and the unique
     * device IDs use the colon-separated address in myDeviceAdrsReal instead.
     */
    private var myDeviceAdrs :String = ""
    private var myDeviceAdrsReal :String = ""
    /**
     * Random UUID kept in preferences; it takes the place of the device address wherever
     * myDeviceAdrsReal equals the fallback address that getMacAddr returns when it cannot read
     * wlan0.
     */
    private var myDeviceID :String = ""
    /**
     * This device's slot number in the current group, set from outside through setMyChildNo;
     * saveFileList and setMemberList compare member slots against it.
     */
    private var mChildNo :Int = 0
    private var mDevice: WifiP2pDevice? = null
    private var mInfo: WifiP2pInfo? = null
    private var mIPadr :String? = null
    private var mConnectflg :Boolean = false
    private var mRecvState = RecvState.state0
    private var mSendState = SendState.state0
    /**
     * IP of the member most recently removed by delMemberList, so it can still be read after the
     * entry is gone.
     */
    private var mShutdownIPadr = ""
    //================================================================================
    private var mMemberList = arrayListOf<MemberListItem>()
    private var mMemberIOList = arrayListOf<MemberIOListItem>()
    /**
     * Slot most recently chosen by addMemberList; it holds 99 after a call that found all seven
     * slots taken.
     */
    private var mListChildNo :Int = 0
    private var mSendText = ""
    private var mChatText = ""
    private var mChatList = arrayListOf<ChatListItem>()
    private lateinit var mSendQue: SendQueManager
    private lateinit var mRecvQue: RecvQueManager
    private var mFriendList = arrayListOf<FriendListItem>()
    /**
     * Becomes 1 once the friend list reaches 100 entries and is persisted as friend_max; deleting
     * friends never resets it.
     */
    private var mFriendMax = 0
    //================================================================================
    private var mSendFile = SendFileItem(0, 0, null, "","","", "")
    private var mFileList = arrayListOf<FileListItem>()
    /**
     * Slot numbers that still have to get the pending file; getSendList hands them out in order
     * and zeroes each one it returns.
     */
    private var mSendList = arrayListOf<Int>()
    //================================================================================
    private var mAgree :Int = 0
    /**
     * 1 while edits to icon, name or message exist only locally; mirrored in preferences as
     * AccountSync and cleared once the values have been written to the server.
     */
    private var mSyncflg = 0
    /**
     * Makes getInitMemberInf do the full registration only on its first call in the process.
     */
    private var initmemberflg = 0
    /**
     * This device's own member record; memberID 0 means no ID has been obtained yet, and every
     * server write below goes under memberID.
     */
    private var mMyMemberInf = MemberInfItem(0, 0, "", "", "", "",0)
    private val AccountFirstName = "nm"
    /**
     * Upper bound for a friend's match_time counter in setFriendList.
     */
    private val Max_MatchTime_Val = 999
//================================================================================
    fun  getInitAll() {
        if (initflg == 0) {
            // The icon number is loaded before the account because getInitAccount may push mIconNo
            // to the server. Address, ID and friends come before files because getInitFile names
            // each file's sender through getFriendName and getMyDeviceInfo(4).
            getInitIconNo()
            getInitAccount()
            getInitAdrs()
            getInitID()
            getInitFriend()
            getInitFile()

            // The queues are lateinit, so calling SendEnque, SendDeque, RecvEnque or RecvDeque
            // before this point throws.
            mSendQue = SendQueManager()
            mSendQue.init()
            mRecvQue = RecvQueManager()
            mRecvQue.init()
            mChatList.clear()
            mMemberList.clear()
            initflg = 1
        }
    }

    //--------------------------------------------------------------------------------
    fun getInitAccount() {
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)

        // A missing or empty AccountName gets a generated name, saved at once with commit, so the
        // same default is read back on later starts.
        val wName = prefs.getString("AccountName", "")
        if (wName == null) {
            mAccountName = getInitialName()
            val editor = prefs.edit()
            editor.putString("AccountName", mAccountName)
            editor.commit()
        }
        else if (wName == "") {
            mAccountName = getInitialName()
            val editor = prefs.edit()
            editor.putString("AccountName", mAccountName)
            editor.commit()
        }
        else {
            mAccountName = wName
        }

        // A missing or empty message shows the txt_msg_nothing string but, unlike the name, is not
        // written back to preferences.
        val wMsg = prefs.getString("AccountMsg", "")
        if (wMsg == null) {
            mAccountMsg = getString(R.string.txt_msg_nothing)
        }
        else if (wMsg == "") {
            mAccountMsg = getString(R.string.txt_msg_nothing)
        }
        else {
            mAccountMsg = wMsg
        }

        val wOnline = prefs.getInt("AccountOnline", 0)
        mMyMemberInf.online = wOnline
        mSyncflg = prefs.getInt("AccountSync", 0)
        // Changes made while offline or unregistered set AccountSync to 1. They are pushed here
        // only if the stored online flag is also 1, and then AccountSync is cleared. The member
        // ID is not loaded yet, so the stored one is used.
        if ((mMyMemberInf.online == 1) && (mSyncflg == 1)) {
            val database = Firebase.database(this.getString(R.string.app_server_path))
            val accountref = database.getReference(this.getString(R.string.db_member_inf))
            val memberID = prefs.getInt("MemberID", 0)
            accountref.child(memberID.toString()).child("iconno").setValue(mIconNo)
            accountref.child(memberID.toString()).child("name").setValue(mAccountName)
            accountref.child(memberID.toString()).child("message").setValue(mAccountMsg)
            mSyncflg = 0
            val eprefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = eprefs.edit()
            editor.putInt("AccountSync", mSyncflg)
            editor.apply()
        }

        mAgree = prefs.getInt("AccountAgree", 0) //「同意」フラグ
    }


    //================================================================================
    fun getAgree(): Int {
        return mAgree
    }

    /**
     * Records acceptance permanently; commit writes synchronously, so the flag is stored before
     * the method returns.
     */
    fun setAgree() {
        mAgree = 1
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("AccountAgree", mAgree)
        editor.commit()
    }


    //--------------------------------------------------------------------------------
    fun getInitialName() :String {
        // Example: if currentTimeMillis ends in 0012345, the remainder 12345 is zero-padded to
        // "012345", giving "nm012345".
        var strbuf: String = AccountFirstName
        val rtd = System.currentTimeMillis() % 1000000
        val strtd = String.format("%06d",rtd)
        strbuf += strtd
        return strbuf
    }
    //--------------------------------------------------------------------------------
    fun setAccountName(acname :String) {
        // Empty or unchanged names are ignored. Without a member ID or while offline, the change
        // is only marked pending through AccountSync, so getInitAccount, getMyMemberInf or
        // setOnline can push it later; otherwise only the name field is written to the server now.
        if ((acname != "") && (acname != mAccountName)) {
            mAccountName = acname
            mMyMemberInf.name = acname
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("AccountName", mAccountName)
            if ((mMyMemberInf.memberID == 0) || (mMyMemberInf.online == 0)) {
                editor.putInt("AccountSync", 1)
                mSyncflg = 1
            }
            else {
                val database = Firebase.database(this.getString(R.string.app_server_path))
                val accountref = database.getReference(this.getString(R.string.db_member_inf))
                accountref.child(mMyMemberInf.memberID.toString()).child("name").setValue(acname)
            }

            editor.apply()
        }
    }
    //--------------------------------------------------------------------------------
    fun setAccountMsg(strmsg :String) {
        // Same rules as setAccountName, applied to the message field.
        if ((strmsg != "") && (strmsg != mAccountMsg)) {
            mAccountMsg = strmsg
            mMyMemberInf.message = strmsg
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("AccountMsg", mAccountMsg)
            if ((mMyMemberInf.memberID == 0) || (mMyMemberInf.online == 0)) {
                editor.putInt("AccountSync", 1)
                mSyncflg = 1
            }
            else {
                val database = Firebase.database(this.getString(R.string.app_server_path))
                val accountref = database.getReference(this.getString(R.string.db_member_inf))
                accountref.child(mMyMemberInf.memberID.toString()).child("message").setValue(strmsg)
            }
            editor.apply()
        }
    }

    //--------------------------------------------------------------------------------
    fun getInitIconNo() {
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        mIconNo = prefs.getInt("AccountIcon", 0)
    }
    //--------------------------------------------------------------------------------
    fun getIconNo() :Int {
        return mIconNo
    }
    //--------------------------------------------------------------------------------
    fun setIconNo(icnno :Int){
        // Unlike the name and message setters, the icon is saved and pushed even when it equals
        // the current value.
        mIconNo = icnno
        mMyMemberInf.iconno = icnno
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("AccountIcon", mIconNo)
        if ((mMyMemberInf.memberID == 0) || (mMyMemberInf.online == 0)) {
            editor.putInt("AccountSync", 1)
            mSyncflg = 1
        }
        else {
            val database = Firebase.database(this.getString(R.string.app_server_path))
            val accountref = database.getReference(this.getString(R.string.db_member_inf))
            accountref.child(mMyMemberInf.memberID.toString()).child("iconno").setValue(icnno)
        }
        editor.apply()
    }
    //--------------------------------------------------------------------------------
    fun getInitAdrs() {
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        // Once AccountDevice holds an address it is used as stored; only a missing or empty value
        // calls getDeviceAdrs, whose result is saved at once.
        val wAdrs = prefs.getString("AccountDevice", "")
        if (wAdrs == null) {
            myDeviceAdrsReal = getDeviceAdrs()
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("AccountDevice", myDeviceAdrsReal)
            editor.commit()
        }
        else if (wAdrs == "") {
            myDeviceAdrsReal = getDeviceAdrs()
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("AccountDevice", myDeviceAdrsReal)
            editor.commit()
        }
        else {
            myDeviceAdrsReal = wAdrs
        }
        myDeviceAdrs = getUniqueCode(myDeviceAdrsReal)
    }

    //--------------------------------------------------------------------------------
    fun getDeviceAdrs() :String {
        // An empty result, from wlan0 without a hardware address, becomes the fallback address. A
        // real address gets 2 added to its first octet: "a4:11:22:33:44:55" gives 0xa4 + 2 = 0xa6
        // and "a6:11:22:33:44:55". The substring calls expect the 17-character "xx:xx:xx:xx:xx:xx"
        // form.
        var getadrs = getMacAddr()
        if (getadrs == "") {
            getadrs = "02:00:00:00:00:00"
        }
        else if (getadrs != "02:00:00:00:00:00") {
            val strbuf1 = getadrs.substring(0, 2)
            val ibuf = strbuf1.toInt(16) + 2
            val strbuf2 = getadrs.substring(2, 17)
            val strbuf = String.format("%02x", ibuf)
            getadrs = strbuf + strbuf2
        }
        return getadrs
    }

    fun  getMacAddr() :String{
        try {
            // Only the interface named wlan0, in any letter case, is used. Each byte is printed as
            // two lowercase hex digits plus a colon, and the trailing colon is dropped. No wlan0
            // or any exception gives the fallback address.
            val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (nif.getName().equals("wlan0", ignoreCase = true)) {
                    val macBytes = nif.getHardwareAddress() ?: return ""
                    val res1 = StringBuilder()
                    for (b in macBytes) {
                        res1.append(String.format("%02x:", b))
                    }
                    if (res1.length > 0) {
                        res1.deleteCharAt(res1.length - 1)
                    }
                    return res1.toString()
                }
            }
        } catch (ex: Exception) {
        }
        return "02:00:00:00:00:00"
    }

    //--------------------------------------------------------------------------------
    fun getUniqueCode(stradrs :String) :String {
        // Each colon-separated part is read as hex, and its value mod 30 picks an entry of this
        // 30-entry table, followed by a space; a last entry picked by the sum of all values mod 30
        // ends the code. For "0a:1f" the values 10 and 31 pick indexes 10 and 1, and the sum 41
        // picks index 11. Input without ":" yields only the entry for a sum of 0, and a non-hex
        // part throws NumberFormatException.
        val arstr = arrayOf("A","9","Z","B","8","Y","C","2","X","D","3","W","E","4","T","F","4","R","G","6","Q","H","7","P","K","8","N","L","9","M")
        val arview = stradrs.split(":")
        var totle :Int = 0
        var strbuf :String = ""
        if (arview.size > 1) {
            for (cbuf in arview) {
                val ibuf = cbuf.toInt(16)
                totle += ibuf
                strbuf += arstr[ibuf%30]
                strbuf += " "
            }
        }
        strbuf += arstr[totle%30]

        return strbuf
    }

    //--------------------------------------------------------------------------------
    fun getInitID() {
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        // Same load-or-create pattern as the address: a UUID is generated and committed only when
        // AccountID is missing or empty.
        val wID = prefs.getString("AccountID", "")
        if (wID == null) {
            myDeviceID = UUID.randomUUID().toString()
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("AccountID", myDeviceID)
            editor.commit()
        }
        else if (wID == "") {
            myDeviceID = UUID.randomUUID().toString()
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("AccountID", myDeviceID)
            editor.commit()
        }
        else {
            myDeviceID = wID
        }
    }

//================================================================================
    fun getInitMemberInf() {
        // The first call registers or reactivates the account, refreshes all friend data, starts
        // the online listeners and clears a leftover offline token. Later calls only mark the
        // account online, pushing pending edits, and re-read the friends' online states, so the
        // listeners are never registered twice.
        if (initmemberflg == 0) {
            initmemberflg = 1
            getMyMemberInf()
            getInitFriendInf()
            getInitOnlineInf()
            clearOfflineToken()
        }
        else {
            setOnline()
            getFriendInf()
        }
    }

    fun getMyMemberInf() {
        val database = Firebase.database(this.getString(R.string.app_server_path))
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val memberID = prefs.getInt("MemberID", 0)

        //メンバーIDが未使用の時...
        if (memberID == 0) {
            val memberref = database.getReference(this.getString(R.string.db_member_id))
            // The shared counter at db_member_id is read and advanced by 10, and the new ID is the
            // old value plus a random 0 to 9: a counter of 1200 becomes 1210 and the ID lands in
            // 1200..1209. An empty counter node or a failed read leaves the account without an ID.
            memberref.get().addOnSuccessListener {
                if (it.value != null) {
                    val mnobuf = it.value.toString().toInt()
                    memberref.setValue(mnobuf + 10)
                    val rbuf = mnobuf + Random().nextInt(10)
                    val idbuf = getMyDeviceUniID()
                    mMyMemberInf.memberID = rbuf
                    mMyMemberInf.iconno = mIconNo
                    mMyMemberInf.name = mAccountName
                    mMyMemberInf.message = mAccountMsg
                    mMyMemberInf.adrsID = idbuf
                    mMyMemberInf.online = 1

                    val memberinfref = database.getReference(this.getString(R.string.db_member_inf))
                    // The whole record, including online 1 and the unique device ID, is written
                    // under the new ID; MemberID, online 1 and a cleared sync flag are then
                    // committed locally.
                    memberinfref.child(rbuf.toString()).setValue(mMyMemberInf)

                    //メンバーIDと「同期」を保存
                    mSyncflg = 0
                    val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putInt("MemberID", rbuf)
                    editor.putInt("AccountOnline", 1)
                    editor.putInt("AccountSync", mSyncflg)
                    editor.commit()

                    //デバイスのユニークID交換用のDBに登録（検索用のキーは＜デバイスのユニークID＞）
                    val exchangeref = database.getReference(this.getString(R.string.db_exchange_inf))
                    exchangeref.child(idbuf).setValue(rbuf)
                }
            }.addOnFailureListener {
            }
        }
        //メンバーIDが登録済の時...
        else {
            //クラウドにデータを保存
            mMyMemberInf.memberID = memberID
            // With an ID already stored, the record is rebuilt from local values, and only the
            // online field is set on the server, plus icon, name and message when an edit is
            // pending. AccountSync is stored as 0 in either case.
            mMyMemberInf.iconno = mIconNo
            mMyMemberInf.name = mAccountName
            mMyMemberInf.message = mAccountMsg
            mMyMemberInf.adrsID = getMyDeviceUniID()
            mMyMemberInf.online = 1

            val memberinfref = database.getReference(this.getString(R.string.db_member_inf))
            memberinfref.child(memberID.toString()).child("online").setValue(1)
            if (mSyncflg == 1) {
                memberinfref.child(memberID.toString()).child("iconno").setValue(mIconNo)
                memberinfref.child(memberID.toString()).child("name").setValue(mAccountName)
                memberinfref.child(memberID.toString()).child("message").setValue(mAccountMsg)
                mSyncflg = 0

            }
            //ローカルの「オンライン」と「同期」を保存
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt("AccountOnline", 1)
            editor.putInt("AccountSync", 0)
            editor.commit()
        }
    }
    //--------------------------------------------------------------------------------
    fun getInitFriendInf() {
        val database = Firebase.database(this.getString(R.string.app_server_path))
        // count goes up once per friend when that friend's lookup chain ends, by success or
        // failure, and the one SERVER_GET_STATUS broadcast is sent when it reaches totlcount. An
        // empty list starts no lookup and sends no broadcast.
        var totlcount = 0
        var count = 0

        if (mFriendList.size != 0) {
            totlcount = mFriendList.size
        }
        for (mcount in 0..(mFriendList.size - 1)) {
            // Every friend starts offline; only a successful read of the online field changes
            // that.
            mFriendList[mcount].online = 0
            //まだ、memberIDが取れていない時...
            if (mFriendList[mcount].memberID == 0) {
                val exchangeref = database.getReference(this.getString(R.string.db_exchange_inf))
                // The exchange table is looked up by the friend's unique device ID. A nonzero
                // member ID found there is kept in memory and in preferences before the friend's
                // profile is read.
                exchangeref.child(mFriendList[mcount].adrsID).get().addOnSuccessListener {
                    if (it.value != null) {
                        val memid = it.value.toString().toInt()
                        if (memid != 0) {
                            mFriendList[mcount].memberID = memid
                            setFriendmemberID(mFriendList[mcount].dvs_adrs, memid)
                            val memberinfref =
                                database.getReference(this.getString(R.string.db_member_inf))

                            //アイコンNo.を取得
                            memberinfref.child(memid.toString()).child("iconno").get()
                                .addOnSuccessListener {
                                    if (it.value != null) {
                                        val ibuf = it.value.toString().toInt()
                                        // Each field is written to the list and to preferences
                                        // only when it differs from the value already held.
                                        if (mFriendList[mcount].icon_no != ibuf) {
                                            mFriendList[mcount].icon_no = ibuf
                                            setFriendIconNo(memid, ibuf)
                                        }
                                    }
                                }
                            //アカウント名を取得
                            memberinfref.child(memid.toString()).child("name").get()
                                .addOnSuccessListener {
                                    if (it.value != null) {
                                        val namebuf = it.value.toString()
                                        if (mFriendList[mcount].friend_name != namebuf) {
                                            mFriendList[mcount].friend_name = namebuf
                                            setFriendAccountName(memid, namebuf)
                                        }
                                    }
                                }
                            //メッセージを取得
                            memberinfref.child(memid.toString()).child("message").get()
                                .addOnSuccessListener {
                                    if (it.value != null) {
                                        val strbuf = it.value.toString()
                                        if (mFriendList[mcount].friend_msg != strbuf) {
                                            mFriendList[mcount].friend_msg = strbuf
                                            setFriendAccountMsg(memid, strbuf)
                                        }
                                    }
                                }
                            //オンライン状態を取得
                            memberinfref.child(memid.toString()).child("online").get()
                                .addOnSuccessListener {
                                    // Only the online read advances count; the icon, name and
                                    // message reads run on their own and may finish after the
                                    // broadcast.
                                    if (it.value != null)
                                        mFriendList[mcount].online = it.value.toString().toInt()
                                    count++
                                    if (count == totlcount) {
                                        val intent = Intent()
                                        intent.action = "SERVER_GET_STATUS"
                                        intent.setPackage(baseContext.packageName)
                                        sendBroadcast(intent)
                                    }
                                }
                                .addOnFailureListener {
                                    count++
                                    if (count == totlcount) {
                                        val intent = Intent()
                                        intent.action = "SERVER_GET_STATUS"
                                        intent.setPackage(baseContext.packageName)
                                        sendBroadcast(intent)
                                    }
                                }
                        } else {
                            // A member ID of 0 in the exchange table counts as a finished friend
                            // with nothing to load.
                            count++
                            if (count == totlcount) {
                                val intent = Intent()
                                intent.action = "SERVER_GET_STATUS"
                                intent.setPackage(baseContext.packageName)
                                sendBroadcast(intent)
                            }
                        }
                    } else {
                        count++
                        if (count == totlcount) {
                            val intent = Intent()
                            intent.action = "SERVER_GET_STATUS"
                            intent.setPackage(baseContext.packageName)
                            sendBroadcast(intent)
                        }
                    }
                }.addOnFailureListener {
                    // Failures count as finished too, so one friend that cannot be read does not
                    // hold back the broadcast.
                    count++
                    if (count == totlcount) {
                        val intent = Intent()
                        intent.action = "SERVER_GET_STATUS"
                        intent.setPackage(baseContext.packageName)
                        sendBroadcast(intent)
                    }
                }
            } //memberIDがすでに取れている時
            else {
                // Friends with a known member ID read the four fields directly, with the same
                // counting as above.
                val wID = mFriendList[mcount].memberID.toString()
                val memberinfref = database.getReference(this.getString(R.string.db_member_inf))
                //アイコンNo.を取得
                memberinfref.child(wID).child("iconno").get().addOnSuccessListener {
                    if (it.value != null) {
                        val ibuf = it.value.toString().toInt()
                        if (mFriendList[mcount].icon_no != ibuf) {
                            mFriendList[mcount].icon_no = ibuf
                            setFriendIconNo(mFriendList[mcount].memberID, ibuf)
                        }
                    }
                }
                //アカウント名を取得
                memberinfref.child(wID).child("name").get().addOnSuccessListener {
                    if (it.value != null) {
                        val namebuf = it.value.toString()
                        if (mFriendList[mcount].friend_name != namebuf) {
                            mFriendList[mcount].friend_name = namebuf
                            setFriendAccountName(mFriendList[mcount].memberID, namebuf)
                        }
                    }
                }
                //メッセージを取得
                memberinfref.child(wID).child("message").get().addOnSuccessListener {
                    if (it.value != null) {
                        val strbuf = it.value.toString()
                        if (mFriendList[mcount].friend_msg != strbuf) {
                            mFriendList[mcount].friend_msg = strbuf
                            setFriendAccountMsg(mFriendList[mcount].memberID, strbuf)
                        }
                    }
                }
                //オンライン状態を取得
                memberinfref.child(wID).child("online").get().addOnSuccessListener {
                    if (it.value != null)
                        mFriendList[mcount].online = it.value.toString().toInt()
                    count++
                    if (count == totlcount) {
                        val intent = Intent()
                        intent.action = "SERVER_GET_STATUS"
                        intent.setPackage(baseContext.packageName)
                        sendBroadcast(intent)
                    }
                }.addOnFailureListener {
                    count++
                    if (count == totlcount) {
                        val intent = Intent()
                        intent.action = "SERVER_GET_STATUS"
                        intent.setPackage(baseContext.packageName)
                        sendBroadcast(intent)
                    }
                }
            }
        }
    }
    //--------------------------------------------------------------------------------
    fun getInitOnlineInf() {
        val database = Firebase.database(this.getString(R.string.app_server_path))
        // Each listener stays registered and broadcasts SERVER_CHANGE_STATUS on every change to
        // that friend's online value. It keeps the friend itself, since list indexes shift when a
        // friend is deleted.
        for (mcount in 0..(mFriendList.size - 1)) {
            val friend = mFriendList[mcount]
            val wID = mFriendList[mcount].memberID.toString()
            val memberinfref = database.getReference(this.getString(R.string.db_member_inf))
            //オンライン状態を監視
            memberinfref.child(wID).child("online").addValueEventListener(object: ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val sbuf = snapshot.value
                    if (sbuf != null) {
                        // A null value leaves the friend's state unchanged and sends no broadcast;
                        // a non-numeric value makes toInt throw inside the listener.
                        val cbuf = sbuf.toString().toInt()
                        friend.online = cbuf
                        val intent = Intent()
                        intent.action = "SERVER_CHANGE_STATUS"
                        intent.setPackage(baseContext.packageName)
                        sendBroadcast(intent)
                    }
                }
                override fun onCancelled(error: DatabaseError) {
                }
            }) //オンライン状態を監視終了
        }
    }

    //--------------------------------------------------------------------------------
    fun getFriendInf() {
        val database = Firebase.database(this.getString(R.string.app_server_path))
        // Lighter refresh used by later getInitMemberInf calls: only each friend's online field is
        // read. Friends without a member ID count as done at once and stay offline.
        var totlcount = 0
        var count = 0

        if (mFriendList.size != 0) {
            totlcount = mFriendList.size
        }
        for (mcount in 0..(mFriendList.size - 1)) {
            mFriendList[mcount].online = 0
            //オンライン状態を取得
            if (mFriendList[mcount].memberID != 0) {
                val wID = mFriendList[mcount].memberID.toString()
                val memberinfref = database.getReference(this.getString(R.string.db_member_inf))
                //オンライン状態を取得
                memberinfref.child(wID).child("online").get().addOnSuccessListener {
                    if (it.value != null) {
                        val cbuf = it.value.toString().toInt()
                        mFriendList[mcount].online = cbuf
                    }
                    count++
                    if (count == totlcount) {
                        val intent = Intent()
                        intent.action = "SERVER_GET_STATUS"
                        intent.setPackage(baseContext.packageName)
                        sendBroadcast(intent)
                    }
                }.addOnFailureListener {
                    count++
                    if (count == totlcount) {
                        val intent = Intent()
                        intent.action = "SERVER_GET_STATUS"
                        intent.setPackage(baseContext.packageName)
                        sendBroadcast(intent)
                    }
                }
            } else {
                count++
                if (count == totlcount) {
                    val intent = Intent()
                    intent.action = "SERVER_GET_STATUS"
                    intent.setPackage(baseContext.packageName)
                    sendBroadcast(intent)
                }
            }
        }
    }
    //--------------------------------------------------------------------------------
    fun setOnline() {
        // Marks the account online in memory and on the server, flushes pending account edits, and
        // commits AccountOnline 1 and AccountSync 0.
        mMyMemberInf.online = 1
        val database = Firebase.database(this.getString(R.string.app_server_path))
        val memberinfref = database.getReference(this.getString(R.string.db_member_inf))
        memberinfref.child(mMyMemberInf.memberID.toString()).child("online").setValue(1)
        if (mSyncflg == 1) {
            memberinfref.child(mMyMemberInf.memberID.toString()).child("iconno").setValue(mIconNo)
            memberinfref.child(mMyMemberInf.memberID.toString()).child("name").setValue(mAccountName)
            memberinfref.child(mMyMemberInf.memberID.toString()).child("message").setValue(mAccountMsg)
            mSyncflg = 0
        }
        //ローカルの「オンライン」と「同期」を保存
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("AccountOnline", 1)
        editor.putInt("AccountSync", 0)
        editor.commit()
    }
    //--------------------------------------------------------------------------------
    fun setOffline(flg :Boolean) {
        // flg decides only whether the offline state is stored locally; the server's online field
        // is set to 0 either way. With AccountOnline stored as 0, getInitAccount will not push
        // pending edits on the next start.
        mMyMemberInf.online = 0
        if (flg) {
            //ローカルの「オンライン」を保存
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt("AccountOnline", 0)
            editor.commit()
        }
        //クラウドにデータを保存
        val database = Firebase.database(this.getString(R.string.app_server_path))
        val memberinfref = database.getReference(this.getString(R.string.db_member_inf))
        memberinfref.child(mMyMemberInf.memberID.toString()).child("online").setValue(0)
    }
    //--------------------------------------------------------------------------------
    fun clearToken() {
        val database = Firebase.database(this.getString(R.string.app_server_path))
        val memberinfref = database.getReference(this.getString(R.string.db_member_inf))
        // Empties the tokenID field whatever it holds, unlike clearOfflineToken.
        memberinfref.child(mMyMemberInf.memberID.toString()).child("tokenID").setValue("")
    }
    //--------------------------------------------------------------------------------
    fun clearOfflineToken() {
        val database = Firebase.database(this.getString(R.string.app_server_path))
        val memberinfref = database.getReference(this.getString(R.string.db_member_inf))
        // Clears tokenID only when it is non-empty and its text before the first '-' is "OFFLINE",
        // the form setOfflineToken writes; any other token is left alone.
        memberinfref.child(mMyMemberInf.memberID.toString()).child("tokenID").get().addOnSuccessListener {
            if (it.value != null) {
                val strbuf = it.value.toString()
                if (strbuf != "") {
                    val arstrbuf = strbuf.split("-")
                    if (arstrbuf[0] == "OFFLINE")
                        memberinfref.child(mMyMemberInf.memberID.toString()).child("tokenID").setValue("")
                }
            }
        }
    }
    //--------------------------------------------------------------------------------
    fun setOfflineToken() {
        // Example: member 1203 with token "eebb" gives "OFFLINE-1203-eebb".
        var strbuf = "OFFLINE" + '-' + mMyMemberInf.memberID + "-" + getMyDeviceUniIDToken()
        val database = Firebase.database(this.getString(R.string.app_server_path))
        val memberinfref = database.getReference(this.getString(R.string.db_member_inf))
        memberinfref.child(mMyMemberInf.memberID.toString()).child("tokenID").setValue(strbuf)
    }
    //--------------------------------------------------------------------------------
    fun  checkOnline() :Boolean{
        var sflg = false
        // Any nonzero online value counts as online.
        if (mMyMemberInf.online != 0) {
            sflg = true
        }
        return sflg
    }

    fun  getMyMemberID() :Int {
        return mMyMemberInf.memberID
    }

    fun  getMyMemberIDString() :String {
        return mMyMemberInf.memberID.toString()
    }

    fun getMyInf() = mMyMemberInf

    fun getMemFriendName(mid :String) :String {
        // Returns "XXX" when no friend has this member ID; a non-numeric mid makes toInt throw.
        var strbuf = "XXX"
        for (i in 0..mFriendList.size - 1) {
            if (mFriendList[i].memberID == mid.toInt()) {
                strbuf = mFriendList[i].friend_name
                break
            }
        }
        return strbuf
    }


//================================================================================
    fun setInitMemberList(eMemberListItem :MemberListItem) {
        // Resets the group to the one given entry.
        mMemberList.clear()
        mMemberList.add(eMemberListItem)
    }
    //--------------------------------------------------------------------------------
    fun clearMemberList() {
        mMemberList.clear()
    }
    //--------------------------------------------------------------------------------
    fun getMemberList() = mMemberList
    fun getIOList() = mMemberIOList
    fun getListChildNo() = mListChildNo
    //--------------------------------------------------------------------------------
    fun getChildNo() :Int {
        // Slots 0 to 6 are marked from the members' childno values, values outside that range
        // being ignored, and the lowest free slot is returned, or 99 when all seven are taken.
        // Members in slots 0, 1 and 3 give 2.
        var cbuf: Int = 99
        var strbuf: IntArray = intArrayOf(0,0,0,0,0,0,0)
        for (eMemberListItem in mMemberList) {
            if (eMemberListItem.childno in strbuf.indices) {
                strbuf[eMemberListItem.childno] = 1
            }
        }
        for (i in 0..6) {
            if (strbuf[i] == 0) {
                cbuf = i
                break
            }
        }
        return cbuf
    }
    //--------------------------------------------------------------------------------
    fun getMmberListString() :String {
        // Layout: the count, then childno:iconno:name: per member, then '#' and msg#adrs# per
        // member, then ';' and memid; per member. One member in slot 0 with icon 3, name nm,
        // message hi, address aa and ID 12 gives "1:0:3:nm:#hi#aa#;12;"; an empty list gives "0:".
        // setMemberList parses this form.
        var strSetText = mMemberList.size.toString() + ":"
        if (mMemberList.size > 0) {
            for (eMemberListItem in mMemberList) {
                var strBuf = eMemberListItem.childno.toString() + ":" +
                        eMemberListItem.iconno + ":" + eMemberListItem.childname + ":"
                strSetText += strBuf
            }
        }
        if (mMemberList.size > 0) {
            strSetText += "#"
            for (eMemberListItem in mMemberList) {
                var strBuf = eMemberListItem.childmsg + "#" + eMemberListItem.childadrs + "#"
                strSetText += strBuf
            }
        }
        if (mMemberList.size > 0) {
            strSetText += ";"
            for (eMemberListItem in mMemberList) {
                var strBuf = eMemberListItem.childmemid.toString() + ";"
                strSetText += strBuf
            }
        }
        return strSetText
    }
    //--------------------------------------------------------------------------------
    fun setCharListElm(childno :Int, iconno :Int, talkname :String, talktxt :String, findx :Int) {
        // Appends without looking up a member; setChatText passes -1 as the file index for plain
        // text lines.
        var eChatListItem: ChatListItem
        eChatListItem = ChatListItem(childno, iconno, talkname, talktxt, findx)
        mChatList.add(eChatListItem)
    }
    //--------------------------------------------------------------------------------
    fun getChatList() = mChatList
    //--------------------------------------------------------------------------------
    fun initChatList() {
        mChatList.clear()
    }


//================================================================================
    fun  getInitFriend() {
        mFriendList.clear()
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        // A stored count of 100 or more without friend_max still marks the list as full in memory;
        // the flag is not written back here.
        mFriendMax = prefs.getInt("friend_max", 0)
        val snobuf = prefs.getInt("friend_num", 0)
        if ((snobuf >= 100) && (mFriendMax == 0)) {
            mFriendMax = 1
        }

        if (snobuf != 0) {
            // Entries are read in suffix order, so list index i always matches suffix i+1, which
            // every friend setter relies on. Online starts at 0, and the unique device ID is
            // derived from the stored address rather than stored.
            for (ib in 1..snobuf) {
                val strAdrs = prefs.getString("friend_adrs" + ib, "") //デバイスのアドレス
                val iIcon = prefs.getInt("friend_iconno" + ib, 0) //アイコンの番号
                val strName = prefs.getString("friend_name" + ib, "") //登録名
                val strMsg = prefs.getString("friend_msg" + ib, "") //メッセージ
                val iTime = prefs.getInt("friend_time" + ib, 0) //接続した回数
                val iLock = prefs.getInt("friend_lock" + ib, 0) //ロックフラグ
                val memid = prefs.getInt("friend_id" + ib, 0) //メンバID
                val ofline = 0

                //デバイスのユニークID
                val adrsID: String = getDeviceUniID(strAdrs!!)
                var eFriendListItem: FriendListItem
                eFriendListItem = FriendListItem(strAdrs, iIcon, strName!!, strMsg!!, adrsID, memid, ofline, iTime, iLock)
                mFriendList.add(eFriendListItem)
            }
        }
    }
    //--------------------------------------------------------------------------------
    fun getFriendList() = mFriendList
    //--------------------------------------------------------------------------------
    fun setFriendList(adrs :String, iconno :Int, fname :String, fmsg :String, memid :Int) {
        // A friend is matched by device address first; failing that, and given a member ID, by
        // member ID, and then the new address is stored as well. A match refreshes changed fields
        // and raises match_time up to 999: 998 becomes 999 and 999 stays. Otherwise a new friend
        // with match_time 1 is appended, unless 100 friends already exist, in which case nothing
        // is saved.
        var idx :Int = -1
        var acflg = 0
        for (i in 0..(mFriendList.size - 1)) {
            if (mFriendList[i].dvs_adrs == adrs) {
                idx = i
                break
            }
        }
        if ((idx == -1) && (memid != 0)) {
            for (i in 0..(mFriendList.size - 1)) {
                if (mFriendList[i].memberID == memid) {
                    idx = i
                    acflg = 1
                    break
                }
            }
        }
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val editor = prefs.edit()
        if (idx >= 0) {
            if (mFriendList[idx].icon_no != iconno) {
                mFriendList[idx].icon_no = iconno
                editor.putInt("friend_iconno" + (idx+1), iconno)
            }
            if (mFriendList[idx].friend_name != fname) {
                mFriendList[idx].friend_name = fname
                editor.putString("friend_name" + (idx+1), fname)
            }
            if (mFriendList[idx].friend_msg != fmsg) {
                mFriendList[idx].friend_msg = fmsg
                editor.putString("friend_msg" + (idx+1), fmsg)
            }

            if (mFriendList[idx].match_time < Max_MatchTime_Val)
                mFriendList[idx].match_time++
            editor.putInt("friend_time" + (idx+1), mFriendList[idx].match_time)
            if (acflg == 1) {
                mFriendList[idx].dvs_adrs = adrs
                editor.putString("friend_adrs" + (idx+1), mFriendList[idx].dvs_adrs)
            }
        }
        else {
            if (mFriendList.size < 100) {
                val snobuf = mFriendList.size + 1
                val adrsID: String = getDeviceUniID(adrs)
                val eFriendListItem = FriendListItem(adrs, iconno, fname, fmsg, adrsID, memid, 0, 1, 0)
                mFriendList.add(eFriendListItem)
                editor.putInt("friend_num", mFriendList.size)
                editor.putString("friend_adrs" + snobuf, adrs)
                editor.putInt("friend_iconno" + snobuf, iconno)
                editor.putString("friend_name" + snobuf, fname)
                editor.putString("friend_msg" + snobuf, fmsg)
                editor.putInt("friend_time" + snobuf, 1)
                editor.putInt("friend_lock" + snobuf, 0)
                editor.putInt("friend_id" + snobuf, memid)
                if (mFriendList.size >= 100) {
                    mFriendMax = 1
                    editor.putInt("friend_max", mFriendMax)
                }
            }
        }
        editor.apply()
    }
    //--------------------------------------------------------------------------------
    fun setOnlineFriendList(memid :Int, iconno :Int, fname :String, fmsg :String, adrsID :String) {
        // Matches by member ID, then by unique device ID. A match fills a missing member ID and
        // changed profile fields but leaves match_time alone. A new friend gets an empty device
        // address, online 1 and match_time 0, and is skipped when 100 friends exist.
        var idx :Int = -1
        for (i in 0..(mFriendList.size - 1)) {
            if (mFriendList[i].memberID == memid) {
                idx = i
                break
            }
        }
        if (idx == -1) {
            for (i in 0..(mFriendList.size - 1)) {
                if (mFriendList[i].adrsID == adrsID) {
                    idx = i
                    break
                }
            }
        }
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val editor = prefs.edit()
        if (idx >= 0) {
            if (mFriendList[idx].memberID == 0) {
                mFriendList[idx].memberID = memid
                editor.putInt("friend_id" + (idx+1), memid)
            }
            if (mFriendList[idx].icon_no != iconno) {
                mFriendList[idx].icon_no = iconno
                editor.putInt("friend_iconno" + (idx+1), iconno)
            }
            if (mFriendList[idx].friend_name != fname) {
                mFriendList[idx].friend_name = fname
                editor.putString("friend_name" + (idx+1), fname)
            }
            if (mFriendList[idx].friend_msg != fmsg) {
                mFriendList[idx].friend_msg = fmsg
                editor.putString("friend_msg" + (idx+1), fmsg)
            }
        }
        else {
            if (mFriendList.size < 100) {
                val snobuf = mFriendList.size + 1
                val eFriendListItem = FriendListItem("", iconno, fname, fmsg, adrsID, memid, 1, 0, 0)
                mFriendList.add(eFriendListItem)
                editor.putInt("friend_num", mFriendList.size)
                editor.putString("friend_adrs" + snobuf, "")
                editor.putInt("friend_iconno" + snobuf, iconno)
                editor.putString("friend_name" + snobuf, fname)
                editor.putString("friend_msg" + snobuf, fmsg)
                editor.putInt("friend_time" + snobuf, 0)
                editor.putInt("friend_lock" + snobuf, 0)
                editor.putInt("friend_id" + snobuf, memid)
                if (mFriendList.size >= 100) {
                    mFriendMax = 1
                    editor.putInt("friend_max", mFriendMax)
                }
            }
        }
        editor.apply()
    }

    //--------------------------------------------------------------------------------
    fun deleteFriendList(idx: Int) {
        // Every entry from idx on moves down one suffix and is rewritten; the old last suffix
        // keeps its keys but lies above friend_num, so getInitFriend never reads it. Removing the
        // last entry rewrites only the count, and an idx out of range throws from removeAt.
        mFriendList.removeAt(idx)
        val snobuf = mFriendList.size
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("friend_num", snobuf)
        if ((snobuf > 0) && (idx < snobuf)) {
            for (i in idx..(snobuf - 1)) {
                editor.putString("friend_adrs" + (i+1), mFriendList[i].dvs_adrs)
                editor.putInt("friend_iconno" + (i+1), mFriendList[i].icon_no)
                editor.putString("friend_name" + (i+1), mFriendList[i].friend_name)
                editor.putString("friend_msg" + (i+1), mFriendList[i].friend_msg)
                editor.putInt("friend_time" + (i+1), mFriendList[i].match_time)
                editor.putInt("friend_lock" + (i+1), mFriendList[i].friend_lock)
                editor.putInt("friend_id" + (i+1), mFriendList[i].memberID)
            }
        }
        editor.apply()
    }

    //--------------------------------------------------------------------------------
    fun  getFriendTime(dvsadrs :String)  :Int{
        // This and the next two lookups go by device address, take the first match and return 0 or
        // "" when none matches.
        var intbuf = 0
        for (i in 0..mFriendList.size - 1) {
            if (mFriendList[i].dvs_adrs == dvsadrs) {
                intbuf = mFriendList[i].match_time
                break
            }
        }
        return intbuf
    }
    //--------------------------------------------------------------------------------
    fun  getFriendIconNo(dvsadrs :String)  :Int {
        var intbuf = 0
        for (i in 0..mFriendList.size - 1) {
            if (mFriendList[i].dvs_adrs == dvsadrs) {
                intbuf = mFriendList[i].icon_no
                break
            }
        }
        return intbuf
    }
    //--------------------------------------------------------------------------------
    fun getFriendName(dvsadrs :String) :String  {
        var strbuf = ""
        for (i in 0..mFriendList.size - 1) {
            if (mFriendList[i].dvs_adrs == dvsadrs) {
                strbuf = mFriendList[i].friend_name
                break
            }
        }
        return strbuf
    }
    //--------------------------------------------------------------------------------
    fun setFriendLock(adrs :String) :Boolean  {
        // Toggles the lock; returns true when the friend is now locked, false when it is now
        // unlocked or no friend has this address.
        var bsts = false
        var inbuf = -1
        for (i in 0..(mFriendList.size - 1)) {
            if (mFriendList[i].dvs_adrs == adrs) {
                inbuf = i
                break
            }
        }
        if (inbuf >= 0) {
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            if (mFriendList[inbuf].friend_lock != 0) {
                bsts = false
                mFriendList[inbuf].friend_lock = 0
                editor.putInt("friend_lock" + (inbuf+1), 0)
            }
            else {
                bsts = true
                mFriendList[inbuf].friend_lock = 1
                editor.putInt("friend_lock" + (inbuf+1), 1)
            }
            editor.apply()
        }

        return bsts
    }

    //--------------------------------------------------------------------------------
    fun setFriendmemberID(adrs :String, mid :Int) {
        // Writes only the preferences key; getInitFriendInf sets the in-memory memberID itself
        // before calling this.
        var inbuf = -1
        for (i in 0..(mFriendList.size - 1)) {
            if (mFriendList[i].dvs_adrs == adrs) {
                inbuf = i
                break
            }
        }
        if (inbuf >= 0) {
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt("friend_id" + (inbuf+1), mid)
            editor.apply()
        }
    }

    //--------------------------------------------------------------------------------
    fun setFriendIconNo(mid :Int, iconno :Int) {
        // This and the next two setters persist a value found by member ID without touching
        // mFriendList, so callers update the list entry first, as getInitFriendInf does.
        var inbuf = -1
        for (i in 0..(mFriendList.size - 1)) {
            if (mFriendList[i].memberID == mid) {
                inbuf = i
                break
            }
        }
        if (inbuf >= 0) {
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt("friend_iconno" + (inbuf+1), iconno)
            editor.apply()
        }
    }

    //--------------------------------------------------------------------------------
    fun setFriendAccountName(mid :Int, strname :String) {
        var inbuf = -1
        for (i in 0..(mFriendList.size - 1)) {
            if (mFriendList[i].memberID == mid) {
                inbuf = i
                break
            }
        }
        if (inbuf >= 0) {
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("friend_name" + (inbuf+1), strname)
            editor.apply()
        }
    }

    //--------------------------------------------------------------------------------
    fun setFriendAccountMsg(mid :Int, strmsg :String) {
        var inbuf = -1
        for (i in 0..(mFriendList.size - 1)) {
            if (mFriendList[i].memberID == mid) {
                inbuf = i
                break
            }
        }
        if (inbuf >= 0) {
            val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putString("friend_msg" + (inbuf+1), strmsg)
            editor.apply()
        }
    }
    //--------------------------------------------------------------------------------
    fun  getFriendSize()  = mFriendList.size
    fun  getFriendMax()  = mFriendMax

    //================================================================================
    fun initFileInf() {
        // Clears only the flag and URI; child number, address, types and date keep their last
        // values.
        mSendFile.sflg = 0
        mSendFile.uri = null
    }

    fun checkSendFile() :Boolean {
        var bflg = false
        if (mSendFile.sflg != 0) {
            bflg = true
        }
        return bflg
    }

    fun getFileInf() :SendFileItem {
        return mSendFile
    }

    /**
     * Example: members in slots 0, 1, 2 and 3 with mSendFile.childno 2 give [1, 3]; slot 0 is
     * never included. childno must be set before this call for the sender to be left out.
     */
    fun setFileInf(uri :Uri) {
        mSendFile.uri = uri
        mSendFile.sflg = 1
        mSendList.clear()
        for (eMemberListItem in mMemberList) {
            if ((eMemberListItem.childno != 0) && (eMemberListItem.childno != mSendFile.childno)) {
                mSendList.add(eMemberListItem.childno)
            }
        }
    }

    fun setFileInfRecv(cno :Int, adrs :String, mtype :String, strdate :String) {
        // Fills the metadata of an incoming file; sflg and uri keep their values.
        setFileInfCno(cno)
        setFileInfAdrs(adrs)
        setFileInfType(mtype)
        setFileInfDate(strdate)
    }

    fun setFileInfCno(cno :Int) {
        mSendFile.childno = cno
    }

    fun setFileInfAdrs(adrs :String) {
        mSendFile.friend_adrs = adrs
    }
    fun setFileInfType(mtype :String) {
        var arbuf = mtype.split("/")
        mSendFile.mimetype  = mtype
        // The file type is MimeTypeMap's extension ("audio/mpeg" gives "mp3"), or the subtype
        // where it knows none. A type without "/" leaves the previous file type in place.
        if (arbuf.size >= 2) {
            mSendFile.filetype = MimeTypeMap.getSingleton().getExtensionFromMimeType(mtype) ?: arbuf[1]
        }
    }
    fun setFileInfDate(strdate :String) {
        mSendFile.file_date = strdate
    }

//================================================================================
    fun getInitFile() {
        // Entries whose file no longer exists in the app's external files folder are dropped, and
        // any drop triggers setAllFileList so the stored entries are renumbered to match the list.
        mFileList.clear()
        var ebuf = 0
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val snobuf = prefs.getInt("file_num", 0)
        if (snobuf != 0) {
            for (ib in 1..snobuf) {
                val strFname = prefs.getString("file_name" + ib, "") //ファイル名
                val strType  = prefs.getString("file_type" + ib, "") //ファイルのタイプ
                val strAdrs  = prefs.getString("file_adrs" + ib, "") //デバイスのアドレス
                val strDate  = prefs.getString("file_date" + ib, "") //受信日時
                val arFtype = strType!!.split("/")
                // The folder is the app-specific external files directory named by the app_name
                // string, the same place saveFileList writes to.
                val strPath = baseContext.getExternalFilesDir(this.getString(R.string.app_name)).toString()
                val sFile = File(strPath, strFname!!)
                if (sFile.exists()) {
                    val uribuf = Uri.fromFile(sFile)
                    // The type is MimeTypeMap's extension ("audio/mpeg" gives "mp3"), or else the
                    // subtype, for which the stored type must contain "/", or this index throws.
                    val strBuf2: String = MimeTypeMap.getSingleton().getExtensionFromMimeType(strType) ?: arFtype[1]
                    // A stored date that does not parse becomes null in the entry.
                    val strDateBuf = cgString2Date(strDate!!)
                    val strBuf: String = getFileName(strAdrs!!)
                    var eFileListItem: FileListItem
                    eFileListItem = FileListItem(strFname, uribuf, strAdrs, strBuf2, strType, strDateBuf, strBuf)
                    mFileList.add(eFileListItem)
                }
                else {
                    ebuf = 1
                }
            }
        }
        //abnormal
        if (ebuf != 0) {
            setAllFileList()
        }
    }

    fun getFileList()= mFileList

    /**
     * The entry is stored under a suffix equal to the new size, and the 0-based index is returned:
     * the first file goes to suffix 1 and returns 0.
     */
    fun setFileList(fname :String, uri :Uri, adrs :String, ftype :String, mtype :String, fdate :String):Int {
        val eFileListItem = FileListItem(fname, uri, adrs, ftype, mtype, cgString2Date(fdate), getFileName(adrs))
        mFileList.add(eFileListItem)
        val snobuf :Int = mFileList.size
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("file_num", mFileList.size)
        editor.putString("file_name" + (snobuf), fname)
        editor.putString("file_type" + (snobuf), mtype)
        editor.putString("file_adrs" + (snobuf), adrs)
        editor.putString("file_date" + (snobuf), fdate)
        editor.apply()
        return  (mFileList.size - 1)
    }

    /**
     * Rewrites every entry under suffixes 1..size; keys above the new count stay in preferences
     * but are never read.
     */
    fun setAllFileList() {
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("file_num", mFileList.size)
        for (i in 1..(mFileList.size)) {
            editor.putString("file_name" + (i), mFileList[i-1].file_name)
            editor.putString("file_type" + (i), mFileList[i-1].mimetype)
            editor.putString("file_adrs" + (i), mFileList[i-1].friend_adrs)
            editor.putString("file_date" + (i), cgDate2String(mFileList[i-1].file_date!!))
        }
        editor.apply()
    }

    //--------------------------------------------------------------------------------
    fun deleteFileList(idx: Int) {
        // Same renumbering as deleteFriendList; only the entry and its keys are removed, and the
        // file on disk stays.
        mFileList.removeAt(idx)
        val snobuf = mFileList.size
        val prefs = getSharedPreferences("GROUPCHATDIRECT_SET", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt("file_num", snobuf)
        if ((snobuf > 0) && (idx < snobuf)) {
            for (i in idx..(snobuf - 1)) {
                editor.putString("file_name" + (i+1), mFileList[i].file_name)
                editor.putString("file_type" + (i+1), mFileList[i].mimetype)
                editor.putString("file_adrs" + (i+1), mFileList[i].friend_adrs)
                editor.putString("file_date" + (i+1), cgDate2String(mFileList[i].file_date!!))
            }
        }
        editor.apply()
    }

    //--------------------------------------------------------------------------------
    fun  saveFileList(uri :Uri, adrs :String, mkdate :Date) :Int {
        var idx = -1

        // Copies the content behind uri into the app's external files folder under a name from
        // getSaveFileName built from mkdate and the type's extension. After a successful copy the
        // file is registered in MediaStore, added to the file list, and mSendFile is filled so the
        // same file can be passed on. Returns the new list index, or -1 when the copy fails.
        val mime = MimeTypeMap.getSingleton()
        // Content of no known type is saved as plain bytes, and a type of no known extension
        // takes its subtype, as setFileInfType does.
        val fTYPE = baseContext.contentResolver.getType(uri) ?: "application/octet-stream"
        val exstr = mime.getExtensionFromMimeType(fTYPE) ?: fTYPE.substringAfter("/")
        val strbuf = cgDate2String(mkdate)
        val context = baseContext.contentResolver
        val iStream = context.openInputStream(Uri.parse(uri.toString()))
        val ostrPath = baseContext.getExternalFilesDir(this.getString(R.string.app_name))
        var saveurlbuf = getSaveFileName(ostrPath, strbuf, exstr)  //filename
        val oFile = File(ostrPath, saveurlbuf) //Path & filename
        // The parent folder is created when missing, since createNewFile throws IOException
        // without it.
        val strbuf3 = oFile.parent!!
        val strbuf4 = File(strbuf3)
        if (!strbuf4.exists()) {
            strbuf4.mkdirs()
        }
        oFile.createNewFile()
        val oStream = FileOutputStream(oFile)
        if (copyFile(iStream!!, oStream)) {
            val editor: ContentValues
            // Only the mp4 extension goes to the video table; every other type is inserted into
            // the image table. The DATA column holds the absolute path of the copy.
            if (exstr == "mp4") {
                editor = ContentValues().apply {
                    put(MediaStore.Video.Media.MIME_TYPE, fTYPE)
                    put(MediaStore.Video.Media.DATA, oFile.absolutePath)
                }
                getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, editor)
            }
            else {
                editor = ContentValues().apply {
                    put(MediaStore.Images.Media.MIME_TYPE, fTYPE)
                    put(MediaStore.Images.Media.DATA, oFile.absolutePath)
                }
                getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, editor)
            }
            idx = setFileList(saveurlbuf, uri, adrs, exstr, fTYPE, strbuf)

            //送信に必要なデータをセットしておく
            mSendFile.sflg = 1
            mSendFile.uri = uri
            // Marks this device's own slot as the file's sender.
            mSendFile.childno = getMyChildNo()
            mSendFile.friend_adrs = adrs
            mSendFile.filetype = exstr.toString()
            mSendFile.mimetype = fTYPE.toString()
            mSendFile.file_date = strbuf
        }

        return  idx
    }

    //--------------------------------------------------------------------------------
    // "ts_" plus the ten-digit yyMMddHHmm time plus the extension. A name already taken in dir,
    // as by a file of the same type in the same minute, gets a number: ts_2501021530_1.png.
    fun getSaveFileName(dir :File?, fdate :String, ftype :String) :String {
        var fname = "ts_" + fdate + "." + ftype
        var fno = 0
        while (File(dir, fname).exists()) {
            fno++
            fname = "ts_" + fdate + "_" + fno + "." + ftype
        }
        return fname
    }

    //--------------------------------------------------------------------------------
    fun getFileName(dvsadrs :String)  :String {
        // Name of the friend with this device address; when none matches and the address is this
        // device's own identifier (code 4), the account name is used, otherwise "".
        val fname = getFriendName(dvsadrs)
        if ((fname == "") && (dvsadrs == getMyDeviceInfo(4))){
            return getMyDeviceInfo(0)
        }
        else {
            return fname
        }
    }

    //--------------------------------------------------------------------------------
    fun getSendList() : Int {
        // Example: with [1, 3], calls return 1, then 3, then 0, which means no receiver is left.
        var ibuf = 0
        if (mSendList.size > 0) {
            for (i in 0..(mSendList.size - 1)) {
                if (mSendList[i] != 0) {
                    ibuf = mSendList[i]
                    mSendList[i] = 0
                    break
                }
            }
        }
        return ibuf
    }

    //--------------------------------------------------------------------------------
    fun  copyFile(inputStream: InputStream, out: OutputStream): Boolean {
        val buf = ByteArray(1024)
        var len: Int
        try {
            // Copies in 1024-byte blocks. Both streams are closed, also when the copy fails.
            while (inputStream.read(buf).also { len = it } != -1) {
                out.write(buf, 0, len)
            }
            out.close()
            inputStream.close()
        } catch (mex: IOException) {
            return false
        } finally {
            out.close()
            inputStream.close()
        }
        return true
    }
    //--------------------------------------------------------------------------------
    fun cgDate2String(tmpdate: Date): String {
        // Ten digits: two-digit year, month, day, hour and minute, in the default time zone.
        val df = SimpleDateFormat("yyMMddHHmm")
        return df.format(tmpdate)
    }
    //--------------------------------------------------------------------------------
    fun cgString2Date(pattern: String = "yyMMddHHmm"): Date? {
        // Parses its argument with the same ten-digit pattern as cgDate2String and returns null
        // when parsing fails, so a round trip keeps a date only to the minute.
        var df: SimpleDateFormat? = null
        try { df = SimpleDateFormat("yyMMddHHmm") }
        catch (e: IllegalArgumentException) {}
        var tmpdate: Date? = null
        if (df != null) {
            try { tmpdate = df.parse(pattern) }
            catch (e: ParseException) {}
        }
        return tmpdate
    }

    //================================================================================

    fun setwfdevice(dvc: WifiP2pDevice?) {
        mDevice = dvc
    }

    fun getwfdevice() = mDevice


//================================================================================
    fun setmydevice(dvc: WifiP2pDevice?) {
        if (dvc != null) {
            // A null device keeps the previous name.
            myDeviceName = dvc.deviceName
        }
    }

    /**
     * Codes: 0 account name, 1 Wi-Fi Direct device name, 2 display code, 3 message, 4 identifier
     * for peers; any other code gives "".
     */
    fun getMyDeviceInfo(no :Int) :String {
        var strbuf :String = ""
        when (no) {
            0 -> { strbuf = mAccountName }
            1 -> { strbuf = myDeviceName }
            2 -> { strbuf = myDeviceAdrs }
            3 -> { strbuf = mAccountMsg }
            // The real address, or the UUID when the address is the fallback value.
            4 -> { strbuf = if (myDeviceAdrsReal == "02:00:00:00:00:00") myDeviceID else myDeviceAdrsReal }
            else -> {
                strbuf = ""
            }
        }
        return strbuf
    }

    // Code 0 saves the name and code 3 the message, the codes getMyDeviceInfo reads them by.
    fun setMyDeviceInfo(no :Int, strbuf :String) {
        when (no) {
            0 -> setAccountName(strbuf)
            3 -> setAccountMsg(strbuf)
        }
    }

    /**
     * Example: "aa:bb:cc:dd:ee:ff" gives "GCD-ccff-ddaa-eebb". Text with fewer than six colon
     * parts, such as a UUID, is returned unchanged.
     */
    fun getDeviceUniID(stradrs :String) :String {
        var strdvsbuf :String = stradrs
        val arview = stradrs.split(":")
        if (arview.size > 5) {
            strdvsbuf = "GCD-" + arview[2] + arview[5] + "-" + arview[3] + arview[0] + "-" + arview[4] + arview[1]
        }
        return strdvsbuf
    }

    /**
     * Same layout as getDeviceUniID for this device's own address; with the fallback address the
     * whole UUID is used.
     */
    fun getMyDeviceUniID() :String {
        var strdvsbuf :String
        if (myDeviceAdrsReal == "02:00:00:00:00:00") {
            strdvsbuf = myDeviceID
        }
        else {
            val arview = myDeviceAdrsReal.split(":")
            strdvsbuf = "GCD-" + arview[2] + arview[5] + "-" + arview[3] + arview[0] + "-" + arview[4] + arview[1]
        }
        return strdvsbuf
    }

    /**
     * Example: "aa:bb:cc:dd:ee:ff" gives "eebb", parts 4 and 1, which is also the last group of
     * getMyDeviceUniID; with the UUID, its last '-'-separated group is used.
     */
    fun getMyDeviceUniIDToken() : String {
        var strbuf :String
        if (myDeviceAdrsReal == "02:00:00:00:00:00") {
            val arview = myDeviceID.split("-")
            strbuf = arview[arview.size - 1]
        }
        else {
            val arstr = myDeviceAdrsReal.split(":")
            strbuf = arstr[4] + arstr[1]
        }
        return strbuf
    }

    fun setMyChildNo(cno :Int) {
        mChildNo = cno
    }

    fun getMyChildNo() = mChildNo


//================================================================================
    fun setwfinfo(inf: WifiP2pInfo?) {
        mInfo = inf
    }

    fun getwfinfo() = mInfo

    /**
     * True only when connection info exists and reports this device as group owner.
     */
    fun getIsOwner() :Boolean {
        var bflg :Boolean = false
        if (mInfo != null) {
            if ((mInfo as WifiP2pInfo).isGroupOwner) {
                bflg = true
            }
        }
        return bflg
    }

    /**
     * The owner sends on 8990 and receives on 8991 and a client does the opposite, so each side's
     * send port is the other side's receive port; 0 means no connection info yet.
     */
    fun getSendPortNo() :Int {
        val icbuf :Int
        if (mInfo != null) {
            if ((mInfo as WifiP2pInfo).isGroupOwner) {
                icbuf = 8990
            }
            else {
                icbuf = 8991
            }
        }
        else {
            icbuf = 0
        }
        return icbuf
    }

    fun getRecvPortNo() :Int {
        val icbuf :Int
        if (mInfo != null) {
            if ((mInfo as WifiP2pInfo).isGroupOwner) {
                icbuf = 8991
            }
            else {
                icbuf = 8990
            }
        }
        else {
            icbuf = 0
        }
        return icbuf
    }

    //--------------------------------------------------------------------------------
    fun setIPadr(adr :String) {
        // addMemberList copies this value into each member it adds, so it must be set first.
        mIPadr = adr
    }

    fun getIPadr() = mIPadr

    /**
     * IP of the member in the given slot, or null when no member holds that slot.
     */
    fun getIPadr(childno :Int) :String? {
        var strbuf: String? = null
        for (eMemberListItem in mMemberList) {
            if (eMemberListItem.childno == childno) {
                strbuf= eMemberListItem.childipadr
                break
            }
        }
        return strbuf
    }

    //--------------------------------------------------------------------------------
    fun setConnectflg(flg :Boolean) {
        mConnectflg = flg
    }

    fun getConnectflg() = mConnectflg

//================================================================================
    fun initialState() {
        mRecvState = RecvState.state0
        mSendState = SendState.state0
    }
    //--------------------------------------------------------------------------------
    fun setRecvState(stt :RecvState) {
        mRecvState = stt
    }
    //--------------------------------------------------------------------------------
    fun checkRecvState() = mRecvState
    //--------------------------------------------------------------------------------
    fun setSendState(stt :SendState) {
        mSendState = stt
    }
    //--------------------------------------------------------------------------------
    fun checkSendState() = mSendState





//================================================================================
    fun addMemberList(strmember :String) :Int {
        // Adds a joining member described by strmember in the lowest free slot from getChildNo.
        // Returns the new list index, or -1 when no slot is free or the text lacks a numeric icon
        // and a name. mIPadr must be set, or the !! below throws.
        var idx :Int = -1
        mListChildNo = getChildNo()
        if (mListChildNo != 99) {
            var arstr = strmember.split(":")
            if (arstr.size < 2) {
                return idx
            }
            val lbuf = arstr[0].toIntOrNull() ?: return idx
            val strName = arstr[1]

            var strmsg = ""
            var strDvName = ""
            var memid = 0
            // Nine or more parts: icon:name:msg, a six-part colon address, and an optional member
            // ID as the tenth part. Four to eight parts: icon:name:msg:address, with an optional
            // ID as the fifth. "3:nm:hi:aa:bb:cc:dd:ee:ff:12" gives address aa:bb:cc:dd:ee:ff and
            // ID 12; a non-numeric ID becomes 0.
            if (arstr.size >= 9) {
                strmsg = arstr[2]
                strDvName = arstr[3] + ":" + arstr[4] + ":" + arstr[5] + ":" + arstr[6] + ":" + arstr[7] + ":" + arstr[8]
                if (arstr.size >= 10) {
                    memid = arstr[9].toIntOrNull() ?: 0
                }
            }
            else if (arstr.size >= 4) {
                strmsg = arstr[2]
                strDvName = arstr[3]
                if (arstr.size >= 5) {
                    memid = arstr[4].toIntOrNull() ?: 0
                }
            }

            val eMemberListItem = MemberListItem(mListChildNo, lbuf, strName, strmsg, strDvName, mIPadr!!, memid)
            mMemberList.add(eMemberListItem)
            idx = mMemberList.size - 1

            // Members with a device address are also recorded or refreshed as friends.
            if (strDvName != "") {
                setFriendList(strDvName, lbuf, strName, strmsg, memid)
            }
        }
        return idx
    }
    //--------------------------------------------------------------------------------
    fun delMemberList(childno :Int) :String {
        // Returns the removed member's name, or "" when no slot matches; 99 marks not found.
        var strbuf = ""
        var idx :Int = 99
        if (mMemberList.size > 0) {
            for (i in 0..(mMemberList.size - 1)) {
                if (mMemberList[i].childno == childno) {
                    strbuf = mMemberList[i].childname
                    mShutdownIPadr = mMemberList[i].childipadr
                    idx = i
                    break
                }
            }
        }
        if (idx != 99) {
            mMemberList.removeAt(idx)
        }
        return strbuf
    }
    //--------------------------------------------------------------------------------
    fun getShutdownIPadr() = mShutdownIPadr
    //--------------------------------------------------------------------------------
    fun setMemberList(listelm :String) {
        // Splitting the text on ':', '#' and ';' gives three views. Member i reads slot, icon and
        // name from ':' parts 3i+1 to 3i+3, message and address from '#' parts 2i+1 and 2i+2, and
        // member ID from ';' part i+1. This lines up only while no field holds '#' or ';' and
        // names hold no ':'; colons in addresses are harmless because they come after the first
        // '#'.
        var eMemberListItem: MemberListItem
        val beMemberList = arrayListOf<MemberListItem>()
        beMemberList.clear()

        //updateデータ作成
        val arstr = listelm.split(":")
        val arstr2 = listelm.split("#")
        val arstr3 = listelm.split(";")
        val lbuf = arstr[0].toIntOrNull() ?: return
        for (i in 0..(lbuf - 1)) {
            if (arstr.size <= (i*3+3)) {
                break
            }
            // Members with a non-numeric slot or icon are skipped; missing '#' or ';' sections
            // leave empty text and ID 0.
            val cbuf = arstr[(i*3+1)].toIntOrNull() ?: continue
            val ibuf = arstr[(i*3+2)].toIntOrNull() ?: continue
            val strName = arstr[(i*3+3)]
            var strMsg = ""
            var strAdrs = ""
            var memid = 0
            if (arstr2.size > (i*2+2)) {
                strMsg = arstr2[(i*2+1)]
                strAdrs = arstr2[(i*2+2)]
            }
            if (arstr3.size > (i+1)) {
                memid = arstr3[i+1].toIntOrNull() ?: 0
            }

            // Entries built here have an empty IP; only addMemberList stores member IPs.
            eMemberListItem = MemberListItem(cbuf, ibuf, strName, strMsg, strAdrs, "", memid)
            beMemberList.add(eMemberListItem)
        }

        //入退出情報作成
        mMemberIOList.clear()
        // With an existing list, members are compared by slot only: new slots become join events
        // (io 1) and are added as friends, vanished slots become leave events (io 0), and the new
        // list then replaces the old one. A slot taken by a different member within one update
        // counts as neither.
        if (mMemberList.size > 0) {
            //新規入場データ作成
            for (eMemberListItem in beMemberList) {
                var snoflg = 1
                for (e2MemberListItem in mMemberList) {
                    if (eMemberListItem.childno == e2MemberListItem.childno) {
                        snoflg = 0
                        break
                    }
                }
                if (snoflg == 1) {
                    var eMemberIOListItem = MemberIOListItem(eMemberListItem.iconno, eMemberListItem.childname, eMemberListItem.childmsg, 1)
                    mMemberIOList.add(eMemberIOListItem)
                    //フレンドリストにデータ登録
                    if (eMemberListItem.childadrs != "") {
                        setFriendList(eMemberListItem.childadrs, eMemberListItem.iconno, eMemberListItem.childname, eMemberListItem.childmsg, eMemberListItem.childmemid)
                    }
                }
            }

            //退出データ作成
            for (eMemberListItem in mMemberList) {
                var snoflg = 1
                for (e3MemberListItem in beMemberList) {
                    if (eMemberListItem.childno == e3MemberListItem.childno) {
                        snoflg = 0
                        break
                    }
                }
                if (snoflg == 1) {
                    var eMemberIOListItem = MemberIOListItem(eMemberListItem.iconno, eMemberListItem.childname, eMemberListItem.childmsg, 0)
                    mMemberIOList.add(eMemberIOListItem)
                }
            }

            mMemberList.clear()
            for (eMemberListItem in beMemberList) {
                mMemberList.add(eMemberListItem)
            }
        }
        else {
            // With no previous list, every member except this device's own slot is reported as
            // joining.
            mMemberList.clear()
            for (eMemberListItem in beMemberList) {
                mMemberList.add(eMemberListItem)
                if (eMemberListItem.childno != getMyChildNo()) {
                    var eMemberIOListItem = MemberIOListItem(eMemberListItem.iconno, eMemberListItem.childname, eMemberListItem.childmsg, 1)
                    mMemberIOList.add(eMemberIOListItem)
                    //フレンドリストにデータ登録
                    if (eMemberListItem.childadrs != "") {
                        setFriendList(eMemberListItem.childadrs, eMemberListItem.iconno, eMemberListItem.childname, eMemberListItem.childmsg, eMemberListItem.childmemid)
                    }
                }
            }
        }


    }
    //--------------------------------------------------------------------------------
    fun setChatText(strtxt :String) {
        mChatText = strtxt
        // With limit 2, colons inside the text are kept: "1:a:b" splits to ["1", "a:b"]. The full
        // string is also stored in mChatText.
        var arstr = strtxt.split(":", limit = 2)
        if (arstr.size < 2) {
            return
        }
        val cno = arstr[0].toIntOrNull() ?: return
        for (eMemberListItem in mMemberList) {
            if (cno == eMemberListItem.childno) {
                var eChatListItem = ChatListItem(eMemberListItem.childno, eMemberListItem.iconno, eMemberListItem.childname, arstr[1], -1)
                mChatList.add(eChatListItem)
            }
        }
    }
    //--------------------------------------------------------------------------------
    fun setChatFile(childno :Int, fidx :Int) {
        // Adds a line with the txt_format_recv text linked to file index fidx for the member in
        // the slot; nothing is added when no member holds it.
        for (eMemberListItem in mMemberList) {
            if (childno == eMemberListItem.childno) {
                var eChatListItem = ChatListItem(eMemberListItem.childno, eMemberListItem.iconno, eMemberListItem.childname, getString(R.string.txt_format_recv), fidx)
                mChatList.add(eChatListItem)
            }
        }
    }

    //--------------------------------------------------------------------------------
    fun  setBroadText(strtxt :String) {
        // Shares mChatText with setChatText, so getBroadText returns whichever was set last.
        mChatText = strtxt
    }
    //--------------------------------------------------------------------------------
    fun  getBroadText() = mChatText
    //--------------------------------------------------------------------------------
    fun setSendText(strtxt :String) {
        // Empty text is ignored, so the previous text stays available.
        if (strtxt != "") {
            mSendText = strtxt
        }
    }
    //--------------------------------------------------------------------------------
    fun getSendText() = mSendText
    //--------------------------------------------------------------------------------
    fun  SendEnque(pkg :SendDataPkg) {
        // Both queues are first in, first out.
        mSendQue.enque(pkg)
    }
    //--------------------------------------------------------------------------------
    fun SendDeque() :SendDataPkg  {
        return mSendQue.deque()
    }
    //--------------------------------------------------------------------------------
    fun RecvEnque(msg :String) {
        mRecvQue.enque(msg)
    }

    //--------------------------------------------------------------------------------
    fun RecvDeque() :String {
        return mRecvQue.deque()
    }

    //--------------------------------------------------------------------------------
    // 送信データ種別の番号とメッセージを「,」区切りで連結する
    fun getSendData(no :SendData, msg :String) :String {
        var strbuf = ""
        when (no) {
            // Example: text with "hi" gives "4,hi," since text is ordinal 4. memberreq, fileget
            // and filecomp drop msg: fileget gives "7,".
            SendData.connect -> { strbuf = SendData.connect.ordinal.toString() + "," + msg + "," }
            SendData.connectresp -> { strbuf = SendData.connectresp.ordinal.toString() + "," + msg + "," }
            SendData.memberreq -> { strbuf = SendData.memberreq.ordinal.toString() + "," }
            SendData.member -> { strbuf = SendData.member.ordinal.toString() + "," + msg + "," }
            SendData.text -> { strbuf = SendData.text.ordinal.toString() + "," + msg + "," }
            SendData.file -> { strbuf = SendData.file.ordinal.toString() + "," + msg + "," }
            SendData.fileresp -> { strbuf = SendData.fileresp.ordinal.toString() + "," + msg + "," }
            SendData.fileget -> { strbuf = SendData.fileget.ordinal.toString() + "," }
            SendData.filecomp -> { strbuf = SendData.filecomp.ordinal.toString() + "," }
            SendData.bye -> { strbuf = SendData.bye.ordinal.toString() + "," + msg + "," }
            SendData.shutdown -> { strbuf = SendData.shutdown.ordinal.toString() + "," + msg + "," }
        }
        return strbuf
    }

    //--------------------------------------------------------------------------------
    enum class RecvState() {
        state0,     // Serverは接続設定
        state1,     // Clientは接続設定
        state2,     // Serverは接続待受 State1:Clientからconnectが完了するとstateが変更される
        state3,     // Clientはメンバーリスト許可待ち State1:Clientが自分のデータを送信すると、次のステートに移行する
        state4,     // Serverは接続許可 State2:Clientから許可の接続を受信すると、次のステートに移行する
        state5,     // Clientはメンバーリスト待ち
        state6      // Set the members

    }

    enum class SendState() {
        state0,     // Serverは受信待受中
        state1,     // Clientは理由問わず、状態なし
        state20,    // Serverはメンバーリストを送信済
        state21,    // Clientはメンバーリストを受信済 State20:Serverはメンバーリストを送信し、次のステートに移行する
        state30,    // Clientは自分のデータを送信 Server受信後、State4からState3に移行
        state3,     // Clientはメンバーリスト許可待ち
        state4,     // Serverはメンバーリストを送信 State41:Serverからメンバーリストを受信後、State6に遷移、 Clientへは送信待ち State5→State4
        state41,    // Clientはメンバーリストを受信 受信後、State6に移行 State3→State5
        state5,     // Clientはメンバーリストを未受信
        state50,    // Serverはメンバーリストを送信したが、Clientからの受信完了がまだこないためState6→State5に移行
        state6,     // Send the members
        state7,     // メッセージを送信済
        state8      // ファイル送信可受信済

    }

    //--------------------------------------------------------------------------------
    enum class SendData() {
        /**
         * Each entry's ordinal is the type code getSendData puts on the wire, so inserting or
         * reordering entries changes the codes that peers read.
         */
        connect,
        connectresp,
        memberreq,
        member,
        text,
        file,
        fileresp,
        fileget,
        filecomp,
        bye,
        shutdown
    }
    //--------------------------------------------------------------------------------
    class MemberListItem(val childno :Int, val iconno :Int,
                         val childname :String,val childmsg :String,
                         val childadrs :String, val childipadr :String, val childmemid :Int)
    /**
     * io is 1 for a join and 0 for a leave, as setMemberList sets it.
     */
    class MemberIOListItem(val childno :Int, val childname :String,
                         val childmsg :String, val io :Int)
    //--------------------------------------------------------------------------------
    class SendFileItem(var sflg :Int, var childno :Int, var uri :Uri?,
                       var friend_adrs :String, var filetype :String,
                       var mimetype :String, var file_date :String)
    //--------------------------------------------------------------------------------
    class ChatInfItem(var message :String, var memberlist :String, var timestamp :String)
    //--------------------------------------------------------------------------------
    class SendQueManager() {
        private var mSendList = arrayListOf<SendDataPkg>()


        fun init() {
            mSendList.clear()
        }

        fun enque(sendpkg :SendDataPkg) {
            mSendList.add(sendpkg)
        }

        fun deque() :SendDataPkg {
            // An empty queue yields a package with empty IP, port 0 and null URI rather than
            // throwing.
            var sendpkg = SendDataPkg("",0,"", null)
            if (mSendList.size > 0) {
                sendpkg = mSendList.get(0)
                mSendList.removeAt(0)
            }
            return sendpkg
        }
    }
    //--------------------------------------------------------------------------------
    class RecvQueManager() {
        private var mRecvList = arrayListOf<String>()

        fun init() {
            mRecvList.clear()
        }

        fun enque(recvmsg :String) {
            mRecvList.add(recvmsg)
        }

        fun deque() :String {
            // An empty queue yields "".
            var strmsg = ""
            if (mRecvList.size > 0) {
                strmsg = mRecvList.get(0)
                mRecvList.removeAt(0)
            }
            return strmsg
        }
    }
    //--------------------------------------------------------------------------------
    class SendDataPkg(val ipadr :String, val port :Int, val msg :String, val uri :Uri?)
}
