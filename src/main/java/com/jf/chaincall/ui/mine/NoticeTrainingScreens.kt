/*
 * Notice and training screens, built on the repository and notifier from AppViewModel. The two
 * list screens share one paging pattern: load fetches PAGE_SIZE items, replaces or appends them,
 * and advances a page counter only on success. Tapping a notice opens NoticeDetailDialog, while
 * NoticePopupHost shows a separate queue that it reads from the view model's UI state. Both notice
 * dialogs sit inside NoticeShell and render their body through NoticeHtml, which wraps it with
 * noticeDocument. Training items open a detail screen through a callback that receives the item
 * id.
 */
package com.jf.chaincall.ui.mine

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jf.chaincall.data.net.NoticeItem
import com.jf.chaincall.data.net.TrainingBrief
import com.jf.chaincall.data.net.TrainingDetail
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.components.EmptyState
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.CcColors
import kotlinx.coroutines.launch

/**
 * Page size for both list screens; page numbers start at 0, because a reset always requests page
 * 0.
 */
private const val PAGE_SIZE = 20

/**
 * Paged notice list; all of its list state lives in remember, so it persists across recompositions
 * but not once the screen leaves composition.
 */
@Composable
fun NoticeListScreen(vm: AppViewModel, contentPadding: PaddingValues, onBack: () -> Unit) {
    val repo = vm.repository()
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<NoticeItem>>(emptyList()) }
    val total = remember { mutableLongStateOf(0L) }
    // Index of the next page to request, for example 2 after two successful loads have brought in
    // 40 items.
    val page = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val opened = remember { mutableStateOf<NoticeItem?>(null) }

    // With reset set, page 0 replaces the list; otherwise the page in the counter is appended to
    // it.
    fun load(reset: Boolean) {
        // Returns early while a previous load is still marked in progress; the flag is set before
        // the coroutine is launched, so a second quick tap finds it set.
        if (loading.value) return
        loading.value = true
        scope.launch {
            // The page is read inside the coroutine, so it reflects the last successful load
            // rather than the moment of the tap.
            val next = if (reset) 0 else page.intValue
            runCatching { repo.notices(next, PAGE_SIZE) }
                .onSuccess { resp ->
                    items.value = if (reset) resp.content else items.value + resp.content
                    total.longValue = resp.totalElements
                    // The counter moves only on success, so after a failed load the same page is
                    // requested again on the next tap.
                    page.intValue = next + 1
                }
                .onFailure { vm.notify(it.toUserMessage("加载失败")) }
            // The flag is cleared after either outcome, which lets load run again.
            loading.value = false
        }
    }

    // The Unit key runs the first load once each time the screen enters composition.
    LaunchedEffect(Unit) { load(true) }

    // The detail dialog is shown while a notice is selected; closing it clears the selection.
    val noticeDetail = opened.value
    if (noticeDetail != null) {
        NoticeDetailDialog(notice = noticeDetail, onClose = { opened.value = null })
    }

    // 打开详情；未读通知先在本地标记为已读，再通知服务端（失败忽略）
    fun openNotice(n: NoticeItem) {
        opened.value = n
        val id = n.id
        // Notices with no id, or already read, skip the update; copy(read = true) restyles the row
        // at once, before the server replies.
        if (id != null && !n.read) {
            items.value = items.value.map { if (it.id == id) it.copy(read = true) else it }
            scope.launch { runCatching { repo.readNotice(id) } }
        }
    }

    TechScaffoldBg {
        LazyColumn(
            Modifier.fillMaxSize().padding(contentPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
        item { CcTopBar("通知公告", onBack) }
        // The empty state appears only when not loading, so it does not flash during the first
        // fetch.
        if (items.value.isEmpty() && !loading.value) item { EmptyState("暂无通知") }
        // Items without an id fall back to their hashCode as the list key.
        items(items.value, key = { it.id ?: it.hashCode().toLong() }) { n ->
            TechCard(Modifier.fillMaxWidth().clickable { openNotice(n) }) {
                Text(
                    n.title.orEmpty(),
                    color = if (n.read) CcColors.textMuted else CcColors.text,
                    fontWeight = if (n.read) FontWeight.Normal else FontWeight.Bold,
                )
                n.issuedTime?.let { Text(it, color = CcColors.textMuted, fontSize = 12.sp) }
            }
        }
        // "Load more" shows while fewer items than totalElements are held; with total 45 and 40
        // loaded it shows, and after the third page brings 45 it disappears.
        if (items.value.size < total.longValue) {
            item {
                TextButton(onClick = { load(false) }, modifier = Modifier.fillMaxWidth()) {
                    // The label changes while loading; tapping again then returns early inside
                    // load.
                    Text(if (loading.value) "加载中…" else "加载更多", color = CcColors.primary)
                }
            }
        }
        }
    }
}

