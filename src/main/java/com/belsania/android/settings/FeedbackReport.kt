/*
 * Builds a plain-text feedback message from a fixed heading, the trimmed description and, only on
 * request, a diagnostics block.
 */
package com.belsania.android.settings

const val SUPPORT_EMAIL = "support@feedback.example"

fun feedbackReport(
    description: String,
    diagnostics: FeedbackDiagnostics,
    includeDiagnostics: Boolean,
): String = buildString {
    appendLine("下料宝 · 问题反馈")
    appendLine()
    appendLine("问题描述与操作步骤：")
    append(description.trim())
    // The description is appended without a line break, so these two calls leave one blank line
    // before the diagnostics block, whose last line has no trailing newline.
    if (includeDiagnostics) {
        appendLine()
        appendLine()
        appendLine("诊断信息：")
        appendLine("应用版本：${diagnostics.version} (${diagnostics.versionCode})")
        appendLine("手机型号：${diagnostics.manufacturer} ${diagnostics.model}")
        append("系统版本：Android ${diagnostics.androidVersion} / API ${diagnostics.sdk}")
    }
}
