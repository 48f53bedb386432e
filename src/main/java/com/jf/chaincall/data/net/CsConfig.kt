/*
 * Holds three optional strings, each defaulting to null, so an empty constructor call is valid.
 */
package com.jf.chaincall.data.net

data class CsConfig(
    val provider: String? = null,
    val url: String? = null,
    val js: String? = null
)
