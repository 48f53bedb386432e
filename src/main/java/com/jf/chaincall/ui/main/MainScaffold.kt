/*
 * Builds the signed-in main screen: a bottom navigation bar over three tabs, plus the home
 * workbench that turns view-model requests into Android system actions. MainScaffold hosts a
 * nested NavHost and reloads notice popups each time the screen starts. TabHome reads
 * AppViewModel's UI state for rendering. It collects one-shot request flows for dialing, hanging
 * up, hangup-access settings, task SMS, follow-up SMS and the composer, and runs each through the
 * platform. Runtime permission launchers sit between a request and its system action. A request
 * that waits on a dialog is parked in local state, then resumed from the launcher callback.
 */
package com.jf.chaincall.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import com.jf.chaincall.call.CallHangupListenerService
import com.jf.chaincall.call.SystemCallRecordingFinder
import com.jf.chaincall.data.net.SmsWorkbenchTask
import com.jf.chaincall.service.HeartbeatService
import com.jf.chaincall.sms.SmsAutoSender
import com.jf.chaincall.ui.DialPlaceRequest
import com.jf.chaincall.ui.components.StatusTag
import com.jf.chaincall.ui.components.StatusTone
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.home.DeviceLinePickerDialog
import com.jf.chaincall.ui.home.DialNumberPickerDialog
import com.jf.chaincall.ui.home.PostCallCard
import com.jf.chaincall.ui.home.ScriptDetailBlock
import com.jf.chaincall.ui.home.SmsResultConfirm
import com.jf.chaincall.util.CallResultLabels
import com.jf.chaincall.util.Money
import com.jf.chaincall.util.PhoneDialer
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.mine.MineScreen
import com.jf.chaincall.ui.mine.SummaryKpis
import com.jf.chaincall.ui.mine.NoticePopupHost
import com.jf.chaincall.ui.order.OrderScreen
import com.jf.chaincall.ui.theme.CcColors

/** 底栏 3 个 Tab。 */
internal val tabs = listOf(
    TabItem("tab_home", "首页", Icons.Filled.Home),
    TabItem("tab_order", "订单", Icons.Filled.List),
    TabItem("tab_mine", "我的", Icons.Filled.Person),
)

/**
 * Tab screens get zero padding because MainScaffold already applies the Scaffold's inner padding
 * to the NavHost, so passing it again would inset the content twice.
 */
private val PaddingValuesZero: PaddingValues = PaddingValues(0.dp, 0.dp)

/**
 * Order tab content: forwards the shared view model to OrderScreen with zero padding, since the
 * surrounding NavHost already handles the bottom-bar inset.
 */
@Composable
private fun TabOrder(vm: AppViewModel) = OrderScreen(vm, PaddingValuesZero)

/**
 * Forwards every navigation callback to MineScreen by position, not by name, so the order here
 * must stay the same as MineScreen's parameter order, or actions will reach the wrong handler.
 */
@Composable
private fun TabMine(
    vm: AppViewModel,
    onWithdraw: () -> Unit,
    onWithdrawRecords: () -> Unit,
    onLedger: () -> Unit,
    onBankCards: () -> Unit,
    onReferral: () -> Unit,
    onTeam: () -> Unit,
    onStats: () -> Unit,
    onProfile: () -> Unit,
    onChangePassword: () -> Unit,
    onAcceptSettings: () -> Unit,
    onProbe: () -> Unit,
    onNotices: () -> Unit,
    onMessages: () -> Unit,
    onTrainings: () -> Unit,
    onLogout: () -> Unit,
) = MineScreen(
    vm, PaddingValuesZero, onWithdraw, onWithdrawRecords, onLedger, onBankCards, onReferral, onTeam, onStats,
    onProfile, onChangePassword, onAcceptSettings, onProbe, onNotices, onMessages, onTrainings, onLogout,
)

/**
 * 主界面：内部 NavHost（首页/订单/我的）+ 底部 NavigationBar（Scaffold 管理 padding）。
 */
