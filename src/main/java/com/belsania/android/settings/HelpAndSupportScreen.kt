/*
 * Renders a scrollable help and support settings page with three actions: opening the online help
 * page in a browser, opening the feedback form, and copying the support contact address to the
 * clipboard. Three remembered values drive the UI: a flag that shows the feedback screen, an error
 * message set when no app can open the help link, and a flag that relabels the copy button after
 * copying. The feedback screen is composed after the settings page, outside its content column,
 * and only while its flag is true.
 */
package com.belsania.android.settings

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The dismiss callback is handed straight to SettingsPage, so closing is handled there, not on
 * this page.
 */
@Composable fun HelpAndSupport(dismiss: () -> Unit) {
    val context = LocalContext.current
    var showFeedback by remember { mutableStateOf(false) }
    // Null means no launch failure. Nothing here clears it, so the error stays visible until this
    // composable leaves composition.
    var webFailure by remember { mutableStateOf<String?>(null) }
    // Never reset here, so the button keeps its copied label for as long as this screen stays
    // composed.
    var copied by remember { mutableStateOf(false) }
    SettingsPage("帮助与支持", dismiss) {
        // The padding passed in by SettingsPage is applied before the scroll modifier, and the
        // 16dp padding after it.
        Column(Modifier.padding(it).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            Card { ListItem(headlineContent = { Text("在线帮助") }, supportingContent = { Text("访问 www.cutter-guide.example/app/") }, trailingContent = { Text("↗") }, modifier = Modifier.clickable {
                // ActivityNotFoundException means no installed app handles ACTION_VIEW for the
                // link. The message repeats the address so the user can enter it by hand.
                try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.cutter-guide.example/app/"))) } catch (_: ActivityNotFoundException) { webFailure = "未找到浏览器，请访问 www.cutter-guide.example/app/" }
            }) }
            // Drawn directly under the help card, and only after a failed launch.
            webFailure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Text("使用说明", style = MaterialTheme.typography.titleMedium)
            Text("1. 新建项目，输入部件和板材的长、宽、数量。\n2. 根据需要设置锯缝、材料、纹理和封边。\n3. 点击计算，完成后自动显示结果。\n4. 点击排样图查看大图，使用结果页分享按钮导出 PDF。")
            Text("数据与计算", style = MaterialTheme.typography.titleMedium)
            Text("项目、默认项目选项及材料库、板材库、封边库同步成功后保存在云端，重新登录同一账号可继续使用。资源库打开时会同步，也可手动刷新；新增、修改和删除需要联网，离线可查看已同步的缓存。未同步草稿可能只在本机，卸载前请确认同步状态。项目同步和计算需要联网。更改单位不会自动换算已有数字。")
            Text("问题反馈 / 功能建议", style = MaterialTheme.typography.titleMedium)
            Text("描述问题并预览诊断信息，由你确认后手动发送。")
            TextButton(onClick = { showFeedback = true }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) { Text("打开反馈表单") }
            Text("联系我们：support@cutter-mail.example")
            // Puts the address on the primary clip as plain text and sets copied, which changes
            // the button text below.
            TextButton(onClick = {
                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                manager.setPrimaryClip(ClipData.newPlainText("联系邮箱", "support@cutter-mail.example"))
                copied = true
            }, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = 8.dp)) { Text(if (copied) "邮箱已复制" else "复制联系邮箱", Modifier.fillMaxWidth()) }
        }
    }
    // The close callback only clears the flag, which removes the form from composition.
    if (showFeedback) FeedbackScreen { showFeedback = false }
}
