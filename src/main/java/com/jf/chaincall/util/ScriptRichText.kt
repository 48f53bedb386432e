/*
 * Turns a small HTML subset into a flat list of styled text runs. parse walks the tag matches in
 * order and decodes entities in the text between them. It keeps a stack of open b, strong and span
 * styles, and each appended piece takes the combined style of the whole stack. Adjacent pieces
 * with equal style merge into one run. plainText and hasVisibleBody are built on parse's output.
 */
package com.jf.chaincall.util

import java.util.Locale

/** 最小富文本模型；解析只识别受控标签，其它标签被忽略，只保留文字。 */
object ScriptRichText {
    /**
     * One stretch of text with its resolved style. color is only ever one of COLORS, and highlight
     * is set only when a span's background equals HIGHLIGHT.
     */
    data class Run(
        val text: String,
        val bold: Boolean = false,
        val color: String? = null,
        val highlight: Boolean = false
    )

    private data class Style(
        val bold: Boolean = false,
        val color: String? = null,
        val highlight: Boolean = false
    )

    const val HIGHLIGHT = "#FFF59D"
    val COLORS = setOf("#E53935", "#FB8C00", "#43A047", "#1E88E5")

    /**
     * Group 1 is the closing slash, group 2 the tag name, group 3 the attributes. Names must start
     * with a letter, so text like "a < b" is not taken for a tag.
     */
    private val TAG = Regex("<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:\\s[^<>]*)?)/?>")
    private val STYLE_ATTR = Regex("style\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", RegexOption.IGNORE_CASE)
    private val BLOCK_TAGS = setOf("p", "div", "li", "h1", "h2", "h3", "h4", "h5", "h6")

    fun parse(html: String?): List<Run> {
        if (html.isNullOrEmpty()) return emptyList()
        val runs = mutableListOf<Run>()
        // Only b, strong and span are pushed; other opening tags contribute no style and leave
        // nothing to pop.
        val stack = mutableListOf<Pair<String, Style>>()
        var cursor = 0
        fun append(text: String) {
            if (text.isEmpty()) return
            // Bold and highlight are true if any open entry sets them, and the innermost entry
            // with a color wins. For example, red span > b > text gives bold red.
            val style = stack.fold(Style()) { current, (_, next) ->
                current.copy(
                    bold = current.bold || next.bold,
                    color = next.color ?: current.color,
                    highlight = current.highlight || next.highlight
                )
            }
            val last = runs.lastOrNull()
            // Merging equal-styled neighbours keeps the list minimal, so "a<b></b>b" yields a
            // single run "ab".
            if (last != null && last.bold == style.bold && last.color == style.color && last.highlight == style.highlight) {
                runs[runs.lastIndex] = last.copy(text = last.text + text)
            } else runs.add(Run(text, style.bold, style.color, style.highlight))
        }

        TAG.findAll(html).forEach { match ->
            append(decode(html.substring(cursor, match.range.first)))
            cursor = match.range.last + 1
            val closing = match.groupValues[1] == "/"
            val tag = match.groupValues[2].lowercase(Locale.ROOT)
            when {
                tag == "br" -> append("\n")
                // Closing block tags end a line; their opening tags emit nothing and are never
                // pushed, so nothing needs popping here.
                closing && tag in BLOCK_TAGS -> append("\n")
                closing -> {
                    // The innermost open tag with this name is removed even when tags are
                    // misnested. A closing tag with no matching open tag is ignored.
                    val index = stack.indexOfLast { it.first == tag }
                    if (index >= 0) stack.removeAt(index)
                }
                tag == "b" || tag == "strong" -> stack += tag to Style(bold = true)
                // A span is pushed even when it yields an empty Style, so its closing tag pops it
                // rather than an outer styled span.
                tag == "span" -> stack += tag to spanStyle(match.groupValues[3])
            }
        }
        append(decode(html.substring(cursor)))

        // 丢弃末尾的空白片段，并去掉最后一个片段的尾部空白。
        val last = runs.indexOfLast { it.text.isNotBlank() }.takeIf { it >= 0 } ?: return emptyList()
        // The sublist is copied so the trim below does not write into runs.
        val trimmed = runs.subList(0, last + 1).toMutableList()
        trimmed[last] = trimmed[last].copy(text = trimmed[last].text.trimEnd())
        return trimmed
    }

    /** 纯文本；媒体和表格标签不产生文字。 */
    fun plainText(html: String?) = parse(html).joinToString("") { it.text }

    /** 有可见文字，或含图片、视频、音频、表格标签，即视为有正文。 */
    fun hasVisibleBody(html: String?) = !html.isNullOrBlank() &&
        (plainText(html).isNotBlank() || Regex("<(img|video|audio|table)\\b", RegexOption.IGNORE_CASE).containsMatchIn(html))

    private fun spanStyle(attrs: String): Style {
        val match = STYLE_ATTR.find(attrs) ?: return Style()
        // Double-quoted values come from group 2 and single-quoted ones from group 3.
        val declarations = (match.groupValues[2].ifEmpty { match.groupValues[3] }).split(';')
        var color: String? = null
        var highlight = false
        declarations.forEach { declaration ->
            val index = declaration.indexOf(':')
            // Declarations with no colon, or with an empty name before it, are skipped.
            if (index <= 0) return@forEach
            val name = declaration.substring(0, index).trim().lowercase(Locale.ROOT)
            val value = declaration.substring(index + 1)
                .replace("!important", "").trim().uppercase(Locale.ROOT)
            when (name) {
                "color" -> if (value in COLORS) color = value
                "background-color", "background" -> if (value == HIGHLIGHT) highlight = true
            }
        }
        // A span never sets bold; only b and strong do.
        return Style(color = color, highlight = highlight)
    }

    private fun decode(text: String): String {
        if ('&' !in text) return text
        return Regex("&(#[xX][0-9a-fA-F]+|#\\d+|[a-zA-Z]+);").replace(text) { match ->
            val entity = match.groupValues[1]
            when {
                entity.startsWith("#x") || entity.startsWith("#X") ->
                    entity.substring(2).toIntOrNull(16)?.let(::codePoint) ?: match.value
                entity.startsWith("#") -> entity.substring(1).toIntOrNull()?.let(::codePoint) ?: match.value
                else -> when (entity) {
                    "amp" -> "&"
                    "lt" -> "<"
                    "gt" -> ">"
                    "quot" -> "\""
                    "apos" -> "'"
                    "nbsp" -> " "
                    else -> match.value
                }
            }
        }
    }

    /**
     * Code points outside the valid Unicode range return null, so the caller keeps the literal
     * entity; "&#x110000;" stays unchanged, for example.
     */
    private fun codePoint(cp: Int?): String? =
        cp?.takeIf(Character::isValidCodePoint)?.let(Character::toChars)?.let(::String)
}
