/*
 * Shows the sync status line and the failure dialog for one library kind, based on
 * LibraryViewModel.State. The status text is chosen from owner, busy and online. The dialog
 * appears whenever state.message is non-null.
 */
package com.belsania.android.library

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 资源库列表顶部同步状态：未登录、同步中、已同步或本机缓存。
 */
@Composable
fun LibrarySyncStatus(state: LibraryViewModel.State, kind: String) {
    // The order of checks matters. No owner wins over busy, and busy wins over online, so a kind
    // being refreshed reads as syncing even if it was synced before. A kind that is neither busy
    // nor online is showing the local cache.
    val text = when {
        state.owner == null -> "登录后使用云端资源库"
        kind in state.busy -> "正在同步…"
        kind in state.online -> "已同步到云端"
        else -> "当前显示本机缓存，联网同步后可编辑"
    }
    Text(
        text,
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** 同步失败弹窗；失败由 message 非空驱动 */
@Composable
fun LibrarySyncFailure(model: LibraryViewModel, state: LibraryViewModel.State, kind: String) {
    // The message is not tied to a kind, so any failure in the state opens this dialog. Retry
    // clears the message first, then refreshes the kind passed to this call.
    state.message?.let { msg ->
        AlertDialog(
            onDismissRequest = model::dismissMessage,
            title = { Text("资源库同步失败") },
            text = { Text(msg) },
            confirmButton = {
                TextButton(onClick = { model.dismissMessage(); model.refresh(kind) }) { Text("重试") }
            },
            dismissButton = { TextButton(onClick = model::dismissMessage) { Text("关闭") } },
        )
    }
}
