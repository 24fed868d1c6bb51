/*
 * Fetches and replaces library documents through the account API, and checks every response before
 * returning it. Both get and put pass the body to decode, which runs validateLibrary and then
 * rejects a document whose kind differs from the one requested. validateLibrary dispatches on
 * kind: project-defaults goes to projectDefaults, stocks is decoded as panels with unique ids,
 * positive sizes and counts, and the remaining kinds must be unique non-blank strings.
 */
package com.belsania.android.data.cloud

import com.belsania.android.account.AccountApi
import com.belsania.android.data.codec
import com.belsania.android.data.model.Panel
import com.belsania.android.settings.projectDefaults
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/** /v1/libraries 的网络边界:响应经结构校验并核对资源库类型。 */
class CloudLibrariesApi(private val api: AccountApi) {
    /**
     * An unknown kind fails this require before any request is sent, so no path outside
     * libraryKinds is ever built.
     */
    private fun path(kind: String) = "/v1/libraries/" + kind.also { require(it in libraryKinds) }

    suspend fun get(token: String, kind: String): LibraryDocument =
        decode(api.send("GET", path(kind), token), kind)

    suspend fun put(token: String, kind: String, revision: Long, items: JsonArray): LibraryDocument =
        decode(
            api.send("PUT", path(kind), token, codec.encodeToString(LibraryWrite(revision, items))),
            kind,
        )

    private fun decode(body: String, kind: String): LibraryDocument {
        val document = validateLibrary(codec.decodeFromString<LibraryDocument>(body))
        // This rejects a valid document of another kind, for example a stocks body returned for a
        // materials request.
        require(document.kind == kind) { "资源库类型不匹配" }
        return document
    }
}

val libraryKinds = setOf("materials", "stocks", "edges", "project-defaults")

fun validateLibrary(document: LibraryDocument): LibraryDocument {
    require(document.kind in libraryKinds && document.revision >= 0) { "资源库响应无效" }
    if (document.kind == "project-defaults") {
        projectDefaults(document)
        return document
    }
    if (document.kind == "stocks") {
        val panels = codec.decodeFromJsonElement(
            ListSerializer(Panel.serializer()),
            document.items
        )
        require(
            panels.map(Panel::id).distinct().size == panels.size &&
                panels.all(::isValidPanel)
        ) { "板材库数据无效" }
        return document
    }
    val names = document.items
    // distinct compares JSON elements, so two identical name strings count as a duplicate.
    require(names.all { it is JsonPrimitive && it.isString && it.content.isNotBlank() } &&
        names.distinct().size == names.size
    ) { "资源库名称无效" }
    return document
}

// A malformed panel id is not caught here; UUID.fromString throws its own IllegalArgumentException.
private fun isValidPanel(panel: Panel): Boolean {
    UUID.fromString(panel.id)
    // For example, a width of "0" or "NaN" fails, and a count of "abc" becomes 0 and fails.
    return listOf(panel.width, panel.height).all {
        val value = it.toDoubleOrNull()
        value != null && value.isFinite() && value > 0.0
    } &&
        (panel.count.toIntOrNull() ?: 0) > 0
}
