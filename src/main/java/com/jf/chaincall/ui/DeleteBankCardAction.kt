/*
 * Deletes a withdraw account through the repository, then tells the user the outcome and reloads
 * the list only if the delete succeeded.
 */
package com.jf.chaincall.ui

import androidx.compose.runtime.MutableState
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.WithdrawAccount
import com.jf.chaincall.data.net.toUserMessage

suspend fun deleteBankCardAction(
    repo: AppRepository,
    card: WithdrawAccount,
    vm: AppViewModel,
    loading: MutableState<Boolean>,
    cards: MutableState<List<WithdrawAccount>>,
) {
    // A card without an id cannot be deleted, so the call returns with no message.
    val id = card.id ?: return
    val result = runCatching { repo.deleteBankCard(id) }
    if (result.isSuccess) {
        vm.notify("已删除")
        bankCardsScreenReload(loading, repo, cards, vm)
    }
    result.exceptionOrNull()?.let { vm.notify(it.toUserMessage("删除失败")) }
}
