package jp.norrilor.datdevelopment.groupchatdirect

import android.os.CountDownTimer
import android.view.Gravity
import android.widget.Button
import android.widget.PopupWindow

/**
 *	参加ウィンドウを表示し2.4秒後に消す、0.3秒ごとに繰り返す
 */
class JoinGroupPopupTimer(
        private val inputWindowJoin: PopupWindow,
        private val btnSend: Button) : CountDownTimer(2400, 300) {
    private var count = 0

    override fun onTick(millisUntilFinished: Long) {
        // Only the first tick shows the join popup; onFinish dismisses it whether or not it is
        // still showing.
        count++
        if (count == 1) {
            inputWindowJoin.showAtLocation(btnSend, Gravity.CENTER, 0, 0)
        }
    }

    override fun onFinish() {
        inputWindowJoin.dismiss()
    }
}
