/*
 * Runs as a notification listener that keeps its live instance in a static field, so companion
 * functions can act on other apps' call notifications from anywhere. endOngoingCall and
 * openOngoingCall both gather candidates through rankedCalls, which drops this app's own
 * notifications, keeps those HangupActions judges to be calls, and puts ongoing calls first. The
 * chosen action or content PendingIntent is then fired through send. The companion also checks
 * whether the listener is enabled in secure settings, requests a rebind, and opens the listener
 * settings screen.
 */
package com.jf.chaincall.call

import android.app.Activity
import android.app.ActivityOptions
import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import com.jf.chaincall.log.AppLog

/**
 * 借电话通知监听：通过通话通知的操作按钮挂断，或打开系统通话界面。
 */
class CallHangupListenerService : NotificationListenerService() {

    /**
     * Publishing the instance here is what makes the companion calls work; before connection they
     * all return false.
     */
    override fun onListenerConnected() {
        instance = this
        AppLog.i(TAG, "通话通知监听已连接")
    }

    override fun onListenerDisconnected() {
        // The identity check stops an older instance that disconnects late from clearing a newer,
        // already connected one.
        if (instance === this) instance = null
        AppLog.i(TAG, "通话通知监听已断开")
    }

    /**
     * Posts and removals are ignored; notifications are read on demand through activeNotifications
     * instead.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification) = Unit

    override fun onNotificationRemoved(sbn: StatusBarNotification) = Unit

    /** 点击第一个可挂断的通话通知里的挂断按钮。 */
    fun endOngoingCall(): Boolean {
        val dialers = systemDialers()
        // The first ranked candidate with a usable button wins. A non-ongoing call with a hangup
        // action can therefore be chosen when the ongoing calls lack one.
        val best = rankedCalls(dialers)
            .firstOrNull { (_, c) -> HangupActions.pick(c, dialers) >= 0 }
            ?: run {
                AppLog.i(TAG, "没有可挂断的通话通知")
                return false
            }
        val (sbn, c) = best
        // pick is computed again for the chosen pair. Its index addresses the notification's
        // actions array, and a missing action or intent returns false.
        val idx = HangupActions.pick(c, dialers)
        val pi = sbn.notification.actions?.getOrNull(idx)?.actionIntent ?: return false
        return send(pi, sbn.packageName, "挂断")
    }

    /** 打开排在最前的通话通知对应的通话界面。 */
    fun openOngoingCall(): Boolean {
        // Takes the top-ranked call whether or not it has a hangup action, and fires its
        // contentIntent.
        val pair = rankedCalls(systemDialers()).firstOrNull() ?: return false
        return send(pair.first.notification.contentIntent, pair.first.packageName, "打开通话界面")
    }

    /** 系统默认拨号器与系统拨号器。 */
    private fun systemDialers(): Set<String> {
        val telecom = getSystemService(TelecomManager::class.java) ?: return emptySet()
        return buildSet {
            // Package names are lowercased. A failing or null lookup just leaves that entry out,
            // so the set may be empty.
            runCatching { telecom.defaultDialerPackage }.getOrNull()?.lowercase()?.let(::add)
            if (Build.VERSION.SDK_INT >= 29) {
                runCatching { telecom.systemDialerPackage }.getOrNull()?.lowercase()?.let(::add)
            }
        }
    }

    // 其他应用的通话通知，进行中的通话排在前面。
    private fun rankedCalls(dialers: Set<String>) =
        try {
            // Reading active notifications can throw when the listener is not bound; that case is
            // logged and treated as no calls.
            activeNotifications?.toList().orEmpty()
        } catch (e: Exception) {
            AppLog.w(TAG, "读取通知失败", e)
            emptyList()
        }.mapNotNull { sbn ->
            if (sbn.packageName == packageName) return@mapNotNull null
            val c = sbn.toCandidate()
            if (!HangupActions.isCall(c, dialers)) return@mapNotNull null
            // sortedBy on a Boolean puts false before true, so CALL_TYPE_ONGOING entries come
            // first. A null callType counts as not ongoing, and the stable sort keeps notification
            // order within each group.
            sbn to c
        }.sortedBy { (_, c) -> c.callType != Notification.CallStyle.CALL_TYPE_ONGOING }

