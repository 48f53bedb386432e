/*
 * Places outgoing calls, opens the dial pad and ends the current call for the rest of the app, all
 * through stateless functions on one object. Dialing normalizes the number, can map a subscription
 * id to a Telecom phone account, and sends an ACTION_CALL intent. If that launch throws and a SIM
 * was requested, it retries once without the SIM choice. Hanging up tries Telecom, then hidden
 * ITelephony reflection, then the MIUI telephony class, then the notification listener service,
 * and stops at the first one that succeeds. The last two paths confirm the hangup by polling the
 * call state until it is idle.
 */
package com.jf.chaincall.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.jf.chaincall.call.CallHangupListenerService
import com.jf.chaincall.log.AppLog
import kotlinx.coroutines.delay

/**
 * 拨打服务：
 * - 挂断：Telecom、ITelephony 反射、MIUI、CallHangupListenerService 依次尝试
 * - 拨打：ACTION_CALL + 指定 SIM
 */
object PhoneDialer {

    private const val TAG = "Dialer"

    fun hasCallPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    fun hasAnswerCallsPermission(context: Context): Boolean {
        // ANSWER_PHONE_CALLS does not exist below API 28, so the check passes there.
        // endCallViaTelecom rejects those versions on its own.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ANSWER_PHONE_CALLS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * ok only means startActivity did not throw, not that the call connected. fallback is true
     * when the call was started without a resolved phone account handle even though a SIM was
     * requested.
     */
    data class PlaceResult(val ok: Boolean, val fallback: Boolean = false)

    /**
     * 拨打电话。
     * @param subscriptionId 系统 subscription_id，为空表示跟随系统卡
     */
    fun placeCall(context: Context, mobile: String, subscriptionId: Long? = null): PlaceResult {
        /**
         * Input that is blank or only punctuation becomes null here, so no intent is built. For
         * example, " ( ) - " becomes "" and then null.
         */
        val number = normalize(mobile) ?: run {
            AppLog.w(TAG, "placeCall 号码为空")
            return PlaceResult(false)
        }

        /**
         * A subscription is resolved only when one is requested. A null id leaves the choice to
         * the system default.
         */
        val account = if (subscriptionId != null) {
            resolvePhoneAccount(context, subscriptionId.toInt())
        } else {
            null
        }

        val intent = Intent(Intent.ACTION_CALL, telUri(number)).apply {
            addCallerFlags(this, context)
            // When no handle matched, the raw subscription id goes out under two extra keys
            // instead of a handle. The result then reports fallback.
            if (account != null) {
                putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
            } else if (subscriptionId != null) {
                putExtra("android.telecom.extra.SUBSCRIPTION_ID", subscriptionId.toInt())
                putExtra("subscription", subscriptionId.toInt())
            }
        }

        /**
         * The number is masked before logging, while the handle and intent flags are logged in
         * full so the launch path can be traced.
         */
        AppLog.i(
            TAG,
            "placeCall to=${AppLog.maskMobile(number)} sub=${subscriptionId} " +
                "handle=${account?.id ?: "null"} ctx=${context.javaClass.simpleName} " +
                "flags=0x${Integer.toHexString(intent.flags)}",
        )

        return try {
            context.startActivity(intent)
            AppLog.i(TAG, "placeCall startActivity 未抛异常")
            PlaceResult(ok = true, fallback = account == null && subscriptionId != null)
        } catch (e: Exception) {
            AppLog.w(TAG, "placeCall startActivity 失败", e)
            // A retry is only worth making when SIM extras were added. Without them, the retry
            // intent would be the same as the one that just failed.
            if (subscriptionId != null) {
                val fallback = Intent(Intent.ACTION_CALL, telUri(number)).apply {
                    addCallerFlags(this, context)
                }
                try {
                    context.startActivity(fallback)
                    AppLog.i(TAG, "placeCall 默认卡 startActivity 未抛异常")
                    PlaceResult(ok = true, fallback = true)
                } catch (e2: Exception) {
                    AppLog.w(TAG, "placeCall 默认卡也失败", e2)
                    PlaceResult(false)
                }
            } else {
                PlaceResult(false)
            }
        }
    }

    /**
     * Opens the dialer with the number filled in instead of calling it. Returns false for an empty
     * number or when the launch throws.
     */
    fun openDialPad(context: Context, mobile: String): Boolean {
        val number = normalize(mobile) ?: return false
        val intent = Intent(Intent.ACTION_DIAL, telUri(number)).apply {
            addCallerFlags(this, context)
        }
        return try {
            context.startActivity(intent)
            AppLog.i(TAG, "openDialPad 已打开")
            true
        } catch (e: Exception) {
            AppLog.w(TAG, "openDialPad 失败", e)
            false
        }
    }

    /**
     * 结束当前通话：
     * 1. TelecomManager.endCall（API 28+，需 ANSWER_PHONE_CALLS）
     * 2. ITelephony via reflection
     * 3. MIUI TelephonyManager#endCall，随后等待通话态空闲
     * 4. CallHangupListenerService 挂断（未连接时先重绑并等待）
     */
    suspend fun endCallAwait(context: Context): Boolean {
        // Each step runs only when the one before it returned false. Telecom and reflection are
        // judged by their boolean alone, while the MIUI and service paths are confirmed with
        // awaitIdle.
        if (endCallViaTelecom(context)) return true
        if (endCallViaReflection(context)) return true
        if (endCallViaMiui()) {
            // If MIUI reports success but the state is not idle within 1.2 s, control falls
            // through to the listener service instead of returning.
            if (awaitIdle(context, timeoutMs = 1200)) return true
        }
        // If the service is not enabled, no route remains and the method reports failure.
        if (!CallHangupListenerService.isEnabled(context)) return false
        if (!CallHangupListenerService.isConnected()) {
            CallHangupListenerService.rebind(context)
            // Waits at most 4 × 300 ms = 1.2 s for the service to reconnect. Once it is connected,
            // the remaining iterations return at once with no delay. If it is still not connected,
            // endOngoingCall is attempted anyway.
            repeat(4) {
                if (CallHangupListenerService.isConnected()) return@repeat
                delay(300)
            }
        }
        if (!CallHangupListenerService.endOngoingCall()) return false
        // Returns false when the state is still not idle after 2 s, even though the hangup request
        // was sent.
        return awaitIdle(context, timeoutMs = 2_000).also {
            if (!it) {
                AppLog.i(TAG, "已发送通知挂断，2s 内通话态未空闲")
            }
        }
    }

    private fun endCallViaTelecom(context: Context): Boolean {
        // TelecomManager.endCall exists from API 28 and needs ANSWER_PHONE_CALLS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        if (!hasAnswerCallsPermission(context)) return false
        val telecom = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            ?: return false
        return try {
            @Suppress("DEPRECATION")
            val ok = telecom.endCall()
            AppLog.i(TAG, "TelecomManager.endCall=$ok")
            ok
        } catch (e: Exception) {
            AppLog.w(TAG, "TelecomManager.endCall 失败", e)
            false
        }
    }

    private fun endCallViaMiui(): Boolean {
        return try {
            val cls = Class.forName("miui.telephony.TelephonyManager")
            val getDefault = cls.getMethod("getDefault")
            val instance = getDefault.invoke(null) ?: return false
            // A null or non-Boolean return counts as success, which is why the caller then polls
            // for idle.
            val ok = instance.javaClass.getMethod("endCall").invoke(instance) as? Boolean ?: true
            AppLog.i(TAG, "miui.endCall=$ok")
            ok
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns true without checking when READ_PHONE_STATE is missing or there is no
     * TelephonyManager, so a hangup that cannot be verified counts as done. It polls every 200 ms;
     * with timeoutMs 1200 that is about six checks plus a final one after the deadline.
     */
    private suspend fun awaitIdle(context: Context, timeoutMs: Long): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return true
        }
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return true
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (isIdle(tm)) return true
            delay(200)
        }
        return isIdle(tm)
    }

