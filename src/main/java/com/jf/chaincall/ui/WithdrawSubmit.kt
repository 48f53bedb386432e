/*
 * Sends a withdrawal request from MAIN_WALLET to the given account and reports the outcome through
 * vm.notify. A caught exception produces an error notice and leaves the form as it was. On
 * success, amount and password are cleared, the wallet is refreshed and onRecords is called.
 */
package com.jf.chaincall.ui

import androidx.compose.runtime.MutableState
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.WithdrawApplyReq
import com.jf.chaincall.data.net.toUserMessage
import java.math.BigDecimal

internal suspend fun submitWithdraw(
    repo: AppRepository,
    accId: Long,
    value: BigDecimal,
    vm: AppViewModel,
    onRecords: () -> Unit,
    payPwdState: MutableState<String>,
    amountState: MutableState<String>,
    submittingState: MutableState<Boolean>
) {
    val result = try {
        repo.applyWithdraw(
            WithdrawApplyReq(
                MAIN_WALLET,
                accId,
                value.toDouble(),
                payPwdState.value
            )
        )
    } catch (e: Exception) {
        vm.notify(e.toUserMessage("提现失败"))
        null
    }
    result?.let {
        // Includes the order number only when it is present and not blank; otherwise a generic
        // pending-review notice is shown.
        vm.notify(
            it.orderNo?.takeIf(String::isNotBlank)?.let { order ->
                "提现申请已提交，订单号 $order"
            } ?: "提现申请已提交，等待审核"
        )
        amountState.value = ""
        payPwdState.value = ""
        vm.refreshWallet()
        onRecords()
    }
    // Runs after both success and a caught failure, so the button label leaves its submitting
    // state.
    submittingState.value = false
}
