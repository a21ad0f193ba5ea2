package jp.norrilor.datdevelopment.groupchatdirect

import android.os.CountDownTimer
import android.view.Gravity
import android.widget.Button
import android.widget.PopupWindow
import kotlin.jvm.internal.Ref

/**
 *	参加ウィンドウを表示し2.4秒後に消す、0.3秒ごとに繰り返す
 */
class WifiDirectActivityOnCreate18OnReceiveTimer1(
        private val count: Ref.IntRef,
        private val inputWindowJoin: PopupWindow,
        private val btnSend: Button) : CountDownTimer(2400, 300) {
    override fun onTick(millisUntilFinished: Long) {
        // If the count passed in is already above zero, the show step is skipped, but onFinish
        // still dismisses the join popup.
        count.element++
        if (count.element == 1) {
            inputWindowJoin.showAtLocation(btnSend, Gravity.CENTER, 0, 0)
        }
    }

    override fun onFinish() {
        inputWindowJoin.dismiss()
    }
}