/** 通知详情弹窗：HTML 内容展示在弹窗内，右下角关闭。 */
@Composable
private fun NoticeDetailDialog(notice: NoticeItem, onClose: () -> Unit) {
    // Passing dismissable lets the back key and taps outside close this dialog.
    NoticeShell(onDismiss = onClose, dismissable = true) {
        Text(
            notice.title.orEmpty(),
            color = CcColors.text,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
        )
        // The body has a fixed 320dp height, and longer content scrolls inside the WebView.
        NoticeHtml(
            html = notice.content,
            modifier = Modifier.fillMaxWidth().height(320.dp).padding(top = 8.dp),
        )
        notice.issuedTime?.let {
            Text(it, color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp))
        }
        // 底部关闭按钮
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onClose) { Text("关闭") }
        }
    }
}

/**
 * 待弹出通知的弹窗队列（居中）。
 * 动作：知道了、稍后、上一条/下一条、不再显示（勾选后按"永不"范围关闭）。
 */
@Composable
fun NoticePopupHost(vm: AppViewModel) {
    // collectAsState recomposes the host whenever the UI state, and with it the queue, changes.
    val state = vm.ui.collectAsState()
    val queue = state.value.popupQueue
    // An empty queue renders nothing, which also keeps the dialog from receiving an empty list.
    if (queue.isEmpty()) return
    NoticePopupDialog(vm, queue)
}

@Composable
private fun NoticePopupDialog(vm: AppViewModel, notices: List<NoticeItem>) {
    var index by remember { mutableIntStateOf(0) }
    // Clamping covers a queue that shrank while the dialog was open: with index 2 and a queue cut
    // from 3 to 2, safeIndex becomes 1.
    val safeIndex = index.coerceIn(0, notices.lastIndex)
    val current = notices[safeIndex]
    // 默认"不再显示"为"今天内"；勾选后记为 never（永不再显），切换通知时重置
    var never by remember(current.id) { mutableStateOf(false) }

    // The dismiss callback does nothing and dismissable keeps its false default, so only the
    // buttons below can remove a popup.
    NoticeShell(onDismiss = { /* 弹窗需显式确认/稍后，不随点外部关闭 */ }) {
        // 标题 + 序号
        Text(
            current.title.orEmpty(),
            color = CcColors.text,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
        )
        // Navigation shows only when the queue holds more than one notice.
        if (notices.size > 1) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Both arrows also clear never explicitly, alongside the reset that follows from
                // the id key.
                NoticeNavText("上一条", enabled = safeIndex > 0, onClick = { never = false; index = safeIndex - 1 })
                // 序号居中，两侧按钮为内容宽度。
                Text(
                    "${safeIndex + 1} / ${notices.size}",
                    color = CcColors.text,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                )
                // Each arrow is disabled at its end of the list, so the index always stays within
                // bounds.
                NoticeNavText("下一条", enabled = safeIndex < notices.lastIndex, onClick = { never = false; index = safeIndex + 1 })
            }
        }

        NoticeHtml(
            html = current.content,
            modifier = Modifier.fillMaxWidth().height(320.dp).padding(top = 8.dp),
        )

        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // "Got it" sends the "never" scope when the box is ticked and "today" otherwise; a
            // notice without an id makes the button do nothing.
            TextButton(onClick = {
                val id = current.id ?: return@TextButton
                vm.dismissPopup(id, if (never) "never" else "today")
            }) { Text("知道了") }
            // "Later" always sends "today", whatever the checkbox state.
            TextButton(onClick = {
                val id = current.id ?: return@TextButton
                vm.dismissPopup(id, "today")
            }) { Text("稍后再看") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Checkbox(
                checked = never,
                onCheckedChange = { never = it },
                colors = CheckboxDefaults.colors(checkedColor = CcColors.primary, uncheckedColor = CcColors.textMuted),
            )
            Text("不再显示", color = CcColors.text, fontSize = 14.sp)
        }
    }
}

