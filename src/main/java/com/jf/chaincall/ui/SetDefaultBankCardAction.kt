/*
 * Wraps the set-default request as a no-argument callback: invoking it launches a coroutine in the
 * given scope that calls the repository, notifies the user and reloads the list on success.
 */
package com.jf.chaincall.ui

import androidx.compose.runtime.MutableState
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.WithdrawAccount
import com.jf.chaincall.data.net.toUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Marks the card as the default withdraw account and reloads the list. */
internal class SetDefaultBankCardAction(
    private val scope: CoroutineScope,
    private val repo: AppRepository,
    private val card: WithdrawAccount,
    private val vm: AppViewModel,
    private val loading: MutableState<Boolean>,
    private val cards: MutableState<List<WithdrawAccount>>,
) : Function0<Unit> {
    override fun invoke() {
        launchSetDefault()
    }

    private fun launchSetDefault() {
        scope.launch {
            // Without an id there is nothing to send, so the coroutine ends with no message.
            val id = card.id ?: return@launch
            val result = runCatching { repo.setDefaultBankCard(id) }
            if (result.isSuccess) {
                vm.notify("已设为默认")
                bankCardsScreenReload(loading, repo, cards, vm)
            }
            // A repository failure is shown to the user through toUserMessage, with a fallback
            // text, instead of being thrown.
            result.exceptionOrNull()?.let { vm.notify(it.toUserMessage("设置失败")) }
        }
    }
}
