package jp.norrilor.datdevelopment.groupchatdirect

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import jp.norrilor.datdevelopment.groupchatdirect.WifiServiceManager.RecvState
import jp.norrilor.datdevelopment.groupchatdirect.WifiServiceManager.SendState
import jp.norrilor.datdevelopment.groupchatdirect.WifiServiceManager.SendState.state4
import jp.norrilor.datdevelopment.groupchatdirect.WifiServiceManager.SendState.state5
import jp.norrilor.datdevelopment.groupchatdirect.WifiServiceManager.SendState.state7
import java.util.Date

class WifiDirectActivity : AppCompatActivity() {
    private val CHOOSE_FILE_RESULT_CODE: Int  //受信ファイルの選択 (生成時に設定)
    lateinit var wfmng : WifiServiceManager
    private lateinit var jgrSend : Runnable     //送信ステートマシンで使用
    private lateinit var jghandlerSend : Handler    //送信ステートマシンで使用
    private lateinit var jgrRecv : Runnable     //受信ステートマシンで使用
    private lateinit var jghandlerRecv : Handler    //受信ステートマシンで使用
    private lateinit var interreceiver : BroadcastReceiver

    /*** [4]onInputViewClick:
     * 「タイトル名」をクリックした時に呼び出される
     */
    private fun onInputViewClick(wfdAct: WifiDirectActivity,
                                 titleText: TextView,
                                 editText: EditText,
                                 inputWindowEdit: PopupWindow,
                                 titleLayout: View) {
        val wfmng = wfdAct.wfmng
        //送信ファイル選択済み？
        if (wfmng.checkSendFile()) {
            val fileInf = wfmng.getFileInf()
            val map = MimeTypeMap.getSingleton()
            // The extension is null when the resolver gives no MIME type or the type has no known
            // extension.
            val extension =
                    map.getExtensionFromMimeType(wfdAct.baseContext.contentResolver.getType(fileInf.uri!!))
                val intent = Intent(wfdAct, PlayActivity::class.java)
                intent.putExtra("gmnno", 2)
                intent.putExtra("type", extension)
                intent.data = fileInf.uri
                wfdAct.startActivity(intent)
        }else {
            //編集ウィンドウを表示する。
            val inputString = titleText.text.toString()
            editText.setText(inputString)
            // The cursor goes to the end of the current title.
            editText.setSelection(inputString.length)   //カーソル位置設定
            editText.requestFocus()
            // With Gravity.CENTER, a y offset of -10 places the popup 10 px above the centre.
            inputWindowEdit.showAtLocation(
                titleText,
                Gravity.CENTER,
                0,
                -10
            )
        }
    }

    /**
     * [4]onInputFocusChange: Input EditTextのフォーカス変更時に呼び出される
     */
    private fun onInputFocusChange(inputWindowEdit: PopupWindow,view: View,hasFocus: Boolean){
        if (hasFocus)   //EditTextにフォーカスが当たっている時
            // The keyboard opens as soon as the edit field gains focus.
            inputWindowEdit.softInputMode =
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
    }

    /**
     * [4]onSendFileClick: 送信ファイル表示ボタンが押された時に呼び出される。
     */
    private fun onSendFileClick(wfdAct: WifiDirectActivity,view: View){
        val wfmng = wfdAct.wfmng
        //送信ファイル選択済み？
        if (wfmng.checkSendFile()) {
            val fileInf = wfmng.getFileInf()
            val map = MimeTypeMap.getSingleton()
            val extension =
                map.getExtensionFromMimeType(wfdAct.baseContext.contentResolver.getType(fileInf.uri!!))
            val intent = Intent(wfdAct, PlayActivity::class.java)
            intent.putExtra("gmnno", 2)
            intent.putExtra("type", extension)
            intent.data = fileInf.uri
            wfdAct.startActivity(intent)
        }
    }

    /**
     * [4]onInputDone:
     * Input EditTextの「完了」ボタンが押された時に呼び出される。
     * 編集ウィンドウを閉じ、入力した文字をタイトルに反映する。
     */
    private fun onInputDone(inputWindowEdit: PopupWindow, editText: EditText, titleText: TextView, titleLayout: View)
    {
        // The popup closes before the text is copied into the title.
        inputWindowEdit.dismiss()
        val inputString = editText.text.toString()
        titleText.setText(inputString)
    }

    /**
     * [4]onAttachFileClick: 添付ボタンが押された時に呼び出される
     */
    private fun onAttachFileClick(inputWindowEdit: PopupWindow, wfdAct: WifiDirectActivity,titleLayout: View)
    {
        inputWindowEdit.dismiss()
        val chooseFile: Intent
        chooseFile = Intent(Intent.ACTION_OPEN_DOCUMENT)
        chooseFile.type = "*/*"
        // The result arrives in onActivityResult under CHOOSE_FILE_RESULT_CODE.
        wfdAct.startActivityForResult(chooseFile, wfdAct.CHOOSE_FILE_RESULT_CODE)
    }
    /**
     * [4]onCancelSendClick: 送信取消ボタンが押された時に呼び出される
     */
    private fun onCancelSendClick(btnCancel: TextView, wfdAct: WifiDirectActivity,titleLayout: View)
    {
        // The button is disabled first, so repeated taps do not set state7 again.
        btnCancel.isEnabled = false
        val wfmng = wfdAct.wfmng
        wfmng.setSendState(state7)  //送信取消
    }

