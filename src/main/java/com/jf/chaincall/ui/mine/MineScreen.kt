/*
 * Builds the account tab from vm.ui plus a few local states: a wallet card, the current mobile and
 * line, a call-recording status readout, grids of shortcut cells, and a logout button. Navigation
 * is passed in as callbacks, while customer service, the update check and notices go through the
 * view model. On entry the screen refreshes the wallet and fetches the unread count once. Each
 * ON_RESUME bumps resumeTick, which reruns the check of the accessibility service, all-files
 * access and recent system recordings. The guide and log-export dialogs are toggled by local
 * flags, and CustomerServiceHost is composed after the scrolling column inside the same
 * background.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhoneInTalk
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.jf.chaincall.call.CallRecordAccessibilityService
import com.jf.chaincall.call.SystemCallRecordingFinder
import com.jf.chaincall.call.SystemCallRecordingGuide
import com.jf.chaincall.service.HeartbeatService
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.ui.theme.TechBrushes
import com.jf.chaincall.util.Money
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MineScreen(
    vm: AppViewModel,
    contentPadding: PaddingValues,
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
    val ctx = LocalContext.current
    // Every emission of vm.ui recomposes the screen, and wallet and activeLine are read from it on
    // each pass, so the page keeps no copy of its own.
    val state by vm.ui.collectAsState()
    // Wallet is reloaded on each entry. Until it arrives, wallet is null and every amount is
    // formatted from null.
    LaunchedEffect(Unit) { vm.refreshWallet() }
    val wallet = state.wallet
    // A blank mobile shows "—" in the card and skips the login/line match hint.
    val mobile = vm.repository().savedMobile().orEmpty()
    val activeLine = state.activeLine

    // 未读消息数（进入页面时拉取一次，失败按 0 处理）
    var unread by remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so the count is not refetched on resume: coming back from the messages page
    // keeps the old number until the screen re-enters composition.
    LaunchedEffect(Unit) {
        unread = runCatching { vm.repository().unreadMessageCount() }.getOrDefault(0L)
    }

    // 通话录音开关状态（随生命周期刷新回显）
    var resumeTick by remember { mutableIntStateOf(0) }
    // accessOn is read synchronously so the first frame already reflects the accessibility
    // service. sysOn and needAllFiles start false and only change once the effect below completes.
    var accessOn by remember { mutableStateOf(CallRecordAccessibilityService.isEnabled(ctx)) }
    var sysOn by remember { mutableStateOf(false) }
    var needAllFiles by remember { mutableStateOf(false) }
    var showGuide by remember { mutableStateOf(false) }
    var showLogExport by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets its observer re-registered. A newly added
    // observer is brought up to the current state, so a screen composed while already resumed gets
    // an ON_RESUME at once and resumeTick becomes 1.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) resumeTick++
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer on dispose stops a screen that has left composition from still
        // bumping resumeTick.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // Runs on first composition and again whenever resumeTick or showGuide changes. Returning from
    // system settings or closing the guide dialog therefore re-reads all three flags. If a key
    // changes mid-run, the old coroutine is cancelled and a fresh one starts.
    LaunchedEffect(resumeTick, showGuide) {
        accessOn = CallRecordAccessibilityService.isEnabled(ctx)
        // needAllFiles is true only when SystemCallRecordingGuide.hidesCallRecordings() reports
        // true and all-files access is still missing. Otherwise the recording cell never asks for
        // that permission.
        needAllFiles = SystemCallRecordingGuide.hidesCallRecordings() &&
            !SystemCallRecordingFinder.hasAllFilesAccess()
        // checkRecentRecording runs on Dispatchers.IO so its work stays off the main thread. If
        // the effect is cancelled before it returns, sysOn keeps its previous value.
        sysOn = withContext(Dispatchers.IO) { checkRecentRecording(ctx) }
    }
    if (showGuide) {
        // The dialog receives resumeTick as version, so each resume hands it a new value.
        // Dismissing it flips showGuide, which is a key of the effect above, so the status is
        // re-read after it closes.
        CallRecordingGuideDialog(
            version = resumeTick,
            onDismiss = { showGuide = false },
            onNotify = vm::notify
        )
    }
    if (showLogExport) {
        // Shown while the flag is true; dismissal clears it, and any message the dialog raises
        // goes through vm.notify.
        LogExportDialog(onDismiss = { showLogExport = false }, onNotify = vm::notify)
    }

    TechScaffoldBg {
        // contentPadding and the 16.dp padding are applied before verticalScroll, so they frame
        // the scrolling viewport instead of scrolling away with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                "我的",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = CcColors.text
            )
            Spacer(Modifier.height(12.dp))

            // 钱包/资金卡片
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(TechBrushes.hero)
                    .padding(20.dp)
            ) {
                Text(
                    "可提现",
                    style = MaterialTheme.typography.labelLarge,
                    color = CcColors.card.copy(alpha = 0.85f)
                )
                Spacer(Modifier.height(4.dp))
                // The tnum feature asks the font for equal-width digits, so the large amount keeps
                // its width as the numbers change.
                Text(
                    Money.yuan(wallet?.availableAmt),
                    style = MaterialTheme.typography.displaySmall.copy(
                        fontFeatureSettings = "tnum"
                    ),
                    color = CcColors.card
                )
                Spacer(Modifier.height(14.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Each amount takes weight 1f, so the three columns split the row into equal
                    // thirds whatever their text length.
                    HeroAmount("冻结中", Money.yuan(wallet?.frozenAmt), Modifier.weight(1f))
                    HeroAmount("提现在途", Money.yuan(wallet?.pendingAmt), Modifier.weight(1f))
                    HeroAmount("总资产", Money.yuan(wallet?.totalAmt), Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
                // Falls back to 24 while the wallet is null or has no disputeHours, so the
                // settlement hint always shows a number.
                val disputeHours = wallet?.disputeHours ?: 24
                Text(
                    "佣金结算后先冻结 $disputeHours 小时，企业无异议自动转可提现",
                    style = MaterialTheme.typography.bodySmall,
                    color = CcColors.card.copy(alpha = 0.75f)
                )
                // A null wallet or qcHeldAmt counts as 0.0, which fails the > 0.0 test and hides
                // this line. For example, qcHeldAmt 12.5 shows it with that amount.
                if ((wallet?.qcHeldAmt ?: 0.0) > 0.0) {
                    Text(
                        "冻结中含质检中 ${Money.yuan(wallet?.qcHeldAmt)}：企业质检、平台复审通过后转可提现，驳回则扣回",
                        style = MaterialTheme.typography.bodySmall,
                        color = CcColors.card.copy(alpha = 0.9f)
                    )
                }
                Spacer(Modifier.height(14.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Both buttons in each row use weight 1f with 12.dp spacing, so the two rows
                    // line up as equal halves.
                    Button(
                        onClick = onWithdraw,
                        modifier = Modifier.weight(1f).height(44.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CcColors.card,
                            contentColor = CcColors.primary
                        )
                    ) { Text("申请提现") }
                    OutlinedButton(
                        onClick = onWithdrawRecords,
                        modifier = Modifier.weight(1f).height(44.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = CcColors.card
                        ),
                        border = BorderStroke(1.dp, CcColors.card.copy(alpha = 0.5f))
                    ) { Text("提现记录") }
                }
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(
                        onClick = onLedger,
                        modifier = Modifier.weight(1f).height(44.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = CcColors.card
                        ),
                        border = BorderStroke(1.dp, CcColors.card.copy(alpha = 0.5f))
                    ) { Text("资金流水") }
                    OutlinedButton(
                        onClick = onBankCards,
                        modifier = Modifier.weight(1f).height(44.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = CcColors.card
                        ),
                        border = BorderStroke(1.dp, CcColors.card.copy(alpha = 0.5f))
                    ) { Text("我的银行卡") }
                }
            }

            Spacer(Modifier.height(12.dp))

            // 当前上号：手机号与当前线路
            TechCard { IdentityLineCardContent(mobile, activeLine) }

            // 通话录音状态
            val recValue = when {
                // The first true branch wins. With sysOn false, needAllFiles true and accessOn
                // true, the cell reads the authorisation prompt rather than the accessibility
                // fallback.
                sysOn -> "系统录音"
                needAllFiles -> "需授权读取"
                accessOn -> "无障碍兜底"
                else -> "未开启"
            }
            // Only system recording gets the success colour; every other state, the accessibility
            // fallback included, is drawn as a warning.
            val recColor = when {
                sysOn -> CcColors.success
                else -> CcColors.warning
            }

            Spacer(Modifier.height(16.dp))
            SectionTitle("做单")
            // The recording cell passes its status text and colour as hint and hintColor. Its
            // trailing lambda is onClick, which opens the guide dialog rather than navigating.
            MineGrid(
                listOf(
                    MineEntry("今日统计", Icons.Outlined.BarChart, onClick = onStats),
                    MineEntry("接单设置", Icons.Outlined.Tune, onClick = onAcceptSettings),
                    MineEntry("通话录音", Icons.Outlined.Mic, recValue, recColor) { showGuide = true },
                )
            )

            Spacer(Modifier.height(16.dp))
            SectionTitle("团队")
            MineGrid(
                listOf(
                    MineEntry("推荐码", Icons.Outlined.QrCode2, onClick = onReferral),
                    MineEntry("我的团队", Icons.Outlined.Groups, onClick = onTeam),
                )
            )

            Spacer(Modifier.height(16.dp))
            SectionTitle("消息")
            // Arguments here are positional: title, icon, hint, hintColor, onClick. With unread 0
            // the hint is null, so the cell shows no text under the title. With unread 3 it shows
            // the count in the danger colour.
            MineGrid(
                listOf(
                    MineEntry(
                        "我的消息", Icons.Outlined.Notifications,
                        if (unread > 0) "$unread 条未读" else null,
                        CcColors.danger, onMessages
                    ),
                    MineEntry("公告", Icons.Outlined.Campaign, onClick = onNotices),
                    MineEntry("话术培训", Icons.Outlined.School, onClick = onTrainings),
                )
            )

            Spacer(Modifier.height(16.dp))
            SectionTitle("账号")
            MineGrid(
                listOf(
                    MineEntry("编辑资料", Icons.Outlined.Person, onClick = onProfile),
                    MineEntry("修改密码", Icons.Outlined.Lock, onClick = onChangePassword),
                )
            )

            Spacer(Modifier.height(16.dp))
            SectionTitle("服务")
            // Four entries chunk into rows of three and one. The last row gets two weighted
            // spacers, so its single cell keeps a third of the width.
            MineGrid(
                listOf(
                    MineEntry("客服", Icons.Outlined.SupportAgent) { vm.openCustomerService() },
                    MineEntry("检查更新", Icons.Outlined.SystemUpdate, "v1.0.12") {
                        // manual = true is the only argument given to checkAppUpdate here; the
                        // version hint above it is a literal string, not a value read at runtime.
                        vm.checkAppUpdate(manual = true)
                    },
                    MineEntry("导出日志", Icons.Outlined.Description) { showLogExport = true },
                    MineEntry("通话预研", Icons.Outlined.PhoneInTalk, onClick = onProbe),
                )
            )

            Spacer(Modifier.height(24.dp))
            // The heartbeat service is stopped first, then the view model logs out, and only then
            // does the caller navigate away.
            OutlinedButton(
                onClick = {
                    HeartbeatService.stop(ctx)
                    vm.logout()
                    onLogout()
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = CcColors.danger,
                    containerColor = CcColors.card
                ),
                border = BorderStroke(1.dp, CcColors.border)
            ) { Text("退出登录") }
            Spacer(Modifier.height(8.dp))
        }
        // 客服：收 vm.customerServiceOpen，面板与收起后的浮动气泡叠在本页之上。
        CustomerServiceHost(vm)
    }
}

/** 宫格入口：hint 为标题下的一行提示（未读数、录音状态、版本号），可空。 */
private data class MineEntry(
    val title: String,
    val icon: ImageVector,
    val hint: String? = null,
    val hintColor: Color = CcColors.textMuted,
    val onClick: () -> Unit,
)

