/*
 * Shows an alert for the current update notice, or nothing when the state holds none. When a
 * release is available, the confirm button passes its download URL to open and a second button
 * dismisses. For the latest and failed notices, a single button dismisses.
 */
package com.belsania.android.updates

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.belsania.android.BuildConfig

@Composable
fun UpdateNoticeDialog(
    state: UpdateState,
    dismiss: () -> Unit,
    open: (String) -> Unit
) {
    // Returning here composes no dialog at all.
    val notice = state.notice ?: return
    // This is non-null only for an AVAILABLE notice that has a release, and every button and the
    // body depend on it, so an AVAILABLE notice without a release gets one dismiss button and an
    // empty body.
    val release = state.available?.takeIf { notice == UpdateNotice.AVAILABLE }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                if (release != null) open(release.downloadUrl) else dismiss()
            }) {
                Text(if (release != null) "前往更新" else "知道了")
            }
        },
        dismissButton = {
            if (release != null) TextButton(onClick = dismiss) { Text("稍后") }
        },
        title = {
            Text(
                when (notice) {
                    UpdateNotice.AVAILABLE -> "发现新版本"
                    UpdateNotice.LATEST -> "已是最新版本"
                    UpdateNotice.FAILED -> "检查更新失败"
                }
            )
        },
        text = {
            Text(
                when (notice) {
                    // The body gives the version name and code, then the release notes, or a
                    // generic line when the notes are blank.
                    UpdateNotice.AVAILABLE ->
                        release?.let {
                            "V${it.versionName}(${it.versionCode})\n\n${it.releaseNotes.ifBlank { "有新版本可供下载。" }}"
                        }.orEmpty()
                    // The installed version, which the view model gives the checker.
                    UpdateNotice.LATEST ->
                        "当前版本 V${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})。"
                    UpdateNotice.FAILED ->
                        "暂时无法检查更新，请检查网络后重试。"
                }
            )
        }
    )
}
