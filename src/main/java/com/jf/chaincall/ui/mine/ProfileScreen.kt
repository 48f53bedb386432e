/*
 * Shows the signed-in user's profile and lets them edit and save their nickname. On first
 * composition it loads the profile from the repository once, seeding both the shown profile and
 * the editable nickname. The login number comes from the loaded profile, or from the repository's
 * saved mobile until the profile arrives; the outgoing line comes from the view model's UI state.
 * Saving runs on the composition's coroutine scope, replaces the profile with the server's reply
 * and reports the outcome through the view model's notify.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jf.chaincall.data.net.UserInfo
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val repo = vm.repository()
    val ui by vm.ui.collectAsState()
    // Stays null until the load succeeds, and stays null if it fails.
    var profile by remember { mutableStateOf<UserInfo?>(null) }
    var nickname by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    // Falls back to the locally saved mobile, then to an empty string, which the login-number line
    // shows as a dash.
    val mobile = profile?.mobile ?: repo.savedMobile().orEmpty()
    val activeLine = ui.activeLine

    // The Unit key runs this load only once per entry into composition, not on recomposition. On
    // failure the nickname stays empty, so the save button stays disabled.
    LaunchedEffect(Unit) {
        runCatching { repo.profile() }
            .onSuccess {
                profile = it
                nickname = it.nickname.orEmpty()
            }
            .onFailure { vm.notify(it.toUserMessage()) }
    }

    TechScaffoldBg() {
        Column(Modifier.fillMaxSize().padding(contentPadding).padding(16.dp), horizontalAlignment = Alignment.Start) {
        CcTopBar("资料编辑", onBack)
        TechCard(Modifier, true) {
            Text("登录号：${if (mobile.isBlank()) "—" else mobile}", color = CcColors.text)
            Text(
                "发出号：" + if (activeLine == null) "未启用" else {
                    // simSlot is zero-based and shown one-based, e.g. slot 0 becomes 卡1. A null
                    // slot shows 卡?.
                    val simTag = activeLine.simSlot?.let { "卡${it + 1}" } ?: "卡?"
                    "${activeLine.lineMobileMasked ?: activeLine.lineMobile}（$simTag）"
                },
                color = CcColors.text,
            )
            // Compares against the raw lineMobile, not the masked form, and warns only when both
            // numbers are known and they differ.
            if (activeLine != null && mobile.isNotBlank() && mobile != activeLine.lineMobile) {
                Text("登录号与发出号不同：身份与外呼线路可分离", color = CcColors.warning, style = MaterialTheme.typography.bodySmall)
            }
            // Blank or missing parent names show nothing.
            profile?.parentUserName?.takeIf { it.isNotBlank() }?.let {
                Text("上级：$it", color = CcColors.textMuted)
            }
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it },
                label = { Text("昵称") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    scope.launch {
                        // Setting this first disables the button, so a second tap cannot start
                        // another save while one is in flight.
                        saving = true
                        try {
                            // The nickname field is not refilled from the reply, so it keeps the
                            // untrimmed text.
                            profile = repo.updateProfile(nickname.trim())
                            vm.notify("资料已保存")
                        } catch (e: Exception) {
                            vm.notify(e.toUserMessage())
                        } finally {
                            // Runs on success and on failure, so the button is re-enabled either
                            // way.
                            saving = false
                        }
                    }
                },
                enabled = !saving && nickname.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
            ) {
                Text(if (saving) "保存中…" else "保存")
            }
        }
        }
    }
}
