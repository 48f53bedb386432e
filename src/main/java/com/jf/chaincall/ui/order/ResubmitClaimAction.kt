/*
 * Resubmits the claim with the given id and, if that succeeds, reloads the screen's shared call,
 * claim and SMS state. The constructor only gathers the state holders that reload needs.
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

internal class ResubmitClaimAction(
    private val repo: AppRepository,
    private val id: Long,
    private val vm: AppViewModel,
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
    /**
     * Runs one attempt. An exception from resubmitClaim is caught and reported rather than thrown,
     * and busy is cleared afterwards whichever way the attempt ends.
     */
    suspend operator fun invoke() {
        runCatching { repo.resubmitClaim(id) }.onSuccess {
            vm.notify("已重新提交")
            // Reload runs only after a successful resubmit. It is handed the current day and the
            // list, total, page and loading holders of all three sections, so they refresh
            // together.
            reload(
                scope,
                day,
                listRequest,
                repo,
                items,
                total,
                callPage,
                vm,
                claimLoading,
                claims,
                claimTotal,
                claimPage,
                smsLoading,
                smsItems,
                smsTotal,
                smsPage,
            )
        }.onFailure {
            // The failure notice is built by toUserMessage, which is given the caught error and
            // the text 重提失败.
            vm.notify(it.toUserMessage("重提失败"))
        }
        busy.value = false
    }
}
