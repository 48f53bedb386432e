package com.jf.chaincall.ui.probe

import android.Manifest
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import com.jf.chaincall.probe.DeviceProfile
import com.jf.chaincall.probe.ProbeScenario
import com.jf.chaincall.probe.ProbeStore
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors

import kotlinx.coroutines.launch

private val REQUIRED_PERMISSIONS: Array<String> = buildList {
    add(Manifest.permission.CALL_PHONE)
    add(Manifest.permission.READ_PHONE_STATE)
    add(Manifest.permission.ANSWER_PHONE_CALLS)
    add(Manifest.permission.RECORD_AUDIO)
    // POST_NOTIFICATIONS is requested only from API 33. Older devices check and request four
    // permissions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
    }
}.toTypedArray()

/**
 * 通话预研界面：填写拨测号码与等待秒数，逐个场景真拨测试。
 */
@Composable
fun ProbeScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Run state lives in ProbeStore rather than in this composable, so a run already in progress
    // keeps the buttons disabled when the screen is shown again.
    val state by ProbeStore.state.collectAsState()

    // These values use remember, not rememberSaveable, so they reset on configuration changes such
    // as rotation.
    var number by remember { mutableStateOf("") }
    var delayText by remember { mutableStateOf("15") }
    var report by remember { mutableStateOf("") }
    var exporting by remember { mutableStateOf(false) }
    // 拨测进行中或正在生成报告时，禁用清空与拨测入口。
    val busy = state.running != null || exporting

    // 权限不全只提示，不自动开始拨测。
    val launcher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
        ) { granted ->
            if (!granted.values.all { it }) {
                // An empty result map counts as all granted here, so no notice is shown for it.
                vm.notify("预研需要通话 / 电话状态 / 录音 / 通知四项权限")
            }
        }

    TechScaffoldBg {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(contentPadding)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CcTopBar(
                title = "通话预研",
                onBack = onBack,
                actions = {
                    TextButton(
                        onClick = { ProbeStore.clear() },
                        enabled = !busy,
                    ) {
                        Text("清空")
                    }
                },
            )

            // Recomputed on every recomposition, so the title follows permission changes made
            // outside the app.
            TechCard {
                Text(
                    deviceProfile(context).title(),
                    color = CcColors.text,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "拨测号码请用自己的另一台机或空号；每个场景会真拨一次，接通后 3 秒自动挂断",
                    color = CcColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = number,
                    onValueChange = { v -> number = v.filter(Char::isDigit).take(11) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("拨测号码") },
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Phone,
                        ),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = delayText,
                    onValueChange = { v -> delayText = v.filter(Char::isDigit).take(3) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("T1 保活等待秒数（存档 B 重装复拨可改 120）") },
                    keyboardOptions =
                        KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                        ),
                )
            }

            // One card per scenario, in enum declaration order.
            ProbeScenario.entries.forEach { scenario ->
                TechCard {
                    Text(
                        scenario.title,
                        color = CcColors.text,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    Button(
                        onClick = {
                            // 权限未齐先申请，齐了才真拨。
                            if (!permissionsReady(context)) {
                                // Starting happens only on a later tap once every permission is
                                // granted. The result callback never starts a scenario.
                                launcher.launch(REQUIRED_PERMISSIONS)
                            } else {
                                // The delay field can be empty after filtering, so toIntOrNull()
                                // yields null and 15 is used. At most three digits fit, so the
                                // value ranges from 0 to 999. Leading zeros are dropped, so "007"
                                // becomes 7.
                                ProbeStore.start(context, scenario, number, delayText.toIntOrNull() ?: 15)
                            }
                        },
                        enabled = !busy,
                    ) {
                        Text("拨测")
                    }
                }
            }

            TechCard {
                Row {
                    TextButton(
                        onClick = {
                            scope.launch {
                                exporting = true
                                // The finally block re-enables the buttons even if report()
                                // throws.
                                try {
                                    // The profile is rebuilt when the report is made, so it
                                    // reflects settings changed since the screen was drawn.
                                    report = ProbeStore.report(deviceProfile(context))
                                } finally {
                                    exporting = false
                                }
                            }
                        },
                        enabled = !busy,
                    ) {
                        Text("生成报告")
                    }
                    TextButton(
                        onClick = {
                            copy(context, report)
                            vm.notify("报告已复制")
                        },
                        enabled = report.isNotEmpty(),
                    ) {
                        Text("复制报告")
                    }
                }
                if (report.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        report,
                        color = CcColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Every entry must be granted. A single denial sends the tap back to the permission request.
 */
private fun permissionsReady(context: Context): Boolean =
    REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

/**
 * Either flag is null when its system service cannot be obtained. On API 34+ a missing
 * NotificationManager also gives null rather than true.
 */
private fun deviceProfile(context: Context): DeviceProfile {
    // 全屏来电通知权限在 API 34 起才需单独授权，更早版本视为可用。
    val fullScreenIntent =
        if (Build.VERSION.SDK_INT >= 34) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.canUseFullScreenIntent()
        } else {
            true
        }
    val ignoringBatteryOptimizations =
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.isIgnoringBatteryOptimizations(context.packageName)
    return DeviceProfile(
        Build.BRAND,
        Build.MODEL,
        Build.VERSION.RELEASE,
        Build.VERSION.SDK_INT,
        fullScreenIntent,
        ignoringBatteryOptimizations,
    )
}

private fun copy(
    context: Context,
    text: String,
) {
    // Without a clipboard service this returns without copying.
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    // "chaincall-probe" is only the clip's label; the copied content is the report text.
    manager.setPrimaryClip(ClipData.newPlainText("chaincall-probe", text))
}
