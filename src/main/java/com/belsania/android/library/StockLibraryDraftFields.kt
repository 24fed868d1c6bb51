/*
 * Shows a scrolling column of four text fields that edit one draft panel held in shared mutable
 * state, plus a hint when the draft fails validStockTemplate. Each change handler replaces the
 * whole draft with a copy that changes one property. Anything observing the state therefore sees
 * every keystroke. The column scrolls when it is taller than the space it is given.
 */
package com.belsania.android.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belsania.android.data.model.Panel
import com.belsania.android.ui.components.Field

@Composable
internal fun StockDraftFields(draft: MutableState<Panel>) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The label keeps only its first 200 characters, so a longer pasted value is cut to that
        // prefix.
        Field(
            label = "\u6807\u7b7e",
            value = draft.value.label,
            onChange =
                remember(draft) {
                    { value: String ->
                        draft.value =
                            draft
                                .value
                                .copy(label = value.take(200))
                    }
                },
        )
        // Height is stored as the raw text, with no trimming or parsing; only validStockTemplate
        // judges whether it is a usable number.
        Field(
            label = "\u957f",
            value = draft.value.height,
            onChange =
                remember(draft) {
                    {
                            value: String ->
                        draft.value =
                            draft.value.copy(height = value)
                    }
                },
            isNumeric = true,
            enabled = true,
        )
        // Width follows the same rule as height: the raw text is stored and judged later.
        Field(
            label = "\u5bbd",
            value = draft.value.width,
            onChange =
                remember(draft) {
                    {
                            value: String ->
                        draft.value =
                            draft.value.copy(width = value)
                    }
                },
            isNumeric = true,
            enabled = true,
        )
        // Count sets isDecimal to false, unlike the two size fields, because it is meant to be a
        // whole number.
        Field(
            label = "\u6570\u91cf",
            value = draft.value.count,
            onChange =
                remember(draft) {
                    { value: String ->
                        draft.value =
                            draft.value.copy(count = value)
                    }
                },
            isNumeric = true,
            isDecimal = false,
            enabled = true,
        )
        // The check runs again on each recomposition against the current draft. The hint only
        // reports a failure, because the fields keep accepting any text.
        if (!validStockTemplate(draft.value)) {
            Text(
                text = "\u957f\u3001\u5bbd\u5fc5\u987b\u5927\u4e8e 0\uff0c\u6570\u91cf\u5fc5\u987b\u662f\u6b63\u6574\u6570\u3002",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