@Composable
private fun NoticeNavText(text: String, enabled: Boolean, onClick: () -> Unit) {
    // A disabled nav label is drawn muted, and clickable(enabled = false) ignores taps on it.
    Text(
        text,
        color = if (enabled) CcColors.primary else CcColors.textMuted,
        fontSize = 14.sp,
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    )
}

/** 弹窗容器：圆角卡片；dismissable 控制返回键与点击外部是否关闭。 */
@Composable
private fun NoticeShell(onDismiss: () -> Unit, dismissable: Boolean = false, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth = false lets the card's fillMaxWidth(0.92f) set the dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissable,
            dismissOnClickOutside = dismissable,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = CcColors.card,
            modifier = Modifier.fillMaxWidth(0.92f),
        ) { Column { content() } }
    }
}

/** 内联 WebView 渲染通知 HTML：禁用 JS 与文件/内容访问，并拦截页面导航。 */
@Composable
private fun NoticeHtml(html: String?, modifier: Modifier = Modifier) {
    // The wrapped document is rebuilt only when the html string changes.
    val document = remember(html) { noticeDocument(html) }
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = false
                settings.domStorageEnabled = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.defaultTextEncodingName = "UTF-8"
                setVerticalScrollBarEnabled(true)
                // A transparent background lets the card colour show behind the page.
                setBackgroundColor(0x00000000)
                // 通知内容内的链接不跳转
                webViewClient = object : WebViewClient() {
                    // Returning true cancels every navigation request, so links inside a notice
                    // stay on the page.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
                }
            }
        },
        modifier = modifier,
        onRelease = {
            it.stopLoading()
            it.destroy()
        },
        update = { webView ->
            if (webView.tag != document) {
                // The tag holds the last document loaded, so recompositions with the same document
                // skip the reload, and the scroll position is kept.
                webView.tag = document
                // A null base URL means relative links and images have no origin to resolve
                // against.
                webView.loadDataWithBaseURL(null, document, "text/html", "UTF-8", null)
            }
        },
    )
}

/**
 * 构造通知 HTML 文档：不含标签的纯文本先转义并把换行转为 <br>；
 * 图片/视频以 max-width:100% 在弹窗内自适应缩小。
 */
private fun noticeDocument(html: String?): String {
    val body = html.orEmpty()
    // Any '<' marks the body as HTML, which is inserted as is; otherwise "A & B\nC" is escaped and
    // becomes "A &amp; B<br>C".
    val content = if (body.contains('<')) body else escapeNoticeText(body).replace("\n", "<br>")
    return """
        <!DOCTYPE html>
        <html>
        <head>
        <meta charset="utf-8"/>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <style>
          html, body { margin: 0; padding: 0; background: transparent; color: #1F2A33; font-size: 15px; line-height: 1.5; font-family: sans-serif; word-break: break-word; }
          img, video { max-width: 100%; height: auto; }
          table { max-width: 100%; border-collapse: collapse; }
          td, th { border: 1px solid #E5E9EF; padding: 4px; }
          p { margin: 0 0 0.6em 0; }
        </style>
        </head>
        <body>$content</body>
        </html>
    """.trimIndent()
}

