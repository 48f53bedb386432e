/*
 * Returns row content for the claims toggle that reads both shared states inside the lambda, so
 * the label follows the claim list and the toggle.
 */
package com.jf.chaincall.ui.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jf.chaincall.data.net.ClaimItem

/**
 * While showClaims is true, one fixed text is shown and no count appears. Otherwise the count is
 * appended only when it is above zero: two PENDING, one REJECTED and one APPROVED claim give a
 * suffix of 3.
 */
internal fun ClaimsCountLabel(
    claims: MutableState<List<ClaimItem>>,
    showClaims: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    // Claims that still need attention: pending or rejected.
    val countPending = claims.value.count { it.status == "PENDING" || it.status == "REJECTED" }
    Text(if (showClaims.value) "\u8bb0\u5f55" else if (countPending > 0) "\u7533\u62a5 $countPending" else "\u7533\u62a5")
}
