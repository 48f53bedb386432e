/*
 * Notice record; popup and read default to false, all other fields to null.
 */
package com.jf.chaincall.data.net

data class NoticeItem(
    val id: Long? = null,
    val title: String? = null,
    val content: String? = null,
    val popup: Boolean = false,
    val issuedTime: String? = null,
    val read: Boolean = false,
)
