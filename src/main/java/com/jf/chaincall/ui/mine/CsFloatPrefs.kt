/*
 * Stores the floating overlay's docked side and vertical ratio in private preferences; reads fall
 * back to "right" and -1 until save runs.
 */
package com.jf.chaincall.ui.mine

import android.content.Context
import android.content.SharedPreferences

/**
 * 浮层位置持久化（SharedPreferences）。
 *  side：贴靠侧 "left"/"right"；top：竖向位置比例（-1=尚未定位）。
 */
internal class CsFloatPrefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("cc_cs_float", Context.MODE_PRIVATE)

    /** 贴靠侧："left" / "right"（默认 right） */
    fun side(): String = sp.getString(KEY_SIDE, "right") ?: "right"

    /** 上次竖向位置比例（默认 -1） */
    fun topRatio(): Float = sp.getFloat(KEY_TOP, -1f)

    fun save(side: String, topRatio: Float) {
        // Both values go in one edit, committed asynchronously by apply, so each save replaces the
        // pair together.
        sp.edit().putString(KEY_SIDE, side).putFloat(KEY_TOP, topRatio).apply()
    }

    companion object {
        private const val KEY_SIDE = "side"
        private const val KEY_TOP = "top"
    }
}
