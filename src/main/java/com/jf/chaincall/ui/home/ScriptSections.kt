package com.jf.chaincall.ui.home

/** 脚本的结构化段（开场白 / 异议 / 收尾）。 */
data class ScriptSections(
    val opening: String? = null,
    /** 异议处理：[(异议标题, 应答), ...] */
    val objections: List<Pair<String, String>> = emptyList(),
    val closing: String? = null,
    /** 内容 JSON 为空或无法解析时回退展示的原文 */
    val rawFallback: String? = null,
)
