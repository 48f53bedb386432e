/*
 * Lays out the probe screen as one vertically scrolling column: a top bar, an intro card with the
 * target number and delay inputs, a running card, one button per ProbeScenario, a recorder card,
 * results, a note field and two report-copy buttons. The caller owns all state and passes it in as
 * MutableState or State. Edits to the number, delay and note write back into that state, and
 * results arrive through uiState. Scenario buttons check permissions before starting
 * DialProbeService, while the report buttons build text from uiState and the note, copy it and
 * confirm through the view model.
 */
package com.jf.chaincall.ui.probe

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jf.chaincall.probe.DialProbeService
import com.jf.chaincall.probe.ProbeReport
import com.jf.chaincall.probe.ProbeScenario
import com.jf.chaincall.probe.ProbeUiState
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.TechCard
import kotlinx.coroutines.CoroutineScope
import com.jf.chaincall.ui.theme.CcColors

// Scrollable body of the probe screen, drawn inside the tech scaffold background.
@Composable
internal fun BoxScope.ProbeScreenBody(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    busy: Boolean,
    context: Context,
    number: MutableState<String>,
    delayText: MutableState<String>,
    uiState: State<ProbeUiState>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    note: MutableState<String>,
    vm: AppViewModel
) {
                // contentPadding is applied before the fixed 16dp, so the scaffold insets and the
                // screen margin add up. Both paddings sit outside verticalScroll, so they stay put
                // while the content scrolls inside them.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(contentPadding)
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The busy flag handed to the top-bar actions is the same one that disables
                    // the scenario buttons below.
                    CcTopBar("起呼可达性预研", onBack) { TopBarActions(busy) }

                    // ── 说明 + 目标输入 ──
                    TechCard(accentTop = true) { IntroCard(context, number, delayText) }
                    // 运行中状态
                    if (uiState.value.running != null) {
                        // The running card appears only while a scenario is in progress, with a
                        // warning-coloured top bar.
                        Spacer(Modifier.height(12.dp))
                        TechCard(accentTop = true, accentColor = CcColors.warning) { RunningCard(uiState) }
                    }

                    Spacer(Modifier.height(12.dp))
                    Text("四个场景（对照组必跑）", color = CcColors.text, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    // One button is drawn per ProbeScenario entry, in declaration order. If
                    // permissions are missing, a click only requests REQUIRED_PERMISSIONS and
                    // returns, so the user must tap again after granting. The delay text is parsed
                    // and clamped to 3..120, falling back to 15: "200" gives 120, "1" gives 3, and
                    // "abc" or an empty field gives 15. A button is enabled only when nothing is
                    // busy and the number is exactly 11 characters long; only the length is
                    // checked, not the characters.
                    ProbeScenario.entries.forEach { sc ->
                        OutlinedButton(
                            onClick = {
                                if (!permissionsReady(context)) { permissionLauncher.launch(REQUIRED_PERMISSIONS); return@OutlinedButton }
                                DialProbeService.start(context, sc, number.value, delayText.value.toIntOrNull()?.coerceIn(3,120) ?: 15)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy && number.value.length == 11,
                        ) { ScenarioLabel(sc) }
                        // The spacer follows every button, including the last, so the gap before
                        // the recorder card is 6dp plus 12dp, 18dp in all.
                        Spacer(Modifier.height(6.dp))
                    }

                    Spacer(Modifier.height(12.dp))
                    // The recorder card gets the caller's coroutine scope and recording flag, so
                    // any state it changes lives outside this body.
                    TechCard { RecorderProbeCard(scope, context, busy, recording, uiState) }

                    Spacer(Modifier.height(12.dp))
                    Text("结果", color = CcColors.text, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    // Results are drawn from the same uiState that the report buttons read, so
                    // what is shown matches what gets copied.
                    TechCard { ProbeResultContent(uiState) }

                    // 笔记
                    Spacer(Modifier.height(12.dp))
                    // The note lives in caller state and is read by both report buttons when they
                    // are clicked, so edits made after a copy appear only in the next copy.
                    OutlinedTextField(
                        value = note.value,
                        onValueChange = { note.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("录音观察笔记（不转写，只写主观结论）") },
                    )

                    // 生成/复制报告
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The device profile, attempts, recorders and note are read at click time
                        // and turned into a full markdown report. The button stays disabled until
                        // at least one attempt exists, so an empty report cannot be copied.
                        Button(
                            onClick = {
                                copyToClipboard(context, ProbeReport.markdown(deviceProfile(context), uiState.value.attempts, uiState.value.recorders, note.value))
                                vm.notify("完整报告已复制")
                            },
                            enabled = uiState.value.attempts.isNotEmpty(),
                            colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
                        ) { Text("复制完整报告") }
                        // This uses the same inputs and the same enable rule as the full report,
                        // but condensed by ProbeReport.matrixRow into a single matrix row.
                        OutlinedButton(
                            onClick = {
                                copyToClipboard(context, ProbeReport.matrixRow(deviceProfile(context), uiState.value.attempts, uiState.value.recorders, note.value))
                                vm.notify("矩阵行已复制")
                            },
                            enabled = uiState.value.attempts.isNotEmpty(),
                        ) { Text("复制矩阵行") }
                    }

                    // The trailing space keeps the report buttons clear of the bottom edge when
                    // scrolled to the end.
                    Spacer(Modifier.height(24.dp))
                }
}
