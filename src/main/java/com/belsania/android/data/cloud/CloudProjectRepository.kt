/*
 * Keeps a per-account local copy of cloud projects and unsaved drafts on disk, answering reads
 * from it and sending writes through the API. Each public operation takes the mutex, calls
 * activate to load or reset the cache when the signed-in user differs, makes network calls through
 * request, then writes the cache back with persist, which republishes the visible list. The shared
 * state is owner, cache, durableDrafts and the projects flow. A draft shadows the cloud entry with
 * the same id until a save succeeds.
 */
package com.belsania.android.data.cloud

import com.belsania.android.account.AccountFailure
import com.belsania.android.account.AccountSession
import com.belsania.android.data.codec
import com.belsania.android.data.local.Projects
import com.belsania.android.data.model.Project
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

class CloudProjectRepository(
    private val api: CloudProjectApi,
    private val directory: File,
    private val session: () -> AccountSession?,
    private val expired: () -> Unit,
) : Projects {
    private val mutex = Mutex()
    private var owner: String? = null
    private var cache = Cache()
    private var durableDrafts = emptyMap<String, Project>()
    private val projects = MutableStateFlow<List<Project>>(emptyList())
    override fun observeProjects(): StateFlow<List<Project>> = projects.asStateFlow()
    /**
     * True only when a draft exists and equals the copy last written to disk, so a draft held only
     * in memory after a failed persist reads as absent.
     */
    override fun hasDraft(id: String): Boolean =
        cache.drafts[id] == durableDrafts[id] && cache.drafts[id] != null

    private fun publish() {
        // Drafts are added on the right of the map sum, so they replace entries with the same id;
        // the list is sorted newest updatedAt first.
        projects.value = (cache.entries.filterValues { !it.deleted }
            .mapValues { it.value.project() } + cache.drafts)
            .values.sortedByDescending { it.updatedAt }
    }

    private suspend fun activate(): AccountSession {
        val current = session()
        // Runs on first use, after a user change and after sign-out. With both values null it is
        // skipped, and the return line throws.
        if (current?.userId != owner) {
            // The owner is set only once its cache is read, so a failed read is tried again.
            owner = null
            cache = Cache()
            durableDrafts = emptyMap()
            projects.value = emptyList()
            if (current != null) cache = withContext(Dispatchers.IO) {
                val file = file(current.userId)
                // A closed marker makes loading fail while owner is still null, so each later call
                // tries the load again and fails again.
                if (File(directory, "${current.userId}.closed").exists())
                    error("账号已注销")
                if (file.exists()) codec.decodeFromString(file.readText()) else Cache()
            }
            owner = current?.userId
            durableDrafts = cache.drafts
            publish()
        }
        return current ?: throw AccountFailure(401, "请先登录")
    }

    suspend fun clearVisible() = mutex.withLock {
        owner = null
        cache = Cache()
        durableDrafts = emptyMap()
        projects.value = emptyList()
    }

    private fun file(owner: String): File {
        // Rejects any id that does not parse as a UUID before it becomes part of a file path.
        UUID.fromString(owner)
        return File(directory, "$owner.json")
    }

    private suspend fun persist(owner: AccountSession) {
        // The user is checked before the write and again after it, so a switch during the disk
        // work never updates the in-memory state of another account.
        if (session()?.userId != owner.userId) error("账号已切换")
        val data = codec.encodeToString(cache)
        withContext(Dispatchers.IO) {
            directory.mkdirs()
            val closed = File(directory, "${owner.userId}.closed")
            if (closed.exists()) error("账号已注销")
            val target = file(owner.userId)
            val temporary = File(directory, "${owner.userId}.next")
            // Writes and fsyncs a .next file, then atomically renames it over the .json file, so a
            // crash leaves one whole file, either the old or the new.
            temporary.outputStream().use { output ->
                output.write(data.toByteArray())
                output.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
            // A closed marker that appears during the write makes it delete the file it just
            // wrote.
            if (closed.exists()) {
                target.delete()
                error("账号已注销")
            }
        }
        if (session()?.userId != owner.userId) error("账号已切换")
        // durableDrafts changes only after a successful write; hasDraft depends on this.
        durableDrafts = cache.drafts
        publish()
    }

    /**
     * A result is discarded if the token changed during the call. A 401 while the token is still
     * current signals expiry and clears all state before rethrowing.
     */
    private suspend fun <T> request(owner: AccountSession, call: suspend () -> T): T = try {
        val result = call()
        if (session()?.token != owner.token) error("账号已切换，请重试")
        result
    } catch (failure: AccountFailure) {
        if (failure.status == 401 && session()?.token == owner.token) {
            expired()
            this.owner = null
            cache = Cache()
            durableDrafts = emptyMap()
            projects.value = emptyList()
        }
        throw failure
    }

    override suspend fun get(id: String): Project? = mutex.withLock {
        activate()
        // A draft is returned even when its cloud entry is marked deleted.
        cache.drafts[id] ?: cache.entries[id]?.takeUnless { it.deleted }?.project()
    }

    override suspend fun refresh() = mutex.withLock {
        val owner = activate()
        var cursor = cache.cursor
        // Pages are merged into a copy, so the cache changes only after every page has arrived.
        val entries = cache.entries.toMutableMap()
        do {
            val page = request(owner) { api.changes(owner.token, cursor) }
            // Calls project() on each incoming entry before storing it and discards the value.
            page.projects.forEach { entries[it.id] = it.also(CloudProject::project) }
            // Guards against an endless loop: with cursor 5, a page that has more and gives
            // nextCursor 5 fails.
            if (page.hasMore && page.nextCursor <= cursor)
                error("云端分页响应无效")
            cursor = page.nextCursor
        } while (page.hasMore)
        cache = cache.copy(cursor = cursor, entries = entries)
        persist(owner)
    }

    override suspend fun open(id: String): Project = mutex.withLock {
        val owner = activate()
        val project = request(owner) { api.get(owner.token, id) }
        project.project()
        // Deleted entries are stored too, and the fetched copy is persisted before the deleted
        // check runs.
        cache = cache.copy(entries = cache.entries + (id to project))
        persist(owner)
        if (project.deleted && id !in cache.drafts) error("项目已删除")
        cache.drafts[id] ?: project.project()
    }

    suspend fun retain(project: Project) = mutex.withLock {
        val owner = activate()
        // Drafts can only be kept for ids already known from the cloud.
        if (!cache.entries.containsKey(project.id)) error("项目尚未创建")
        cache = cache.copy(drafts = cache.drafts + (project.id to project))
        persist(owner)
    }

    override suspend fun save(project: Project) = saveForAccount(project, session()?.userId)

    suspend fun saveForAccount(project: Project, expectedOwner: String?) = mutex.withLock {
        val owner = activate()
        if (owner.userId != expectedOwner) error("账号已切换，请重试")
        UUID.fromString(project.id)
        val known = cache.entries[project.id]
        // The draft is persisted before upload, so the edit survives a failed request.
        if (known != null) {
            cache = cache.copy(drafts = cache.drafts + (project.id to project))
            persist(owner)
        }
        val saved = try {
            when {
                // A new, changed or remotely deleted project is uploaded. An unchanged one only
                // checks that the cloud revision still matches, and raises a conflict if it does
                // not.
                known == null || known.project() != project || known.deleted ->
                    request(owner) { api.put(owner.token, project) }
                else -> {
                    val latest = request(owner) { api.get(owner.token, project.id) }
                    if (latest.revision != project.cloudRevision || latest.deleted)
                        throw CloudConflict(project, latest)
                    latest
                }
            }
        } catch (failure: AccountFailure) {
            if (failure.status != 409) throw failure
            // On 409 the server's current copy counts as saved when it equals the local project
            // apart from cloudRevision.
            val remote = codec.parseToJsonElement(failure.responseBody).jsonObject["current"]!!
            val current = codec.decodeFromJsonElement(CloudProject.serializer(), remote)
            current.takeIf {
                !it.deleted && it.project().copy(cloudRevision = project.cloudRevision) == project
            } ?: throw CloudConflict(project, current)
        }
        cache = cache.copy(
            entries = cache.entries + (project.id to saved),
            drafts = cache.drafts - project.id,
        )
        persist(owner)
    }

    override suspend fun deleteMany(ids: List<String>) = mutex.withLock {
        val owner = activate()
        // Each deletion is persisted on its own, so earlier ones stay recorded if a later id
        // fails.
        ids.distinct().forEach { id ->
            if (id in cache.drafts) error("项目有未保存内容，请先保存后再删除")
            val known = cache.entries[id] ?: error("项目不存在")
            val deleted = request(owner) { api.delete(owner.token, id, known.revision) }
            cache = cache.copy(entries = cache.entries + (id to deleted))
            persist(owner)
        }
    }

    suspend fun keepConflictCopy(conflict: CloudConflict) = mutex.withLock {
        val owner = activate()
        // Only the draft that caused the conflict may be forked.
        if (cache.drafts[conflict.local.id] != conflict.local)
            error("草稿已变化，请重新保存")
        // The copy gets a fresh id, a name cut to 190 characters plus a suffix, no result, and
        // revision 0.
        val forked = conflict.local.copy(
            id = UUID.randomUUID().toString(),
            name = "${conflict.local.name.take(190)}（冲突副本）",
            result = null,
            cloudRevision = 0,
        )
        val saved = request(owner) { api.put(owner.token, forked) }
        // Stores the remote version under the original id and drops its draft.
        cache = cache.copy(
            entries = cache.entries + (conflict.remote.id to conflict.remote) + (saved.id to saved),
            drafts = cache.drafts - conflict.local.id,
        )
        persist(owner)
    }
}