    private fun isIdle(tm: TelephonyManager): Boolean {
        return try {
            @Suppress("DEPRECATION")
            tm.callState == TelephonyManager.CALL_STATE_IDLE
        } catch (_: Exception) {
            // A query that throws counts as idle, which matches the lenient handling in awaitIdle.
            true
        }
    }

    /**
     * Tests each call-capable handle in turn: the id equals the subscription id, the id contains
     * the SIM's ICCID, or the id encodes the slot index. The first handle that passes any test is
     * returned. Returns null when the permission is missing, the subscription is inactive, nothing
     * matches, or an exception occurs.
     */
    private fun resolvePhoneAccount(context: Context, subscriptionId: Int): PhoneAccountHandle? {
        return try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return null
            }
            val telecom = context.getSystemService(TelecomManager::class.java) ?: return null
            val subManager = context.getSystemService(SubscriptionManager::class.java) ?: return null
            val info = subManager.getActiveSubscriptionInfo(subscriptionId) ?: return null
            // A blank ICCID becomes null so that contains cannot match every handle.
            val iccId = info.iccId?.takeIf { it.isNotBlank() }

            val accounts = telecom.callCapablePhoneAccounts ?: return null
            for (handle in accounts) {
                val idStr = handle.id.orEmpty()
                when {
                    idStr == subscriptionId.toString() -> return handle
                    iccId != null && idStr.contains(iccId) -> return handle
                    matchBySlot(handle, info.simSlotIndex) -> return handle
                }
            }
            null
        } catch (_: Exception) {
            null
        }
    }

    private fun matchBySlot(account: PhoneAccountHandle, slotIndex: Int): Boolean {
        // A negative slot index means there is no usable slot. Slot 1, for example, matches ids
        // ending in ":1" or containing "slot1" or "Slot1".
        if (slotIndex < 0) return false
        val id = account.id
        return id.endsWith(":$slotIndex") ||
            id.contains("slot$slotIndex") ||
            id.contains("Slot$slotIndex")
    }

    private fun endCallViaReflection(context: Context): Boolean {
        return try {
            // This is a hard cast, so a null service throws here and the catch returns false.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val getITelephony = tm.javaClass.getDeclaredMethod("getITelephony").apply {
                isAccessible = true
            }
            val iTelephony = getITelephony.invoke(tm) ?: return false
            val endCall = iTelephony.javaClass.getDeclaredMethod("endCall").apply {
                isAccessible = true
            }
            // Unlike the MIUI path, a non-Boolean result here counts as failure.
            val ok = endCall.invoke(iTelephony) as? Boolean ?: false
            AppLog.i(TAG, "ITelephony.endCall=$ok")
            ok
        } catch (e: Exception) {
            AppLog.i(TAG, "ITelephony.endCall 不可用 ${e.javaClass.simpleName}")
            false
        }
    }

    private fun addCallerFlags(intent: Intent, context: Context) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, while
        // an Activity can launch into its own task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * Removes only whitespace, hyphens, parentheses and dots, so "+1 (555) 123-4567" becomes
     * "+15551234567" and a leading plus is kept.
     */
    private fun normalize(mobile: String): String? =
        mobile.trim().replace(Regex("[\\s\\-().]"), "").takeIf { it.isNotEmpty() }

    /**
     * fromParts encodes the number, so a character such as '#' stays part of the number instead of
     * starting a URI fragment.
     */
    private fun telUri(number: String): Uri =
        Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null)
}
