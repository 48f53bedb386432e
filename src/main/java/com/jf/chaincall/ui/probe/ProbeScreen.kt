/*
 * Shows a call-probe screen where the user enters a test number and a wait time, then runs real
 * dial scenarios and a recorder-source probe. ProbeScreen keeps its own inputs and flags in
 * remembered state, reads the shared ProbeStore state, and passes all of it, along with the
 * permission launcher and coroutine scope, to ProbeScreenBody inside TechScaffoldBg. The busy flag
 * is true while ProbeStore reports a running scenario or a recorder probe is in progress, and it
 * disables both the clear button and the probe button. The card composables render from that
 * state, and plain helpers check permissions, build a DeviceProfile and copy text.
 */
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import com.jf.chaincall.probe.DeviceProfile
import com.jf.chaincall.probe.ProbeScenario
import com.jf.chaincall.probe.ProbeStore
import com.jf.chaincall.probe.ProbeUiState
import com.jf.chaincall.probe.RecorderProbe
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Four permissions are always listed, and POST_NOTIFICATIONS is added only on API 33 and later, so
 * the array has 4 entries on API 32 and 5 from API 33 on.
 */
internal val REQUIRED_PERMISSIONS: Array<String> = buildList {
    add(Manifest.permission.CALL_PHONE)
    add(Manifest.permission.READ_PHONE_STATE)
    add(Manifest.permission.ANSWER_PHONE_CALLS)
    add(Manifest.permission.RECORD_AUDIO)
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
    val state = ProbeStore.state.collectAsState()

    // The number starts empty and the wait text starts as "15". Both stay strings, because
    // IntroCard only filters their characters and never parses them.
    val number = remember { mutableStateOf("") }
    val delayText = remember { mutableStateOf("15") }
    // This is set only by RecorderProbeCard around its probe, and it feeds busy.
    val recording = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    // 拨测进行中或正在探测录音源时，禁用清空与拨测入口。
    val busy = state.value.running != null || recording.value

    // 权限不全只提示，不自动开始拨测。
    val launcher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions(),
        ) { granted ->
            if (!granted.values.all { it }) {
                // The notice is shown when any requested permission comes back false. Nothing is
                // retried or started afterwards.
                vm.notify("预研需要通话 / 电话状态 / 录音 / 通知四项权限")
            }
        }

    TechScaffoldBg {
        ProbeScreenBody(
            contentPadding, onBack, busy, context, number, delayText, state, launcher, scope, recording, note, vm,
        )
    }
}

@Composable
internal fun RowScope.TopBarActions(busy: Boolean) {
    // Clearing resets the shared ProbeStore, so it also empties the results shown by RunningCard
    // and RecorderProbeCard.
    TextButton(
        onClick = { ProbeStore.clear() },
        enabled = !busy,
    ) {
        Text("清空")
    }
}

@Composable
internal fun ColumnScope.IntroCard(
    context: Context,
    number: MutableState<String>,
    delayText: MutableState<String>,
) {
    // The profile is rebuilt from system services on every recomposition of this card.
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
    // Input is reduced to digits and cut to 11 characters. For example, pasting "+86
    // 138-0013-8000" keeps "8613800138000" and stores "86138001380".
    OutlinedTextField(
        value = number.value,
        onValueChange = { v -> number.value = v.filter(Char::isDigit).take(11) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("拨测号码") },
        keyboardOptions =
            KeyboardOptions(
                keyboardType = KeyboardType.Phone,
            ),
    )
    Spacer(Modifier.height(8.dp))
    // This keeps at most three digits, so the value ranges from empty up to "999". Any pasted
    // separators are dropped.
    OutlinedTextField(
        value = delayText.value,
        onValueChange = { v -> delayText.value = v.filter(Char::isDigit).take(3) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("T1 保活等待秒数（存档 B 重装复拨可改 120）") },
        keyboardOptions =
            KeyboardOptions(
                keyboardType = KeyboardType.Number,
            ),
    )
}

/** 运行中：场景、倒计时内要做的动作、当前阶段与剩余秒数。 */
@Composable
internal fun ColumnScope.RunningCard(uiState: State<ProbeUiState>) {
    val ui = uiState.value
    // When no scenario is running, the card renders nothing and the function returns early.
    val scenario = ui.running ?: return
    Text("${scenario.code}　${scenario.title}", color = CcColors.text, fontWeight = FontWeight.Bold)
    Text(scenario.action, color = CcColors.warning, style = MaterialTheme.typography.bodySmall)
    // Phase and countdown come straight from ProbeStore, so they refresh whenever the store emits.
    Text("${ui.phase}　${ui.countdown}s", color = CcColors.textMuted)
}

@Composable
internal fun RowScope.ScenarioLabel(scenario: ProbeScenario) {
    Text("${scenario.code}　${scenario.title}")
}

/** 录音源探测：各源试录一段（阻塞约 9 秒，放 IO 线程），结果写入 ProbeStore。 */
@Composable
internal fun ColumnScope.RecorderProbeCard(
    scope: CoroutineScope,
    context: Context,
    busy: Boolean,
    recording: MutableState<Boolean>,
    uiState: State<ProbeUiState>,
) {
    Text("录音源探测", color = CcColors.text, fontWeight = FontWeight.Bold)
    Text(
        "逐个音频源试录 1.5 秒；是否含对方声音需人工回放确认",
        color = CcColors.textMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(8.dp))
    TextButton(
        onClick = {
            scope.launch {
                // The flag is set before the IO work starts, so busy turns true and the button
                // shows its in-progress label at once.
                recording.value = true
                // The finally block re-enables the buttons even if the probe throws.
                try {
                    // The blocking probe runs on Dispatchers.IO. Its result list returns to the
                    // launching scope's context before it is written to ProbeStore.
                    ProbeStore.putRecorders(withContext(Dispatchers.IO) { RecorderProbe.run(context) })
                } finally {
                    recording.value = false
                }
            }
        },
        enabled = !busy,
    ) {
        Text(if (recording.value) "探测中…" else "探测录音源")
    }
    // There is one pair of lines per stored recorder result. Usable sources are coloured as
    // success, and the rest are muted.
    uiState.value.recorders.forEach { r ->
        Text(
            "${r.source}　${if (r.ok) "可用" else "不可用"}　${r.bytes} 字节",
            color = if (r.ok) CcColors.success else CcColors.textMuted,
        )
        Text(r.detail, color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * This returns true only if every entry in REQUIRED_PERMISSIONS is granted. Below API 33,
 * notification permission is not part of the check.
 */
internal fun permissionsReady(context: Context): Boolean =
    REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

internal fun deviceProfile(context: Context): DeviceProfile {
    // 全屏来电通知权限在 API 34 起才需单独授权，更早版本视为可用。
    val fullScreenIntent =
        if (Build.VERSION.SDK_INT >= 34) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.canUseFullScreenIntent()
        } else {
            true
        }
    // This is null when PowerManager is unavailable, and otherwise reflects whether this package
    // is exempt from battery optimizations.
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

internal fun copyToClipboard(
    context: Context,
    text: String,
) {
    // The method returns without copying if the clipboard service is missing. Otherwise the text
    // is set as a plain-text clip with a fixed label.
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    manager.setPrimaryClip(ClipData.newPlainText("chaincall-probe", text))
}
