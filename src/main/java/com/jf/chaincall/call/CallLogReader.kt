package com.jf.chaincall.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.jf.chaincall.log.AppLog

/**
 * 读取本通外呼在系统通话记录里的那一行（是否接通、通话时长）。
 */
object CallLogReader {

    private const val TAG = "CallLog"

    /** 通话记录的 DATE 与会话开始时间之间允许的偏差。 */
    private const val SLACK_MS = 10_000L

    data class Result(val answered: Boolean, val durationSeconds: Int, val dateMillis: Long)

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * [startedAt] 之后拨给 [mobile] 的最近一条外呼记录；号码按末 8 位匹配。
     * 无权限、查询失败或没有记录时返回 null（表示"未知"，不是"未接通"）。
     */
    fun findOutgoing(context: Context, mobile: String, startedAt: Long): Result? {
        if (!hasPermission(context)) return null
        val token = mobile.filter { it.isDigit() }.takeLast(8)
        val projection = arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION)
        val selection = "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DATE} >= ?"
        val args = arrayOf(CallLog.Calls.OUTGOING_TYPE.toString(), (startedAt - SLACK_MS).toString())
        return try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI, projection, selection, args, "${CallLog.Calls.DATE} DESC",
            )?.use { cur ->
                val numberIdx = cur.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
                val dateIdx = cur.getColumnIndexOrThrow(CallLog.Calls.DATE)
                val durationIdx = cur.getColumnIndexOrThrow(CallLog.Calls.DURATION)
                while (cur.moveToNext()) {
                    // A token shorter than 6 digits never counts as a number match, as in
                    // SystemCallRecordingFinder, so the latest outgoing row in the window is used.
                    val number = cur.getString(numberIdx).orEmpty().filter { it.isDigit() }
                    if (token.length >= 6 && !number.contains(token)) continue
                    val duration = cur.getInt(durationIdx)
                    return@use Result(duration > 0, duration, cur.getLong(dateIdx))
                }
                null
            }
        } catch (e: Exception) {
            AppLog.w(TAG, "读取通话记录失败 ${e.javaClass.simpleName}")
            null
        }
    }
}
