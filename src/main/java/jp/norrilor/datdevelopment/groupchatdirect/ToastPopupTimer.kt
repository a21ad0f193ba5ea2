package jp.norrilor.datdevelopment.groupchatdirect

import android.os.CountDownTimer
import android.view.Gravity
import android.widget.Button
import android.widget.PopupWindow

/**
 *	トーストを表示し2.4秒後に消す、0.3秒ごとに繰り返す
 */
class ToastPopupTimer(private val inputWindowToast: PopupWindow,
                      private val btnSend: Button) : CountDownTimer(2400, 300) {
    private var count = 0

    override fun onTick(millisUntilFinished: Long) {
        // Each use creates its own timer, so this timer shows the toast once even though
        // ticks repeat every 300 ms.
        count++
        if (count == 1) {
            inputWindowToast.showAtLocation(btnSend, Gravity.CENTER, 0, 0)
        }
    }

    /**
     * This runs even if the popup was never shown. Dismissing a PopupWindow that is not showing
     * does nothing.
     */
    override fun onFinish() {
        inputWindowToast.dismiss()
    }
}
