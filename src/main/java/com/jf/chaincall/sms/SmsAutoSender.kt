/*
 * Sends one SMS through the platform SmsManager and reports a single outcome per call, coded 1
 * sent, 2 failed, 3 no permission or exception, 4 unknown. send checks permission, picks a manager
 * with resolveSmsManager, splits the text, and tags one PendingIntent per part with a per-call
 * token. It then registers a receiver, sends, and posts a 60s timeout. The receiver merges the
 * per-part receipts, and the AtomicBoolean `delivered` lets onResult run at most once. A receipt
 * that arrives after a timeout which reported 4 goes to onLateResult. openComposer is a separate
 * path that needs no permission, and recordSend keeps a rolling log of send times that is used
 * only for logging.
 */
package com.jf.chaincall.sms

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import com.jf.chaincall.log.AppLog
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * 短信自动发送实现。
 *
 * - 单段文本走 [SmsManager.sendTextMessage]，超长走 [SmsManager.sendMultipartTextMessage]。
 * - SentIntent 使用 FLAG_ONE_SHOT | FLAG_IMMUTABLE。
 * - 双卡：[subscriptionId] 合法时走 `getSmsManagerForSubscriptionId`，失败回退默认 SmsManager。
 * - 等待回执：60s 超时，超时后按 4 上报；10 分钟内的迟到回执经 onLateResult 补报。
 */
object SmsAutoSender {

    private const val TAG = "Sms"
    const val ACTION_SENT = "com.jf.chaincall.SMS_SENT"
    private const val SCHEME = "chaincall-sms"
    private const val RECEIPT_TIMEOUT_MS = 60_000L
    private const val LATE_RECEIPT_WINDOW_MS = 10 * 60_000L
    /**
     * The outcome reported when no receipt arrives in time; mapResult produces 1 or 2, and send
     * itself produces 3.
     */
    const val RESULT_UNKNOWN = 4

    data class SendOutcome(val result: Int, val sendStatusCode: String?, val failReason: String?) {
        val unknown: Boolean get() = result == RESULT_UNKNOWN
    }

