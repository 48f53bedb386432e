/*
 * Draws one withdraw account from a list as a TechCard, handing BankCardContent the same coroutine
 * scope, repository, view model and three shared state holders for every item.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.WithdrawAccount
import com.jf.chaincall.ui.components.TechCard
import kotlinx.coroutines.CoroutineScope

class BankCardItemContent(
    private val items: List<WithdrawAccount>,
    private val coroutineScope: CoroutineScope,
    private val repository: AppRepository,
    private val viewModel: AppViewModel,
    private val loadingState: MutableState<Boolean>,
    private val cardsState: MutableState<List<WithdrawAccount>>,
    private val deletingState: MutableState<WithdrawAccount?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, or this throws IndexOutOfBoundsException.
        val account = items[index]
        // The default account is shown highlighted.
        TechCard(accentTop = account.isDefault == 1) {
            // A new BankCardContent is built on each composition and invoked with the TechCard
            // content block's receiver.
            BankCardContent(
                card = account,
                scope = coroutineScope,
                repo = repository,
                vm = viewModel,
                loadingState = loadingState,
                cardsState = cardsState,
                deletingState = deletingState,
            ).invoke(this)
        }
    }
}
