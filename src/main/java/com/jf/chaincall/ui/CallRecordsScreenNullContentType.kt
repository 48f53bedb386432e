package com.jf.chaincall.ui

/**
 * Default content type of the list items: null for every item. It holds no state, so this one
 * object can be shared.
 */
private object CallRecordsScreenNullContentType : ((Any?) -> Any?) {
    override fun invoke(item: Any?) = null
}
