package com.jf.chaincall.ui

import androidx.compose.runtime.MutableState
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.WithdrawAccount
import com.jf.chaincall.data.net.toUserMessage

/** 重新加载收款账号列表。失败时保留原列表，只提示。 */
internal suspend fun bankCardsScreenReload(
    loading: MutableState<Boolean>,
    repo: AppRepository,
    cards: MutableState<List<WithdrawAccount>>,
    vm: AppViewModel,
) {
    loading.value = true
    runCatching { repo.withdrawAccounts() }
        .onSuccess { cards.value = it }
        .onFailure { vm.notify(it.toUserMessage("加载失败")) }
    loading.value = false
}
