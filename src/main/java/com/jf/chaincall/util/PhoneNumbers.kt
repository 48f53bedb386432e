/*
 * Normalizes phone input to either an 11-digit mainland number starting with 1 or a plus-prefixed
 * international number of 8 to 15 digits. normalize is the one gate that isValid, mask and same
 * all go through, while filterInput only limits characters as the user types.
 */
package com.jf.chaincall.util

/** 轻量号码规范化：只覆盖中国大陆与国际 E.164 路径。 */
object PhoneNumbers {
    private val CN = Regex("^1\\d{10}$")
    private val INTL = Regex("^\\+\\d{8,15}$")
    private val SEPARATORS = Regex("[\\s\\-().]")

    const val INPUT_HINT = "大陆 11 位，或带 + 和国家码"

    /** 返回可展示/提交的号码；无法可靠识别的输入一律返回 null。 */
    fun normalize(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var value = raw.trim().replace(SEPARATORS, "")
        // A leading 00 becomes +, so "008613812345678" turns into "+8613812345678", and the next
        // step then reduces it to "13812345678".
        if (value.startsWith("00")) value = "+" + value.substring(2)
        // A bare 86 prefix is stripped only when the whole value is 13 characters, so it must be
        // 86 followed by exactly one valid mainland number.
        if (value.startsWith("+86") && CN.matches(value.substring(3))) value = value.substring(3)
        else if (value.length == 13 && value.startsWith("86") && CN.matches(value.substring(2))) value = value.substring(2)
        return value.takeIf { CN.matches(it) || INTL.matches(it) }
    }

    fun isValid(raw: String?) = normalize(raw) != null

    /** 输入过程只保留有效字符；提交时才判定是否完整、合法。 */
    fun filterInput(raw: String): String {
        val plus = raw.trimStart().startsWith("+")
        val digits = raw.filter { it.isDigit() }
        // With a plus, up to 15 digits are kept, matching the INTL upper bound; without one, up to
        // 16 are kept. Anything else the user typed is dropped.
        return (if (plus) "+" else "") + digits.take(if (plus) 15 else 16)
    }

    /** 保留前缀与末四位，中间以 **** 遮盖；不足 8 位原样返回。 */
    fun mask(raw: String?): String {
        val value = normalize(raw) ?: raw?.trim().orEmpty()
        if (value.length < 8) return value
        // For example, "13812345678" becomes "138****5678", and "+447911123456" (13 characters)
        // gets prefix 5, giving "+4479****3456". Values of 11 or more characters keep their
        // length.
        val prefixLength = (if (value.startsWith("+")) value.length - 8 else 3).coerceAtLeast(3)
        return value.substring(0, prefixLength) + "****" + value.takeLast(4)
    }

    fun same(a: String?, b: String?) = normalize(a)?.let { it == normalize(b) } == true
}
