package com.jf.chaincall.ui

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.BankOption
import com.jf.chaincall.data.net.BindBankCardReq
import com.jf.chaincall.data.net.BindPayoutAccountReq
import com.jf.chaincall.data.net.toUserMessage

/**
 * Submits the add-bank-card form. Bank cards need a selected bank; other kinds are bound
 * as payout accounts. Reports the outcome through [vm], goes back on success and always
 * clears [submitting] at the end.
 */
internal suspend fun submitBankCardBind(
    kind: String,
    bank: MutableState<BankOption?>,
    repo: AppRepository,
    digits: String,
    holder: MutableState<String>,
    asDefault: MutableState<Boolean>,
    accountText: String,
    vm: AppViewModel,
    onBack: () -> Unit,
    submitting: MutableState<Boolean>,
) {
    // Any kind other than exactly "BANK" is bound as a payout account from accountText; digits are
    // used only for bank cards.
    val result: Result<JsonObject> = if (kind != "BANK") {
        runCatching {
            repo.bindPayoutAccount(
                BindPayoutAccountReq(kind, holder.value.trim(), accountText, asDefault = asDefault.value)
            )
        }
    } else {
        val option = bank.value
        // A missing bank becomes a failed result without a request, so its message reaches the
        // user through the same failure path.
        if (option == null) Result.failure(IllegalStateException("请选择银行"))
        else runCatching {
            repo.bindBankCard(BindBankCardReq(option.id, holder.value.trim(), digits, asDefault = asDefault.value))
        }
    }
    result.onSuccess {
        vm.notify("已添加")
        onBack()
    }.onFailure {
        vm.notify(it.toUserMessage("添加失败"))
    }
    // Reached after either outcome.
    submitting.value = false
}
