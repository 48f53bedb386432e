package com.jf.chaincall.probe

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.jf.chaincall.call.CallStateTracker
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.util.PhoneDialer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 拨号可达性探测：前台服务里倒计时（期间用户按场景回桌面/锁屏），然后直接拨号或发全屏通知拉起
 * [ProbeCallActivity]，再看是否摘机；接通后 3 秒自动挂断，结果写入 [ProbeStore]。
 */
class DialProbeService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started through startForegroundService, so the service enters the foreground first.
        startForeground(NOTIFY_ID, foregroundNotification())
        val scenario = intent?.getStringExtra(EXTRA_SCENARIO)
            ?.let { name -> ProbeScenario.entries.firstOrNull { it.name == name } }
        val number = intent?.getStringExtra(EXTRA_NUMBER).orEmpty()
        // One scenario at a time; a second start while one runs is ignored.
        if (scenario == null || job?.isActive == true) {
            if (job?.isActive != true) stopSelf()
            return START_NOT_STICKY
        }
        val delaySec = intent.getIntExtra(EXTRA_DELAY, 15)
        job = scope.launch {
            val attempt = try {
                runScenario(scenario, number, delaySec)
            } catch (e: Exception) {
                AppLog.w(TAG, "探测异常 ${scenario.code}", e)
                ProbeAttempt(scenario, ProbeOutcome.ERROR, "${e.javaClass.simpleName}: ${e.message ?: ""}")
            }
            ProbeStore.finish(attempt)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private suspend fun runScenario(scenario: ProbeScenario, number: String, delaySec: Int): ProbeAttempt {
        ProbeStore.begin(scenario, delaySec)
        for (left in delaySec downTo 1) {
            ProbeStore.tick(left, "倒计时中：${scenario.action}")
            delay(1000)
        }
        if (!PhoneDialer.hasCallPermission(this)) {
            return ProbeAttempt(scenario, ProbeOutcome.NO_PERMISSION, "未授予拨打电话权限")
        }
        val hasPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        if (!hasPhoneState) {
            return ProbeAttempt(scenario, ProbeOutcome.NO_PERMISSION, "未授予电话状态权限，无法检出摘机")
        }
        val offhook = CompletableDeferred<Long>()
        val tracker = CallStateTracker(this, { offhook.complete(System.currentTimeMillis()) }, {})
        try {
            tracker.begin(0L, null, number)
            val dialAt = System.currentTimeMillis()
            ProbeStore.tick(0, "拨号中")
            if (scenario.fullScreen) {
                val postError = postFullScreen(number)
                if (postError != null) return ProbeAttempt(scenario, ProbeOutcome.ERROR, postError)
            } else {
                // A background start may be blocked by the system; then no off-hook follows.
                val placed = PhoneDialer.placeCall(this, number)
                if (!placed.ok) return ProbeAttempt(scenario, ProbeOutcome.ERROR, "startActivity 异常")
            }
            tracker.arm()
            ProbeStore.tick(0, "等待摘机")
            val at = withTimeoutOrNull(DETECT_TIMEOUT_MS) { offhook.await() }
                ?: return ProbeAttempt(
                    scenario,
                    ProbeOutcome.BLOCKED,
                    "${DETECT_TIMEOUT_MS / 1000}s 内未检测到摘机，拨号界面未被拉起",
                )
            val detectSeconds = ((at - dialAt) / 1000).toInt()
            ProbeStore.tick(0, "已拨出，3 秒后自动挂断")
            delay(3000)
            val hungUp = PhoneDialer.endCallAwait(this)
            return ProbeAttempt(
                scenario,
                ProbeOutcome.DIALED,
                if (scenario.fullScreen) "全屏通知拉起拨号" else "直接拨号",
                detectSeconds,
                hungUp,
            )
        } finally {
            tracker.release()
            getSystemService(NotificationManager::class.java)?.cancel(CALL_NOTIFY_ID)
        }
    }

    /** 发全屏通知；失败原因返回非空文字。 */
    private fun postFullScreen(number: String): String? {
        val nm = getSystemService(NotificationManager::class.java) ?: return "无通知服务"
        if (Build.VERSION.SDK_INT >= 34 && !nm.canUseFullScreenIntent()) return "未授予全屏通知权限"
        nm.createNotificationChannel(
            NotificationChannel(CALL_CHANNEL_ID, "拨号探测", NotificationManager.IMPORTANCE_HIGH),
        )
        val call = Intent(this, ProbeCallActivity::class.java)
            .putExtra("number", number)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pending = PendingIntent.getActivity(
            this, 0, call,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CALL_CHANNEL_ID)
            .setContentTitle("拨号探测")
            .setContentText("正在拨出 $number")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setFullScreenIntent(pending, true)
            .setAutoCancel(true)
            .build()
        nm.notify(CALL_NOTIFY_ID, notification)
        return null
    }

    private fun foregroundNotification(): Notification {
        val channel = NotificationChannel(CHANNEL_ID, "拨号探测进行中", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("链呼话务员")
            .setContentText("拨号可达性探测进行中")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "DialProbe"
        private const val CHANNEL_ID = "cc_probe_service"
        private const val CALL_CHANNEL_ID = "cc_probe_call"
        private const val NOTIFY_ID = 1002
        private const val CALL_NOTIFY_ID = 1003
        private const val DETECT_TIMEOUT_MS = 20_000L
        private const val EXTRA_SCENARIO = "scenario"
        private const val EXTRA_NUMBER = "number"
        private const val EXTRA_DELAY = "delaySec"

        fun start(context: Context, scenario: ProbeScenario, number: String, delaySec: Int) {
            val intent = Intent(context, DialProbeService::class.java)
                .putExtra(EXTRA_SCENARIO, scenario.name)
                .putExtra(EXTRA_NUMBER, number)
                .putExtra(EXTRA_DELAY, delaySec)
            context.startForegroundService(intent)
        }
    }
}
