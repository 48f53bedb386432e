package com.jf.chaincall.ui

/**
 * Returns null for every argument and holds no state, so this one object can be shared.
 */
private object CallRecordsScreenNullKey : ((Any?) -> Any?) {
    override fun invoke(index: Any?) = null
}
