package com.jf.chaincall.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.theme.CcColors

/** Header item of the account list: top bar with the add action and a hint text. */
@Composable
internal fun LazyItemScope.BankCardsHeaderItem(
    onBack: () -> Unit,
    pickType: MutableState<Boolean>,
) {
    CcTopBar(
        title = "收款账号",
        onBack = onBack,
        actions = { PickTypeAction(pickType) },
    )
    // The hint lists bank card, Alipay and USDT address as withdraw targets, with USDT converted
    // at the live rate.
    Text(
        text = "提现可以打到银行卡、支付宝或 USDT 地址。USDT 按实时汇率折算。",
        color = CcColors.textMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}
