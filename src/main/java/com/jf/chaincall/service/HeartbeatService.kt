/*
 * Runs a foreground service that calls the repository's heartbeat every 30 seconds on a background
 * coroutine until it is stopped. start() launches it as a foreground service, and onStartCommand
 * posts the ongoing notification and then starts the loop. stop() sends ACTION_STOP through
 * startService, so the same onStartCommand makes the service stop itself. The loop job and its
 * scope are cancelled together in onDestroy.
 */
package com.jf.chaincall.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.jf.chaincall.CCApplication
import com.jf.chaincall.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 前台心跳服务：每 30 秒上报一次在线状态。
 */
class HeartbeatService : Service() {
    /**
     * SupervisorJob keeps the scope usable if a child fails, and Dispatchers.IO keeps the loop off
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Handle to the running loop, so repeated start commands reuse it.
     */
    private var job: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop path skips startForeground and returns START_NOT_STICKY so the system does not
        // recreate the service.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The notification must be posted before the loop starts, because startForegroundService
        // requires startForeground soon after.
        startForeground(NOTIFY_ID, buildNotification())
        startLoop()
        // When the system recreates the service, it passes a null intent, so the stop check fails
        // and the loop restarts.
        return START_STICKY
    }

    private fun startLoop() {
        if (job?.isActive == true) return
        // This cast assumes the application class is CCApplication.
        val repo = (applicationContext as CCApplication).repository
        job = scope.launch {
            while (true) {
                // runCatching lets one failed heartbeat pass without ending the loop, and a
                // cancelled job exits at delay.
                runCatching { repo.heartbeat() }
                delay(INTERVAL_MS)
            }
        }
    }

    private fun buildNotification(): Notification {
        // Creating a channel that already exists is harmless, and IMPORTANCE_LOW posts without
        // sound.
        val channel = NotificationChannel(CHANNEL_ID, "在线心跳", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        // Tapping the notification opens MainActivity.
        val pending = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("链呼话务员")
            .setContentText("在线接单中·保持心跳")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setOngoing(true)
            .setContentIntent(pending)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        job?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "com.jf.chaincall.HEARTBEAT_STOP"
        private const val CHANNEL_ID = "cc_agent_heartbeat"
        private const val NOTIFY_ID = 1001
        private const val INTERVAL_MS = 30_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, HeartbeatService::class.java))
        }

        fun stop(context: Context) {
            val intent = Intent(context, HeartbeatService::class.java)
            intent.action = ACTION_STOP
            context.startService(intent)
        }
    }
}
