/*
 * Sends one chat message or one file over a fresh TCP socket to the host and port in the intent
 * extras. As an IntentService, it handles each intent in turn on a worker thread. It uses the
 * application object, a WifiServiceManager, as shared state. After a message is written
 * successfully, the send and receive states are advanced. When the connection fails, the send is
 * queued again as a SendDataPkg so that it can be retried later. The payload is framed only by
 * closing the output stream; no length or header is sent.
 */
package jp.norrilor.datdevelopment.groupchatdirect

import android.app.IntentService
import android.content.Intent
import android.net.Uri

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

class WiFiDirectService : IntentService {
    /**
     * @param name Used to name the worker thread, important only for debugging.
     */
    constructor(
        name: String?
    ) : super(name){}

    /**
     * The system instantiates services through a no-argument constructor, so this one supplies a
     * fixed worker-thread name.
     */
    constructor() : super("WiFiDirectService"){}

    private val SyncSendMessage = "ssmessage"
    private val SyncSendFile = "ssfile"
    /**
     * Connect timeout in milliseconds; an unreachable host fails after 3 seconds with an
     * IOException and is queued again.
     */
    private val SOCKET_TIMEOUT = 3000
    private val ACTION_SEND_MESSAGE = "jp.norrilor.datdevelopment.groupchatdirect.SEND_MESSAGE"
    private val ACTION_SEND_FILE = "jp.norrilor.datdevelopment.groupchatdirect.SEND_FILE"
    private val EXTRAS_GROUP_OWNER_ADDRESS = "go_host"
    private val EXTRAS_GROUP_OWNER_PORT = "go_port"


    override fun onHandleIntent(intent: Intent?) {
        // デバイス管理
        val manager = this.application as WifiServiceManager

        // Actions other than these two are ignored.
        if (intent!!.action == ACTION_SEND_MESSAGE) {

            val host: String? = intent.extras!!.getString(EXTRAS_GROUP_OWNER_ADDRESS)
            val port = intent.extras!!.getInt(EXTRAS_GROUP_OWNER_PORT)
            val message = intent.extras!!.getString(SyncSendMessage)

            val socket = Socket()
            try {
                socket.bind(null)
                socket.connect(InetSocketAddress(host, port), SOCKET_TIMEOUT)
                val out: OutputStream = socket.getOutputStream()
                // putString catches its own write errors and returns false, so a failed write
                // neither changes state nor queues the message again; only connect or stream-open
                // failures reach the catch below.
                if(putString(message!!, out)){
                    // 送信成功時の処理
                    when(manager.checkSendState()) {
                        WifiServiceManager.SendState.state7 -> {
                            // サーバがまだ自分のキューのデータ送信しかしていなかった場合は自分のキュー送信処理へ
                            // そうでない場合は普通に次のデータ送信を実施
                            if (manager.getIsOwner()) {
                                manager.setSendState(WifiServiceManager.SendState.state1)
                                manager.setRecvState(WifiServiceManager.RecvState.state5)
                            }
                        }

                        WifiServiceManager.SendState.state8 -> {
                            // サーバがクライアントのキュー全送信済みの場合はクライアントのメンバ数によって次の処理を決める
                            val gc = manager.getMemberList()
                            // For example, with 3 members the owner moves to state3; with 1 member
                            // it returns to state1 and receive state5.
                            if(gc.size > 1){
                                manager.setSendState(WifiServiceManager.SendState.state3)
                            }else {
                                manager.setSendState(WifiServiceManager.SendState.state1)
                                manager.setRecvState(WifiServiceManager.RecvState.state5)
                            }
                        }

                        else ->{
                            // 上記以外のステートの場合は単純にデータ送信待へ
                            manager.setSendState(WifiServiceManager.SendState.state1)
                        }
                    }
                }
            } catch (e: IOException) {
                // Connecting 失敗時の処理
                manager.SendEnque(WifiServiceManager.SendDataPkg(host!!,port,message!!, null))
            } finally {
                // Closes the socket whether the send succeeded or not; an error while closing is
                // only printed.
                if (!socket.isClosed){
                    try {
                        socket.close()
                    }catch (e: IOException){
                        e.printStackTrace()
                    }
                }
            }
        } else if ((intent.action == ACTION_SEND_FILE)) {
            val host: String? = intent.extras!!.getString(EXTRAS_GROUP_OWNER_ADDRESS)
            val port = intent.extras!!.getInt(EXTRAS_GROUP_OWNER_PORT)
            // The file is passed as a content Uri and read through the ContentResolver, not by
            // path.
            val fileUri = intent.extras!![SyncSendFile] as Uri
            val socket = Socket()
            try {
                socket.bind(null)
                socket.connect(InetSocketAddress(host, port), SOCKET_TIMEOUT)
                val out: OutputStream = socket.getOutputStream()
                val cr = this.baseContext.contentResolver
                var inputStream: InputStream? = null
                try {
                    inputStream = cr.openInputStream(fileUri)
                    copyFile(inputStream!!, out)
                } catch (e: FileNotFoundException) {
                }
            } catch (e: IOException) {
                // Connecting 失敗時の処理
                manager.SendEnque(WifiServiceManager.SendDataPkg(host!!,port,"", fileUri))
            } finally {
                if (!socket.isClosed){
                    try {
                        socket.close()
                    }catch (e: IOException){
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Writes the message's bytes, encoded by Kotlin's default UTF-8, then closes the stream, which
     * also closes the socket. Returns false on any IOException.
     */
    private fun putString(moji: String, out: OutputStream): Boolean {
        try{
            val byteMoji = moji.toByteArray()
            // 1024 バイトを超えるメッセージも収まるようにバッファを確保
            val buff = ByteArray(maxOf(1024, byteMoji.size))
            var buffcount = 0
            for (bt in byteMoji) {
                buff[buffcount++] = bt
            }
            out.write(buff, 0, (byteMoji.size))
            out.close()
            return true
        }catch (e: IOException){
            return false
        }
    }

    /**
     * Copies in 1024-byte chunks until end of input. Both streams are closed, and false is
     * returned on IOException.
     */
    fun copyFile(inputStream: InputStream, out: OutputStream):Boolean {
        val buff = ByteArray(1024)
        var len: Int
        try{
            // For a 2500-byte file, read returns 1024, 1024 and 452, then -1 ends the loop.
            while ((inputStream.read(buff).also { len = it }) != -1) {
                out.write(buff, 0, len)
            }
            out.close()
            inputStream.close()
            return true
        }catch (e: IOException){
            return false
        }finally {
            out.close()
            inputStream.close()
        }
    }
}
