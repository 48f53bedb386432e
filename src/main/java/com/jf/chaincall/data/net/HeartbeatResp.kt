/*
 * Heartbeat reply; online defaults to false and serverTime to zero.
 */
package com.jf.chaincall.data.net

data class HeartbeatResp(
    val online: Boolean = false,
    val serverTime: Long = 0L
)
