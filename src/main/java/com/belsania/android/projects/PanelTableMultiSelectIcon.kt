/*
 * Shows the checklist drawable for entering multi-select, with a content description that includes
 * the title.
 */
package com.belsania.android.projects

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import com.belsania.android.R

/** 表头「进入多选批处理栏」图标 */
@Composable
internal fun PanelTableMultiSelectIcon(title: String) {
    // The icon is loaded from a drawable resource instead of the built-in Icons set.
    Icon(painterResource(R.drawable.ic_checklist), "多选$title")
}
