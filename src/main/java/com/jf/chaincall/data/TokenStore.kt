package com.jf.chaincall.data

import android.content.Context

/** 本地保存登录 token 与登录手机号。 */
class TokenStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "cc_auth", Context.MODE_PRIVATE
    )

    fun isLoggedIn(): Boolean = !getToken().isNullOrBlank()

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun setToken(token: String) {
        prefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun getMobile(): String? = prefs.getString(KEY_MOBILE, null)

    fun setMobile(mobile: String) {
        prefs.edit().putString(KEY_MOBILE, mobile).apply()
    }

    /** Removes the token only: the login screen pre-fills the mobile after logout. */
    fun clear() {
        prefs.edit().remove(KEY_TOKEN).apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_MOBILE = "mobile"
    }
}
