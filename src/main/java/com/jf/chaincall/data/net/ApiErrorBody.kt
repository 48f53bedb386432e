/*
 * Models an API error body parsed by Gson, where absent keys leave fields null.
 */
package com.jf.chaincall.data.net

import com.google.gson.annotations.SerializedName

data class ApiErrorBody(
    val status: Int? = null,
    val code: String? = null,
    val message: String? = null,
    @SerializedName("msg")
    val msg: String? = null,
)
