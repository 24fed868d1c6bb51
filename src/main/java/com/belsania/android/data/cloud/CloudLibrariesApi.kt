package com.belsania.android.data.cloud

import com.belsania.android.account.AccountApi
import com.belsania.android.data.codec
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray

/** /v1/libraries 的网络边界:响应经结构校验并核对资源库类型。 */
class CloudLibrariesApi(private val api: AccountApi) {
    /**
     * An unknown kind throws IllegalArgumentException here, before any request is sent.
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
        // A well-formed document of a different kind still fails here, so callers only get the
        // library they asked for.
        require(document.kind == kind) { "资源库类型不匹配" }
        return document
    }
}
