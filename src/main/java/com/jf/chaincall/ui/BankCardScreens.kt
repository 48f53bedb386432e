/*
 * Shows and adds withdrawal payout accounts of three kinds: bank card, Alipay and USDT TRC20.
 * BankCardsScreen loads the accounts from the repository when it first appears and reloads them
 * after a delete or set-default succeeds. Choosing a type in its picker passes the type code
 * through onBind, and BankCardBindScreen takes that code as kind. The bind screen checks the input
 * against the regexes below, loads the bank list only for bank cards, and submits through one of
 * two repository calls, going back on success. Failures are turned into text by toUserMessage and
 * shown through vm.notify.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.BankOption
import com.jf.chaincall.data.net.BindBankCardReq
import com.jf.chaincall.data.net.BindPayoutAccountReq
import com.jf.chaincall.data.net.WithdrawAccount
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.EmptyState
import com.jf.chaincall.ui.components.StatusTag
import com.jf.chaincall.ui.components.StatusTone
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import kotlinx.coroutines.launch

// 银行卡 / 收款账号。
// 支持 BANK 银行卡（发卡行 + 12-19 位卡号）/ ALIPAY 支付宝（手机号或邮箱）/ USDT TRC20。
private val CARD_NO = Regex("\\d{12,19}")
/**
 * Regex.matches needs the whole string to match, so this accepts exactly 11 digits starting with
 * 1, such as "13800001111".
 */
private val ALIPAY_PHONE = Regex("1\\d{10}")
private val ALIPAY_EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val USDT_TRC20 = Regex("T[1-9A-HJ-NP-Za-km-z]{33}")

/**
 * Always prints four masked groups whatever the length, so "6222020200112233" becomes "**** ****
 * **** 2233" and "12" becomes "**** **** **** 12"; null or blank gives a dash.
 */
fun maskCardNo(no: String?): String =
    if (no.isNullOrBlank()) "—" else "**** **** **** ${no.takeLast(4)}"

/**
 * Any type other than ALIPAY or USDT, including null, counts as a bank card, the same fallback
 * used by holderLabel, cardTitle and accountNoText.
 */
fun accountKind(type: String?): String = when (type) {
    "ALIPAY" -> "支付宝"; "USDT" -> "USDT"; else -> "银行卡"
}

// 持卡人标签：银行卡=持卡人；支付宝=收款人；USDT=备注名。
fun holderLabel(card: WithdrawAccount): String = when (card.channelType) {
    "ALIPAY" -> "收款人"; "USDT" -> "备注名"; else -> "持卡人"
}

fun maskAlipay(no: String?): String {
    if (no.isNullOrBlank()) return "—"
    // indexOf returns -1 when there is no @ and 0 when it is the first character; both cases skip
    // the email branch.
    val at = no.indexOf('@')
    if (at > 0) return "${no.substring(0, at).take(2)}***${no.substring(at)}"
    // Phone-style masking keeps the first three and last four characters: "13800001111" becomes
    // "138****1111"; values shorter than 7 are returned unmasked.
    return if (no.length >= 7) "${no.take(3)}****${no.takeLast(4)}" else no
}

/**
 * Values of 10 characters or fewer are shown whole; a 34-character TRC20 address keeps only its
 * first and last four characters around an ellipsis.
 */
fun maskUsdt(no: String?): String =
    if (no.isNullOrBlank()) "—" else if (no.length <= 10) no else "${no.take(4)}…${no.takeLast(4)}"

/**
 * For bank cards, accountExtra is shown as the bank name, with 银行卡 when it is null, followed by
 * the last four characters of the number without stars.
 */
fun cardTitle(card: WithdrawAccount): String = when (card.channelType) {
    "ALIPAY" -> "支付宝 ${maskAlipay(card.accountNo)}"
    "USDT" -> "USDT ${maskUsdt(card.accountNo)}"
    else -> "${card.accountExtra ?: "银行卡"} 尾号${card.accountNo?.takeLast(4) ?: "—"}"
}

