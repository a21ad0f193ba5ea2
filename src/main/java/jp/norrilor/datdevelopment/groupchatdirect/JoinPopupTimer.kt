package jp.norrilor.datdevelopment.groupchatdirect

import android.os.CountDownTimer
import android.view.Gravity
import android.widget.Button
import android.widget.PopupWindow

/**
 *	グループ参加ウィンドウを表示し2.4秒後に消す、0.3秒ごとに繰り返す
 */
class JoinPopupTimer(private val inputWindowJoin: PopupWindow,
                     private val btnSend: Button) : CountDownTimer(2400, 300) {
    private var count = 0

    override fun onTick(millisUntilFinished: Long) {
        // Only the first tick shows the join popup and later ticks just raise the count, so each
        // run needs a new timer, whose count starts at zero.
        count++
        if (count == 1) {
            inputWindowJoin.showAtLocation(btnSend, Gravity.CENTER, 0, 0)
        }
    }

    /**
     * The join popup is dismissed once the 2.4 second countdown ends. Because it was shown on the
     * first tick, it stays visible for about that span.
     */
    override fun onFinish() {
        inputWindowJoin.dismiss()
    }
}
