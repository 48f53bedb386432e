/*
 * Tracks the life of one outgoing call from the phone's call state and reports when it connects
 * and when it ends. `begin` records a `Session` and registers a listener. `arm` opens state
 * handling and re-reads the current state. The first OFFHOOK after that sets `offhookAt` and calls
 * `onOffhook`. A later IDLE runs `finalizeNow`, which builds a `SessionTimeline`, calls
 * `onCallIdle` at most once per `begin`, and clears the session. `release` unregisters the
 * listener and resets all per-call flags. Calls must run in the order `begin`, `arm`, then state
 * changes; states that arrive before `arm` are only logged.
 */
package com.jf.chaincall.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.jf.chaincall.log.AppLog
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 通话态跟踪器。
 *
 * 用 TelephonyCallback / PhoneStateListener 观察 [TelephonyManager] 的呼叫状态，捕捉一通"接通—挂断"
 * 的生命周期，向上层提供两种信号：
 *  - **OFFHOOK**：本通已接通；
 *  - **IDLE**：本通结束，附带时间轴与时长。
 *
 * 设计原则：
 *  - 只是**采集器**，不持有业务语义；
 *  - 在 API 31+ 走 [TelephonyManager.registerTelephonyCallback]；更低版本走 PhoneStateListener；
 *  - [listening] 用 AtomicBoolean 防多次注册；重复调用幂等。
 */
