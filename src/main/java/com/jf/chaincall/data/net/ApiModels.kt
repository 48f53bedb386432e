/*
 * Data classes for the JSON bodies sent to and received from the app backend. Request classes have
 * constructor properties with no defaults, so callers must pass every value, though some of them
 * may be null. Response classes give every property a default, and most defaults are null. Readers
 * must therefore handle absent values, except where a non-null default such as count = 0 or ended
 * = false stands in.
 */
package com.jf.chaincall.data.net

/** 注册请求；昵称与邀请码可空。 */
data class RegisterReq(
    val mobile: String,
    val password: String,
    val nickname: String?,
    val inviteCode: String?,
    val deviceCode: String?,
)

/** 设置支付密码：登录密码校验 + 新支付密码。 */
data class SetPayPasswordReq(
    val loginPassword: String,
    val payPassword: String,
)

/** 当前用户；paySet = 1 表示已设置支付密码。 */
data class UserInfo(
    val id: Long? = null,
    val mobile: String? = null,
    val nickname: String? = null,
    val inviteCode: String? = null,
    val parentUserName: String? = null,
    val paySet: Int? = null,
)

/**
 * count defaults to 0, so a missing value reads as no unread messages rather than null.
 */
data class UnreadCount(val count: Long = 0)

/** 下班结果：code = 41001 且 ended = false 表示未满最短在线时长。 */
data class ShiftOffResult(
    val code: Int? = null,
    val ended: Boolean = false,
    val message: String? = null,
)

/**
 * Every property is nullable. issuedTime stays as the server's string and is not parsed into a
 * date.
 */
data class TrainingDetail(
    val id: Long? = null,
    val title: String? = null,
    val bizTypeName: String? = null,
    val issuedTime: String? = null,
    val content: String? = null,
)

/** 站内消息；readTime 为空表示未读。 */
data class UserMessageItem(
    val id: Long? = null,
    val title: String? = null,
    val content: String? = null,
    val createdTime: String? = null,
    val readTime: String? = null,
)

/** 钱包流水；changeDir = IN / OUT。 */
data class WalletLedgerItem(
    val id: Long? = null,
    val changeDir: String? = null,
    val bizType: String? = null,
    val remark: String? = null,
    val createdTime: String? = null,
    val changeAmt: Double? = null,
    val balanceAfter: Double? = null,
)

/** 任务话术预览；contentJson 为结构化话术，previewText 为纯文本兜底。 */
data class ScriptPreview(
    val title: String? = null,
    val versionLabel: String? = null,
    val contentJson: String? = null,
    val previewText: String? = null,
    val sensitiveWords: List<SensitiveWordBrief>? = null,
)

/**
 * Entry type of ScriptPreview.sensitiveWords. word and hint may each be null, so display code must
 * default them.
 */
data class SensitiveWordBrief(
    val word: String? = null,
    val hint: String? = null,
)