    /** 直接发送（需 SEND_SMS 权限）；结果经 [onResult] 回执。 */
    fun send(
        context: Context,
        taskId: Long,
        mobile: String,
        content: String,
        subscriptionId: Long? = null,
        onLateResult: ((SendOutcome) -> Unit)? = null,
        onResult: (SendOutcome) -> Unit,
    ) {
        if (!hasPermission(context)) {
            onResult(SendOutcome(3, "NO_PERMISSION", "未授予发送短信权限"))
            return
        }
        val appContext = context.applicationContext
        // Flips once. After that, finishAfterReceipt routes any receipt to onLateResult instead of
        // onResult.
        val delivered = AtomicBoolean(false)
        // Both Runnables are assigned only later, inside the try, so the closures below read them
        // through null checks.
        var timeout: Runnable? = null
        var lateCleanup: Runnable? = null
        val handler = Handler(Looper.getMainLooper())
        // Only the first caller wins the compare-and-set; it also removes the pending timeout so
        // that the timeout cannot report a second time.
        fun finish(outcome: SendOutcome) {
            if (delivered.compareAndSet(false, true)) {
                timeout?.let { handler.removeCallbacks(it) }
                AppLog.i(TAG, "短信结束 id=$taskId result=${outcome.result} code=${outcome.sendStatusCode}")
                onResult(outcome)
            }
        }
        val smsManager = resolveSmsManager(appContext, subscriptionId)
        // An empty or null split falls back to the whole text as one part, so sentIntents[0]
        // always exists for sendTextMessage.
        val parts = smsManager.divideMessage(content)?.takeIf { it.isNotEmpty() } ?: listOf(content)
        val sendToken = "${taskId}_${System.nanoTime()}"
        val sentIntents = ArrayList<PendingIntent>(parts.size)
        // 每段使用独立的 data URI，回执按 sendToken 归属到本次发送。
        parts.forEachIndexed { index, _ ->
            sentIntents.add(
                PendingIntent.getBroadcast(
                    appContext, index,
                    Intent(ACTION_SENT).setPackage(appContext.packageName)
                        .setData(Uri.parse("$SCHEME://sent/$sendToken/$index")),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        // The receipt count that must be reached before the outcome is decided; one receipt is
        // expected per PendingIntent.
        val expectedParts = parts.size
        val receivedParts = AtomicInteger(0)
        // 在所有分段回执或超时后才执行幂等 finish。
        val aggregateOutcome = AtomicReference<SendOutcome?>(null)
        lateinit var receiver: BroadcastReceiver
        val unregisterReceiver: () -> Unit = { unregisterQuietly(appContext, receiver) }
        val cancelSentIntents: () -> Unit = {
            sentIntents.forEach { pendingIntent -> runCatching { pendingIntent.cancel() } }
        }
        // Removes the receiver, the PendingIntents and any pending late-cleanup Runnable. If the
        // timeout has already reported, the outcome goes to onLateResult; otherwise it goes to
        // finish.
        fun finishAfterReceipt(outcome: SendOutcome) {
            lateCleanup?.let { handler.removeCallbacks(it) }
            unregisterReceiver()
            cancelSentIntents()
            if (delivered.get()) {
                AppLog.i(TAG, "短信迟到回执 id=$taskId result=${outcome.result} code=${outcome.sendStatusCode}")
                onLateResult?.invoke(outcome)
            } else {
                finish(outcome)
            }
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Other sends use the same action and scheme, so broadcasts carrying another token
                // are ignored here.
                if (intent?.data?.pathSegments?.firstOrNull() != sendToken) return
                val outcome = mapResult(resultCode)
                AppLog.i(TAG, "短信回执 id=$taskId part=${intent.data?.lastPathSegment} code=$resultCode")
                // Locks on the receiver object, as the timeout does at 147. The first non-OK part
                // sets the outcome and later failures do not replace it. Example: three parts
                // arrive OK, GENERIC_FAILURE, RADIO_OFF; the result is 2 GENERIC_FAILURE when the
                // third receipt arrives.
                val mayFinish = synchronized(this) {
                    if (outcome.result != 1 && aggregateOutcome.get() == null) {
                        aggregateOutcome.set(outcome)
                    }
                    receivedParts.incrementAndGet() >= expectedParts
                }
                if (!mayFinish) return
                // No failed part was recorded, so every part returned OK.
                finishAfterReceipt(aggregateOutcome.get() ?: SendOutcome(1, "RESULT_OK", null))
            }
        }
        // The PendingIntents carry a data URI, and a filter without a scheme would not match them.
        val sentFilter = IntentFilter(ACTION_SENT).apply { addDataScheme(SCHEME) }
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                appContext.registerReceiver(
                    receiver,
                    sentFilter,
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                @Suppress("DEPRECATION")
                appContext.registerReceiver(receiver, sentFilter)
            }
            // Runs before sending, so the count includes this send. It is -1 if the preferences
            // could not be read or written.
            val sentLast30Min = recordSend(appContext)
            AppLog.i(
                TAG,
                "短信发送 id=$taskId to=${AppLog.maskMobile(mobile)} sub=$subscriptionId parts=${parts.size} len=${content.length} " +
                    "recent30m=$sentLast30Min device=${Build.MANUFACTURER}/${Build.MODEL} sdk=${Build.VERSION.SDK_INT}",
            )
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(
                    mobile, null, ArrayList(parts), sentIntents, null,
                )
            } else {
                smsManager.sendTextMessage(mobile, null, parts[0], sentIntents[0], null)
            }
            // If a part has already failed, that failure is reported; otherwise the result is 4.
            // Only for 4 with an onLateResult does the receiver stay registered for 10 more
            // minutes. Example: two parts, only part 1 received within 60s, so 4 RECEIPT_TIMEOUT
            // is reported; part 2 OK at 5 minutes brings the count to 2 and onLateResult receives
            // 1 RESULT_OK.
            val timeoutRunnable = Runnable {
                if (delivered.get()) return@Runnable
                val receivedCount = synchronized(receiver) { receivedParts.get() }
                val outcome = aggregateOutcome.get() ?: SendOutcome(RESULT_UNKNOWN, "RECEIPT_TIMEOUT", "系统没有返回发送结果")
                AppLog.w(TAG, "短信回执超时 id=$taskId 已收 $receivedCount/${expectedParts} 段")
                if (outcome.unknown && onLateResult != null) {
                    val lateRunnable = Runnable {
                        AppLog.i(TAG, "迟到回执等待结束 id=$taskId")
                        unregisterReceiver()
                        cancelSentIntents()
                    }
                    handler.postDelayed(lateRunnable, LATE_RECEIPT_WINDOW_MS)
                    lateCleanup = lateRunnable
                } else {
                    unregisterReceiver()
                    cancelSentIntents()
                }
                finish(outcome)
            }
            // Posted only after the send call returns. If an earlier step throws, no timeout is
            // ever scheduled.
            handler.postDelayed(timeoutRunnable, RECEIPT_TIMEOUT_MS)
            timeout = timeoutRunnable
        } catch (e: Exception) {
            AppLog.w(TAG, "短信发送异常 id=$taskId", e)
            unregisterReceiver()
            cancelSentIntents()
            finish(SendOutcome(3, "EXCEPTION", e.message ?: "发送异常"))
        }
    }

