package com.jf.chaincall.data.net

/**
 * 登录/注册返回结构
 * 服务端字段：token、expireSeconds、user
 */
data class AuthInfo(
    val token: String = "",
    val expireSeconds: Long = 0,
    val user: UserInfo? = null
)
