package com.belsania.android.projects

/** Batch operations applied to the selected panel rows. */
enum class PanelBatchAction(val title: String) {
    /**
     * title is the user-facing label; declaration order is the values() order.
     */
    INCLUDE("参与计算"),
    EXCLUDE("排除计算"),
    SWAP("长宽互换"),
    DUPLICATE("复制"),
    DELETE("删除")
}
