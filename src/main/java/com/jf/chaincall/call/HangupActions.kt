/*
 * Decides which clickable control in a call app's window is the hang-up button, without any
 * Android calls. `pick` first gates the window by package with `isCall`. It then scans labels in
 * order with `isHangupLabel`, which normalizes text and checks the deny list, exact words, then
 * phrases. As a last resort it accepts a single blank control during an ongoing call. Nothing is
 * stored between calls.
 */
package com.jf.chaincall.call

/**
 * 外部通话应用挂断控件的识别规则（纯函数，无 Android 依赖，便于单测）。
 *
 * 规则：
 *  - 去空白 + 小写后做精确匹配；
 *  - 另匹配"结束通话/hang up/end call"等词组，但**排除**含
 *    "接听/回复/短信/message/静音"等非挂断语义的词。
 * 兜底：callType=2（正在通话）+ 唯一控件且标签为空 → 按该控件是挂断按钮。
 */
object HangupActions {

    /** 通话中的 callType 常量。 */
    const val CALL_TYPE_ONGOING = 2

    /** 一个窗口的可点动作与元信息。 */
    data class Candidate(
        val packageName: String,
        val category: String?,
        val callType: Int?,
        /** 该窗口内可点控件的标签。 */
        val actionLabels: List<String>
    )

    /** 精确等于即命中的挂断词（已小写）。 */
    private val exact = setOf(
        "挂断", "结束", "挂机", "拒接", "拒绝", "end", "decline", "reject", "hangup", "disconnect"
    )

    /** 包含（contains）即命中、但须不含 deny 的词组（已小写）。 */
    private val phrases = listOf(
        "结束通话", "hang up", "end call"
    )

    /** 出现即一票否决的词（已小写）。 */
    private val deny = listOf(
        "接听", "answer", "回复", "短信", "message", "静音", "mute", "键盘", "keypad",
        "免提", "speaker", "录音", "record", "send"
    )

    /** 已知拨号器/通话应用包名。 */
    val KNOWN_CALL_PACKAGES = setOf(
        "com.android.server.telecom",
        "com.android.phone",
        "com.android.dialer",
        "com.google.android.dialer",
        "com.samsung.android.dialer",
        "com.android.contacts"
    )

    /** 包名在系统包或已知通话包中，或含 incallui 关键词，即视为通话应用。 */
    fun isCall(candidate: Candidate, systemPackages: Set<String>): Boolean {
        /**
         * `systemPackages` is matched against the lowercased name, so its entries must be
         * lowercase to match.
         */
        val p = candidate.packageName.lowercase()
        if (p in systemPackages || p in KNOWN_CALL_PACKAGES) return true
        // 包名里含 incallui 关键词也按通话视为候选
        if (p.contains("incallui")) return true
        return false
    }

    /**
     * 判定一个标签是否应视为"挂断"控件。
     * @return true 命中，caller 应点该控件。
     */
    fun isHangupLabel(raw: String?): Boolean {
        if (raw == null) return false
        val t = raw.trim().lowercase()
        if (t.isEmpty()) return false
        // Trimmed, lowercased labels that are null, empty or longer than 16 characters are
        // rejected.
        if (t.length > 16) return false // 长句/说明文字不当作按钮
        // 一票否决优先
        if (deny.any { t.contains(it) }) return false
        // "  Decline " normalizes to "decline", an exact hit.
        if (t in exact) return true
        // "End call now" becomes "end call now", which contains a phrase and so matches.
        if (phrases.any { t.contains(it) }) return true
        return false
    }

    /**
     * 选出 candidate 内最可能的挂断控件下标；命中返回下标，否则 -1。
     *
     * 规则：
     *  1) 精确/短语命中 → 返回第一个命中；
     *  2) 兜底：callType=2 且控件唯一、标签为空 → 返回 0；
     *  3) 否则 -1（caller 应跳过）。
     */
    fun pick(candidate: Candidate, systemPackages: Set<String>): Int {
        // Windows outside call apps return -1 before any label is read.
        if (!isCall(candidate, systemPackages)) return -1
        // The first matching label wins: ["Mute", "End call"] returns 1.
        candidate.actionLabels.forEachIndexed { i, label ->
            if (isHangupLabel(label)) return i
        }
        // The fallback uses `isBlank`, so a single label of "" or " " with callType 2 returns 0,
        // even though `isHangupLabel` rejected it.
        if (candidate.callType == CALL_TYPE_ONGOING &&
            candidate.actionLabels.size == 1 &&
            candidate.actionLabels.first().isBlank()
        ) {
            return 0
        }
        return -1
    }
}
