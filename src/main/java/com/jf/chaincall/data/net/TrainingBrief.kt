/*
 * Holds a training entry's id, title, type name and issue time, all nullable.
 */
package com.jf.chaincall.data.net

data class TrainingBrief(
    val id: Long? = null,
    val title: String? = null,
    val bizTypeName: String? = null,
    val issuedTime: String? = null,
)
