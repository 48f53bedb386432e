/*
 * Shows a dialog that guides the user through turning on automatic call recording and reports
 * whether a usable system recording can actually be read. Permission state and the detection
 * result are kept in remembered Compose state. The permission launcher and the "检测是否生效" button
 * each bump a counter that restarts one LaunchedEffect. That effect re-reads both permissions and
 * scans for a recent recording off the main thread. The body then picks one status line from this
 * state and shows or hides the permission, settings, dial pad and accessibility buttons; the
 * caller changes version to force a fresh scan and a re-read of the accessibility state.
 */
package com.jf.chaincall.ui.mine

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jf.chaincall.call.CallRecordAccessibilityService
import com.jf.chaincall.call.SystemCallRecordingFinder
import com.jf.chaincall.call.SystemCallRecordingGuide
import com.jf.chaincall.ui.theme.CcColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自动录音接入引导：两条路，都是"引导去系统设置"。
 *  1. 首选，系统电话自带录音：开系统电话的"自动录音"开关。
 *  2. 兜底，无障碍录音：系统不带录音时用它。
 * 这里不停留在"开没开过系统电话设置"上：直接读系统录音目录，给出"是否真的拿到可用录音"的实测结论。
 */
@Composable
fun CallRecordingGuideDialog(
    version: Int,
    onDismiss: () -> Unit,
    onNotify: (String) -> Unit
) {
    val context = LocalContext.current
    // Brand is computed once for the life of this composition, and hidesRecordings then decides
    // whether recordings stay out of the media library and need all-files access to be found.
    val brand = remember { SystemCallRecordingGuide.brand() }
    val hidesRecordings = remember { SystemCallRecordingGuide.hidesCallRecordings(brand) }

    // These counters mean nothing beyond being effect keys: incrementing either one restarts the
    // LaunchedEffect below.
    var grantTick by remember { mutableIntStateOf(0) }
    var checkTick by remember { mutableIntStateOf(0) }
    var audioGranted by remember { mutableStateOf(SystemCallRecordingFinder.hasPermission(context)) }
    var allFilesGranted by remember { mutableStateOf(SystemCallRecordingFinder.hasAllFilesAccess()) }
    // systemDetected has three states: null until a scan finishes or while no permission allows a
    // scan, then true or false from the last scan.
    var systemDetected by remember { mutableStateOf<Boolean?>(null) }  // null=尚未检测
    var checking by remember { mutableStateOf(false) }
    // Keyed on version, so after returning from accessibility settings the new state only shows
    // once the caller passes a different version.
    val accessibilityOn = remember(version) { CallRecordAccessibilityService.isEnabled(context) }

    // 授予“音乐和音频”：只触发授权，结果回来后由 LaunchedEffect 重读状态。
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) onNotify("未授予「音乐和音频」权限，读不到系统通话录音")
        // Bumped whether or not the permission was granted, so the effect re-reads the real
        // permission state in both cases.
        grantTick += 1
    }

    // 进弹窗、授予音频权限、点"检测是否生效"时读取系统录音目录（IO 放后台线程）。
    LaunchedEffect(version, grantTick, checkTick) {
        // Both permissions are re-read here instead of taken from the launcher result, because
        // all-files access is granted on a separate settings page that this dialog only learns
        // about by re-reading.
        audioGranted = SystemCallRecordingFinder.hasPermission(context)
        allFilesGranted = SystemCallRecordingFinder.hasAllFilesAccess()
        // Either permission is enough to scan; with neither, the result is reset to null so the
        // status falls back to the permission warning instead of showing a stale result.
        if (audioGranted || allFilesGranted) {
            checking = true
            systemDetected = withContext(Dispatchers.IO) {
                SystemCallRecordingFinder.hasRecentRecording(context)
            }
        } else {
            systemDetected = null
        }
        // Cleared after both branches, which also undoes the checking flag that the check button
        // sets before a run that turns out to have no permission.
        checking = false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } },
        title = { Text("自动录音接入") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "推荐开启系统电话自带的「自动录音」：双方声音清晰，挂机后自动上传。",
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(10.dp))

                // 实时结论：真正拿到系统录音才算数，而不是"开过设置页"。
                val (toneMsg, toneColor) = when {
                    // 录音不进音乐库的机型，没有"所有文件访问"时读不到录音，
                    // 直接给出针对性引导，别让人去"再打一通电话测试"。
                    hidesRecordings && !allFilesGranted ->
                        "系统录音在 Sounds/CallRecord，音乐库里看不到。请先允许读取通话录音" to CcColors.warning
                    // Branch order matters: the hidden-folder case above wins even when audio
                    // permission is granted, because media-library access cannot see those files;
                    // for example, hidesRecordings=true, audioGranted=true and
                    // allFilesGranted=false still shows that warning.
                    !audioGranted && !allFilesGranted ->
                        "未授予「音乐和音频」权限，无法检测系统录音" to CcColors.warning
                    // Only a finished scan counts here; while checking, or when a permission
                    // exists but systemDetected is still null, the else branch shows "正在检测…". For
                    // example, hidesRecordings=false, audioGranted=true, checking=false and
                    // systemDetected=false gives the "follow the steps and make a test call"
                    // warning.
                    !checking && systemDetected != null -> if (systemDetected == true) {
                        "已检测到系统通话录音，录音可用" to CcColors.success
                    } else if (hidesRecordings) {
                        "还没有读到录音文件。请打一通超过几秒的电话，挂断后点「检测是否生效」" to CcColors.warning
                    } else {
                        "未检测到系统通话录音。请按下面步骤开启，再打一通测试电话" to CcColors.warning
                    }
                    else -> "正在检测…" to CcColors.textMuted
                }
                Text(toneMsg, color = toneColor, fontWeight = FontWeight.SemiBold)
                // 没给基础权限就读不到系统录音目录，先把权限申请摆在一眼能看到的位置。
                if (!audioGranted) {
                    Spacer(Modifier.height(6.dp))
                    // Shown whenever audio permission is missing, even if all-files access already
                    // lets the scan run.
                    OutlinedButton(
                        onClick = { launcher.launch(SystemCallRecordingFinder.permission()) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("授予「音乐和音频」权限，才能检测系统录音") }
                }

                Spacer(Modifier.height(12.dp))
                Text("${brand.label}开启方法", color = CcColors.text, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // Steps are numbered from 1 by adding one to the zero-based index.
                SystemCallRecordingGuide.steps(brand).forEachIndexed { index, step ->
                    Text("${index + 1}. $step", color = CcColors.text, style = MaterialTheme.typography.bodySmall)
                }
                // 录音不进音乐库的系统，只开开关这边仍读不到录音，必须点明录音所在位置。
                if (hidesRecordings) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "开关开了也不够。录音在「文件管理 → 我的手机 → Sounds → CallRecord」，" +
                            "系统把它从音乐库藏起来，需要允许读取后才能检测到。",
                        color = CcColors.text,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        if (!SystemCallRecordingGuide.openSettings(context)) {
                            onNotify("无法打开电话设置，请手动打开系统「电话」进入设置")
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("打开电话设置") }
                // 录音文件不进媒体库时只能授"所有文件访问"去读目录；命中不到时把这个入口摆显眼。
                if (!allFilesGranted && (hidesRecordings || systemDetected == false)) {
                    // This entry appears only without all-files access and when the brand hides
                    // recordings or the last scan found nothing; on other brands a null or true
                    // result keeps it hidden.
                    Spacer(Modifier.height(8.dp))
                    // The extra explanation is skipped for hiding brands, which already got their
                    // own paragraph above.
                    if (!hidesRecordings) {
                        Text(
                            "已开启自动录音、打过测试电话仍检测不到时，允许直接读取录音目录再检测。",
                            color = CcColors.textMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Spacer(Modifier.height(6.dp))
                    }
                    Button(
                        onClick = {
                            if (!SystemCallRecordingGuide.openAllFilesAccess(context)) {
                                onNotify("无法打开授权页，请到 设置 → 应用 → 链呼话务员 → 权限 打开「所有文件访问」")
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("允许读取通话录音") }
                }

                Spacer(Modifier.height(14.dp))
                Text("测试是否生效", color = CcColors.text, fontWeight = FontWeight.Bold)
                Text(
                    "开启后打一通测试电话（可打给自己另一台手机或 10086），接通超过几秒再挂断，回到这里点「检测是否生效」。不用接外呼单。",
                    color = CcColors.textMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(6.dp))
                OutlinedButton(
                    onClick = {
                        if (!SystemCallRecordingGuide.openDialPad(context)) {
                            onNotify("无法打开拨号盘，请手动打开系统「电话」打一通测试")
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("打开拨号盘，打一通测试") }
                Spacer(Modifier.height(6.dp))
                // Disabled during a scan and when no permission would let the scan read anything.
                val canCheck = !checking && (audioGranted || allFilesGranted)
                // The click sets checking and clears the result itself, so the label and status
                // switch to "正在检测…" at once, before the restarted effect runs.
                Button(
                    onClick = { checking = true; systemDetected = null; checkTick += 1 },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canCheck
                ) { Text(if (checking) "正在检测…" else "检测是否生效") }

                Spacer(Modifier.height(14.dp))
                Text("备用：无障碍录音", color = CcColors.text, fontWeight = FontWeight.Bold)
                Text(
                    if (accessibilityOn) {
                        "「链呼通话录音」无障碍服务已开启。系统录音不可用时用它兜底，接通后需开免提，对方声音会偏小。"
                    } else {
                        "系统电话不带录音时才需要。开启「链呼通话录音」无障碍服务，接通后开免提，对方声音会偏小。"
                    },
                    color = CcColors.textMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                if (!accessibilityOn) {
                    Spacer(Modifier.height(6.dp))
                    OutlinedButton(
                        onClick = {
                            onNotify("请在列表中找到「链呼通话录音」并开启；若无法开启，先在应用信息右上角 ⋮ 选「允许受限制的设置」")
                            runCatching {
                                // The hint is sent before leaving the app. runCatching drops any
                                // failure to start the settings activity, and
                                // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that
                                // may not be an Activity.
                                context.startActivity(
                                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("打开无障碍设置") }
                }
            }
        }
    )
}
