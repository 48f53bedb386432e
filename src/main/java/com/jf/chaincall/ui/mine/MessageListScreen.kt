/*
 * Shows the signed-in user's messages as a paged list and lets the user mark them read. A local
 * load function asks the repository for one page and keeps the results in Compose state: the
 * loaded items, the server's total count and the next page index. The first page is requested once
 * when the screen enters composition. Later pages load when the user taps the button at the end of
 * the list. Marking one message or all messages read first rewrites the local list, so the bold
 * title and unread tag vanish at once, and then calls the repository in the background, ignoring
 * any error.
 */
package com.jf.chaincall.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.UserMessageItem
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.StatusTag
import com.jf.chaincall.ui.components.StatusTone
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.EmptyState
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors

import kotlinx.coroutines.launch

private const val PAGE_SIZE = 20
/**
 * Written into readTime when a message is marked read locally; the screen only checks readTime
 * against null, so any non-null text makes a row count as read.
 */
private const val READ_MARK = "read"

/**
 * "我的消息"页：分页列表，点击单条标已读（本地即时回写），支持全部已读。
 * "全部已读"入口：列表标题行右侧文字按钮（有未读才出现）。
 */
@Composable
fun MessageListScreen(vm: AppViewModel, contentPadding: PaddingValues, onBack: () -> Unit) {
    val repo = vm.repository()
    val scope = rememberCoroutineScope()

    val items = remember { mutableStateOf<List<UserMessageItem>>(emptyList()) }
    val total = remember { mutableLongStateOf(0L) }
    // Index of the next page to request: zero before the first load, then one past the last page
    // that loaded successfully.
    val page = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }

    fun load(reset: Boolean) {
        // The flag is set before the coroutine starts, so a second tap during a request returns
        // here instead of fetching the same page twice.
        if (loading.value) return
        loading.value = true
        scope.launch {
            // For example, after pages 0 and 1 have loaded, page is 2, so load(false) requests
            // page 2; a reset always starts again from page 0.
            val next = if (reset) 0 else page.intValue
            runCatching { repo.messages(next, PAGE_SIZE) }
                .onSuccess { resp ->
                    // A message that arrived since the last page shifts the offsets, so the next
                    // page can repeat a row already shown; it is kept once (one row per list key).
                    items.value = if (reset) resp.content else (items.value + resp.content).distinctBy { it.id ?: it.hashCode().toLong() }
                    total.longValue = resp.totalElements
                    page.intValue = next + 1
                }.onFailure { vm.notify(it.toUserMessage("加载失败")) }
            // This runs after both success and failure; a failed request leaves page unchanged, so
            // the next tap retries the same page.
            loading.value = false
        }
    }
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load(true) }

    TechScaffoldBg {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { CcTopBar("我的消息", onBack) }
            // Only messages already loaded are checked, so unread messages on pages not yet
            // fetched do not show the button.
            if (items.value.any { it.readTime == null })
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                        TextButton(onClick = {
                            items.value = items.value.map {
                                // The local list is updated without waiting for the server; if
                                // readAllMessages fails, the rows still show as read.
                                if (it.readTime == null) it.copy(readTime = READ_MARK) else it
                            }
                            scope.launch { runCatching { repo.readAllMessages() } }
                        }) { Text("全部已读", color = CcColors.primary, style = MaterialTheme.typography.bodySmall) }
                    }
                }

            // The check on loading keeps the empty message hidden while the first request is still
            // running.
            if (items.value.isEmpty() && !loading.value)
                item { EmptyState("暂无消息", "系统通知会结构化展示在这里") }

            // The key matches the one used by distinctBy, so each key appears at most once in the
            // list.
            items(items.value, key = { it.id ?: it.hashCode().toLong() }) { m ->
                val unread = m.readTime == null
                TechCard(Modifier.clickable {
                    val id = m.id
                    // A message without an id cannot be reported to the server, so tapping it does
                    // nothing; tapping a message that is already read also does nothing.
                    if (id != null && m.readTime == null) {
                        items.value = items.value.map {
                            if (it.id == id) it.copy(readTime = READ_MARK) else it
                        }
                        scope.launch { runCatching { repo.readMessage(id) } }
                    }
                }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            m.title.orEmpty(),
                            color = CcColors.text,
                            fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f),
                        )
                        if (unread) StatusTag("未读", StatusTone.Warning)
                    }
                    if (!m.content.isNullOrBlank())
                        Text(m.content, color = CcColors.text, style = MaterialTheme.typography.bodySmall)
                    Text(m.createdTime ?: "", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
                }
            }

            // For example, with a total of 45 and a page size of 20, the button shows after 20 and
            // 40 loaded items and disappears at 45.
            if (items.value.size < total.longValue) item {
                OutlinedButton(onClick = { load(false) }, modifier = Modifier.fillMaxWidth(), enabled = !loading.value) {
                    Text(if (loading.value) "加载中…" else "加载更多")
                }
            }
        }
    }
}
