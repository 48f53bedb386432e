/*
 * Maps a lazy list index to a key by applying key to the record at that index.
 */
package com.jf.chaincall.ui

import com.jf.chaincall.data.net.CallRecordItem

private class CallRecordsScreenItemKey(
    private val key: (CallRecordItem) -> Any?,
    private val items: List<CallRecordItem>
) : ((Int) -> Any?) {
    override fun invoke(index: Int) = key(items[index])
}
