/*
 * Maps backend status values (integer call results and withdrawal or claim strings) to StatusTone
 * and display labels, and StatusTag draws a tone as a pill. Callers pick a tone with a mapping
 * function and pass it with the text to StatusTag, which turns the tone into a foreground and
 * background color pair.
 */
package com.jf.chaincall.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jf.chaincall.ui.theme.CcColors

/** UI kit: 状态标签 & 业务语义色映射 */
@Composable
fun StatusTag(
    text: String,
    tone: StatusTone = StatusTone.Neutral,
    modifier: Modifier = Modifier
) {
    // Success, Warning and Danger use their own color at 12–14% alpha as the fill, so text and
    // background share a hue; Info and Neutral use separate theme colors.
    val (fg, bg) = when (tone) {
        StatusTone.Success -> CcColors.success to CcColors.success.copy(alpha = 0.12f)
        StatusTone.Warning -> CcColors.warning to CcColors.warning.copy(alpha = 0.14f)
        StatusTone.Danger -> CcColors.danger to CcColors.danger.copy(alpha = 0.12f)
        StatusTone.Info -> CcColors.secondary to CcColors.primarySoft
        StatusTone.Neutral -> CcColors.textMuted to CcColors.pageBg
    }
    // A 999.dp corner radius is larger than half of any tag height, so the background is drawn as
    // a fully rounded pill.
    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = fg,
            fontWeight = FontWeight.Medium
        )
    }
}

/** 通话状态 -> 色调 */
fun callResultTone(result: Int?): StatusTone = when (result) {
    // Only 4, 2 and 3 get a tone; null and every other code fall to Neutral.
    4 -> StatusTone.Success
    2 -> StatusTone.Warning
    3 -> StatusTone.Info
    else -> StatusTone.Neutral
}

/**
 * 佣金/提现 状态 -> 色调（不区分大小写）。
 */
fun withdrawStatusTone(status: String?): StatusTone = when (status?.uppercase()) {
    "SUCCESS", "PAID" -> StatusTone.Success
    "PAYING", "APPROVED" -> StatusTone.Info
    "PENDING", "AUDITING" -> StatusTone.Warning
    "REJECTED", "PAY_FAILED", "FAILED" -> StatusTone.Danger
    else -> StatusTone.Neutral
}

/**
 * Matching uppercases the input, but the fallback returns the original string, so unlisted values
 * such as "SUCCESS" or "failed" show exactly as received.
 */
fun withdrawStatusLabel(status: String?): String = when (status?.uppercase()) {
    "PAYING", "APPROVED" -> "打款中"
    "PAID" -> "已到账"
    "PENDING" -> "审核中"
    "REJECTED" -> "已驳回"
    "PAY_FAILED" -> "打款失败"
    // 未知状态原样显示，空则显示破折号
    else -> status ?: "—"
}

/**
 * 申报单状态 → StatusTone
 */
fun claimStatusTone(status: String?): StatusTone = when (status) {
    "APPROVED" -> StatusTone.Success
    "PENDING" -> StatusTone.Warning
    "REJECTED" -> StatusTone.Danger
    "PAID" -> StatusTone.Success
    else -> StatusTone.Neutral
}
