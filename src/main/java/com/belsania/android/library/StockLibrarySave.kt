/*
 * Encodes the panel list as a JSON array and passes it to the view model with the editor's current
 * revision for that kind. The result of the save decides whether editing is cleared or the
 * revision is refreshed.
 */
package com.belsania.android.library

import com.belsania.android.data.codec
import com.belsania.android.data.model.Panel
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.jsonArray

/** Saves the edited list; on success the editor closes, otherwise the latest known revision is adopted. */
internal suspend fun saveStockLibrary(
    model: LibraryViewModel,
    kind: String,
    next: List<Panel>,
    editRevision: androidx.compose.runtime.MutableState<Long>,
    editing: androidx.compose.runtime.MutableState<Panel?>,
) {
    // The revision is read before the suspending save, so the save uses the value current at the
    // click.
    val revision = editRevision.value
    val encoded = codec.encodeToJsonElement(ListSerializer(Panel.serializer()), next).jsonArray
    if (model.save(kind, revision, encoded)) {
        editing.value = null
    } else {
        // If the editor held revision 3 and the stored document is now at 5, editRevision becomes
        // 5; with no document for kind it stays unchanged.
        editRevision.value = model.state.value.documents[kind]?.revision ?: editRevision.value
    }
}