@Composable
fun MainScaffold(
    vm: AppViewModel,
    onWithdraw: () -> Unit,
    onWithdrawRecords: () -> Unit,
    onLedger: () -> Unit,
    onBankCards: () -> Unit,
    onReferral: () -> Unit,
    onTeam: () -> Unit,
    onStats: () -> Unit,
    onProfile: () -> Unit,
    onChangePassword: () -> Unit,
    onAcceptSettings: () -> Unit,
    onProbe: () -> Unit,
    onNotices: () -> Unit,
    onMessages: () -> Unit,
    onTrainings: () -> Unit,
    onLogout: () -> Unit,
) {
    // Owned by this composable and separate from any outer app NavController, so tab switches
    // never touch the outer back stack.
    val tabNav = rememberNavController()
    // Observed as state so the bar recomposes and the selected item moves whenever the tab back
    // stack changes.
    val current by tabNav.currentBackStackEntryAsState()
    // Null until the NavHost has placed its first entry; in that case no tab is marked selected
    // and every tab stays clickable.
    val dest = current?.destination?.route

    // 每次进入前台(onStart)拉一次弹窗
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner drops the old observer and registers a fresh
    // one, and onDispose removes it when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        // A new observer is brought up to the lifecycle's current state, so popups also load on
        // first composition, not only on later returns to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) vm.loadPopups()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // 弹窗宿主，跨所有 Tab 显示
    NoticePopupHost(vm)

    // Scaffold measures the bottom bar and passes its height as inner padding, which the NavHost
    // applies so tab content never sits under the bar.
    Scaffold(
        containerColor = CcColors.pageBg,
        bottomBar = {
            NavigationBar(containerColor = CcColors.card, tonalElevation = NavigationBarDefaults.Elevation) {
                // One bar item per entry in tabs; a route listed there must also have a composable
                // destination in the NavHost below, or navigating to it fails.
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = dest == tab.route,
                        onClick = {
                            if (dest != tab.route) {
                                // Tapping the tab already shown does nothing, because of the dest
                                // check above, so that tab's state is not reset.
                                tabNav.navigate(tab.route) {
                                    // Pops back to the home start destination and saves the popped
                                    // tabs' state, so the stack never holds more than the start
                                    // tab plus one other, and Back from any tab returns to home.
                                    popUpTo(tabNav.graph.startDestinationId) { saveState = true }
                                    // Stops a second copy of the same destination from being
                                    // stacked when taps come quickly.
                                    launchSingleTop = true
                                    // Brings back the scroll position and state saved when the
                                    // user last left this tab.
                                    restoreState = true
                                }
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = tab.label) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(navController = tabNav, startDestination = "tab_home", modifier = Modifier.padding(padding)) {
            // Route strings must match the route fields in tabs exactly, because selection
            // compares dest with tab.route.
            composable("tab_home") { TabHome(vm = vm) }
            composable("tab_order") { TabOrder(vm = vm) }
            // Only the Mine tab needs the outer navigation callbacks; Home and Order use just the
            // view model.
            composable("tab_mine") {
                TabMine(
                    vm = vm,
                    onWithdraw = onWithdraw,
                    onWithdrawRecords = onWithdrawRecords,
                    onLedger = onLedger,
                    onBankCards = onBankCards,
                    onReferral = onReferral,
                    onTeam = onTeam,
                    onStats = onStats,
                    onProfile = onProfile,
                    onChangePassword = onChangePassword,
                    onAcceptSettings = onAcceptSettings,
                    onProbe = onProbe,
                    onNotices = onNotices,
                    onMessages = onMessages,
                    onTrainings = onTrainings,
                    onLogout = onLogout,
                )
            }
        }
    }
}

/**
 * 首页工作台：接单状态与线路、外呼单与话术、短信单、通话收尾、今日数据与库存。
 * 拨号、挂断、发短信、打开系统「信息」的请求由本页收集后交给系统执行；本页不在前台时 VM 会提示回到首页再点。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TabHome(vm: AppViewModel) {
    // Context used for permission checks, starting the heartbeat service and handing intents to
    // the system; all are evaluated at the time of each request.
    val ctx = LocalContext.current
    // Collected state drives the whole page, so any UI field change in the view model recomposes
    // the workbench.
    val state by vm.ui.collectAsState()

    // 外呼所需权限：拨号、通话状态与本机号码、通话记录、麦克风、挂断、系统录音文件、心跳通知
    val callPermissions = remember {
        // Computed once per composition lifetime because the set depends only on the OS version
        // and the finder, not on runtime state.
        buildList {
            add(Manifest.permission.CALL_PHONE)
            add(Manifest.permission.READ_PHONE_STATE)
            add(Manifest.permission.READ_PHONE_NUMBERS)
            add(Manifest.permission.READ_CALL_LOG)
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.ANSWER_PHONE_CALLS)
            // Whatever permission the recording finder reports is requested together with the call
            // permissions, in the same system dialog.
            add(SystemCallRecordingFinder.permission())
            // POST_NOTIFICATIONS exists only from API 33, so older versions leave it out and are
            // never asked for it.
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // A lambda rather than a value, so each use re-checks live grant state; a list captured at
    // composition would miss grants given since then in Settings.
    val missingPermissions = {
        callPermissions.filter { ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED }
    }
    // ok only means the system dialer was started; the VM then waits for off-hook.
    val placeCall = { req: DialPlaceRequest ->
        val result = PhoneDialer.placeCall(ctx, req.mobile, req.subscriptionId)
        if (result.ok) vm.onDialPlaced(result.fallback) else vm.onDialNotPlaced()
    }
    // 等授权结果的拨号请求 / 短信单
    var waitingDial by remember { mutableStateOf<DialPlaceRequest?>(null) }
    // Holds the SMS task that is waiting on the SEND_SMS dialog, so the launcher callback knows
    // which task to resume.
    var waitingSms by remember { mutableStateOf<SmsWorkbenchTask?>(null) }
    // Whatever the user grants, the session is re-armed and a waiting dial still goes out; the VM
    // toasts which permissions are missing.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Runs whatever the grant result, even if every permission was denied; the VM is left to
        // report what is still missing.
        vm.armCallSession()
        // The field is cleared before dialing so a second callback cannot place the same call
        // again; with no waiting dial, only the session re-arm happens.
        waitingDial?.let { waitingDial = null; placeCall(it) }
    }
    // A denied SEND_SMS still continues: the sender reports the missing permission as a failure.
    val smsTaskLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Clears the parked task first, then hands it to the VM even if permission was refused.
        waitingSms?.let { waitingSms = null; vm.continueSmsSend(it) }
    }
    // No task is parked for follow-up SMS: the VM keeps that message itself, so the callback just
    // tells it to continue.
    val followUpLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Called for both grant and denial, like the task SMS path.
        vm.continueFollowUpSms()
    }

    // 进入首页：刷新工作台，补申请缺少的权限
    LaunchedEffect(vm) {
        // LaunchedEffect keyed on vm re-runs each time the home tab re-enters composition, so
        // switching back to Home refreshes the workbench again.
        vm.refreshWorkbench()
        // The dialog is requested only when something is missing; after the user grants
        // everything, reopening the tab shows no dialog.
        val missing = missingPermissions()
        // Its result goes to the shared callback, so it also re-arms the call session; a waiting
        // dial is usually null here.
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }
    // 在线时保持心跳服务，停止接单后关闭
    LaunchedEffect(state.online) {
        // Re-keyed on online, so each toggle starts or stops the heartbeat service once; stop also
        // runs on first composition when offline.
        if (state.online) HeartbeatService.start(ctx) else HeartbeatService.stop(ctx)
    }
    // Each collector lives only while the home tab is composed, so a request emitted while the
    // user is on another tab is not handled here.
    LaunchedEffect(vm) {
        // Requests are handled one at a time, in order, within this collector.
        vm.dialRequest.collect { req ->
            val missing = missingPermissions()
            if (missing.isEmpty()) {
                // With everything granted, the call goes straight to the dialer with no dialog.
                placeCall(req)
            } else {
                // Parks the request; if a second request comes before the dialog returns, it
                // replaces the first, and only the latest is dialed.
                waitingDial = req
                // The launcher asks only for the permissions still missing, not the whole set.
                permissionLauncher.launch(missing.toTypedArray())
            }
        }
    }
    LaunchedEffect(vm) {
        // Each hangup tap is one awaited attempt; the next request is not collected until this one
        // ends.
        vm.hangupRequest.collect {
            // The awaited result of the hangup attempt is passed to the VM.
            try {
                // Suspends in endCallAwait; if the home tab leaves composition during the wait,
                // the coroutine is cancelled at that point.
                vm.onLocalHangupAttempted(PhoneDialer.endCallAwait(ctx))
            } catch (e: CancellationException) {
                // Leaving the home tab cut the attempt short, so the next tap may hang up again.
                vm.onHangupAborted()
                // Rethrown so cancellation goes on through the collector and LaunchedEffect
                // instead of being swallowed, which would keep collecting in a cancelled scope.
                throw e
            }
        }
    }
    LaunchedEffect(vm) {
        // Each hangup-access request opens the system settings page for the hangup listener
        // service; the VM gets no result back.
        vm.hangupAccessRequest.collect { CallHangupListenerService.openSettings(ctx) }
    }
    LaunchedEffect(vm) {
        // SMS tasks check only SEND_SMS, not the call permission set.
        vm.smsSendRequest.collect { task ->
            if (SmsAutoSender.hasPermission(ctx)) {
                // Already granted: continues at once, with no dialog.
                vm.continueSmsSend(task)
            } else {
                // Like waitingDial, a newer request replaces an older parked one.
                waitingSms = task
                // Asks for SEND_SMS alone; the smsTaskLauncher callback resumes the parked task.
                smsTaskLauncher.launch(Manifest.permission.SEND_SMS)
            }
        }
    }
    LaunchedEffect(vm) {
        // Follow-up SMS requests carry no payload that is used here; only the permission state
        // decides the path.
        vm.followUpSmsRequest.collect {
            // Same rule as task SMS: continue if granted, else ask first and continue from the
            // callback.
            if (SmsAutoSender.hasPermission(ctx)) vm.continueFollowUpSms()
            else followUpLauncher.launch(Manifest.permission.SEND_SMS)
        }
    }
    LaunchedEffect(vm) {
        // The composer needs no SEND_SMS permission, because the user sends from the system
        // messaging app.
        vm.smsComposeRequest.collect { req ->
            vm.onSmsComposerOpened(req, SmsAutoSender.openComposer(ctx, req.mobile, req.content, req.subscriptionId))
        }
    }

    // Confirmation for going offline early; both dismissing and Cancel go through dismissForceOff,
    // so only the explicit confirm counts the early leave.
    if (state.pendingForceOff) {
        AlertDialog(
            onDismissRequest = { vm.dismissForceOff() },
            title = { Text("确认停止接单？") },
            text = { Text("未达最低工时，确认后将记早退") },
            confirmButton = {
                TextButton(onClick = { vm.confirmForceOff() }) { Text("确认停止", color = CcColors.danger) }
            },
            dismissButton = { TextButton(onClick = { vm.dismissForceOff() }) { Text("取消") } },
        )
    }
    // The picker's busy flag follows the shared loading state, so it shows progress for any
    // loading operation, not only line refreshes.
    if (state.showLinePicker) {
        DeviceLinePickerDialog(
            lines = state.deviceLines,
            loginMobile = vm.repository().savedMobile(),
            busy = state.loading,
            onDismiss = vm::dismissLinePicker,
            onRefresh = vm::refreshDeviceLines,
            onActivate = vm::activateDeviceLine,
        )
    }
    // Dialog shown whenever the VM exposes a picker; clearing that field through dismiss or
    // confirm closes it.
    state.dialPicker?.let { picker ->
        DialNumberPickerDialog(picker, vm::selectDialNumber, vm::confirmDial, vm::dismissDialPicker)
    }

    // One vertical scroll column holds every card, so all sections scroll together with the page.
    TechScaffoldBg {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "工作台",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = CcColors.text
                )
                // The header tag shows the same shift text as the status card, with success tone
                // only while online.
                StatusTag(state.shiftText, if (state.online) StatusTone.Success else StatusTone.Neutral)
            }
            Spacer(Modifier.height(12.dp))

            // 接单状态与线路
            TechCard(accentTop = state.online, accentColor = CcColors.success) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            state.shiftText,
                            color = if (state.online) CcColors.success else CcColors.text,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            state.lineHint ?: "未启用本机线路",
                            color = CcColors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Opens the line picker through the VM, which sets showLinePicker above.
                    AssistChip(onClick = { vm.openLinePicker() }, label = { Text("线路") })
                }
                Spacer(Modifier.height(12.dp))
                // Disabled while loading, so a second toggle cannot start before the first
                // finishes.
                Button(
                    onClick = { vm.toggleOnline() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !state.loading,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (state.online) CcColors.danger else CcColors.primary
                    ),
                ) { Text(if (state.online) "停止接单" else "启动接单") }
            }
            Spacer(Modifier.height(12.dp))

            // A task object with a null taskId counts as no task, so the card is hidden and the
            // pull buttons can show.
            val task = state.task?.takeIf { it.taskId != null }
            val smsTask = state.smsTask?.takeIf { it.taskId != null }
            // 外呼单：客户信息、拨号/挂断、结果标记、话术
            if (task != null) {
                TechCard(accentTop = true) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            task.customerName ?: "客户",
                            modifier = Modifier.weight(1f),
                            color = CcColors.text,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The type tag is left out when the task has no type name.
                        task.bizTypeName?.let { StatusTag(it, StatusTone.Info) }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(task.mobileMasked ?: "-", color = CcColors.text, style = MaterialTheme.typography.titleLarge)
                    // Null company or region values are dropped before joining, so a lone value
                    // shows with no dot and an empty result gives blank text.
                    Text(
                        listOfNotNull(task.companyName, task.region).joinToString(" · "),
                        color = CcColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Talk time and answered state are shown once the call record has been read.
                    val callText = when {
                        // Checked first, so calling wins even if dialing or cdrReady is also set;
                        // for example, cdrReady with lastAnswered null and lastTalkSeconds 0 reads
                        // 未接通 · 通话 0 秒.
                        state.calling -> "通话中"
                        state.dialing -> "拨号中…"
                        state.cdrReady -> (if (state.lastAnswered == true) "已接通" else "未接通") +
                            " · 通话 ${state.lastTalkSeconds ?: 0} 秒"
                        else -> null
                    }
                    callText?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = CcColors.warning, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Dial and hangup enable rules are exact opposites, so exactly one of the
                        // two buttons is active at any time.
                        Button(
                            onClick = { vm.dial() },
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = !state.calling && !state.dialing,
                            colors = ButtonDefaults.buttonColors(containerColor = CcColors.success),
                        ) { Text("拨号") }
                        Button(
                            onClick = { vm.hangup() },
                            modifier = Modifier.weight(1f).height(48.dp),
                            enabled = state.calling || state.dialing,
                            colors = ButtonDefaults.buttonColors(containerColor = CcColors.danger),
                        ) { Text("挂断") }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("标记结果", color = CcColors.text, fontWeight = FontWeight.SemiBold)
                    Text(
                        "通话中点选会先挂断再标记",
                        color = CcColors.textMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Result codes 1 to 4 are sent to mark as is; CallResultLabels supplies each
                    // label.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        (1..4).forEach { r ->
                            OutlinedButton(onClick = { vm.mark(r) }) { Text(CallResultLabels.resultText(r)) }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    HorizontalDivider(color = CcColors.border)
                    Spacer(Modifier.height(10.dp))
                    // The script section always follows the result buttons, below a divider.
                    ScriptDetailBlock(task.script)
                }
                Spacer(Modifier.height(12.dp))
            }

            // 短信单：内容、发送状态，未知/失败/未回传时的处理
            if (smsTask != null) {
                // Secondary accent color sets SMS tasks apart from call tasks visually.
                TechCard(accentTop = true, accentColor = CcColors.secondary) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "短信单",
                            modifier = Modifier.weight(1f),
                            color = CcColors.text,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        smsTask.bizTypeName?.let { StatusTag(it, StatusTone.Info) }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(smsTask.mobileMasked ?: "-", color = CcColors.text, style = MaterialTheme.typography.titleLarge)
                    smsTask.companyName?.let {
                        Text(it, color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Null content shows as an empty shaded box, not as a missing box.
                    Text(
                        smsTask.content.orEmpty(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(CcColors.pageBg, RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        color = CcColors.text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Status text turns red whenever a failure is recorded, even while an unknown
                    // or unreported state takes priority below.
                    state.smsStatusText?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = if (state.smsFailed != null) CcColors.danger else CcColors.textMuted)
                    }
                    // Covers both sending and reporting, so no action below can start while either
                    // is running.
                    val busy = state.smsSending || state.smsReporting
                    // Same order as the post-call card: an unknown result must be confirmed first,
                    // then an unreported result is re-reported, and only then a failure is handled.
                    if (state.smsResultUnknown) {
                        // An unknown result is shown first and hides the report retry and failure
                        // actions until the user confirms sent or not sent.
                        SmsResultConfirm(
                            busy = busy,
                            viaComposer = state.smsViaComposer,
                            onSent = { vm.confirmSmsTaskSent(true) },
                            onNotSent = { vm.confirmSmsTaskSent(false) },
                        )
                    } else if (state.smsUnreported != null) {
                        Spacer(Modifier.height(8.dp))
                        // The label changes to 处理中… while busy, which also disables the button.
                        Button(
                            onClick = { vm.retrySmsTaskReport() },
                            enabled = !busy,
                            colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
                        ) { Text(if (busy) "处理中…" else "重新回传发送结果") }
                    } else if (state.smsFailed != null) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "如果刚才在系统验证框点了取消，可重新发送并输入框内数字；也可改用系统「信息」发送。",
                            color = CcColors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(6.dp))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = { vm.retrySmsTaskSend() },
                                enabled = !busy,
                                colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
                            ) { Text("重新发送") }
                            // This goes through smsComposeRequest, which is collected above and
                            // opens the system composer.
                            OutlinedButton(onClick = { vm.composeSmsTask() }, enabled = !busy) { Text("打开信息自行发送") }
                            TextButton(onClick = { vm.giveUpSmsTask() }, enabled = !busy) {
                                Text("放弃", color = CcColors.danger)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // 无进行中的任务时接单
            if (task == null && smsTask == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both pull buttons share the loading flag, so only one pull can run at a
                    // time.
                    Button(
                        onClick = { vm.pull() },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = !state.loading,
                        colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary),
                    ) { Text("接下一单") }
                    OutlinedButton(
                        onClick = { vm.pullSms() },
                        modifier = Modifier.weight(1f).height(48.dp),
                        enabled = !state.loading,
                    ) { Text("接短信单") }
                }
                Spacer(Modifier.height(12.dp))
            }

            // 通话收尾：附带短信与反馈
            if (state.postCall != null) {
                // The post-call card reads the VM directly and is shown next to any task card, not
                // in place of it.
                PostCallCard(vm)
                Spacer(Modifier.height(12.dp))
            }

            // 今日数据
            val summary = state.summary
            TechCard {
                Text("今日数据", color = CcColors.text, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                SummaryKpis(summary)
            }
            Spacer(Modifier.height(12.dp))

            // 库存：外呼各业务类型与短信
            TechCard {
                Text("我的库存", color = CcColors.text, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // The empty message shows only when both lists are empty; otherwise the rows below
                // follow.
                if (state.bizTypes.isEmpty() && state.smsStocks.isEmpty()) {
                    Text("暂无库存", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                }
                // One row per business type, in list order; a null name shows as a dash.
                state.bizTypes.forEach { b ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(b.name ?: "-", modifier = Modifier.weight(1f), color = CcColors.text)
                        b.defaultAgentFee?.let {
                            // Commission appears only when a default fee is present; Money.yuan
                            // formats the amount.
                            Text("佣金 ${Money.yuan(it)}/单  ", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        Text("${b.pendingStock} 条", color = CcColors.primary, fontWeight = FontWeight.SemiBold)
                    }
                }
                // SMS stock rows follow the call types and use the secondary color so the two
                // kinds stand apart.
                state.smsStocks.forEach { s ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("短信 · ${s.name ?: "-"}", modifier = Modifier.weight(1f), color = CcColors.text)
                        Text("${s.pendingStock} 条", color = CcColors.secondary, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