    /**
     * [4]onSendMessageClick: 送信ボタンが押された時に呼び出される
     */
    private fun onSendMessageClick(msgText: TextView,
                                   wfdAct: WifiDirectActivity,
                                   imgViewFile: ImageView,
                                   btnAttach: Button,
                                   btnSend: Button,
                                   theChatListAdapter: ChatListAdapter,
                                   recyclerView_chat: RecyclerView,
                                   titleLayout: View)
    {
        //メッセージが入力済みの時又はファイルが選ばれていた時
        if (msgText.text.toString() != "") {
            val wfmng = wfdAct.wfmng
            //受信状態チェック [RecvState.state1]
            val recvState = wfmng.checkRecvState()
            // Sending starts only when receive and send are both in state1; otherwise the tap is
            // ignored and the input text is kept.
            if (recvState == RecvState.state1) {
                //送信状態チェック [SendState.state1]
                val sendState = wfmng.checkSendState()
                if (sendState == SendState.state1) {
                    //ファイルを選択していたらファイル送信。
                    if (wfmng.checkSendFile()) {
                        val fileInf = wfmng.getFileInf()
                        val uri = fileInf.uri
                        //送信ファイルリストに追加。
                        //(URI,送信元情報,タイムスタンプ)
                        val fileNo = wfmng.saveFileList(uri!!,
                            wfmng.getMyDeviceInfo(4), Date(System.currentTimeMillis()))
                        // A negative file number means nothing changes: the input, the selection
                        // and the buttons stay as they were.
                        if (fileNo>=0) {
                            //成功したら続行!
                            wfmng.setSendText(wfdAct.getString(R.string.txt_format_recv))    //[LAN]送信内容をセット
                            //下記はファイル送信をチャットリストに追加して表示
                            msgText.text = ""   //テキストクリア
                            msgText.setBackgroundColor(
                                wfdAct.getColor(R.color.colorFrameBackground)
                            )
                            imgViewFile.visibility = View.INVISIBLE
                            // Attach and send stay disabled while the file is being sent, so a
                            // second send cannot start.
                            btnAttach.isEnabled = false //テキスト送信不可にする
                            btnSend.isEnabled = false
                            wfmng.setCharListElm(
                                wfmng.getMyChildNo(),
                                wfmng.getIconNo(),
                                wfmng.getMyDeviceInfo(0),
                                wfdAct.getString(R.string.txt_format_send),
                                fileNo
                            )      //送信1枚目
                            val listData = wfmng.getChatList()
                            theChatListAdapter.setChatList(listData, wfmng.getMyChildNo())
                            theChatListAdapter.notifyDataSetChanged()
                            recyclerView_chat.scrollToPosition(theChatListAdapter.itemCount - 1)
                            // The send state is changed only after the chat list shows the file
                            // entry.
                            wfmng.setSendState(state5)      //アンテナ送信状態
                        }
                    }
                    else {
                        //テキスト送信の場合
                        val msgStr = msgText.text.toString()
                        wfmng.setSendText(msgStr)    //送信内容をセット
                        msgText.text = ""   //テキストクリア
                        //メッセージ送信インタラプト
                        wfmng.setSendState(state4)      //テキスト送信状態
                    }
                    //タップ再開
                    btnSend.isFocusable = true
                    // Both send paths restore touch focus on the send button.
                    btnSend.isFocusableInTouchMode = true
                }
            }
        }
    }

    /**
     * Callbacks are removed so the state-machine runnables do not run after the activity is
     * destroyed. The lateinit fields must have been set by then, or this throws.
     */
    override fun onDestroy() {
        super.onDestroy()
        jghandlerSend.removeCallbacks(jgrSend)
        jghandlerRecv.removeCallbacks(jgrRecv)
        // unregisterReceiver throws if the receiver was not registered.
        unregisterReceiver(interreceiver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //画像を選択していたら
        if (requestCode == CHOOSE_FILE_RESULT_CODE && data != null) {
            // Only the URI is stored. The file icon is shown and the input is filled with the send
            // label, so the input is no longer empty.
            wfmng.setFileInf(data.data!!)   //ファイル名を格納
            val imgViewFile: ImageView = findViewById(R.id.imgViewFile)
            imgViewFile.visibility = View.VISIBLE
            val textView:TextView = findViewById(R.id.editText)
            textView.text = getString(R.string.txt_format_send)
            textView.setBackgroundColor(getColor(R.color.colorBackgroundWhite))
        }
    }
}
