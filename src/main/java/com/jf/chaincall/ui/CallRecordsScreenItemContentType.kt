/*
 * Maps a lazy list index to a content type by applying contentType to the record at that index.
 */
package com.jf.chaincall.ui

import com.jf.chaincall.data.net.CallRecordItem

private class CallRecordsScreenItemContentType(
    private val contentType: (CallRecordItem) -> Any?,
    private val items: List<CallRecordItem>
) : ((Int) -> Any?) {
    override fun invoke(index: Int) = contentType(items[index])
}
