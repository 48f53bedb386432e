/*
 * Shows the signed-in user's referral code and lets them copy it to the clipboard. One effect
 * fetches the profile once and fills two pieces of remembered state: the trimmed code, and a flag
 * saying the fetch has finished. The card reads both to show a loading text, the code, or an empty
 * message. Tapping the code or the button calls a local copy helper, which reports every outcome
 * through `vm.notify`.
 */
package com.jf.chaincall.ui.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors

/**
 * `onBack` is only handed to the top bar, and `contentPadding` is applied before the screen's own
 * 16dp padding.
 */
@Composable
fun ReferralCodeScreen(vm: AppViewModel, contentPadding: PaddingValues, onBack: () -> Unit) {
    val context = LocalContext.current
    val repository = vm.repository()
    // Stays null until a successful fetch returns a non-blank code. A failed fetch or a blank code
    // leaves it null.
    var code by remember { mutableStateOf<String?>(null) }
    // Becomes true after the fetch ends, whether it succeeded or failed. This lets the UI tell
    // "still loading" apart from "no code".
    var loaded by remember { mutableStateOf(false) }

    // Keyed on `Unit`, so it runs once per composition entry rather than on recomposition.
    LaunchedEffect(Unit) {
        // `runCatching` turns a thrown profile error into a notified message instead of a crash.
        // For example, an invite code of "  AB12 " is stored as "AB12", and "   " is stored as
        // null.
        runCatching { repository.profile() }
            .onSuccess { me ->
                code = me.inviteCode?.trim()?.takeIf { it.isNotBlank() }
            }
            .onFailure { vm.notify(it.toUserMessage()) }
        // Placed after the result handlers so it runs on both paths.
        loaded = true
    }

    // Reads `code` at call time, so it copies whatever the latest fetch stored.
    fun copyCode() {
        val value = code
        // Reachable when the button is tapped after a load that found no code.
        if (value.isNullOrBlank()) {
            vm.notify("暂无推荐码，请重新登录后查看")
            return
        }
        // The safe cast means a missing clipboard service produces a message rather than an
        // exception.
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (cm == null) {
            vm.notify("无法复制推荐码")
            return
        }
        cm.setPrimaryClip(ClipData.newPlainText("referral_code", value))
        vm.notify("推荐码已复制")
    }

    TechScaffoldBg {
        Column(Modifier.fillMaxSize().padding(contentPadding).padding(16.dp)) {
            CcTopBar("我的推荐码", onBack = onBack)
            TechCard(accentTop = true) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("好友注册时可填写您的推荐码", color = CcColors.textMuted, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(20.dp))
                    // Branch order matters. `loaded` is checked first, so a null code during
                    // loading shows the loading text, not the empty message.
                    when {
                        !loaded -> Text("加载中…", color = CcColors.textMuted)
                        !code.isNullOrBlank() -> {
                            Text(
                                code.orEmpty(),
                                style = MaterialTheme.typography.headlineMedium,
                                letterSpacing = 4.sp,
                                fontWeight = FontWeight.Bold,
                                color = CcColors.primary,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().clickable { copyCode() },
                            )
                        }
                        else -> Text(
                            "暂无推荐码，请重新登录后查看",
                            color = CcColors.textMuted,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(28.dp))
                    // The button is enabled as soon as loading ends, even with no code. In that
                    // case `copyCode` shows the empty-code message.
                    Button(
                        onClick = { copyCode() },
                        enabled = loaded,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
                    ) {
                        Text("复制推荐码")
                    }
                }
            }
        }
    }
}
