/*
 * Shows script text as HTML in a WebView-backed view that is sized to its content, and shows a
 * tinted warning panel listing sensitive words. RichScriptText turns its inputs into one HTML
 * document through scriptHtmlDocument, which maps the Compose text style and color to CSS and
 * escapes plain text and the prefix. It then hands that document to ScriptHtmlView. The view
 * reports its content height back through a callback, and that height sets the composable's own
 * height.
 */
package com.jf.chaincall.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.viewinterop.AndroidView
import com.jf.chaincall.data.net.SensitiveWordBrief
import com.jf.chaincall.ui.theme.CcColors
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

/**
 * 富文本话术渲染组件：把 [html]（可带可选 [prefix]）包装成完整 HTML 文档，交给 [ScriptHtmlView] 渲染。
 * 不含标签的纯文本会先转义，并把换行转换为 `<br>`。
 */
@Composable
public fun RichScriptText(
    html: String?,
    modifier: Modifier = Modifier,
    prefix: String = "",
    style: TextStyle = MaterialTheme.typography.bodyLarge,
    color: Color = CcColors.text,
    fontWeight: FontWeight? = null,
) {
    // A zero or negative font scale falls back to 1, so the CSS font size never collapses to zero
    // or goes negative.
    val fontScale = LocalDensity.current.fontScale.let { if (it > 0f) it else 1f }
    // The document string is rebuilt only when one of these keys changes, and update passes the
    // current string to show on each recomposition.
    val document = remember(html, prefix, style, color, fontWeight, fontScale) {
        scriptHtmlDocument(html, prefix, style, color, fontWeight, fontScale)
    }
    // 由 WebView 回报内容高度（px），据此设置组件高度。
    var heightPx by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Until the first height report arrives, heightPx is 0, and coerceAtLeast keeps the view at
    // least 1 dp tall.
    AndroidView(
        modifier = modifier
            .fillMaxWidth()
            .height(with(density) { heightPx.toDp() }.coerceAtLeast(1.dp)),
        factory = { context ->
            ScriptHtmlView(context) { measuredHeight ->
                if (measuredHeight > 0 && abs(measuredHeight - heightPx) > 2) {
                    // Zero reports and changes of 2 px or less are ignored: from 300, a report of
                    // 302 keeps 300 and a report of 303 is applied.
                    heightPx = measuredHeight
                }
            }
        },
        update = { it.show(document) },
        onRelease = { it.release() },
    )
}

private fun scriptHtmlDocument(
    html: String?,
    prefix: String,
    style: TextStyle,
    color: Color,
    fontWeight: FontWeight?,
    fontScale: Float,
): String {
    // An unspecified font size defaults to 16 sp, and the CSS pixel size is the sp value times the
    // font scale, so 16 sp at scale 1.3 gives 20.8px.
    val fontSizeSp = if (!style.fontSize.isUnspecified) style.fontSize.value else 16f
    val fontSizePx = fontScale * fontSizeSp
    // Line height becomes a unitless CSS multiplier: 24 sp over 16 sp gives 1.5. An unspecified
    // line height or a zero font size falls back to 1.45.
    val lineHeightMultiplier = if (!style.lineHeight.isUnspecified && fontSizeSp > 0f) {
        style.lineHeight.value / fontSizeSp
    } else {
        1.45f
    }
    // The numeric weight goes straight into CSS font-weight, and a null weight becomes Normal,
    // which is 400.
    val weight = (fontWeight ?: FontWeight.Normal).weight
    var content = html ?: ""
    // Content containing any '<' is inserted as raw HTML. Otherwise it is escaped and its newlines
    // become breaks, so "a & b\nc" becomes "a &amp; b<br>c".
    if (!content.contains('<')) {
        content = escapeHtml(content).replace("\n", "<br>")
    }
    val body = StringBuilder()
    // The prefix is always escaped as plain text and placed directly before the content, with no
    // separator.
    if (prefix.isNotEmpty()) {
        body.append(escapeHtml(prefix))
    }
    val bodyHtml = body.append(content).toString()
    return """
        <!DOCTYPE html>
        <html>
        <head>
        <meta charset="utf-8"/>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <style>
          html, body { margin: 0; padding: 0; background: transparent; }
          body {
            color: ${color.toCss()};
            font-size: ${fontSizePx}px;
            line-height: $lineHeightMultiplier;
            font-weight: $weight;
            font-family: sans-serif;
            word-break: break-word;
          }
          img, video { max-width: 100%; height: auto; }
          table { max-width: 100%; border-collapse: collapse; }
          td, th { border: 1px solid #E5E9EF; padding: 4px; }
          p { margin: 0 0 0.6em 0; }
          b, strong { font-weight: 700; }
        </style>
        </head>
        <body>$bodyHtml</body>
        </html>
    """.trimIndent()
}

/**
 * '&' must be replaced first, otherwise the '&' in "&lt;" and "&gt;" would be escaped again.
 */
private fun escapeHtml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * Opaque colors become #RRGGBB. Translucent ones become rgba with alpha scaled to 0..1, so alpha
 * 0x80 gives 128/255, about 0.502.
 */
private fun Color.toCss(): String {
    val argb = toArgb()
    val alpha = argb ushr 24 and 0xff
    val red = argb ushr 16 and 0xff
    val green = argb ushr 8 and 0xff
    val blue = argb and 0xff
    return if (alpha >= 0xff) {
        "#%02X%02X%02X".format(red, green, blue)
    } else {
        "rgba($red,$green,$blue,${alpha / 255f})"
    }
}

/**
 * 敏感词提示块。
 */
@Composable
public fun SensitiveWordsBlock(
    sensitiveWords: List<SensitiveWordBrief>?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(CcColors.warning.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "敏感词",
            color = CcColors.warning,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        // A null list gives nothing, entries whose word is null or blank are dropped, and the
        // muted placeholder appears only when no entries remain.
        val list = sensitiveWords.orEmpty().filter { !it.word.isNullOrBlank() }
        if (list.isEmpty()) {
            Text("暂无", color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
        }
        list.forEach { w ->
            val line = buildAnnotatedString {
                // Each line shows the word in semibold, followed by a full-width colon and the
                // hint only when the hint has non-blank text.
                withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                    append(w.word.orEmpty())
                }
                val hint = w.hint
                if (!hint.isNullOrBlank()) {
                    append("：$hint")
                }
            }
            Text(
                line,
                color = CcColors.text,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 2.dp),
            )
        }
    }
}