/**
 * Ampersands are replaced first, so the entities added for < and > are not escaped a second time
 * ("<" becomes "&lt;", not "&amp;lt;").
 */
private fun escapeNoticeText(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * Training list that follows the same load, paging and empty-state rules as the notice list;
 * tapping a row passes its id to onOpen, and rows without an id do nothing.
 */
@Composable
fun TrainingListScreen(vm: AppViewModel, contentPadding: PaddingValues, onBack: () -> Unit, onOpen: (Long) -> Unit) {
    val repo = vm.repository()
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<TrainingBrief>>(emptyList()) }
    val total = remember { mutableLongStateOf(0L) }
    val page = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }

    fun load(reset: Boolean) {
        if (loading.value) return
        loading.value = true
        scope.launch {
            val next = if (reset) 0 else page.intValue
            runCatching { repo.trainings(next, PAGE_SIZE) }
                .onSuccess { resp ->
                    items.value = if (reset) resp.content else items.value + resp.content
                    total.longValue = resp.totalElements
                    page.intValue = next + 1
                }
                .onFailure { vm.notify(it.toUserMessage("加载失败")) }
            loading.value = false
        }
    }

    LaunchedEffect(Unit) { load(true) }

    TechScaffoldBg {
        LazyColumn(
            Modifier.fillMaxSize().padding(contentPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
        item { CcTopBar("话术培训", onBack) }
        if (items.value.isEmpty() && !loading.value) item { EmptyState("暂无培训") }
        // As with notices, hashCode stands in as the key when an id is missing.
        items(items.value, key = { it.id ?: it.hashCode().toLong() }) { b ->
            TechCard(Modifier.fillMaxWidth().clickable { b.id?.let { onOpen(it) } }) {
                Text(b.title.orEmpty(), color = CcColors.text, fontWeight = FontWeight.Bold)
            }
        }
        if (items.value.size < total.longValue) {
            item {
                TextButton(onClick = { load(false) }, modifier = Modifier.fillMaxWidth()) {
                    Text(if (loading.value) "加载中…" else "加载更多", color = CcColors.primary)
                }
            }
        }
        }
    }
}

/**
 * Loads one training by id and shows it, a not-found message after a failed fetch, or a loading
 * text until either happens.
 */
@Composable
fun TrainingDetailScreen(vm: AppViewModel, id: Long, contentPadding: PaddingValues, onBack: () -> Unit) {
    val repo = vm.repository()
    val detail = remember { mutableStateOf<TrainingDetail?>(null) }
    val error = remember { mutableStateOf(false) }

    // Keyed on id, so a new id starts a new fetch; the remembered detail and error values carry no
    // key.
    LaunchedEffect(id) {
        runCatching { repo.training(id) }
            .onSuccess { detail.value = it }
            .onFailure {
                // Only a failure sets this flag, which switches the placeholder from loading text
                // to the not-found message.
                error.value = true
                vm.notify(it.toUserMessage("加载失败"))
            }
    }

    TechScaffoldBg {
        Column(Modifier.fillMaxSize().padding(contentPadding).padding(16.dp).verticalScroll(rememberScrollState())) {
        CcTopBar("话术培训", onBack)
        // The detail takes precedence; the elvis branch runs only while the detail is still null.
        detail.value?.let { d ->
            TechCard {
                Text(d.title.orEmpty(), color = CcColors.text, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                Text(d.content.orEmpty(), color = CcColors.text, modifier = Modifier.padding(top = 8.dp))
            }
        }
            ?: if (error.value) {
                EmptyState("预培训不存在或已下线")
            } else {
                Text("加载中…", color = CcColors.textMuted)
            }
        }
    }
}
