/*
 * Gates the app on a privacy consent stored as a version number in its own preferences file.
 * PrivacyConsent reads and writes that number. PrivacyConsentDialog shows the notice with accept
 * and decline buttons and links opened in an external app. PrivacyConsentScreen ties those buttons
 * to recording consent or finishing the activity. Consent counts only when the stored number
 * equals the current version.
 */
package com.belsania.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

object PrivacyConsent {
    /**
     * Consent holds only when the stored value equals this; a missing entry reads as 0, so a fresh
     * install never counts, and raising it asks everyone again.
     */
    private const val VERSION = 1

    fun accepted(context: Context) =
        context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)
            .getInt("version", 0) == VERSION

    /**
     * commit writes synchronously and returns whether it succeeded, so the caller moves on only
     * once consent is actually stored.
     */
    fun accept(context: Context) =
        context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)
            .edit().putInt("version", VERSION).commit()
}

@Composable
fun PrivacyConsentDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    val context = LocalContext.current
    // onDismissRequest does nothing, and back press and outside taps are disabled below, so only
    // the two buttons close the dialog.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = onAccept) { Text("同意并继续") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("不同意") } },
        title = { Text("个人信息保护指引", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("请阅读隐私政策和服务条款，了解我们如何处理您的信息。")
                Text("您主动使用支付宝登录、支付时，我们会调用APP支付客户端SDK（开发者：支付宝(杭州)信息技术有限公司），用于身份授权、交易支付及安全风控。SDK可能处理Android ID、传感器、设备及网络信息，具体以SDK隐私政策说明为准。")
                Text("项目和资源库会保存至云端，用于联网计算和同账号设备间同步。登录成功后会上传应用版本、设备型号和系统版本，用于兼容问题排查。")
                Text("在您同意前，我们不会调用支付宝登录或支付。不同意将退出本次启动。")
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each label opens its URL with ACTION_VIEW in whatever app handles it.
                    listOf(
                        "隐私政策" to "https://www.legal-docs.example/legal.html#privacy-policy",
                        "服务条款" to "https://www.legal-docs.example/legal.html#terms-of-service",
                        "支付宝SDK隐私政策" to "https://opendocs.alipay.com/open/54/01g6qm",
                    ).forEach { (label, url) ->
                        TextButton(
                            onClick = {
                                try {
                                    // With no app to view the link, startActivity throws; catching
                                    // it shows a short toast instead of crashing.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                } catch (_: ActivityNotFoundException) {
                                    Toast.makeText(context, "未找到可打开链接的浏览器", Toast.LENGTH_SHORT).show()
                                }
                            },
                            contentPadding = PaddingValues(0.dp, 8.dp),
                        ) { Text(label) }
                    }
                }
            }
        },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}

/** The consent on first run: accepting records it and goes on; declining leaves the app. */
@Composable
fun PrivacyConsentScreen(activity: Activity, onAccepted: () -> Unit) {
    // A failed write leaves the dialog showing so the user can tap again; declining finishes this
    // activity.
    PrivacyConsentDialog(
        onAccept = { if (PrivacyConsent.accept(activity)) onAccepted() },
        onDecline = { activity.finish() },
    )
}