class CallStateTracker(
    private val context: Context,
    /** OFFHOOK 时回调。 */
    private val onOffhook: () -> Unit = {},
    /**
     * 本通结束（IDLE 且曾 OFFHOOK，或调用 [finalizeNow]）时回调。
     */
    private val onCallIdle: (SessionTimeline) -> Unit
) {

    // `startedAt` defaults to the moment `begin` creates the session, so when no OFFHOOK was seen
    // the reported duration includes dialing time.
    data class Session(
        val taskId: Long,
        val recordId: Long?,
        val mobile: String,
        val startedAt: Long = System.currentTimeMillis()
    )

    /** 一通电话从拨出到结束的时间轴。 */
    data class SessionTimeline(
        val taskId: Long,
        val recordId: Long?,
        val mobile: String,
        val startedAt: Long,
        val offhookAt: Long?,
        val idleAt: Long,
        val sessionSeconds: Int
    )

    private val tm: TelephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    // Becomes true only after registration returns without throwing; `stopListening` clears it
    // with `getAndSet` so unregistering happens at most once.
    private val listening = AtomicBoolean(false)

    /** 当前这通电话的上下文。 */
    private var session: Session? = null
    // Stays null until the first OFFHOOK after `arm`; the IDLE branch requires it non-null, so an
    // IDLE seen before the call connects never ends the session.
    private var offhookAt: Long? = null
    /** 本通是否已收敛（防重复汇报）。 */
    private val finalized = AtomicBoolean(false)
    /** 仅在 [arm] 之后置 true；之前收到的通话态不触发业务。 */
    private val acceptState = AtomicBoolean(false)

    /** 外呼前登记；须在 [arm] 开启对 Telephony 状态的响应前调用。 */
    fun begin(taskId: Long, recordId: Long?, mobile: String) {
        session = Session(taskId, recordId, mobile)
        // Per-call state is reset here, and `acceptState` goes false, so nothing is acted on until
        // `arm`.
        offhookAt = null
        finalized.set(false)
        acceptState.set(false)
        // Does nothing if a listener is already registered, so one listener serves successive
        // calls until `release`.
        ensureListening()
    }

    /**
     * 打开状态接收，并补读一次当前通话态，
     * 以覆盖状态先到、监听尚未就绪的情况。
     */
    fun arm() {
        acceptState.set(true)
        AppLog.i(TAG, "arm task=${session?.taskId} listening=${listening.get()}")
        // Without READ_PHONE_STATE the initial re-read is skipped; `tm.callState` needs that
        // permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) return
        try {
            @Suppress("MissingPermission")
            onStateChanged(tm.callState)
        } catch (_: Exception) {
        }
    }

    fun currentSession(): Session? = session

    /** 强制用当前时刻/已捕获的 OFFHOOK 收敛一次 session。 */
    fun finalizeNow() {
        val s = session ?: return
        // `compareAndSet` lets only one caller, either the IDLE branch or an explicit call, report
        // the session; `finalized` stays true until the next `begin` or `release`.
        if (!finalized.compareAndSet(false, true)) return
        val idleAt = System.currentTimeMillis()
        val startedOffhook = offhookAt
        // Whole seconds with truncation: offhookAt 10_000 and idleAt 75_900 gives 65. The coercion
        // keeps a backwards clock step from yielding a negative value.
        val seconds = if (startedOffhook != null) {
            ((idleAt - startedOffhook) / 1000).toInt().coerceAtLeast(0)
        } else {
            ((idleAt - s.startedAt) / 1000).toInt().coerceAtLeast(0)
        }
        onCallIdle(
            SessionTimeline(
                taskId = s.taskId,
                recordId = s.recordId,
                mobile = s.mobile,
                startedAt = s.startedAt,
                offhookAt = startedOffhook,
                idleAt = idleAt,
                sessionSeconds = seconds
            )
        )
        // Cleared after the callback, so later OFFHOOK or IDLE events find no session and do
        // nothing.
        session = null
        offhookAt = null
    }

    fun release() {
        stopListening()
        session = null
        offhookAt = null
        finalized.set(false)
        acceptState.set(false)
    }

    private fun onStateChanged(state: Int) {
        val stateStr = stateName(state)
        AppLog.i(
            TAG,
            "callState=$stateStr accept=${acceptState.get()} task=${session?.taskId} " +
                "offhook=${offhookAt != null} finalized=${finalized.get()}"
        )
        // Before `arm`, or after `release`, events are logged but change no state.
        if (!acceptState.get()) return
        when (state) {
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // Only the first OFFHOOK of a session is recorded; repeated OFFHOOK events neither
                // move `offhookAt` nor call `onOffhook` again.
                if (session != null && offhookAt == null) {
                    offhookAt = System.currentTimeMillis()
                    onOffhook()
                }
            }
            TelephonyManager.CALL_STATE_IDLE -> {
                // An IDLE without a prior OFFHOOK is ignored, for example the IDLE that `arm` may
                // read just before the dial connects.
                if (session != null && offhookAt != null && !finalized.get()) {
                    finalizeNow()
                }
            }
            else -> Unit
        }
    }

    fun ensureListening() {
        if (listening.get()) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            AppLog.w(TAG, "无 READ_PHONE_STATE，不监听通话态")
            return
        }
        try {
            // API 31+ requires `TelephonyCallback`; older versions use the deprecated
            // `PhoneStateListener` with `LISTEN_CALL_STATE`.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) {
                        this@CallStateTracker.onStateChanged(state)
                    }
                }
                // Kept so `stopListening` can unregister the same instance.
                telephonyCallback = callback
                @Suppress("MissingPermission")
                tm.registerTelephonyCallback(mainExecutor(), callback)
            } else {
                val listener = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                        this@CallStateTracker.onStateChanged(state)
                    }
                }
                phoneStateListener = listener
                @Suppress("DEPRECATION")
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            }
            listening.set(true)
            AppLog.i(TAG, "通话态监听已注册 task=${session?.taskId}")
        } catch (e: Exception) {
            // A failed registration leaves the flag false, so the next `begin` tries again.
            listening.set(false)
            AppLog.w(TAG, "通话态监听注册失败", e)
        }
    }

    private fun stopListening() {
        if (!listening.getAndSet(false)) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback?.let { tm.unregisterTelephonyCallback(it) }
            } else {
                @Suppress("DEPRECATION")
                phoneStateListener?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
            }
        } catch (_: Exception) {
        }
        // Cleared even if unregistering threw, since the flag is already false.
        telephonyCallback = null
        phoneStateListener = null
    }

    private var telephonyCallback: TelephonyCallback? = null

    @Suppress("DEPRECATION")
    private var phoneStateListener: PhoneStateListener? = null

    // Callbacks on the API 31+ path run on the main thread through this executor.
    private fun mainExecutor(): Executor =
        ContextCompat.getMainExecutor(context)

    // Used only for logging; unknown states print as their number.
    private fun stateName(state: Int): String = when (state) {
        TelephonyManager.CALL_STATE_IDLE -> "IDLE"
        TelephonyManager.CALL_STATE_RINGING -> "RINGING"
        TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
        else -> state.toString()
    }

    private companion object {
        const val TAG = "CallState"
    }
}
