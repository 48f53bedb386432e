/*
 * Turns a per-record key function into an index-based one: index 2 yields key(items[2]).
 */
package com.jf.chaincall.ui

import com.jf.chaincall.data.net.WithdrawRecordItem

class WithdrawItemsKey(
    private val key: (WithdrawRecordItem) -> Any,
    private val items: List<WithdrawRecordItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
