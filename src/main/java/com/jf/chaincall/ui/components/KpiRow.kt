package com.jf.chaincall.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.jf.chaincall.ui.theme.CcColors

/** 指标格：数值 + 名称。 */
data class KpiItem(val label: String, val value: String)

/** 一行等宽指标格。 */
@Composable
fun KpiRow(items: List<KpiItem>, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth()) {
        items.forEach { item ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(item.value, color = CcColors.text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(item.label, color = CcColors.textMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
