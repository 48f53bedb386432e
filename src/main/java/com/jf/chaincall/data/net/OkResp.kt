/*
 * Single-flag response; ok is false unless set at construction.
 */
package com.jf.chaincall.data.net

data class OkResp(val ok: Boolean = false)
