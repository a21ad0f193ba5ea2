package jp.norrilor.datdevelopment.groupchatdirect

import android.net.Uri
import android.os.AsyncTask
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket

class WifiDirectActivity : AppCompatActivity() {

    lateinit var wfmng: WifiServiceManager

    private fun mSendDataWFDirect(sndno:WifiServiceManager.SendData, strtmp: String) {
        val pkg: WifiServiceManager.SendDataPkg
        val mlist: List<WifiServiceManager.MemberListItem>
        var str: String
        val wfinfo = wfmng.getwfinfo()

        // The group owner sends to every member; a client only knows and sends to the owner.
        if (wfinfo!!.isGroupOwner) {
            mlist = wfmng.getMemberList()
            for (item in mlist){
                // Members with childno 0 or less are skipped.
                if(item.childno>0){
                    mSendDataWFDirectOwner(sndno, strtmp, item.childno)
                }
            }
        } else {
            str = wfinfo.groupOwnerAddress.hostAddress
            pkg = WifiServiceManager.SendDataPkg(str,
                wfmng.getSendPortNo(),
                wfmng.getSendData(sndno, strtmp),
                null)
            wfmng.SendEnque(pkg)
        }
    }

    private fun mSendDataWFDirectOwner(sndno:WifiServiceManager.SendData, strtmp: String, childno:Int) {
        val pkg: WifiServiceManager.SendDataPkg
        val str: String

        str = wfmng.getIPadr(childno)!!
        pkg = WifiServiceManager.SendDataPkg(str,
            wfmng.getSendPortNo(),
            wfmng.getSendData(sndno, strtmp),
            null)
        wfmng.SendEnque(pkg)
    }

    private fun mSendDataWFDirectShutdown(ipadr:String) {
        val pkg: WifiServiceManager.SendDataPkg
        pkg = WifiServiceManager.SendDataPkg(ipadr,
            wfmng.getSendPortNo(),
            wfmng.getSendData(WifiServiceManager.SendData.shutdown, ""),
            null)
        wfmng.SendEnque(pkg)
    }

    private fun mSendFile(childno:Int){
        val leader = wfmng.getwfinfo()
        val fileinf = wfmng.getFileInf()
        val pkg:WifiServiceManager.SendDataPkg

        var iPadr:String
        if (leader!!.isGroupOwner) {
            // As owner, the target child's address comes from the member table; a client always
            // sends to the owner address.
            iPadr = wfmng.getIPadr(childno)!!
            pkg = WifiServiceManager.SendDataPkg(iPadr,
                wfmng.getSendPortNo(),
                "",
                fileinf.uri)

            wfmng.SendEnque(pkg)
        } else {
            iPadr = leader.groupOwnerAddress.hostAddress
            // オーナーへファイル送信
            pkg = WifiServiceManager.SendDataPkg(iPadr,
                wfmng.getSendPortNo(),
                "",
                fileinf.uri)

            wfmng.SendEnque(pkg)
        }
    }

    // サーバー処理：メッセージ受信のみ
    private class FileServerAsyncTask(wfmng:WifiServiceManager) : AsyncTask<Void, Void, String>(){
        private val syncwfm:WifiServiceManager = wfmng
        private var putmoji:String? = null

        override fun doInBackground(vararg params: Void): String? {
            var server: ServerSocket? = null
            var client: Socket? = null
            try {
                /**
                 * Create a server socket and wait for client connections. This
                 * call blocks until a connection is accepted from a client
                 */
                server = ServerSocket(syncwfm.getRecvPortNo())
                client = server.accept()
                /**
                 * If this code is reached, a client has connected
                 * Call close() regardless of success or exception
                 */
                val putip: String = client.getInetAddress().hostAddress
                // The sender's address is recorded before the message is read.
                syncwfm.setIPadr(putip)    // 送信元IPのセット

                val inputstream: InputStream = client.getInputStream()
                val byteArr = ByteArray(1024)
                // A single read of at most 1024 bytes; String below decodes the whole buffer,
                // unread bytes included.
                inputstream.read(byteArr)
                inputstream.close()
                putmoji = String(byteArr)

                syncwfm.RecvEnque(putmoji!!)
                try {
                    client?.close()
                    server.close()
                } catch (e: IOException) {
                }
                return putmoji
            }
            catch (e1:Throwable){
                try {
                    client?.close()
                    server?.close()
                } catch (e: IOException) {
                }
            }
            // Any failure returns "", which onPostExecute maps to state0.
            return ""
        }

