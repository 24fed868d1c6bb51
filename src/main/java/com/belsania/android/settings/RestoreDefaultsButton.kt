/*
 * Renders a button, enabled whenever editing is allowed, that passes a newly constructed
 * ProjectDefaults to update in place of the saved values.
 */
package com.belsania.android.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belsania.android.library.LibraryViewModel

import kotlinx.coroutines.CoroutineScope

/** Button that replaces the saved defaults with a fresh [ProjectDefaults]. */
internal class RestoreDefaultsButton(
    private val revision: Long,
    private val editable: Boolean,
    private val scope: CoroutineScope,
    private val model: LibraryViewModel,
    private val owner: String,
    private val editBase: MutableState<Pair<ProjectDefaults, Long>?>,
    private val resetting: MutableState<Boolean>,
    private val pending: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
            TextButton(onClick = remember(revision, editable, scope, model, owner, editBase, resetting) { {
                    // The Long passed is the one paired with editBase when editBase is set, and
                    // otherwise the current revision; with editBase null and revision 7, it is 7.
                    // The callback given to update sets resetting back to false.
                    update(revision, editable, scope, pending, model, owner, editBase, ProjectDefaults(), editBase.value?.second ?: revision) { resetting.value = false }
                } }, enabled = editable) { Text("恢复官方默认") }
    }
}
