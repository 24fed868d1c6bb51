/*
 * Exception carrying a fixed Chinese message: library changed on another device, edits kept.
 */
package com.belsania.android.data.cloud

class LibraryConflict : Exception("资源库已在其他设备修改，列表已刷新；请核对后重试，当前编辑内容未丢失")
