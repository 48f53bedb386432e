package com.jf.chaincall.ui

/** `items` 默认的 `contentType`：对每个条目都返回 null。 */
val WithdrawItemsDefaultContentType = { _: Any? -> null }
