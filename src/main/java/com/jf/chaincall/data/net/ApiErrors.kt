/*
 * Turns any throwable into text for the user. HTTP errors go through parseHttpMessage, which reads
 * the error body, decodes it with decodeUtf8Prefer and looksMojibake, and then reads the message
 * or msg field with Gson. Other errors use their own message.
 */
package com.jf.chaincall.data.net

import com.google.gson.Gson
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import retrofit2.HttpException

private val gson = Gson()

/**
 * 把任意异常转成可展示给用户的消息。
 *
 * HTTP 错误优先取错误体里的 `message` / `msg` 字段，取不到时显示"请求失败(状态码)"；
 * 其他异常取 `throwable.message`，为空再退回 [fallback]。
 * 协程取消异常原样抛出。
 */
fun Throwable.toUserMessage(fallback: String = "请求失败"): String {
    // Rethrowing keeps coroutine cancellation moving up the call chain, so it never shows up as an
    // error message.
    if (this is CancellationException) throw this
    return when (this) {
        is HttpException -> {
            val serverMessage = parseHttpMessage(this)
            // Example: a 500 reply whose body has no usable text gives "请求失败(500)".
            serverMessage?.takeIf { it.isNotBlank() } ?: "请求失败(${code()})"
        }
        else -> message?.trim()?.takeIf { it.isNotBlank() } ?: fallback
    }
}

private fun parseHttpMessage(e: HttpException): String? {
    return try {
        // A missing response or error body gives null, so the caller falls back to the status-code
        // text.
        val raw = e.response()?.errorBody()?.bytes() ?: return null
        if (raw.isEmpty()) return null
        val text = decodeUtf8Prefer(raw)
        // A body that is not JSON, or any other parse failure, is caught below and gives null.
        // When both fields are non-blank, message wins over msg.
        val body = gson.fromJson(text, ApiErrorBody::class.java) ?: return null
        body.message?.takeIf { it.isNotBlank() } ?: body.msg?.takeIf { it.isNotBlank() }
    } catch (_: Exception) {
        null
    }
}

/** 先按 UTF-8 解码；结果像乱码时改用 GBK，GBK 也像乱码则仍用 UTF-8 的结果。 */
private fun decodeUtf8Prefer(bytes: ByteArray): String {
    val utf8 = String(bytes, StandardCharsets.UTF_8)
    if (!looksMojibake(utf8)) return utf8
    return try {
        // GBK is tried only when the UTF-8 text looks garbled. If the JVM lacks that charset, the
        // catch keeps the UTF-8 text.
        val gbk = String(bytes, Charset.forName("GBK"))
        if (!looksMojibake(gbk)) gbk else utf8
    } catch (_: Exception) {
        utf8
    }
}

/** 含替换符或常见乱码字符时视为乱码。 */
private fun looksMojibake(s: String): Boolean =
    s.contains('\uFFFD') || s.contains('\u93B5') || s.contains('\u95BF') || s.contains('\u00E2')
