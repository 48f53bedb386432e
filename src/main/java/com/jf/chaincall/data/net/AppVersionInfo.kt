/*
 * Holds an update-check response; every field defaults to null or false when absent.
 */
package com.jf.chaincall.data.net

/**
 * 版本更新检查响应
 */
data class AppVersionInfo(
    val appVersion: String? = null,
    val versionCode: Int? = null,
    val force: Boolean = false,
    val updateDesc: String? = null,
    val downloadUrl: String? = null,
    val fileMd5: String? = null,
    val fileSize: Long? = null,
) {
    /**
     * True only when appVersion and downloadUrl are both non-blank; versionCode and force are
     * ignored.
     */
    fun hasUpdate(): Boolean =
        !appVersion.isNullOrBlank() && !downloadUrl.isNullOrBlank()
}
