package com.jf.chaincall.util

import org.json.JSONObject

/**
 * 客服控件 JS：把当前用户身份带进第三方客服脚本。
 */
object CsVendor {

    /**
     * 脚本里的 {uid} / {phone} / {nickname} 占位符替换为当前用户（已按 JS 字符串转义），
     * 并在脚本前声明 window.ccUser = {uid, phone, nickname} 供控件读取。
     */
    fun prepareJs(js: String, uid: String, phone: String, nickname: String): String {
        val user = JSONObject().put("uid", uid).put("phone", phone).put("nickname", nickname)
        val filled = js
            .replace("{uid}", escape(uid))
            .replace("{phone}", escape(phone))
            .replace("{nickname}", escape(nickname))
        return "window.ccUser = $user;\n$filled"
    }

    /** JSONObject.quote gives a JS-safe literal; the surrounding quotes are dropped for use inside a string. */
    private fun escape(value: String): String = JSONObject.quote(value).let { it.substring(1, it.length - 1) }
}
