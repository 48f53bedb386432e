/*
 * Shows and edits the driver's accept settings: whether orders are auto-accepted, plus the
 * device's outgoing number and its daily usage. On first composition it loads an AcceptPrefInfo
 * from the repository into local state, and every value on screen is drawn from that snapshot.
 * Edits go through submit, which sends the change and then reloads, so the screen only ever shows
 * what the server returned. The loading and busy flags are shared state that disable controls
 * while a request is in flight. Any failure is shown to the user through vm.notify.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.AcceptPrefInfo
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.LineQuota

import kotlinx.coroutines.launch

/**
 * 司机 · 接单设置：自动接单开关 + 本机拨出号码及其当天额度。
 */
@Composable
fun AcceptSettingsScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val repository = vm.repository()
    // Stays null until the first successful load. While it is null, the switch is disabled and the
    // number card shows the "not enabled" text.
    val pref = remember { mutableStateOf<AcceptPrefInfo?>(null) }
    // Covers only the fetch inside reload, so the refresh button can show "刷新中" while it runs.
    val loading = remember { mutableStateOf(false) }
    // Set for the whole of a submit, which is the write plus the reload that follows it. This
    // blocks a second toggle or a refresh from overlapping that request.
    val busy = remember { mutableStateOf(false) }

    // On failure, pref keeps its previous value rather than being cleared, so a failed refresh
    // leaves the last data on screen. The finally block resets loading whether the fetch succeeded
    // or failed.
    suspend fun reload() {
        loading.value = true
        try {
            pref.value = repository.acceptPref()
        } catch (e: Exception) {
            vm.notify(e.toUserMessage())
        } finally {
            loading.value = false
        }
    }

    // The reload runs only if action completes. If action throws, pref is not refetched and the
    // switch stays at the old server value. reload handles its own exceptions, so this catch only
    // ever sees errors from action.
    fun submit(action: suspend () -> Unit) {
        scope.launch {
            busy.value = true
            try {
                action()
                reload()
            } catch (e: Exception) {
                vm.notify(e.toUserMessage())
            } finally {
                busy.value = false
            }
        }
    }

    // The Unit key means this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    val info = pref.value
    // This is false both when pref has not loaded and when acceptMode is anything other than
    // "AUTO". A null pref therefore renders as manual mode.
    val auto = info?.acceptMode == "AUTO"

    TechScaffoldBg {
        Column(
            Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            CcTopBar("接单设置", onBack) {
                // This refresh does not set busy. The enabled check is what stops it from starting
                // while a load or submit is already running.
                OutlinedButton(onClick = { scope.launch { reload() } }, enabled = !loading.value && !busy.value) {
                    Text(if (loading.value) "刷新中" else "刷新")
                }
            }

            TechCard(accentTop = true) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("自动接单", color = CcColors.text, fontWeight = FontWeight.Bold)
                        Text(
                            text = if (auto) "空闲时由平台自动派单" else "手动接单：需自己点「接下一单」",
                            color = CcColors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Switch(
                        checked = auto,
                        onCheckedChange = { on ->
                            submit {
                                repository.updateAcceptMode(if (on) "AUTO" else "MANUAL")
                            }
                        },
                        enabled = !busy.value && pref.value != null,
                        colors = SwitchDefaults.colors(checkedTrackColor = CcColors.primary),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "自动接单仍需上课且心跳在线；本版拿到任务后仍在首页确认拨号，全自动拨号待后续版本",
                    color = CcColors.warning,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Spacer(Modifier.height(12.dp))

            TechCard {
                Text("本机拨出号码", color = CcColors.text, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // A missing snapshot and a line that is not ready fall into the same branch, so
                // the hint also appears before the first load finishes.
                if (info == null || !info.dialLineReady) {
                    Text(
                        "尚未启用。请先在首页「线路」启用本机号码，每天的上限按这个号码计算。",
                        color = CcColors.danger,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        text = info.dialMobileMasked.orEmpty(),
                        color = CcColors.text,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "今日 " + LineQuota.summary(
                            info.todayCallCount,
                            info.todayConnectedCount,
                            info.dailyConnectedLimit,
                            info.todaySmsCount,
                            info.dailySmsLimit,
                        ),
                        color = CcColors.textMuted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A non-blank block reason takes priority, and only one of the two notices is
                    // shown. The quota hint appears only when there is no block reason and at
                    // least one of call or SMS quota is used up.
                    val dialBlock = info.dialNumberBlockReason
                    if (!dialBlock.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(dialBlock, color = CcColors.danger, style = MaterialTheme.typography.bodySmall)
                    } else if (!info.callQuotaLeft || !info.smsQuotaLeft) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            LineQuota.exhaustedHint(info.callQuotaLeft, info.smsQuotaLeft),
                            color = CcColors.warning,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                // This text shows even when info is null. In that case both arguments passed to
                // dialNumbersText are null.
                Text(
                    "每天的接通、短信和连拨间隔按实际拨出的本机号码计算。" +
                        LineQuota.dialNumbersText(
                            info?.dialNumbersUsedToday,
                            info?.maxDialNumbersPerDay,
                        ),
                    color = CcColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
