/*
 * Shows the account-closure warning page and gates the closure request behind three steps: ticking
 * the agreement box, typing the exact confirmation word, and accepting a final dialog. All
 * view-model data comes from `account.state`. Its `busy` flag disables the inputs and the back
 * action, and its `message` is shown as an error line. The dialog's confirm button passes the host
 * Activity to `closeAccount`. Once the state reports no `userId`, the screen dismisses itself.
 */
package com.belsania.android.account

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belsania.android.settings.SettingsPage

/**
 * Follows the `baseContext` chain from wrapper to wrapper and returns the first Activity it meets.
 * It returns null once it reaches a context that is not a `ContextWrapper`. For example, a themed
 * wrapper around an Activity resolves after one step.
 */
private fun hostActivity(context: Context): Activity? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
fun AccountClosureScreen(account: AccountViewModel, dismiss: () -> Unit) {
    val context = LocalContext.current
    val state by account.state.collectAsStateWithLifecycle()
    // The typed text and the checkbox use `rememberSaveable`, so they survive recreation.
    // `finalCheck` uses plain `remember`, so an open dialog is dropped after recreation.
    var confirmation by rememberSaveable { mutableStateOf("") }
    var waive by rememberSaveable { mutableStateOf(false) }
    var finalCheck by remember { mutableStateOf(false) }
    // Keyed on `userId`, this effect runs on first composition and on every change. Opening the
    // screen with no user, or losing the user later, calls `dismiss`.
    LaunchedEffect(state.userId) { if (state.userId == null) dismiss() }
    // Back is ignored while `busy`, so the page stays up until the running request reports back.
    SettingsPage("注销账号", dismiss = { if (!state.busy) dismiss() }, backDescription = "返回个人账号") { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text("注销后无法恢复", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.error)
            val effects = """
                • 云端项目和资源库（包括已删除的项目）将永久删除。请先导出需要保留的结果。
                • 当前设备的账号缓存会清除，所有设备的登录失效；其他设备离线文件和已导出的副本无法远程擦除。
                • 剩余会员和免费次数将失效，不自动退款。重新注册不恢复项目、会员，也不重复赠送试用。
                • 订单及必要安全审计记录按需要限制保存。
                • 未结订单、处理中的退款及正在计算的任务需先处理完成。
            """.trimIndent()
            Text(effects)
            Card {
                ListItem(
                    headlineContent = { Text("我已了解并同意") },
                    supportingContent = { Text("无法撤销，也不会形成产品承诺") },
                    trailingContent = { Checkbox(checked = waive, onCheckedChange = { waive = it }, enabled = !state.busy) },
                )
            }
            OutlinedTextField(
                value = confirmation,
                onValueChange = { confirmation = it.take(8) },
                label = { Text("输入“注销”以继续") },
                enabled = !state.busy,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // All four conditions must hold. Clicking only opens the final dialog and does not
            // start closure itself.
            Button(
                onClick = { finalCheck = true },
                enabled = waive && confirmation == "注销" && !state.busy && state.userId != null,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text(if (state.busy) "正在确认注销…" else "验证支付宝身份并注销") }
            if (state.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A non-null `message` is rendered under the progress bar in the error colour.
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
    // The dialog is hidden before `closeAccount` is called. If `hostActivity` returns null, the
    // confirm tap only closes the dialog and nothing is requested.
    if (finalCheck) {
        AlertDialog(
            onDismissRequest = { finalCheck = false },
            title = { Text("最后确认") },
            text = { Text("点击“永久注销”后，将由服务端关闭账号并使所有设备上的登录状态失效。系统不会自动退款。") },
            confirmButton = {
                TextButton(onClick = {
                    finalCheck = false
                    hostActivity(context)?.let(account::closeAccount)
                }) { Text("永久注销") }
            },
            dismissButton = { TextButton(onClick = { finalCheck = false }) { Text("取消") } },
        )
    }
}
