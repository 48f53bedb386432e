/*
 * Shows the members of one team level, held in three remembered states: member list, total count
 * and loading flag. The local reload fetches one page through the view model's repository and
 * fills those states. On failure it passes the message to vm.notify and clears the loading flag
 * either way. Reload runs whenever level changes and whenever the top-bar button is pressed, and
 * the button is disabled while loading is true.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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

import com.jf.chaincall.data.net.TeamMemberItem
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.EmptyState
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors

import kotlinx.coroutines.launch

/** 指定层级团队成员列表 */
@Composable
fun TeamMembersScreen(
    vm: AppViewModel,
    level: Int,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val repo = vm.repository()
    // The states are not keyed on level, so after a level change the previous level's rows stay on
    // screen until the new reload replaces them.
    val list = remember { mutableStateOf<List<TeamMemberItem>>(emptyList()) }
    val total = remember { mutableStateOf(0L) }
    val loading = remember { mutableStateOf(false) }

    suspend fun reload() {
        loading.value = true
        try {
            // Requests page 0 with size 50, so at most the first 50 members are listed while total
            // is the server's full count; a total of 120 still shows only 50 rows.
            val page = repo.teamMembers(0, 50, level)
            list.value = page.content
            total.value = page.totalElements
        } catch (e: Exception) {
            // On failure list and total keep their previous values, so the old rows remain
            // visible.
            vm.notify(e.toUserMessage())
        } finally {
            loading.value = false
        }
    }

    // Keyed on level, so the effect is cancelled and restarted with a fresh reload each time the
    // level argument changes.
    LaunchedEffect(level) { reload() }

    TechScaffoldBg {
        Column(
            Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(16.dp),
        ) {
            // The refresh button launches reload in the composition's scope, and its label
            // switches to the busy text while loading is true.
            CcTopBar(
                title = teamLevelName(level) + "用户",
                onBack = onBack,
                trailing = {
                    OutlinedButton(onClick = { scope.launch { reload() } }, enabled = !loading.value) { Text(if (loading.value) "刷新中" else "刷新") }
                },
            )
            Text("共 ${total.value} 人", color = CcColors.textMuted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The empty state also appears before the first response arrives, since the list
                // starts empty.
                if (list.value.isEmpty()) {
                    item { EmptyState("暂无成员") }
                }
                // Members without an id are keyed by their hashCode widened to Long.
                items(list.value, key = { it.id ?: it.hashCode().toLong() }) { m ->
                    TechCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The display name falls back from nickname to the masked mobile to a
                            // fixed placeholder.
                            val name = m.nickname ?: m.mobileMasked ?: "成员"
                            // A status of 0 counts as disabled and mutes the name; any other
                            // status, including unknown ones, shows normally.
                            Text(
                                name,
                                color = if (m.status != 0) CcColors.text else CcColors.textMuted,
                                fontWeight = FontWeight.SemiBold,
                            )
                            if (m.status == 0) {
                                Spacer(Modifier.width(8.dp))
                                Text("已禁用", color = CcColors.danger, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        // A dash stands in when no masked mobile is present, even if that line
                        // repeats the name above.
                        Text(m.mobileMasked ?: "—", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                        Text(
                            "今日接通完成 ${m.todayCompletedCnt} · 通过申报 ${m.todayApprovedClaimCnt}",
                            color = CcColors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
