/*
 * Adapts a per-record contentType function to an index-based one by looking up items[index], as
 * lazy-list item APIs expect.
 */
package com.jf.chaincall.ui

import com.jf.chaincall.data.net.WithdrawRecordItem

class WithdrawItemsContentType(
    private val contentType: (WithdrawRecordItem) -> Any?,
    private val items: List<WithdrawRecordItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
