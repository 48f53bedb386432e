/*
 * Wraps one loadClaims call as a no-argument callback that holds the scope, claim states,
 * repository and view model it needs.
 */
package com.jf.chaincall.ui.order

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.ClaimItem
import com.jf.chaincall.ui.AppViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing Function0 lets an instance be passed where a () -> Unit callback is expected.
 */
class OrderScreenReloadAction(
    val scope: CoroutineScope,
    val claimLoading: MutableState<Boolean>,
    val claims: MutableState<List<ClaimItem>>,
    val claimTotal: MutableState<Long>,
    val repo: AppRepository,
    val claimPage: MutableIntState,
    val vm: AppViewModel,
) : Function0<Unit> {
    /**
     * Each invocation passes the same captured states to loadClaims.
     */
    override fun invoke() {
        loadClaims(scope, claimLoading, claims, claimTotal, repo, claimPage, vm)
    }
}