/**
 * Produces the number shown in the card's 账号 row, while cardTitle produces the header text and the
 * delete prompt.
 */
fun accountNoText(card: WithdrawAccount): String = when (card.channelType) {
    "ALIPAY" -> maskAlipay(card.accountNo)
    "USDT" -> maskUsdt(card.accountNo)
    else -> maskCardNo(card.accountNo)
}

/** 我的收款账号 / 银行卡列表。 */
@Composable
fun BankCardsScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onBind: (String) -> Unit
) {
    // The repository and coroutine scope are shared by the loading, delete and set-default actions
    // below.
    val repo = vm.repository()
    val scope = rememberCoroutineScope()
    var cards by remember { mutableStateOf<List<WithdrawAccount>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Holds the card whose delete dialog is open; null means the dialog is closed.
    var confirmDelete by remember { mutableStateOf<WithdrawAccount?>(null) }
    var showPicker by remember { mutableStateOf(false) }

    // Also called after a delete or set-default succeeds. If the load fails, the previous list
    // stays on screen and only a message is shown.
    suspend fun reload() {
        loading = true
        runCatching { repo.withdrawAccounts() }
            .onSuccess { cards = it }
            .onFailure { vm.notify(it.toUserMessage("加载失败")) }
        // The loading flag is cleared after success and after failure alike, so the empty state
        // can appear after a failed first load.
        loading = false
    }

    // The Unit key runs the load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Confirming clears confirmDelete before the request starts, so the dialog closes at once and
    // the request keeps the captured card c.
    confirmDelete?.let { c ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = null
                    scope.launch {
                        // A card with a null id throws inside runCatching and is reported as 删除失败.
                        runCatching { repo.deleteBankCard(c.id!!) }
                            .onSuccess { vm.notify("已删除"); reload() }
                            .onFailure { vm.notify(it.toUserMessage("删除失败")) }
                    }
                }) { Text("删除", color = CcColors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("取消") } },
            title = { Text("删除收款账号") },
            text = { Text("确认删除 ${cardTitle(c)}？已提交的提现不受影响。") }
        )
    }

    // The three type codes are fixed; tapping one closes the picker and then passes the code to
    // onBind.
    if (showPicker) {
        AlertDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = { TextButton(onClick = { showPicker = false }) { Text("取消") } },
            title = { Text("添加收款账号") },
            text = {
                Column {
                    listOf("BANK" to "银行卡", "ALIPAY" to "支付宝", "USDT" to "USDT（TRC20）").forEach { (type, label) ->
                        Text(label, color = CcColors.text, modifier = Modifier.fillMaxWidth()
                            .clickable { showPicker = false; onBind(type) }.padding(vertical = 12.dp))
                        HorizontalDivider(color = CcColors.border)
                    }
                }
            }
        )
    }

    TechScaffoldBg {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The add button in the top bar only opens the type picker.
            item { CcTopBar("我的收款账号", onBack, trailing = { TextButton(onClick = { showPicker = true }) { Text("＋ 添加", color = CcColors.primary) } }) }
            // The empty state is hidden while loading is true, so it does not show before the
            // first load has finished.
            if (cards.isEmpty() && !loading) item { EmptyState("还没有收款账号") }
            // Cards with a null id fall back to their hash code as the key; keys must be unique
            // within the list.
            items(cards, key = { it.id ?: it.hashCode().toLong() }) { c ->
                val def = c.isDefault == 1
                // isDefault equal to 1 marks the default account, which gets the accent border, a
                // different type colour and the 默认 tag.
                TechCard(modifier = Modifier.fillMaxWidth(), accentTop = def) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(accountKind(c.channelType), color = if (def) CcColors.secondary else CcColors.primary, fontSize = 12.sp)
                        Spacer(Modifier.width(6.dp))
                        if (def) { StatusTag("默认", StatusTone.Info); Spacer(Modifier.width(6.dp)) }
                        Text(cardTitle(c), color = CcColors.text, fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(4.dp))
                    CcInfoRow(holderLabel(c), c.accountName ?: "—")
                    CcInfoRow("账号", accountNoText(c))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // The set-default button is hidden on the card that is already the
                        // default; after success, reload moves the flag to the new card.
                        if (!def) TextButton(onClick = {
                            scope.launch {
                                runCatching { repo.setDefaultBankCard(c.id!!) }
                                    .onSuccess { vm.notify("已设默认"); reload() }
                                    .onFailure { vm.notify(it.toUserMessage("操作失败")) }
                            }
                        }) { Text("设为默认", color = CcColors.primary) }
                        // Delete only opens the confirmation dialog; the request is sent from its
                        // confirm button.
                        TextButton(onClick = { confirmDelete = c }) { Text("删除", color = CcColors.danger) }
                    }
                }
            }
        }
    }
}

