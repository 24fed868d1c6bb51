package com.belsania.android.data.cloud

import com.belsania.android.data.codec
import com.belsania.android.data.model.Panel
import com.belsania.android.settings.projectDefaults
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive

val libraryKinds = setOf("materials", "stocks", "edges", "project-defaults")

fun validateLibrary(document: LibraryDocument): LibraryDocument {
    require(document.kind in libraryKinds && document.revision >= 0) { "资源库响应无效" }
    if (document.kind == "project-defaults") {
        // Called only for its check; the document is returned unchanged.
        projectDefaults(document)
        return document
    }
    if (document.kind == "stocks") {
        val panels = codec.decodeFromJsonElement(
            ListSerializer(Panel.serializer()),
            document.items
        )
        // One duplicate panel id rejects the whole library.
        require(
            panels.map(Panel::id).distinct().size == panels.size &&
                panels.all(::isValidPanel)
        ) { "板材库数据无效" }
        return document
    }
    val names = document.items
    // Other kinds hold plain strings. A repeated name fails.
    require(names.all { it is JsonPrimitive && it.isString && it.content.isNotBlank() } &&
        names.distinct().size == names.size
    ) { "资源库名称无效" }
    return document
}

// A malformed panel id is not caught here; UUID.fromString throws its own IllegalArgumentException.
private fun isValidPanel(panel: Panel): Boolean {
    UUID.fromString(panel.id)
    // Width and height must parse as positive finite numbers, so "NaN", "Infinity" and zero fail.
    // An unparsable count becomes 0 and fails.
    return listOf(panel.width, panel.height).all {
        val value = it.toDoubleOrNull()
        value != null && value.isFinite() && value > 0.0
    } &&
        (panel.count.toIntOrNull() ?: 0) > 0
}
