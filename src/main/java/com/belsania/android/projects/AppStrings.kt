package com.belsania.android.projects

/** Texts of the tables' header actions and dialogs. */
object AppStrings {
    const val StockLibrary = "板材库"
    const val RowActions = "行操作"
    const val BatchEdit = "批量编辑"
    const val AddRow = "添加行"
    const val Close = "关闭"
    const val DefaultsUnavailable = "默认项目选项不可用"
    const val ProjectDefaultsCorrupt = "默认项目选项读取失败，请在设置中重新同步后再添加行。"
    const val DeleteRow = "删除此行"
}
