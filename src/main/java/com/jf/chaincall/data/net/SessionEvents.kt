package com.jf.chaincall.data.net

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** 会话失效事件（服务端返回 401），消息为展示给用户的原因。 */
object SessionEvents {
    private val _ended = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val ended: SharedFlow<String> = _ended

    fun notifyEnded(message: String) {
        _ended.tryEmit(message)
    }
}
