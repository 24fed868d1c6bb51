/*
 * Assembles the results top bar from the back button and the export actions, passing the caller's
 * states and solution through unchanged so the caller sees which export was requested.
 */
package com.belsania.android.results

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belsania.android.data.model.Solution
import com.belsania.android.ui.components.AppTopBar

/** Top app bar composable of the results screen. */
@Composable
internal fun ResultsScreenTopBar(
    onBack: () -> Unit,
    exportingState: MutableState<Boolean>,
    exportMenuState: MutableState<Boolean>,
    pdfConfigState: MutableState<Boolean>,
    solution: Solution,
    dxfConfigState: MutableState<Boolean>,
) {
    // The empty title lambda leaves the bar with no title text.
    AppTopBar(
        title = {},
        navigationIcon = { ResultsScreenNavIcon(onBack) },
        actions = {
            ResultsScreenActions(exportingState, exportMenuState, pdfConfigState, solution, dxfConfigState)
        },
    )
}