/**
 * Draws one label-over-value column in the wallet card. The caller passes a weight modifier so
 * several of these share a row equally.
 */
@Composable
private fun HeroAmount(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = CcColors.card.copy(alpha = 0.85f)
        )
        Text(
            value,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = CcColors.card
        )
    }
}

/**
 * Muted label above each grid. The start padding of 4.dp sets it slightly in from the cells' edge.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        style = MaterialTheme.typography.labelLarge,
        color = CcColors.textMuted,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
    )
}

@Composable
private fun MineGrid(entries: List<MineEntry>) {
    // Splits the entries into rows of three, with 10.dp between rows but none before the first.
    // For example, five entries give a row of three and a row of two.
    entries.chunked(3).forEachIndexed { i, row ->
        if (i > 0) Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { entry -> MineCell(entry, Modifier.weight(1f)) }
            // 末行不足 3 格补空，保持列宽对齐
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun MineCell(entry: MineEntry, modifier: Modifier = Modifier) {
    // Each cell has a fixed height of 112.dp, so cells with and without a hint line up. The whole
    // card is the click target for entry.onClick.
    Card(
        modifier = modifier.height(112.dp).clickable(onClick = entry.onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CcColors.card),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        border = BorderStroke(1.dp, CcColors.hairline)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(horizontal = 6.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(CcColors.primarySoft),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null, so the title text below carries the entry's meaning
                // for accessibility services.
                Icon(entry.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = CcColors.primary)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                entry.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = CcColors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The hint Text is always emitted: a null hint becomes an empty string, and a long one
            // is cut to one line with an ellipsis.
            Text(
                entry.hint.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = entry.hintColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
