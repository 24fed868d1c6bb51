package com.belsania.android.settings

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belsania.android.BuildConfig
import com.belsania.android.ui.components.SettingRow
import com.belsania.android.updates.UpdateNoticeDialog
import com.belsania.android.updates.UpdateViewModel

const val PRIVACY_URL = "https://www.app-site.example/legal.html#privacy-policy"
const val TERMS_URL = "https://www.app-site.example/legal.html#terms-of-service"

/**
 * "关于" page reached from Settings. Lists the privacy policy and terms of service as tappable rows that open in
 * the browser, plus the app version, the update check, the filing record and the support e-mail. The update
 * state comes from [UpdateViewModel]. Back calls the caller-supplied [dismiss].
 */
@Composable
fun PrivacyTermsScreen(model: UpdateViewModel = viewModel(), dismiss: () -> Unit) {
    val updateState by model.state.collectAsStateWithLifecycle()
    // Opening this page clears any pending update notice.
    LaunchedEffect(Unit) { model.dismissNotice() }
    val context = LocalContext.current
    // Shared by every link on this page; it stays null until an open fails, and holds only the
    // latest failed URL's note.
    val openFailure = remember { mutableStateOf<String?>(null) }
    // Update action of the dialog: clear the notice, then open the URL.
    val openUrl = remember(model, context) {
        { url: String ->
            model.dismissNotice()
            context.openUrl(openFailure, url)
        }
    }

    SettingsPage("\u5173\u4e8e", dismiss) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Legal documents.
            Card {
                Column {
                    SettingRow(
                        title = "\u9690\u79c1\u534f\u8bae",
                        value = "",
                        onClick = { context.openUrl(openFailure, PRIVACY_URL) },
                    )
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                    SettingRow(
                        title = "\u670d\u52a1\u6761\u6b3e",
                        value = "",
                        onClick = { context.openUrl(openFailure, TERMS_URL) },
                    )
                }
            }

            // Info + update check.
            val available = updateState.available
            val checking = updateState.checking
            // The checking text takes precedence, so while a check runs an already-known update
            // shows only that text, with its dot still on; the dot and version come from the same
            // non-null available. Example: versionName 2.1 and versionCode 21 read V2.1(21).
            val updateSubtitle = when {
                checking -> "\u6b63\u5728\u68c0\u67e5\u2026"
                available != null -> "V${available.versionName}(${available.versionCode})"
                else -> ""
            }
            Card {
                Column {
                    ListItem(
                        headlineContent = { Text("\u7248\u672c") },
                        trailingContent = { Text(BuildConfig.VERSION_NAME) },
                    )
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                    // "检查更新" shows the checking/version state as the subtitle and re-checks on tap.
                    // Enabled unless a check is in flight.
                    SettingRow(
                        title = "\u68c0\u67e5\u66f4\u65b0",
                        value = updateSubtitle,
                        enabled = !checking,
                        showBadge = available != null,
                        onClick = { model.check(manual = true) },
                    )
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                    // Record for MIIT filing; opens beian.miit.gov.cn.
                    ListItem(
                        headlineContent = { Text("ICP\u5907\u6848\u53f7") },
                        modifier = Modifier.clickable { context.openUrl(openFailure, "https://beian.miit.gov.cn/") },
                        trailingContent = { Text("ICP-000000") },
                    )
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp))
                    // Support e-mail: tap copies the address to the clipboard.
                    ListItem(
                        headlineContent = { Text("\u8054\u7cfb\u90ae\u7bb1") },
                        modifier = Modifier.clickable {
                            // Each tap replaces the whole primary clip with the address.
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("\u8054\u7cfb\u90ae\u7bb1", "support@mail.example"))
                            Toast.makeText(context, "\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show()
                        },
                        trailingContent = { Text("support@mail.example") },
                    )
                }
            }

            // Note shown when a link could not be opened.
            val failure = openFailure.value
            // Rendered at the end of the scrolling column, so with a long page it may sit below
            // the visible area.
            if (failure != null) {
                Text(
                    failure,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }

    // Update notice; its update action opens the given URL in the browser.
    UpdateNoticeDialog(state = updateState, dismiss = model::dismissNotice, open = openUrl)
}

/**
 * Only ActivityNotFoundException is caught; any other failure from startActivity propagates to the
 * caller.
 */
private fun Context.openUrl(openFailure: MutableState<String?>, url: String) {
    // Without a browser, show a note with the URL instead.
    try {
        // Uri.parse does not validate the string, so a malformed URL fails only when no activity
        // can handle the intent.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        openFailure.value = "\u672a\u627e\u5230\u6d4f\u89c8\u5668\uff0c\u8bf7\u4f7f\u7528\u6d4f\u89c8\u5668\u8bbf\u95ee $url"
    }
}