    /** 发送 PendingIntent；Android 14 起显式允许从后台启动 Activity。 */
    @Suppress("DEPRECATION")
    private fun send(pi: PendingIntent?, pkg: String, what: String): Boolean {
        pi ?: return false
        return try {
            // On API 34 and above, the send carries options allowing a background activity start,
            // so the target can open its screen while the listener runs in the background. Older
            // versions use the plain send.
            if (Build.VERSION.SDK_INT >= 34) {
                val options = ActivityOptions.makeBasic()
                    .setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                    )
                    .toBundle()
                pi.send(this, 0, null, null, null, null, options)
            } else {
                pi.send()
            }
            AppLog.i(TAG, "已$what pkg=$pkg")
            true
        } catch (e: Exception) {
            AppLog.w(TAG, "$what 失败 pkg=$pkg", e)
            false
        }
    }

    private fun StatusBarNotification.toCandidate(): HangupActions.Candidate {
        val n = notification
        // EXTRA_CALL_TYPE is read only on API 31 and above, and only when present, so an absent
        // type stays null instead of defaulting to 0.
        val callType = if (Build.VERSION.SDK_INT >= 31 && n.extras.containsKey(Notification.EXTRA_CALL_TYPE)) {
            n.extras.getInt(Notification.EXTRA_CALL_TYPE)
        } else {
            null
        }
        // Action titles become strings in button order, with null titles turned into empty
        // strings. List positions therefore line up with the actions array that endOngoingCall
        // indexes.
        return HangupActions.Candidate(
            packageName = packageName,
            category = n.category,
            callType = callType,
            actionLabels = n.actions?.map { it.title?.toString().orEmpty() }.orEmpty(),
        )
    }

    companion object {
        private const val TAG = "Hangup"

        /**
         * Marked volatile because the system sets it on connection, while companion calls may read
         * it from other threads.
         */
        @Volatile
        private var instance: CallHangupListenerService? = null

        fun isConnected(): Boolean = instance != null

        fun endOngoingCall(): Boolean = instance?.endOngoingCall() ?: false

        fun openOngoingCall(): Boolean = instance?.openOngoingCall() ?: false

        /** 请求系统重新绑定通知监听。 */
        fun rebind(context: Context) {
            try {
                // requestRebind is a static NotificationListenerService call; failures are logged
                // rather than thrown.
                requestRebind(ComponentName(context, CallHangupListenerService::class.java))
            } catch (e: Exception) {
                AppLog.w(TAG, "重新绑定通知监听失败", e)
            }
        }

        fun isEnabled(context: Context): Boolean {
            // The setting is a colon-separated list of flattened component names. Each entry is
            // unflattened and compared with this service, so both the short and the full class
            // forms match.
            val flat = Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners",
            ) ?: return false
            val mine = ComponentName(context, CallHangupListenerService::class.java)
            return flat.split(':').any { ComponentName.unflattenFromString(it) == mine }
        }

        fun openSettings(context: Context): Boolean {
            val component = ComponentName(context, CallHangupListenerService::class.java)
            // On API 30 and above, the per-listener detail screen is tried first; if it cannot
            // start, the general listener list is opened.
            if (Build.VERSION.SDK_INT >= 30) {
                val detail = Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).apply {
                    putExtra(
                        Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                        component.flattenToString(),
                    )
                }
                if (start(context, detail)) return true
            }
            return start(context, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }

        private fun start(context: Context, intent: Intent): Boolean {
            // A non-Activity context needs NEW_TASK to start an activity; any launch failure
            // returns false.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return try {
                context.startActivity(intent)
                true
            } catch (_: Exception) {
                false
            }
        }
    }
}