    /** 拉起系统短信编辑页（免权限兜底）。 */
    fun openComposer(
        context: Context,
        mobile: String,
        content: String,
        subscriptionId: Long?,
    ): Boolean {
        // Removes whitespace, hyphens, parentheses and dots, so "(010) 123-4567" becomes
        // "0101234567".
        val target = mobile.trim().replace(Regex("[\\s\\-().]"), "")
        if (target.isEmpty()) return false
        val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", target, null))
            .putExtra("sms_body", content)
        if (subscriptionId != null && subscriptionId >= 0) {
            intent.putExtra("subscription", subscriptionId.toInt())
            intent.putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", subscriptionId.toInt())
        }
        // Starting an activity from a non-Activity context requires NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            AppLog.i(TAG, "打开系统信息 to=${AppLog.maskMobile(target)} sub=$subscriptionId len=${content.length}")
            true
        } catch (e: Exception) {
            AppLog.w(TAG, "打开系统信息失败", e)
            false
        }
    }

    /**
     * Any code other than OK or the four listed errors still counts as failure 2; for example 7
     * becomes CODE_7.
     */
    internal fun mapResult(resultCode: Int): SendOutcome = when (resultCode) {
        Activity.RESULT_OK -> SendOutcome(1, "RESULT_OK", null)
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> SendOutcome(2, "GENERIC_FAILURE", "发送失败")
        SmsManager.RESULT_ERROR_RADIO_OFF -> SendOutcome(2, "RADIO_OFF", "无线关闭")
        SmsManager.RESULT_ERROR_NULL_PDU -> SendOutcome(2, "NULL_PDU", "PDU 为空")
        SmsManager.RESULT_ERROR_NO_SERVICE -> SendOutcome(2, "NO_SERVICE", "无服务")
        else -> SendOutcome(2, "CODE_$resultCode", "发送失败($resultCode)")
    }

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * This can run more than once for the same receiver (timeout, late cleanup, late receipt), and
     * unregistering an already removed receiver throws.
     */
    internal fun unregisterQuietly(context: Context, receiver: BroadcastReceiver) {
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
    }

    /**
     * A null or negative id, or a lookup that throws, falls back to the default manager.
     */
    private fun resolveSmsManager(context: Context, subscriptionId: Long?): SmsManager {
        if (subscriptionId != null && subscriptionId >= 0) {
            return try {
                SmsManager.getSmsManagerForSubscriptionId(subscriptionId.toInt())
            } catch (_: Exception) {
                defaultSmsManager(context)
            }
        }
        return defaultSmsManager(context)
    }

    private fun defaultSmsManager(context: Context): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }

    /**
     * Drops unparsable entries and times that are 30 minutes old or more, or in the future, then
     * appends now and returns the new count. Example: now=2,000,000 and stored "100000,1500000"
     * gives the write "1500000,2000000" and a return of 2. An empty store returns 1.
     */
    private fun recordSend(context: Context): Int = try {
        val prefs = context.getSharedPreferences(STATS_PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val recent = prefs.getString(KEY_SENT_AT, null).orEmpty()
            .split(',')
            .mapNotNull { it.toLongOrNull() }
            .filter { now - it in 0 until STATS_WINDOW_MS }
        (recent + now).also {
            prefs.edit().putString(KEY_SENT_AT, it.joinToString(",")).apply()
        }.size
    } catch (_: Exception) {
        -1
    }

    private const val KEY_SENT_AT = "sent_at"
    private const val STATS_PREFS = "cc_sms_stats"
    private const val STATS_WINDOW_MS = 30 * 60_000L
}
