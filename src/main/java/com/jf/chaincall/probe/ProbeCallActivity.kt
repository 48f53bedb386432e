/*
 * Dials the number in the launching intent's "number" extra from an activity allowed to appear
 * over the lock screen, then closes itself at once without showing any content.
 */
package com.jf.chaincall.probe

import android.app.Activity
import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.jf.chaincall.util.PhoneDialer

/**
 * 可显示在锁屏之上的 Activity：点亮屏幕、请求解除锁屏，拨出 intent 中的号码后立即结束。
 */
class ProbeCallActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverKeyguard()
        // A missing intent or extra becomes an empty string, which the blank check below treats as
        // nothing to dial.
        val number = intent?.getStringExtra("number").orEmpty()
        if (number.isNotBlank() && PhoneDialer.hasCallPermission(this)) {
            PhoneDialer.placeCall(this, number)
        }
        // Runs whether or not a call was placed, so the activity never stays on screen.
        finish()
    }

    @Suppress("DEPRECATION")
    private fun showOverKeyguard() {
        // On API 27 and later the activity methods replace the window flags used on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val km = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
            km?.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
            )
        }
    }
}
