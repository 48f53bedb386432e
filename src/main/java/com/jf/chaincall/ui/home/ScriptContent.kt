/*
 * Parses a script's stored JSON into an opening, question/answer objection pairs and a closing,
 * then renders them as labelled Compose sections. ScriptDetailBlock shows a title line, then
 * ScriptBody, then the sensitive words. ScriptBody gets its sections from parseScriptSections and
 * shows raw text or a placeholder when no structured section is present.
 */
package com.jf.chaincall.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jf.chaincall.data.net.ScriptPreview
import com.jf.chaincall.ui.components.RichScriptText
import com.jf.chaincall.ui.components.SensitiveWordsBlock
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.util.ScriptRichText

import org.json.JSONObject

fun parseScriptSections(script: ScriptPreview?): ScriptSections =
  parseScriptSections(script?.contentJson, script?.previewText)

fun parseScriptSections(contentJson: String?, previewText: String?): ScriptSections {
  val json = contentJson?.trim().orEmpty()
  // Missing or whitespace-only JSON skips parsing, and the preview text becomes the raw fallback.
  if (json.isEmpty()) return ScriptSections(rawFallback = previewText)
  return try {
    val root = JSONObject(json)
    // optString yields an empty string for a missing key, and takeIf turns any value without
    // visible body into null, so the renderer only needs null checks.
    val opening = root.optString("opening").takeIf { ScriptRichText.hasVisibleBody(it) }
    val closing = root.optString("closing").takeIf { ScriptRichText.hasVisibleBody(it) }
    val objections = buildList {
      val arr = root.optJSONArray("objections")
      if (arr != null) {
        for (i in 0 until arr.length()) {
          // Array entries that are not objects are skipped rather than failing the whole parse.
          val item = arr.optJSONObject(i) ?: continue
          val q = item.optString("q").trim()
          val a = item.optString("a").trim()
          // A pair is kept when either side has visible body, so q "" with a "Sure" is kept and
          // later renders as an empty question followed by its answer.
          if (ScriptRichText.hasVisibleBody(q) || ScriptRichText.hasVisibleBody(a)) {
            add(q to a)
          }
        }
      }
    }
    ScriptSections(
      opening = opening,
      objections = objections,
      closing = closing,
      rawFallback = null,
    )
  } catch (_: Exception) {
    // Malformed JSON keeps the raw JSON string itself as the fallback text.
    ScriptSections(rawFallback = json.ifBlank { previewText })
  }
}

/** 完整话术块（标题版本 → 结构化正文 → 敏感词）。 */
@Composable
fun ScriptDetailBlock(
  preview: ScriptPreview?,
  modifier: Modifier = Modifier,
) {
  Column(modifier = modifier.fillMaxWidth()) {
    // For example, title "Intro" and version "v2" give "Intro · v2". A blank version is dropped,
    // and a null preview shows the default label.
    Text(
      "${preview?.title ?: "话术"}${preview?.versionLabel?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}",
      style = MaterialTheme.typography.titleMedium,
      fontWeight = FontWeight.Bold,
      color = CcColors.text,
    )
    Spacer(Modifier.height(8.dp))
    ScriptBody(contentJson = preview?.contentJson, previewText = preview?.previewText)
    Spacer(Modifier.height(10.dp))
    SensitiveWordsBlock(sensitiveWords = preview?.sensitiveWords)
  }
}

@Composable
fun ScriptBody(
  contentJson: String?,
  previewText: String?,
) {
  val sections =
    remember(contentJson, previewText) {
      parseScriptSections(contentJson = contentJson, previewText = previewText)
    }

  val hasStructured =
    !sections.opening.isNullOrBlank() ||
      sections.objections.isNotEmpty() ||
      !sections.closing.isNullOrBlank()

  // The placeholder appears only when no section and no fallback text exist.
  if (!hasStructured && sections.rawFallback.isNullOrBlank()) {
    Text(
      "暂无话术内容",
      style = MaterialTheme.typography.bodyMedium,
      color = CcColors.textMuted,
    )
    return
  }

  Column(Modifier.fillMaxWidth()) {
    sections.opening?.let {
      SectionLabel("开场")
      RichScriptText(it)
      Spacer(Modifier.height(10.dp))
    }

    if (sections.objections.isNotEmpty()) {
      SectionLabel("异议应对")
      // Numbering starts at 1, and an answer line is drawn only when it has visible body.
      sections.objections.forEachIndexed { index, (q, a) ->
        RichScriptText(
          html = q.orEmpty(),
          style = MaterialTheme.typography.bodyMedium,
          fontWeight = FontWeight.SemiBold,
          prefix = "${index + 1}. Q：",
        )
        if (ScriptRichText.hasVisibleBody(a.orEmpty())) {
          RichScriptText(
            html = a.orEmpty(),
            modifier = Modifier.padding(bottom = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
            prefix = "A：",
          )
        }
      }
      Spacer(Modifier.height(8.dp))
    }

    sections.closing?.let {
      SectionLabel("收尾")
      RichScriptText(it)
    }

    // Raw text is shown only when nothing structured could be extracted.
    if (sections.rawFallback != null && !hasStructured) {
      RichScriptText(sections.rawFallback)
    }
  }
}

@Composable
private fun SectionLabel(label: String) {
  Text(
    label,
    style = MaterialTheme.typography.labelLarge,
    color = CcColors.primary,
    modifier = Modifier.padding(bottom = 4.dp),
  )
}
