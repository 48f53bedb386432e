package com.jf.chaincall.ui.main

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
import com.jf.chaincall.ui.mine.NoticePopupHost
import com.jf.chaincall.ui.order.OrderScreen
import com.jf.chaincall.ui.theme.CcColors

/** 底栏 3 个 Tab。 */
internal val tabs = listOf(
    TabItem("tab_home", "首页", Icons.Filled.Home),
    TabItem("tab_order", "订单", Icons.Filled.List),
    TabItem("tab_mine", "我的", Icons.Filled.Person),
)

private val PaddingValuesZero: PaddingValues = PaddingValues(0.dp, 0.dp)

@Composable
private fun TabOrder(vm: AppViewModel) = OrderScreen(vm, PaddingValuesZero)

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
    val tabNav = rememberNavController()
    val current by tabNav.currentBackStackEntryAsState()
    // Null until the graph is set. No tab shows as selected then, and any tap navigates.
    val dest = current?.destination?.route

    // 每次进入前台(onStart)拉一次弹窗
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets its own observer. Adding an observer to an already
    // started lifecycle delivers ON_START at once, so popups also load on first composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) vm.loadPopups()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops loadPopups from running after this screen leaves
        // composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // 弹窗宿主，跨所有 Tab 显示
    NoticePopupHost(vm)

    Scaffold(
        containerColor = CcColors.pageBg,
        bottomBar = {
            NavigationBar(containerColor = CcColors.card, tonalElevation = NavigationBarDefaults.Elevation) {
                // Each route here must match a composable route below. tab_home must also match
                // startDestination.
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = dest == tab.route,
                        onClick = {
                            if (dest != tab.route) {
                                tabNav.navigate(tab.route) {
                                    // Popping back to the start destination keeps at most one tab
                                    // above home, so Back from any tab returns to home first.
                                    // saveState keeps the state of the tab being left.
                                    popUpTo(tabNav.graph.startDestinationId) { saveState = true }
                                    // Stops a repeat tap from stacking a second copy of the same
                                    // tab.
                                    launchSingleTop = true
                                    // Paired with the saveState above, so returning to a tab
                                    // brings back its saved state instead of a fresh screen.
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
            composable("tab_home") { TabHome(vm = vm) }
            composable("tab_order") { TabOrder(vm = vm) }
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
