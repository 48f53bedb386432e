/*
 * Full-screen launch activity that records its start time in onCreate and posts a delayed jump to
 * MainActivity on a main-looper handler. The jump fades to MainActivity and finishes this
 * activity. Back presses do nothing, and onDestroy cancels any pending jump.
 */
package com.jf.chaincall

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/**
 * 启动页。在本页最少停留 [MIN_SPLASH_DURATION_MS] 后跳转 [MainActivity]。
 */
class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var pendingJump: Runnable? = null
    private var startMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        setContentView(R.layout.activity_splash)
        startMs = SystemClock.elapsedRealtime()
        scheduleJumpToMain()
    }

    private fun scheduleJumpToMain() {
        val elapsed = SystemClock.elapsedRealtime() - startMs
        // This runs right after startMs is set, so remaining is close to the full 800 ms.
        // coerceAtLeast keeps the delay at zero or more if it is ever called late.
        val remaining = (MIN_SPLASH_DURATION_MS - elapsed).coerceAtLeast(0L)
        pendingJump = Runnable { jumpToMain() }
        handler.postDelayed(pendingJump!!, remaining)
    }

    private fun jumpToMain() {
        // Skips the jump if the activity is already finishing or destroyed when the posted
        // runnable runs.
        if (isFinishing || isDestroyed) return
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // 启动页不允许返回
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the callback stops a queued jump from starting MainActivity after this activity
        // is gone.
        pendingJump?.let { handler.removeCallbacks(it) }
        pendingJump = null
    }

    companion object {
        private const val MIN_SPLASH_DURATION_MS = 800L
    }
}
