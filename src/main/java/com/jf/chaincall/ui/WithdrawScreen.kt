/*
 * Withdrawal screen: it loads channels, the withdrawal-time policy and the user's accounts, lets
 * the user pick a usable account and enter an amount, previews the fee and arrival locally, and
 * submits the withdrawal. All screen state lives in remembered MutableState holders. These are
 * passed by reference to suspend helpers: reloadWithdraw writes its results back into them, and
 * the submit helpers receive the holders they need. A keyed effect re-fetches a USDT quote
 * whenever the selected account or the amount changes. If no pay password is set yet, the confirm
 * button opens SetPayPasswordDialog instead of submitting.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.WithdrawAccount
import com.jf.chaincall.data.net.WithdrawChannel
import com.jf.chaincall.data.net.WithdrawPolicy
import com.jf.chaincall.data.net.WithdrawQuote
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.Money

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal const val MAIN_WALLET = "MAIN"

/**
 * 绑定账户管理 / 额度费率预估 / 发起提现。
 * 顶部跳「提现记录」。
 */
@Composable
fun WithdrawScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onRecords: () -> Unit,
    onAccounts: () -> Unit,
) {
    // This scope is cancelled when WithdrawScreen leaves composition, so the submit coroutines
    // launched from the dialog and the button stop with the screen.
    val scope = rememberCoroutineScope()
    val repo = vm.repository()
    // The wallet can be null before the first refresh, so later readers fall back to 0.0 for the
    // balance check and pass null to Money.fmt2 for display.
    val wallet = vm.ui.collectAsState().value.wallet

    val channels = remember { mutableStateOf<List<WithdrawChannel>>(emptyList()) }
    val policy = remember { mutableStateOf<WithdrawPolicy?>(null) }
    val accounts = remember { mutableStateOf<List<WithdrawAccount>>(emptyList()) }
    val selectedId = remember { mutableStateOf<Long?>(null) }
    val amount = remember { mutableStateOf("") }
    val payPwd = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Separates "not loaded yet" from "loaded and empty", so the no-channel card is not shown
    // before the first load finishes.
    val channelsLoaded = remember { mutableStateOf(false) }

    // 支付密码弹窗：首次提现前强制设置
    val showSetPwd = remember { mutableStateOf(false) }

    // USDT 实时汇率（按提现渠道类型）
    val quote = remember { mutableStateOf<WithdrawQuote?>(null) }
    val quoteError = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition. The three loads in
    // reloadWithdraw run one after another, then the wallet and the profile (paySet) are refreshed.
    LaunchedEffect(Unit) {
        reloadWithdraw(repo, vm, channels, policy, accounts, selectedId, channelsLoaded)
        vm.refreshWallet()
        vm.refreshMe()
    }

    // 金额/账户变化 → 拉实时汇率，去抖
    LaunchedEffect(selectedId.value, amount.value) {
        // Clearing first means a rate for an earlier amount or account is never shown during the
        // debounce, or when the new input does not qualify for a quote.
        quote.value = null
        quoteError.value = null
        // The effect stops here without a selection, and stops below for an unparseable or
        // non-positive amount (for example "0" or "1.2.3") or a non-USDT account, so only USDT
        // accounts ever request a quote.
        val sid = selectedId.value ?: return@LaunchedEffect
        val amt = amount.value.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }
            ?: return@LaunchedEffect
        val acc = accounts.value.firstOrNull { it.id == sid }
        if (acc?.channelType != "USDT") return@LaunchedEffect
        // Acts as a debounce. A key change cancels this block while it waits, so typing "1", "12",
        // "120" within 300 ms sends only one request, for 120.
        delay(300)
        // toPlainString keeps the amount out of exponent notation, so a value such as 1E+3 is sent
        // as "1000".
        runCatching { repo.withdrawQuote(sid, amt.toPlainString()) }
            .onSuccess { quote.value = it }
            .onFailure { quoteError.value = it.toUserMessage("汇率获取失败") }
    }

    // showSetPwd is only set by the confirm button when the profile reports no pay password.
    if (showSetPwd.value) {
        SetPayPasswordDialog(
            onDismiss = { showSetPwd.value = false },
            onSubmit = { loginPwd, newPwd ->
                scope.launch {
                    // refreshMe runs after submitPayPassword returns, so the profile's paySet is
                    // reloaded and the pay-password field can appear without leaving the screen.
                    submitPayPassword(repo, loginPwd, newPwd, vm, showSetPwd)
                    vm.refreshMe()
                }
            },
        )
    }

    val usable = accounts.value.filter { it.usable }
    val selected = accounts.value.firstOrNull { it.id == selectedId.value }
    // The channel is matched by the selected account's channelType. It is null when nothing is
    // selected or no channel has that type, which hides the limit text and disables the button.
    val channel = channels.value.firstOrNull { it.channelType == selected?.channelType }
    val amountNum = amount.value.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }
    // Example: feeRate 0.006, feeFixed 2, amount 100 gives 100 × 0.006 + 2 = 2.600, shown as 2.60.
    val fee = if (channel != null && amountNum != null) feeOf(channel, amountNum) else null
    // 提现按钱包可提现余额校验
    val available = wallet?.availableAmt ?: 0.0
    // Only an explicit false counts as a rest period. A null policy or a null open flag is treated
    // as open, the same rule the policy card uses.
    val isRestPeriod = policy.value?.open == false

    TechScaffoldBg {
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(contentPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            CcTopBar("提现", onBack) {
                TextButton(onClick = onRecords) { Text("提现记录", color = CcColors.warning) }
            }

            // 余额（主钱包）
            TechCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("主钱包 · 可提现余额", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                        Text(
                            "¥ ${Money.fmt2(wallet?.availableAmt)}",
                            style = MaterialTheme.typography.headlineMedium.copy(fontFeatureSettings = "tnum"),
                            color = CcColors.warning,
                        )
                    }
                    // Shows the wallet total next to the available amount; only the available
                    // amount is used for validation.
                    WalletCell("主钱包", Money.fmt2(wallet?.totalAmt))
                }
            }

            Spacer(Modifier.height(12.dp))

            val pol = policy.value
            // The policy card appears only after withdrawPolicy has succeeded at least once.
            if (pol != null) {
                TechCard {
                    Text("提现时间", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    val isOpen = pol.open != false
                    val modeStr = if (isOpen) "开放" else "当前不可提现"
                    val modeColor = if (isOpen) CcColors.success else CcColors.textMuted
                    Text(
                        "状态  $modeStr",
                        color = modeColor,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text("额度  ${scheduleText(pol)}", style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(12.dp))
            }

            // Returning from the Column skips the account, amount and submit sections entirely.
            // Because channelsLoaded is set even when the channel request fails, a failed load
            // also ends here.
            if (channelsLoaded.value && channels.value.isEmpty()) {
                TechCard(Modifier, true) {
                    Text("该企业未开通提现渠道", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(6.dp))
                    Text("请联系管理员配置", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = onAccounts) { Text("管理提现账户", color = CcColors.warning) }
                }
                return@Column
            }

            // 账户管理
            TechCard(Modifier, true) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("提现账户", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                    TextButton(onClick = onAccounts) { Text("+ 新增 / 管理", color = CcColors.warning) }
                }
                Spacer(Modifier.height(8.dp))
                // The two messages distinguish "no accounts at all" from "accounts exist but none
                // is usable".
                if (usable.isEmpty()) {
                    Text(
                        if (accounts.value.isEmpty()) "暂无提现账户，请先新增" else "暂无可用提现账户，请先新增",
                        color = CcColors.textMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // Only usable accounts are listed. Tapping one changes selectedId, which
                    // re-keys the quote effect and re-derives the channel, fee and button state.
                    usable.forEach { a ->
                        val isSel = a.id == selectedId.value
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .padding(vertical = 2.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(
                                    if (isSel) CcColors.warning.copy(alpha = 0.18f)
                                    else Color.Transparent,
                                )
                                .then(if (isSel) Modifier.border(2.dp, CcColors.warning, RoundedCornerShape(18.dp)) else Modifier)
                                .graphicsLayer {
                                    // graphicsLayer scaling enlarges the selected row by 1.8% when
                                    // drawn without changing its measured size, so the rows below
                                    // do not shift.
                                    if (isSel) {
                                        scaleX = 1.018f
                                        scaleY = 1.018f
                                    }
                                }
                                .clickable { selectedId.value = a.id }
                                .padding(10.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // 选中指示点
                                Box(
                                    modifier = Modifier.size(10.dp)
                                        .clip(CircleShape)
                                        .background(if (isSel) CcColors.warning else Color.Transparent)
                                        .then(if (!isSel) Modifier.border(1.dp, CcColors.border, CircleShape) else Modifier),
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "${a.channelType} · ${a.accountExtra ?: "—"} ${accountNoText(a)}",
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // The meta line is left out entirely when the account has neither a
                            // name nor the default flag.
                            val metaParts = buildList {
                                a.accountName?.let { add(it) }
                                // isDefault uses 1 for true.
                                if (a.isDefault == 1) add("默认")
                            }
                            if (metaParts.isNotEmpty()) {
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    metaParts.joinToString("  ·  "),
                                    color = CcColors.textMuted,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(start = 18.dp),
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))

            // 提现金额
            TechCard {
                // Only a value of exactly 1 counts as set; a null user or flag is treated as not
                // set, which routes the confirm button to the password dialog.
                val paySet = vm.ui.value.user?.paySet == 1
                Text("提现金额", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = { amount.value = it.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text("金额（元）") },
                    prefix = { Text("¥ ") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                )
                Spacer(Modifier.height(4.dp))
                // The filled text goes through the same parsing and validation as typed input.
                TextButton(onClick = { amount.value = Money.fmt2(available) }) {
                    Text("全部提现", color = CcColors.warning)
                }

                if (channel != null) {
                    Spacer(Modifier.height(6.dp))
                    // 额度、费率为同一组费用信息，合并为一行浅色说明
                    Text(
                        limitText(channel),
                        color = CcColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                if (fee != null && amountNum != null) {
                    // Example: amount 100 and fee 2.60 give an expected arrival of 97.40.
                    val arrival = amountNum.subtract(fee).setScale(2, RoundingMode.HALF_UP)
                    Text(
                        "手续费 ¥ ${fee.toPlainString()} · 预计到账 ¥ ${arrival.toPlainString()}",
                        color = CcColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // USDT 到账数量按服务端报价显示
                quote.value?.takeIf { it.exchangeRate != null }?.let { q ->
                    Text(
                        "1 USDT = ${q.exchangeRate} 元，预计到账 ${q.targetAmount} USDT",
                        color = CcColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // An error from the quote request is shown in place of the rate line.
                quoteError.value?.let {
                    Text(it, color = CcColors.warning, style = MaterialTheme.typography.bodySmall)
                }

                // 支付密码：已设置则需输入，未设置则确认提现后强制设置
                Spacer(Modifier.height(8.dp))
                // The password field appears only once paySet is true; before that the button's
                // pay-password check is bypassed.
                if (paySet) {
                    OutlinedTextField(
                        value = payPwd.value,
                        onValueChange = { payPwd.value = it },
                        label = { Text("支付密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                    )
                    Spacer(Modifier.height(6.dp))
                }

                // During a rest period the confirm button is replaced by this notice, so nothing
                // can be submitted.
                if (isRestPeriod) {
                    Spacer(Modifier.height(8.dp))
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(CcColors.warning.copy(alpha = 0.14f))
                            .padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "当前非可提现时段",
                            color = CcColors.warning,
                            style = MaterialTheme.typography.titleSmall,
                        )
                    }
                } else {
                    Spacer(Modifier.height(8.dp))
                    // Min and max are inclusive; a null min and a null or non-positive max are
                    // skipped. The amount is compared as a double against the wallet's available
                    // balance. Without a pay password set, the button may be enabled with an empty
                    // password field.
                    Button(
                        enabled = !submitting.value && channel != null && amountNum != null &&
                            amountNum.toDouble() <= available &&
                            (channel.minAmount?.let { amountNum.toDouble() >= it } ?: true) &&
                            (channel.maxAmount?.takeIf { it > 0 }?.let { amountNum.toDouble() <= it } ?: true) &&
                            selected != null &&
                            (!paySet || payPwd.value.isNotBlank()),
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            if (!paySet) {
                                // Without a pay password the click opens the setup dialog and
                                // returns, so no withdrawal is sent on this click.
                                showSetPwd.value = true
                                return@Button
                            }
                            val sid = selectedId.value ?: return@Button
                            val amt = amountNum ?: return@Button
                            submitting.value = true
                            scope.launch {
                                // submitting is set to true before launching, so the button is
                                // disabled at once and a second tap cannot start another request.
                                // The helper receives the submitting, payPwd and amount holders.
                                submitWithdraw(repo, sid, amt, vm, onRecords, payPwd, amount, submitting)
                            }
                        },
                    ) { Text("确认提现") }
                }
            }
        }
    }
}

@Composable
private fun SetPayPasswordDialog(onDismiss: () -> Unit, onSubmit: (String, String) -> Unit) {
    // These fields are remembered inside the dialog, so they are discarded whenever showSetPwd
    // turns false and the dialog leaves composition.
    var loginPwd by remember { mutableStateOf("") }
    var payPwd by remember { mutableStateOf("") }
    // Confirming does not dismiss the dialog itself; it stays open until showSetPwd is cleared by
    // the caller's flow or by cancel or outside tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("首次提现，请设置支付密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("用于确认提现，与登录密码不同", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = loginPwd, onValueChange = { loginPwd = it },
                    label = { Text("登录密码") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                OutlinedTextField(
                    value = payPwd, onValueChange = { payPwd = it },
                    label = { Text("设置支付密码") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSubmit(loginPwd, payPwd) },
                enabled = loginPwd.isNotBlank() && payPwd.isNotBlank(),
            ) { Text("确认并提现", color = CcColors.warning) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消", color = CcColors.textMuted) }
        },
    )
}

/** 拉提现渠道 + 时间段 + 账户，并刷新各列表/默认选中账户 */
private suspend fun reloadWithdraw(
    repo: AppRepository,
    vm: AppViewModel,
    channels: MutableState<List<WithdrawChannel>>,
    policy: MutableState<WithdrawPolicy?>,
    accounts: MutableState<List<WithdrawAccount>>,
    selectedId: MutableState<Long?>,
    channelsLoaded: MutableState<Boolean>,
) {
    // The three loads are independent. A failed channel or policy load notifies the user and keeps
    // the previous value, and the later loads still run.
    runCatching { repo.withdrawChannels() }
        .onSuccess { channels.value = it }
        .onFailure { vm.notify(it.toUserMessage("加载失败")) }
    runCatching { repo.withdrawPolicy() }
        .onSuccess { policy.value = it }
        .onFailure { vm.notify(it.toUserMessage("提现时间加载失败")) }
    // There is no failure branch here, so a failed account load keeps the previous list and
    // selection without showing a message.
    runCatching { repo.withdrawAccounts() }
        .onSuccess { loaded ->
            accounts.value = loaded
            val usable = loaded.filter { it.usable }
            // The current selection is kept while it is still usable. Otherwise the default usable
            // account is chosen, then the first usable one, then null. Example: selected 5 is no
            // longer usable and the usable list is [3, 7 default], so 7 is chosen.
            if (usable.none { it.id == selectedId.value }) {
                selectedId.value = (usable.firstOrNull { it.isDefault == 1 } ?: usable.firstOrNull())?.id
            }
        }
    // Set after all three loads whatever their outcome, which lets the no-channel card appear.
    channelsLoaded.value = true
}

/**
 * A null rate or fixed fee counts as 0. The result is rounded HALF_UP to two places, so 0.125
 * becomes 0.13.
 */
private fun feeOf(ch: WithdrawChannel, amount: BigDecimal): BigDecimal {
    // BigDecimal.valueOf goes through the double's shortest string form, so 0.006 becomes exactly
    // 0.006 rather than its longer binary expansion.
    val rate = BigDecimal.valueOf(ch.feeRate ?: 0.0)
    val fixed = BigDecimal.valueOf(ch.feeFixed ?: 0.0)
    return amount.multiply(rate).add(fixed).setScale(2, RoundingMode.HALF_UP)
}

/** 单笔额度 / 每日上限 / 手续费说明文案 */
internal fun limitText(ch: WithdrawChannel): String = buildList {
    // A null or non-positive max is shown as unlimited, matching the button, which skips such a
    // max. A null min is shown as 0.
    val max = ch.maxAmount ?: 0.0
    add("单笔 ${Money.yuan(ch.minAmount ?: 0.0)} ~ ${if (max > 0) Money.yuan(max) else "不限"}")
    // The daily limit is only displayed, and only when positive; the confirm button does not check
    // it.
    if ((ch.dailyLimit ?: 0.0) > 0) add("每日最多 ${Money.yuan(ch.dailyLimit)}")
    // The rate is stored as a fraction, so 0.006 is shown as 0.60%. The fee wording then picks one
    // of four forms, depending on whether the rate and the fixed part are positive.
    val ratePct = (ch.feeRate ?: 0.0) * 100
    val fixed = ch.feeFixed ?: 0.0
    add(when {
        ratePct > 0 && fixed > 0 -> "手续费 ${String.format("%.2f", ratePct)}% + ${Money.yuan(fixed)}"
        ratePct > 0 -> "手续费 ${String.format("%.2f", ratePct)}%"
        fixed > 0 -> "手续费 ${Money.yuan(fixed)}/笔"
        else -> "免手续费"
    })
}.joinToString(" · ")

/**
 * A null or non-positive dailyCount means no count cap. Otherwise usage is shown as used/cap, for
 * example "单日 2/5 笔", with a null used count shown as 0.
 */
internal fun scheduleText(p: WithdrawPolicy): String {
    val cap = p.dailyCount ?: 0
    val count = if (cap <= 0) "单日笔数不限" else "单日 ${p.usedCount ?: 0L}/${cap} 笔"
    // A null weekday text falls back to every day, and a null window text to unlimited.
    return "可提现日 ${p.weekdayText ?: "每天"} · 时段 ${p.windowText ?: "不限"} · $count"
}

/** 标签 + 等宽数值的双行小块 */
@Composable
internal fun WalletCell(label: String, value: String, modifier: Modifier = Modifier) {
    // The "tnum" feature selects tabular figures, so digits keep equal widths and stacked amounts
    // line up.
    Column(modifier) {
        Text(label, color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
        Text(
            value,
            color = CcColors.text,
            style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
        )
    }
}
