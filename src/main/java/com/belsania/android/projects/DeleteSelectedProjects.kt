/*
 * Runs a batch delete of the chosen ids and reports the resulting state back through the setter
 * callbacks.
 */
package com.belsania.android.projects

private suspend fun deleteSelectedProjects(
    deleteSelected: suspend (List<String>) -> Boolean,
    chosenIds: List<String>,
    onBatchConfirmationChange: (List<String>?) -> Unit,
    onSelectingChange: (Boolean) -> Unit,
    onSelectedIdsChange: (List<String>) -> Unit,
    onRemovingChange: (Boolean) -> Unit
) {
    try {
        val removed = deleteSelected(chosenIds)
        // The confirmation closes whatever the result, but not if deleteSelected throws; selection
        // mode and chosen ids reset only when it returns true.
        onBatchConfirmationChange(null)
        if (removed) {
            onSelectingChange(false)
            onSelectedIdsChange(emptyList())
        }
    } finally {
        // The busy flag is cleared even when the deletion fails
        onRemovingChange(false)
    }
}
