/*
 * Shows the user a load-failure notice that includes the throwable's message.
 */
package com.belsania.android.projects

internal suspend fun ProjectViewModel.reportLoadError(error: Throwable) {
    notify("项目读取失败，请勿清除数据：${error.message}")
}