/** 添加收款账号：银行卡 / 支付宝 / USDT。 */
@Composable
fun BankCardBindScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    kind: String = "BANK"
) {
    val repo = vm.repository()
    val scope = rememberCoroutineScope()
    var banks by remember { mutableStateOf<List<BankOption>>(emptyList()) }
    var bank by remember { mutableStateOf<BankOption?>(null) }
    var showBankPicker by remember { mutableStateOf(false) }
    var holder by remember { mutableStateOf("") }
    // Raw text for all three kinds; the values below are derived from it on every recomposition.
    var cardNo by remember { mutableStateOf("") }
    var setDefault by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }

    // Normalises kind, so " alipay" selects the Alipay form; the when branches treat any other
    // value as the bank form.
    val k = kind.trim().uppercase()
    val acctInput = cardNo.trim()
    // Removes all whitespace, so "6222 0202 0011 2233" becomes 16 digits and matches CARD_NO.
    val digits = cardNo.filter { !it.isWhitespace() }
    // Bank numbers are checked on the whitespace-free digits, while Alipay and USDT are checked on
    // the trimmed input.
    val accountValid = when (k) {
        "ALIPAY" -> ALIPAY_PHONE.matches(acctInput) || ALIPAY_EMAIL.matches(acctInput)
        "USDT" -> USDT_TRC20.matches(acctInput)
        else -> CARD_NO.matches(digits)
    }

    // Keyed on k, so the bank list is fetched only for the bank form. On failure banks stays
    // empty, and that blocks submitting.
    LaunchedEffect(k) {
        if (k == "BANK") {
            runCatching { repo.banks() }
                .onSuccess { banks = it }
                .onFailure { vm.notify(it.toUserMessage("银行列表加载失败")) }
        }
    }

    if (showBankPicker) {
        AlertDialog(
            onDismissRequest = { showBankPicker = false },
            confirmButton = { TextButton(onClick = { showBankPicker = false }) { Text("取消") } },
            title = { Text("选择发卡行") },
            text = {
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Bank ids serve as list keys and must be unique.
                    items(banks, key = { it.id }) { b ->
                        Row(modifier = Modifier.fillMaxWidth().clickable { bank = b; showBankPicker = false }.padding(12.dp)) {
                            Text(b.bankName, color = CcColors.text)
                        }
                        HorizontalDivider(color = CcColors.border)
                    }
                }
            }
        )
    }

    TechScaffoldBg {
        Column(modifier = Modifier.fillMaxSize().padding(contentPadding).padding(16.dp)
            .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            CcTopBar(when (k) { "ALIPAY" -> "绑定支付宝"; "USDT" -> "绑定 USDT"; else -> "添加银行卡" }, onBack)
            TechCard(accentTop = true) {
                when (k) {
                    "ALIPAY" -> GlowTextField(acctInput, { cardNo = it }, "支付宝手机号 / 邮箱", Modifier.fillMaxWidth())
                    "USDT" -> GlowTextField(acctInput, { cardNo = it }, "USDT 充值地址（TRC20）", Modifier.fillMaxWidth())
                    else -> {
                        Text("发卡行", color = CcColors.text, fontSize = 12.sp); Spacer(Modifier.height(6.dp))
                        // Shows the chosen bank's name once one has been picked.
                        GhostButton(bank?.bankName ?: "选择发卡行") { showBankPicker = true }
                        Spacer(Modifier.height(12.dp))
                        GlowTextField(holder, { holder = it }, "持卡人", Modifier.fillMaxWidth())
                        Spacer(Modifier.height(8.dp))
                        // The field shows the whitespace-free digits, so spaces typed in the card
                        // number are dropped from the visible text.
                        GlowTextField(digits, { cardNo = it }, "卡号（12-19 位）", Modifier.fillMaxWidth())
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Tapping anywhere on the row toggles the same flag as the checkbox.
                Row(modifier = Modifier.fillMaxWidth().clickable { setDefault = !setDefault },
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = setDefault, onCheckedChange = { setDefault = it },
                        colors = CheckboxDefaults.colors(checkedColor = CcColors.primary, uncheckedColor = CcColors.text))
                    Text("设为默认收款账号", color = CcColors.text, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                Text("信息仅用于提现收款，平台加密保存", color = CcColors.textMuted, fontSize = 11.sp)
                Spacer(Modifier.height(12.dp))
                // The checks run in order: bank list loaded, account format, bank chosen, holder
                // filled. The first failure shows a message and returns. Setting submitting
                // disables the button, so a second tap cannot start another request.
                NeonGradientButton(
                    text = if (submitting) "提交中…" else "确认添加",
                    onClick = {
                        if (k == "BANK" && banks.isEmpty()) { vm.notify("银行列表加载失败，请稍后重试"); return@NeonGradientButton }
                        if (!accountValid) { vm.notify("请填写正确的账号"); return@NeonGradientButton }
                        if (k == "BANK" && bank == null) { vm.notify("请选择发卡行"); return@NeonGradientButton }
                        if (k == "BANK" && holder.isBlank()) { vm.notify("请输入持卡人"); return@NeonGradientButton }
                        submitting = true
                        scope.launch {
                            // The earlier checks ensure bank is not null here for the bank form.
                            // The bank request sends the whitespace-free digits; the others send
                            // the type code and the trimmed input.
                            runCatching {
                                // accountName is sent for every type. For ALIPAY and USDT it stays
                                // "" because the holder field is only shown for bank cards.
                                if (k == "BANK") repo.bindBankCard(BindBankCardReq(bank!!.id, holder.trim(), digits, setDefault))
                                else repo.bindPayoutAccount(BindPayoutAccountReq(k, holder.trim(), acctInput, asDefault = setDefault))
                            }.onSuccess { vm.notify("添加成功"); onBack() }
                                .onFailure { vm.notify(it.toUserMessage("添加失败")) }
                            // Runs after success and after failure; on success onBack has already
                            // been called.
                            submitting = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !submitting
                )
            }
        }
    }
}

/** 标签 + 取值的一行说明。 */
@Composable
private fun CcInfoRow(label: String, value: String) {
    // Puts the label on the left and the value on the right of one full-width row.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = CcColors.textMuted, fontSize = 12.sp)
        Text(value, color = CcColors.text, fontSize = 12.sp)
    }
}

/**
 * Single-line outlined text field whose label is drawn inside the outline.
 */
@Composable
private fun GlowTextField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, singleLine = true)
}

/**
 * Outlined button used to open the bank picker.
 */
@Composable
private fun GhostButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) { Text(text) }
}

/**
 * Filled button that passes enabled through, so the bind screen can turn it off while a submit is
 * running.
 */
@Composable
private fun NeonGradientButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
}
