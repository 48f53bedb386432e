/*
 * Submits a claim for one order id and, on success, closes the create view and refreshes the lists
 * through reload. It catches failures and reports them as notifications. It also clears the shared
 * busy flag at the end of both outcomes.
 */
package com.jf.chaincall.ui.order

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.CallRecordItem
import com.jf.chaincall.data.net.ClaimItem
import com.jf.chaincall.data.net.SmsSendRecord
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.util.OrderDay

import kotlinx.coroutines.CoroutineScope

/**
 * Holds all the screen state that reload needs, so run takes no arguments.
 */
internal class CreateClaimAction(
    private val repo: AppRepository,
    private val id: Long,
    private val vm: AppViewModel,
    private val showCreate: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val day: MutableState<OrderDay>,
    private val listRequest: MutableIntState,
    private val items: MutableState<List<CallRecordItem>>,
    private val total: MutableState<Long>,
    private val callPage: MutableIntState,
    private val claimLoading: MutableState<Boolean>,
    private val claims: MutableState<List<ClaimItem>>,
    private val claimTotal: MutableState<Long>,
    private val claimPage: MutableIntState,
    private val smsLoading: MutableState<Boolean>,
    private val smsItems: MutableState<List<SmsSendRecord>>,
    private val smsTotal: MutableState<Long>,
    private val smsPage: MutableIntState,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        // runCatching turns any exception from createClaim into a failed result, so run itself
        // does not throw it.
        val r = runCatching { repo.createClaim(id) }
        if (r.isSuccess) {
            vm.notify("\u5df2\u63d0\u4ea4\u7533\u62a5")
            showCreate.value = false
            // Passes every call, claim and SMS state, so all three lists are refreshed after a new
            // claim.
            reload(scope, day, listRequest, repo, items, total, callPage, vm, claimLoading, claims, claimTotal, claimPage, smsLoading, smsItems, smsTotal, smsPage)
        }
        // Only a failed result has an exception, so this notifies only on failure, with the fixed
        // text as fallback.
        r.exceptionOrNull()?.let { vm.notify(it.toUserMessage("\u7533\u62a5\u5931\u8d25")) }
        // Runs after both branches, so busy is cleared whether the claim succeeded or failed.
        busy.value = false
    }
}
