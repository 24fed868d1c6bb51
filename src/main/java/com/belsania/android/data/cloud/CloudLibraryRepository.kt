/*
 * Keeps a per-account cache of library documents keyed by kind, stored as a JSON file on disk and
 * exposed in memory through a StateFlow. Each public suspend method takes the mutex, then
 * activate() makes sure the in-memory cache belongs to the current session's user, loading and
 * validating that user's file when the user changes. Remote calls go through request(), which
 * reports an expired session on 401. put() turns a 409 into a stored server copy plus
 * LibraryConflict. persist() writes a synced temporary file, atomically moves it over the account
 * file, and checks the account before and after so a switched or closed account stops the write.
 */
package com.belsania.android.data.cloud

import com.belsania.android.account.AccountFailure
import com.belsania.android.account.AccountSession
import com.belsania.android.data.codec
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class CloudLibraryRepository(
    private val api: CloudLibrariesApi,
    private val directory: File,
    private val session: () -> AccountSession?,
    private val expired: () -> Unit,
) {
    private val mutex = Mutex()
    /**
     * The user id whose cache is loaded; null forces the next activate() to reload.
     */
    private var owner: String? = null
    private var cache = LibraryCache()
    private val mutable = MutableStateFlow<Map<String, LibraryDocument>>(emptyMap())
    val documents: StateFlow<Map<String, LibraryDocument>> = mutable.asStateFlow()
    val currentOwner: String? get() = owner

    private fun file(owner: String): File {
        UUID.fromString(owner) // rejects owner ids that are not UUIDs before building a path
        return File(directory, "${owner}.json")
    }

    private fun checkAccount(expected: AccountSession) {
        // Both token and user id must still match, so a new token for the same user also fails.
        check(session()?.token == expected.token && session()?.userId == expected.userId) { "账号已切换，请重新打开资源库" }
        // A .closed marker in the sibling cloud-projects directory means the account was closed.
        val tombstone = File(directory.parentFile, "cloud-projects/${expected.userId}.closed")
        check(!tombstone.exists()) { "账号已注销" }
    }

    private suspend fun activate(): AccountSession {
        val current = session()
        // Reloads only on a change of user, for example after clearVisible() has set owner to
        // null.
        if (owner != current?.userId) {
            owner = current?.userId
            cache = LibraryCache()
            mutable.value = emptyMap()
            current?.let { active ->
                checkAccount(active)
                val loaded = withContext(Dispatchers.IO) {
                    val dedicated = file(active.userId)
                    if (dedicated.exists()) {
                        codec.decodeFromString(LibraryCache.serializer(), dedicated.readText())
                    } else {
                        LibraryCache()
                    }
                }
                // Checked again because the session may have changed while the file was read.
                checkAccount(active)
                loaded.documents.forEach { (kind, document) ->
                    require(kind == document.kind)
                    validateLibrary(document)
                }
                cache = loaded
                mutable.value = loaded.documents
            }
        }
        // With no session, owner and the cache have already been cleared before the 401 is thrown.
        return current ?: throw AccountFailure(401, "请先登录")
    }

    /** Clears only the in-memory view of the current account; cache files on disk are kept. */
    suspend fun clearVisible() = mutex.withLock {
        owner = null
        cache = LibraryCache()
        mutable.value = emptyMap()
    }

    suspend fun cached(): Map<String, LibraryDocument> = mutex.withLock {
        activate()
        cache.documents
    }

    private suspend fun persist(expected: AccountSession, document: LibraryDocument) {
        checkAccount(expected)
        // Replaces only the entry for this kind. The in-memory cache is not updated until the file
        // move succeeds.
        val next = cache.copy(documents = cache.documents + (document.kind to document))
        withContext(Dispatchers.IO) {
            directory.mkdirs()
            val temporary = File(directory, "${expected.userId}.next")
            FileOutputStream(temporary).use { output ->
                output.write(codec.encodeToString(LibraryCache.serializer(), next).toByteArray())
                // Syncs before the move so the renamed file already holds its bytes on disk.
                output.fd.sync()
            }
            checkAccount(expected)
            val tombstone = File(directory.parentFile, "cloud-projects/${expected.userId}.closed")
            Files.move(
                temporary.toPath(),
                file(expected.userId).toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            // If the account was closed during the write, the freshly moved file is removed rather
            // than left behind.
            if (tombstone.exists()) {
                file(expected.userId).delete()
                error("账号已注销")
            }
            checkAccount(expected)
        }
        cache = next
        mutable.value = next.documents
    }

    private suspend fun <T> request(expected: AccountSession, block: suspend () -> T): T = try {
        // A successful result is still discarded by throwing if the account changed during the
        // call.
        block().also { checkAccount(expected) }
    } catch (failure: AccountFailure) {
        // Expiry is signalled only when the 401 came from the token that is still active.
        if (failure.status == 401 && session()?.token == expected.token) expired()
        throw failure
    }

    private suspend fun put(expected: AccountSession, base: LibraryDocument, items: JsonArray): LibraryDocument {
        validateLibrary(base.copy(items = items))
        return try {
            request(expected) { api.put(expected.token, base.kind, base.revision, items) }
        } catch (failure: AccountFailure) {
            // On 409, the response's current field is validated and persisted so the cache holds
            // the server revision before LibraryConflict is thrown.
            if (failure.status != 409) throw failure
            checkAccount(expected)
            val current = validateLibrary(
                codec.decodeFromJsonElement(
                    LibraryDocument.serializer(),
                    codec.parseToJsonElement(failure.responseBody).jsonObject.getValue("current"),
                )
            )
            require(current.kind == base.kind)
            persist(expected, current)
            throw LibraryConflict()
        }
    }

    suspend fun refresh(kind: String) = mutex.withLock {
        val expected = activate()
        persist(expected, request(expected) { api.get(expected.token, kind) })
    }

    /** Uploads [items] against the cached revision; a stale [baseRevision] with different items raises [LibraryConflict]. */
    suspend fun save(
        kind: String,
        baseRevision: Long,
        items: JsonArray,
        expectedOwner: String? = session()?.userId,
    ) = mutex.withLock {
        val expected = activate()
        // The default expectedOwner is read when save() is called, before the lock is taken.
        check(expected.userId == expectedOwner) { "账号已切换，请重新打开设置" }
        // The kind must have been loaded by refresh() first.
        val current = cache.documents[kind] ?: error("请先同步资源库")
        // A save whose items already match the cached document goes through even if the revision moved.
        if (current.revision == baseRevision || current.items == items) {
            // For example, with cached revision 5, a baseRevision of 4 and equal items, the upload
            // is sent against revision 5.
            persist(expected, put(expected, current, items))
        } else {
            throw LibraryConflict()
        }
    }
}
