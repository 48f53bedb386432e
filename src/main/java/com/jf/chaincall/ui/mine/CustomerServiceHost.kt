package com.jf.chaincall.ui.mine

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.ui.AppViewModel
import com.jf.chaincall.ui.components.CcTopBar
import com.jf.chaincall.ui.theme.CcColors
import kotlin.math.roundToInt

/**
 * 客服宿主：收到 vm.customerServiceOpen 后拉客服配置与本人资料，全屏打开客服页
 * （控件模式载入注入身份后的 JS，否则载 URL）。返回只是收起：页面留在贴边浮动气泡里，
 * 点气泡再展开；「关闭」结束本次会话。
 */
@Composable
fun CustomerServiceHost(vm: AppViewModel) {
    val context = LocalContext.current
    val prefs = remember { CsFloatPrefs(context) }
    var session by remember { mutableStateOf<CsSession?>(null) }
    var expanded by remember { mutableStateOf(false) }
    LaunchedEffect(vm) {
        vm.customerServiceOpen.collect {
            when (val load = loadCs(vm.repository())) {
                is CsLoad.Ready -> {
                    session = load.session
                    expanded = true
                }
                is CsLoad.Missing -> vm.notify(load.message)
            }
        }
    }
    val s = session ?: return
    // Keyed on loadKey, so reopening the same session keeps the page (and the chat in it).
    val web = remember(s.loadKey) { csWebView(context, s) }
    DisposableEffect(web) {
        onDispose {
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
    }
    if (expanded) {
        Dialog(
            onDismissRequest = { expanded = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(Modifier.fillMaxSize().background(CcColors.card)) {
                CcTopBar("在线客服", onBack = { expanded = false }) {
                    TextButton(onClick = { session = null }) { Text("关闭") }
                }
                // The same WebView moves between dialog windows, so it leaves its old parent first.
                AndroidView(
                    factory = { (web.parent as? ViewGroup)?.removeView(web); web },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    } else {
        CsBubble(prefs) { expanded = true }
    }
}

/** 拉客服配置与本人资料：有 JS 走控件模式，否则用 URL；两者皆空或请求失败只给提示。 */
internal suspend fun loadCs(repo: AppRepository): CsLoad = try {
    val config = repo.csConfig()
    val me = repo.profile()
    val js = config.js.orEmpty()
    val url = config.url.orEmpty()
    if (js.isBlank() && url.isBlank()) {
        CsLoad.Missing("客服暂未开通")
    } else {
        CsLoad.Ready(
            CsSession(
                widget = js.isNotBlank(),
                url = url,
                js = js,
                uid = me.id?.toString().orEmpty(),
                phone = me.mobile.orEmpty(),
                nickname = me.nickname.orEmpty(),
            )
        )
    }
} catch (e: Exception) {
    CsLoad.Missing(e.toUserMessage("客服加载失败"))
}

@SuppressLint("SetJavaScriptEnabled")
private fun csWebView(context: Context, s: CsSession): WebView = WebView(context).apply {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    // Links stay inside this view instead of opening a browser.
    webViewClient = WebViewClient()
    if (s.widget) {
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/></head>" +
            "<body><script>${s.preparedJs}</script></body></html>"
        loadDataWithBaseURL(s.url.ifBlank { null }, html, "text/html", "UTF-8", null)
    } else {
        loadUrl(s.url)
    }
}

/** 贴边浮动气泡：可拖动，松手吸附到较近一侧，位置存入 CsFloatPrefs；点一下展开客服。 */
@Composable
private fun CsBubble(prefs: CsFloatPrefs, onOpen: () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val bubble = 52.dp
        val density = LocalDensity.current
        val maxX = with(density) { (maxWidth - bubble).toPx() }.coerceAtLeast(0f)
        val maxY = with(density) { (maxHeight - bubble).toPx() }.coerceAtLeast(0f)
        var x by remember(maxX) { mutableFloatStateOf(if (prefs.side() == "left") 0f else maxX) }
        // -1 means never placed: start at 60% of the height.
        var y by remember(maxY) { mutableFloatStateOf(prefs.topRatio().let { if (it < 0f) 0.6f else it } * maxY) }
        Box(
            Modifier
                .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                .size(bubble)
                .clip(CircleShape)
                .background(CcColors.primary)
                .pointerInput(maxX, maxY) {
                    detectDragGestures(
                        onDragEnd = {
                            val side = if (x < maxX / 2) "left" else "right"
                            x = if (side == "left") 0f else maxX
                            prefs.save(side, if (maxY > 0f) y / maxY else 0f)
                        },
                    ) { change, drag ->
                        change.consume()
                        x = (x + drag.x).coerceIn(0f, maxX)
                        y = (y + drag.y).coerceIn(0f, maxY)
                    }
                }
                .clickable(onClick = onOpen),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.SupportAgent, contentDescription = "客服", tint = CcColors.card)
        }
    }
}
