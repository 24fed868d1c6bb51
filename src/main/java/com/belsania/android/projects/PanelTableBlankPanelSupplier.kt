/*
 * Supplies a new blank Panel on each call, built from a defaults provider and a title.
 */
package com.belsania.android.projects

import com.belsania.android.data.model.Panel
import com.belsania.android.settings.ProjectDefaults

/** 行数据工厂类：带入当前默认参数生成空白零件 */
internal class PanelTableBlankPanelSupplier(
    private val defaults: () -> ProjectDefaults,
    private val title: String
) : () -> Panel {
    /**
     * Passes the provider itself rather than a snapshot of the defaults.
     */
    override fun invoke(): Panel = blankPanel(defaults, title)
}
