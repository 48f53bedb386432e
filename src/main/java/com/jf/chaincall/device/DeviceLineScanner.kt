/*
 * Lists the device's active SIM subscriptions, each with a best-effort phone number. scan checks
 * phone permissions, then asks SubscriptionManager for the active subscriptions, and readNumber
 * tries several number sources per subscription. A missing permission, a missing service or a
 * thrown exception gives an empty list or a null number rather than a crash.
 */
package com.jf.chaincall.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.jf.chaincall.util.PhoneNumbers

object DeviceLineScanner {
    fun hasPhonePermission(context: Context): Boolean {
        val state = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        val numbers = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) ==
            PackageManager.PERMISSION_GRANTED
        // Either permission is enough to try; scan still catches a SecurityException in case the
        // granted one does not cover the call.
        return state || numbers
    }

    fun scan(context: Context): List<ScannedDeviceLine> {
        if (!hasPhonePermission(context)) return emptyList()
        val sm = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
        val subs = try {
            @Suppress("MissingPermission")
            sm.activeSubscriptionInfoList
        } catch (_: SecurityException) {
            null
        } ?: return emptyList()
        return subs.mapNotNull { info ->
            val subId = info.subscriptionId.toLong()
            // Negative ids mark no valid subscription, so that entry is dropped.
            if (subId < 0L) return@mapNotNull null
            ScannedDeviceLine(
                subscriptionId = subId,
                simSlot = info.simSlotIndex.takeIf { it >= 0 },
                carrierName = info.carrierName?.toString()?.takeIf { it.isNotBlank() },
                lineMobile = normalizeMobile(readNumber(context, sm, info.subscriptionId, info.number)),
            )
        }
    }

    private fun readNumber(
        context: Context,
        sm: SubscriptionManager,
        subscriptionId: Int,
        fromInfo: String?,
    ): String? {
        // On Android 13 and later, IMS, carrier and UICC sources are tried in that order, then the
        // lookup without a source; the first value that normalizes to non-null wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for (source in intArrayOf(
                SubscriptionManager.PHONE_NUMBER_SOURCE_IMS,
                SubscriptionManager.PHONE_NUMBER_SOURCE_CARRIER,
                SubscriptionManager.PHONE_NUMBER_SOURCE_UICC,
            )) {
                normalizeMobile(phoneNumber(sm, subscriptionId, source))?.let { return it }
            }
            normalizeMobile(phoneNumber(sm, subscriptionId, null))?.let { return it }
        }
        // Below that API level, or when every newer source gave nothing, the number carried in the
        // SubscriptionInfo is tried, then line1Number for the subscription.
        normalizeMobile(fromInfo)?.let { return it }
        return try {
            val tm = context.getSystemService(TelephonyManager::class.java) ?: return null
            normalizeMobile(tm.createForSubscriptionId(subscriptionId).line1Number)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A thrown exception reads as no number; a null source selects the getPhoneNumber overload
     * without a source.
     */
    private fun phoneNumber(sm: SubscriptionManager, subscriptionId: Int, source: Int?): String? =
        try {
            when (source) {
                null -> sm.getPhoneNumber(subscriptionId)
                else -> sm.getPhoneNumber(subscriptionId, source)
            }
        } catch (_: Exception) {
            null
        }

    /**
     * Null or blank input gives null; otherwise the PhoneNumbers.normalize result is used, and
     * when that is null the trimmed input with all whitespace removed is kept, e.g. " 138 0013 "
     * becomes "1380013".
     */
    fun normalizeMobile(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return PhoneNumbers.normalize(raw)
            ?: raw.trim().replace(Regex("""\s+"""), "").takeIf { it.isNotEmpty() }
    }

    fun isValidLineMobile(mobile: String?): Boolean = PhoneNumbers.isValid(mobile)
}
