/*
 * A password-change form in which three locally remembered text fields feed a derived warning hint
 * and a submit gate, both recomputed on every recomposition. The button passes the typed old and
 * new passwords and the onChanged callback to vm.changePassword. The shared ui state's loading
 * flag disables the button and swaps its label while a request runs. PasswordField gives each of
 * the three inputs the same masked, single-line, full-width style.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors

/** 修改密码：改后所有端失效，需重新登录 */
@Composable
fun ChangePasswordScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onChanged: () -> Unit,
) {
    // Collecting vm.ui recomposes this screen on each emission; only its loading flag is read
    // here.
    val ui by vm.ui.collectAsState()
    // remember keeps typed text across recompositions, but the fields reset once the screen leaves
    // composition.
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    // Only the first failing rule is shown, so a length error hides a mismatch: new "abc" with
    // confirm "abd" shows the length message. Empty fields never trigger a hint, so a fresh form
    // stays quiet.
    val hint: String? = when {
        newPassword.isNotEmpty() && newPassword.length !in 6..32 -> "新密码长度 6-32 位"
        confirm.isNotEmpty() && confirm != newPassword -> "两次输入的新密码不一致"
        else -> null
    }
    // The length and match checks are repeated here because hint is null for empty fields. Both
    // new and confirm empty gives no hint, yet length 0 is outside 6..32, so the button stays
    // disabled.
    val canSubmit = !ui.loading && oldPassword.isNotEmpty()
        && newPassword.length in 6..32 && confirm == newPassword

    TechScaffoldBg {
        Column(
            Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            CcTopBar(title = "修改密码", onBack = onBack)
            TechCard {
                Text(
                    "修改成功后，所有设备上的登录都会失效，需要用新密码重新登录。",
                    color = CcColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                PasswordField("原密码", oldPassword) { oldPassword = it }
                Spacer(Modifier.height(8.dp))
                PasswordField("新密码（6-32 位）", newPassword) { newPassword = it }
                Spacer(Modifier.height(8.dp))
                PasswordField("确认新密码", confirm) { confirm = it }
                if (hint != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(hint, color = CcColors.warning, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(16.dp))
                // onChanged is handed to the view model rather than called here, so when it fires
                // is decided by changePassword.
                Button(
                    onClick = { vm.changePassword(oldPassword, newPassword, onChanged) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSubmit,
                    colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
                ) { Text(if (ui.loading) "提交中…" else "确认修改") }
            }
        }
    }
}

@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    // The mask only changes what is drawn. The value passed in and out stays the plain typed text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
