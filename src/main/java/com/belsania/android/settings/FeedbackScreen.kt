/*
 * Builds a feedback form for reporting a problem and sending it by mail. The user writes a
 * description and chooses whether to include device and build details, then opens a preview of the
 * finished report. From the preview, the report is either handed to a mail app or copied to the
 * clipboard. The report text is rebuilt from the current state on every recomposition, so the
 * preview, the mail and the clipboard all show the same text.
 */
package com.belsania.android.settings

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belsania.android.BuildConfig

@Composable
fun FeedbackScreen(dismiss: () -> Unit) {
    val context = LocalContext.current
    // The description, the diagnostics toggle and the preview flag use rememberSaveable, so they
    // survive configuration changes such as rotation.
    var description by rememberSaveable { mutableStateOf("") }
    var includeDiagnostics by rememberSaveable { mutableStateOf(true) }
    var preview by rememberSaveable { mutableStateOf(false) }
    // Null means no status line is shown. The send and copy actions set it, and opening the
    // preview clears it.
    var message by remember { mutableStateOf<String?>(null) }
    // The diagnostics are captured only once per composition, because they come from build
    // constants and device values that do not change while the screen is shown.
    val diagnostics = remember {
        FeedbackDiagnostics(
            version = BuildConfig.VERSION_NAME,
            versionCode = BuildConfig.VERSION_CODE,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidVersion = Build.VERSION.RELEASE,
            sdk = Build.VERSION.SDK_INT
        )
    }
    // The report is recomputed whenever the description or the toggle changes, so the preview
    // never shows a stale version.
    val report = feedbackReport(description, diagnostics, includeDiagnostics)

    SettingsPage("问题反馈", dismiss, backDescription = "返回帮助与支持") { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            OutlinedTextField(
                value = description,
                onValueChange = { description = it.take(4_000) },
                label = { Text("问题描述") },
                placeholder = { Text("请描述遇到的问题") },
                supportingText = { Text("${description.length} / 4000") },
                minLines = 6,
                modifier = Modifier.fillMaxWidth()
            )
            Card {
                Column {
                    Text("包含设备信息")
                    // Flipping the flag changes the report on the next recomposition, and the
                    // button label shows the current choice.
                    Button(onClick = { includeDiagnostics = !includeDiagnostics }) {
                        Text(if (includeDiagnostics) "已包含" else "未包含")
                    }
                }
            }
            Text(
                "反馈会先展示完整预览，再由你通过邮件应用手动发送至 support@feedback.example。应用不会自动上传反馈。",
                style = MaterialTheme.typography.bodyMedium
            )
            // The button is disabled until the description contains something other than
            // whitespace. Clearing the message here stops an earlier send or copy status from
            // reappearing in a new preview.
            Button(onClick = { preview = true; message = null }, enabled = description.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                Text("预览")
            }
        }
    }

    // The preview page is composed only while the flag is set. Its back action clears the flag and
    // returns to the form, and the description is kept.
    if (preview) SettingsPage("预览反馈", { preview = false }, backDescription = "返回编辑反馈") { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Text("收件人：support@feedback.example", style = MaterialTheme.typography.bodyMedium)
            Card { Text(report) }
            Text("请确认内容后再发送。打开邮件应用不代表反馈已发出。", style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = {
                    // The query is built on its own and then joined to the address: added to the
                    // opaque mailto link itself, it would drop the address.
                    val uri = Uri.parse("mailto:$SUPPORT_EMAIL?" + Uri.Builder()
                        .appendQueryParameter("subject", "下料宝 · 问题反馈")
                        .appendQueryParameter("body", report)
                        .build().encodedQuery)
                    try {
                        // ACTION_SENDTO with a mailto link limits the choice to mail handlers. The
                        // subject and body go in both the link and the extras, so the text arrives
                        // whichever one the mail app reads.
                        context.startActivity(
                            Intent(Intent.ACTION_SENDTO, uri)
                                .putExtra(Intent.EXTRA_SUBJECT, "下料宝 · 问题反馈")
                                .putExtra(Intent.EXTRA_TEXT, report)
                        )
                        // Reaching this line means only that the mail app opened, not that the
                        // mail was sent.
                        message = "已打开邮件应用，请在那里确认发送。"
                    } catch (_: ActivityNotFoundException) {
                        message = "未找到邮件应用，可以复制反馈内容后手动发送。"
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("发送邮件")
            }
            OutlinedButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("下料宝反馈", report))
                    message = "反馈内容已复制。"
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("复制反馈")
            }
            // The status stays visible until the preview is opened again.
            message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
