/*
 * Renders a form for adding a payout account of three kinds (bank card, Alipay, USDT), switching
 * labels, input filtering, keyboard type and notes on the kind string. All editable form values
 * live in MutableState objects supplied by the caller, so the composable only reads and writes
 * them. Account validity comes in as accountText and accountValid; the form uses them to flag
 * errors and gate the submit button. Submitting sets the submitting flag and launches
 * submitBankCardBind in the given scope with the same state objects.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.BankOption
import com.jf.chaincall.ui.theme.CcColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Any kind other than ALIPAY or USDT falls into the bank-card branches of the when blocks. Only
 * the exact string BANK shows the bank picker, the number keyboard and the required bank check.
 */
class BankCardFormColumnContent(
  private val kind: String,
  private val accountText: String,
  private val accountValid: Boolean,
  private val scope: CoroutineScope,
  private val repo: AppRepository,
  private val digits: String,
  private val vm: AppViewModel,
  private val onBack: () -> Unit,
  private val banks: MutableState<List<BankOption>>,
  private val pickBank: MutableState<Boolean>,
  private val bank: MutableState<BankOption?>,
  private val holder: MutableState<String>,
  private val cardNo: MutableState<String>,
  private val asDefault: MutableState<Boolean>,
  private val submitting: MutableState<Boolean>,
) {
  @Composable
  fun ColumnScope.Content() {
    // The button only sets pickBank to true; showing the picker is up to whoever observes that
    // state.
    if (kind == "BANK") {
      Text("开户银行", color = CcColors.textMuted, fontWeight = FontWeight.SemiBold)
      // 银行列表为空时禁用选择按钮
      OutlinedButton(
        onClick = { pickBank.value = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = banks.value.isNotEmpty()
      ) { BankPickerLabel(bank, banks) }
      Spacer(Modifier.height(8.dp))
    }
    OutlinedTextField(
      value = holder.value,
      onValueChange = { holder.value = it },
      label = { HolderLabel(kind) },
      singleLine = true,
      modifier = Modifier.fillMaxWidth()
    )
    // Only bank cards get the number keyboard, since Alipay accounts can be emails and USDT
    // addresses contain letters.
    val keyboard = if (kind == "BANK") KeyboardType.Number else KeyboardType.Ascii
    // This flag marks the field as an error. It is true only when something has been typed and
    // accountValid is false, so an empty field shows no error.
    val accountError = accountText.isNotEmpty() && !accountValid
    OutlinedTextField(
      value = cardNo.value,
      onValueChange = { raw -> cardNo.value = when (kind) {
        "BANK" -> raw.filter { c -> c.isDigit() || c == ' ' }.take(24)
        "USDT" -> raw.filter { !it.isWhitespace() }.take(34)
        else -> raw.filter { !it.isWhitespace() }.take(64)
      } },
      label = { CardNoLabel(kind) },
      singleLine = true,
      keyboardOptions = KeyboardOptions(keyboardType = keyboard),
      supportingText = { CardNoHint(accountText, accountValid, kind) },
      isError = accountError,
      modifier = Modifier.fillMaxWidth()
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
      Checkbox(
        checked = asDefault.value,
        onCheckedChange = { asDefault.value = it },
      )
      Text(
        if (kind == "BANK") "设为默认卡" else "设为默认",
        color = CcColors.text,
      )
    }
    Text(
      text =
        when (kind) {
          "ALIPAY" -> "请填写本人支付宝的手机号或邮箱，姓名不一致会导致打款失败。"
          "USDT" -> "目前只支持 TRC20。提现金额仍填人民币，提交时按实时汇率折算到账数量。"
          else -> "请绑定本人名下的银行卡，持卡人与卡号不一致会导致打款失败、金额退回。"
        },
      color = CcColors.textMuted,
      style = MaterialTheme.typography.bodySmall
    )
    Spacer(Modifier.height(12.dp))
    // Submit needs no submission in flight and a valid account. A non-blank holder is required for
    // every kind except USDT, where the name is optional. A chosen bank is required only for BANK.
    // For example, ALIPAY with holder "  " stays disabled.
    val isValid =
      !submitting.value &&
        accountValid &&
        (kind == "USDT" || holder.value.isNotBlank()) &&
        (kind != "BANK" || bank.value != null)
    Button(
      onClick = {
        submitting.value = true
        scope.launch {
          submitBankCardBind(
            kind = kind,
            bank = bank,
            repo = repo,
            digits = digits,
            holder = holder,
            asDefault = asDefault,
            accountText = accountText,
            vm = vm,
            onBack = onBack,
            submitting = submitting,
          )
        }
      },
      enabled = isValid,
      modifier = Modifier.fillMaxWidth().height(48.dp),
      colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary)
    ) {
      Text(if (submitting.value) "提交中…" else "确认添加", fontWeight = FontWeight.SemiBold)
    }
  }
}

@Composable
private fun BankPickerLabel(bank: MutableState<BankOption?>, banks: MutableState<List<BankOption>>) {
  // The chosen bank name wins. Otherwise an empty list always reads as still loading, and a
  // non-empty list shows the prompt.
  Text(bank.value?.bankName ?: if (banks.value.isEmpty()) "银行列表加载中…" else "选择开户银行")
}

@Composable
private fun HolderLabel(kind: String) {
  // USDT is labelled optional, which matches isValid skipping the holder check for that kind.
  Text(when (kind) { "ALIPAY" -> "收款人姓名"; "USDT" -> "备注名（选填）"; else -> "持卡人姓名" })
}

@Composable
private fun CardNoLabel(kind: String) {
  Text(when (kind) { "ALIPAY" -> "支付宝账号（手机号 / 邮箱）"; "USDT" -> "USDT 地址（TRC20）"; else -> "银行卡号（12-19 位）" })
}

/** 账号填了但格式不对时给出提示，否则不显示。 */
@Composable
private fun CardNoHint(accountText: String, accountValid: Boolean, kind: String) {
  // This uses the same condition as accountError, so the hint text and the error styling appear
  // together. Returning early leaves the supporting slot empty.
  if (accountText.isEmpty() || accountValid) return
  Text(when (kind) { "ALIPAY" -> "请填写正确的手机号或邮箱"; "USDT" -> "TRC20 地址以 T 开头，共 34 位"; else -> "卡号应为 12-19 位数字" })
}
