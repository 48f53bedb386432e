package com.jf.chaincall.data.net

/** Generic page shape (content + totalElements). */
data class PageResp<T>(
    val content: List<T> = emptyList(),
    val totalElements: Long = 0,
)