        override fun onPostExecute(result: String?) {
            if(result == null){
                syncwfm.setRecvState(WifiServiceManager.RecvState.state0)
            }
            else if(result == ""){
                syncwfm.setRecvState(WifiServiceManager.RecvState.state0)
            }
            else{
                var splstr:List<String>
                // The first comma-separated field is the SendData ordinal; a file message moves to
                // state2, so the file transfer is expected next.
                splstr = result.split(",")
                if(splstr[0].toInt()==WifiServiceManager.SendData.file.ordinal){
                    syncwfm.setRecvState(WifiServiceManager.RecvState.state2)
                }
                else{
                    syncwfm.setRecvState(WifiServiceManager.RecvState.state0)
                }
            }
        }

        override fun onPreExecute() {
        }
    }


    // サーバー処理：メッセージ受信後、ファイル受信
    private class FileServerFileAsyncTask(filepath:String, wflg:Int, wfmng:WifiServiceManager) : AsyncTask<Void, Void, String>(){
        private val fpath = filepath
        private val writeflg = wflg
        private val syncwfm = wfmng

        override fun doInBackground(vararg params: Void): String {
            var server:ServerSocket? = null
            var client:Socket? = null
            try {
                var putname:String = ""
                /**
                 * Create a server socket and wait for client connections. This
                 * call blocks until a connection is accepted from a client
                 */
                server = ServerSocket(syncwfm.getRecvPortNo())
                client = server.accept()
                /**
                 * If this code is reached, a client has connected
                 * Call close() regardless of success or exception
                 */
                val putip: String = client.getInetAddress().hostAddress
                syncwfm.setIPadr(putip)    // 送信元IPのセット

                val inputstream: InputStream = client.getInputStream()
                // ファイルを保存
                if(writeflg!=-1){
                    val fileinf = syncwfm.getFileInf()
                    putname = "ts_"+fileinf.file_date+"."+fileinf.filetype
                    val file = File(fpath, putname)
                    // The name is built from received file info, so it is checked before any
                    // directory or file is created.
                    if (!isInsideBase(file)) {
                        throw IOException("invalid file name: $putname")
                    }
                    // Created only after the base check, so mkdirs never reaches outside the base
                    // directory.
                    val dir = File(file.parent)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    file.createNewFile()
                    // copyFile closes both the input and output streams itself.
                    copyFile(inputstream, FileOutputStream(file))
                    // ファイルリストに追加
                    var uritmp: Uri
                    uritmp = Uri.fromFile(file)
                    val strinf: Int = syncwfm.setFileList(putname, uritmp, fileinf.friend_adrs, fileinf.filetype, fileinf.mimetype, fileinf.file_date)
                    // チャットリストに追加
                    uritmp = Uri.fromFile(file)
                    syncwfm.setFileInf(uritmp)
                    syncwfm.setChatFile(fileinf.childno, strinf)
                    // On success the absolute path is returned; onPostExecute moves to state4
                    // whatever the result.
                    putname = file.absolutePath
                }

                try {
                    client?.close()
                    server.close()
                } catch (e: IOException) {
                }
                return putname
            }
            catch (e1:Throwable){
                try {
                    client?.close()
                    server?.close()
                } catch (e: IOException) {
                }
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            syncwfm.setRecvState(WifiServiceManager.RecvState.state4)
        }

        private fun isInsideBase(file: File): Boolean {
            val base = File(fpath, ".").canonicalFile.path
            // Appending the separator stops a sibling sharing the prefix from passing, e.g. base
            // "/data/in" must not accept "/data/inbox/x".
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            // Both sides are canonical, so ".." segments and symlinks in the name are resolved
            // before the prefix test.
            return file.canonicalPath.startsWith(prefix)
        }

        override fun onPreExecute() {}

        //ここでファイルをコピー
        fun copyFile(inputStream:InputStream, out:OutputStream):Boolean {
            val buffer = ByteArray(1024)
            var read:Int = 0
            try {
                // The lambda stores the count in read and yields it; the loop ends when read
                // returns -1 at end of stream.
                while ({read = inputStream.read(buffer);read}() != -1) {
                    out.write(buffer, 0, read)
                }
                out.close()
                inputStream.close()
                return true
            } catch (e:IOException) {
                return false
            }
        }
    }
}
