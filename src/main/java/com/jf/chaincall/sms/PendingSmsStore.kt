/*
 * Keeps two independent pending SMS slots in a private SharedPreferences file: a task with its id
 * and sending line, and a follow-up with a record id and an optional subscription id. Saving a
 * slot again overwrites it. Null fields are written as the sentinel -1 and read back as null.
 * Writes use apply, so reads in this process see them at once.
 */
package com.jf.chaincall.sms

import android.content.Context
import android.content.SharedPreferences

/**
 * App 进程内短信任务存储。
 * 任务与跟进各有一个槽位。
 */
class PendingSmsStore(context: Context) {
    /**
     * Using applicationContext means no Activity is held.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("cc_pending_sms", Context.MODE_PRIVATE)

    fun saveTask(taskId: Long, line: SmsFromLine) {
        prefs.edit().putLong(KEY_TASK_ID, taskId)
            .putLine(PREFIX_TASK, line).apply()
    }

    fun task(): Pair<Long, SmsFromLine>? {
        // The task id key alone marks the slot as filled.
        if (!prefs.contains(KEY_TASK_ID)) return null
        return prefs.getLong(KEY_TASK_ID, 0L) to readLine(PREFIX_TASK)
    }

    fun clearTask() {
        // The id and the three line keys are removed in one edit.
        prefs.edit().remove(KEY_TASK_ID).removeLine(PREFIX_TASK).apply()
    }

    fun saveFollowUp(recordId: Long, subscriptionId: Long?) {
        prefs.edit().putLong(KEY_FOLLOW_UP_RECORD, recordId)
            .putLong(KEY_FOLLOW_UP_SUB, subscriptionId ?: NONE)
            .apply()
    }

    fun followUp(): Pair<Long, Long?>? {
        if (!prefs.contains(KEY_FOLLOW_UP_RECORD)) return null
        val sub = prefs.getLong(KEY_FOLLOW_UP_SUB, NONE)
        // For example, saveFollowUp(42, null) stores -1 as the subscription, and this returns 42
        // to null.
        return prefs.getLong(KEY_FOLLOW_UP_RECORD, 0L) to sub.takeIf { it != NONE }
    }

    fun clearFollowUp() {
        prefs.edit().remove(KEY_FOLLOW_UP_RECORD).remove(KEY_FOLLOW_UP_SUB).apply()
    }

    fun clearAll() {
        // This empties both slots and every other key in the file.
        prefs.edit().clear().apply()
    }

    private fun SharedPreferences.Editor.putLine(
        prefix: String,
        line: SmsFromLine,
    ): SharedPreferences.Editor {
        putLong(prefix + "sub", line.subscriptionId ?: NONE)
        putString(prefix + "mobile", line.mobile)
        // The slot is stored as an Int, so the sentinel is narrowed to -1.
        putInt(prefix + "slot", line.simSlot ?: NONE.toInt())
        return this
    }

    private fun SharedPreferences.Editor.removeLine(prefix: String): SharedPreferences.Editor {
        remove(prefix + "sub")
        remove(prefix + "mobile")
        remove(prefix + "slot")
        return this
    }

    private fun readLine(prefix: String): SmsFromLine {
        // For example, a stored -1 comes back as a null subscriptionId.
        val sub = prefs.getLong(prefix + "sub", NONE).takeIf { it != NONE }
        val mobile = prefs.getString(prefix + "mobile", null)
        val slot = prefs.getInt(prefix + "slot", NONE.toInt()).takeIf { it != NONE.toInt() }
        return SmsFromLine(
            subscriptionId = sub,
            mobile = mobile,
            simSlot = slot,
        )
    }

    private companion object {
        /**
         * A real id or slot equal to -1 is indistinguishable from "absent".
         */
        const val NONE = -1L
        const val KEY_TASK_ID = "task_id"
        const val KEY_FOLLOW_UP_RECORD = "follow_up_record"
        const val KEY_FOLLOW_UP_SUB = "follow_up_sub"
        const val PREFIX_TASK = "task_line_"
    }
}
