/*
 * Wraps an optional DeviceLineItem that defaults to null, so callers must check line before using
 * it.
 */
package com.jf.chaincall.data.net

data class DeviceLineCurrentResp(
    val line: DeviceLineItem? = null
)
