/*
 * Holds the project list and calculation-task state for the screens, and serializes repository
 * read-modify-write steps through one mutex. At startup it mirrors the repository's project stream
 * into `state` and, when a session flow is given, reacts to each session change. User actions
 * launch coroutines that take the lock, call the repository and send any error through `failure`,
 * which sets the message, conflict and online flag. `setForeground(true)` starts a polling loop
 * that refreshes from time to time and queries every project with an active task, then stores
 * accepted or finished results. The online flag only gates edits when the repository is a
 * `CloudProjectRepository`.
 */
package com.belsania.android.projects

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import com.belsania.android.account.AccountSession
import com.belsania.android.data.cloud.CloudConflict
import com.belsania.android.data.cloud.CloudProjectRepository
import com.belsania.android.data.local.Projects
import com.belsania.android.data.model.ActiveTask
import com.belsania.android.data.model.Project
import com.belsania.android.data.model.SavedResult
import com.belsania.android.data.model.canDelete
import com.belsania.android.data.model.completeTask
import com.belsania.android.data.model.displayCalculationProgress
import com.belsania.android.data.model.duplicateProject
import com.belsania.android.data.model.hasReusableResult
import com.belsania.android.data.model.markAccepted
import com.belsania.android.data.model.mergeDraft
import com.belsania.android.data.model.shouldAccept
import com.belsania.android.data.model.validateInput
import com.belsania.android.data.remote.ApiFailure
import com.belsania.android.data.remote.CalculationApi
import com.belsania.android.data.remote.TaskStatus
import com.belsania.android.settings.ProjectDefaults
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ProjectViewModel(
    internal val repository: Projects,
    private val api: CalculationApi,
    private val clientId: String,
    private val sessions: StateFlow<AccountSession?>? = null,
) : ViewModel() {
    /**
     * With no session flow the state starts online; with one it starts offline until a refresh,
     * open or save succeeds.
     */
    internal val mutable = MutableStateFlow(ProjectUiState(online = sessions == null))
    val state: StateFlow<ProjectUiState> = mutable.asStateFlow()
    /**
     * Kotlin's Mutex is not reentrant, so code holding it must not call another locked method:
     * `submit` calls `saveDraft` and the polling loop calls `refreshNow` and `finish` without
     * holding it.
     */
    private val lock = Mutex()
    /**
     * Read by the polling loop's condition and by `resumeQueuedWork`, so setting it false stops
     * the loop at its next check even if the job is not cancelled.
     */
    private var foreground = false
    /**
     * Only the latest loop is kept; each `setForeground` call cancels it before possibly starting
     * a new one.
     */
    private var polling: Job? = null

    init {
        viewModelScope.launch {
            repository.observeProjects().catch {
                // Cancellation is rethrown so that clearing the view model stops collection
                // instead of showing a read-failure message.
                if (it is CancellationException) throw it
                mutable.update { s -> s.copy(message = "本地项目读取失败", loading = false) }
            }.collect { list -> mutable.update { it.copy(projects = list, loading = false) } }
        }
        sessions?.let { accounts ->
            viewModelScope.launch {
                // collectLatest cancels a still-running `onSessionChanged` when a newer session
                // arrives.
                accounts.collectLatest { session -> onSessionChanged(session) }
            }
        }
    }

    /**
     * Online handling: a CloudConflict means the server answered, so online becomes true. Any
     * other error with a cloud repository sets it false, and with a local repository it is left
     * unchanged. A non-conflict error keeps any conflict that was already shown.
     */
    private fun failure(error: Exception, fallback: String) {
        if (error is CancellationException) throw error
        mutable.update {
            it.copy(
                message = "$fallback：${error.message}",
                conflict = error as? CloudConflict ?: it.conflict,
                online = if (error is CloudConflict) true else if (repository is CloudProjectRepository) false else it.online,
            )
        }
    }

    /**
     * Takes the lock, so a refresh waits for pending writes. The finally block clears `refreshing`
     * on success, on failure and on cancellation.
     */
    internal suspend fun refreshNow() {
        lock.withLock {
            mutable.update { it.copy(refreshing = true) }
            try {
                repository.refresh()
                mutable.update { it.copy(online = true) }
            } catch (error: Exception) {
                failure(error, "连接云端失败，请联网后重试")
            } finally {
                mutable.update { it.copy(refreshing = false) }
            }
        }
    }

    fun refresh() {
        // Skipped while a session flow exists but nobody is signed in; without a session flow it
        // always refreshes.
        if (sessions != null && sessions.value == null) return
        viewModelScope.launch { refreshNow() }
    }
    /** The network is back: go online, refresh, and resume polling in the foreground. */
    fun resumeQueuedWork() {
        if (repository is CloudProjectRepository) mutable.update { it.copy(online = true) }
        refresh()
        // Calling setForeground(true) again replaces the polling job, which also resets its error
        // backoff to the 2-second step.
        if (foreground) setForeground(true)
    }
    fun offline() { if (repository is CloudProjectRepository) mutable.update { it.copy(online = false) } }
    fun showOffline() = notify("请联网后编辑，未保存内容会保留")

    /**
     * Does nothing for a non-cloud repository; failures are reported but not thrown, so callers
     * get Unit either way.
     */
    suspend fun retainDraft(project: Project) = lock.withLock {
        val cloud = repository as? CloudProjectRepository ?: return@withLock
        try { cloud.retain(project) } catch (error: Exception) {
            failure(error, "未保存内容保留失败，请勿关闭页面")
        }
    }

    fun hasDraft(id: String) = repository.hasDraft(id)

    /**
     * A cached project opens at once but is marked offline until the repository confirms it. An
     * uncached one navigates only after `repository.open` returns non-null. A null result becomes
     * an IllegalStateException that `failure` reports.
     */
    fun open(id: String, opened: () -> Unit) {
        val cached = state.value.projects.any { it.id == id }
        if (cached) {
            mutable.update { it.copy(online = false) }
            opened()
        }
        viewModelScope.launch {
            lock.withLock {
                try {
                    repository.open(id) ?: error("项目不存在")
                    mutable.update { it.copy(online = true) }
                    if (!cached) opened()
                } catch (error: Exception) {
                    failure(error, "打开项目失败")
                }
            }
        }
    }

    fun dismissConflict() = mutable.update { it.copy(conflict = null) }

    /** Takes the cloud copy over the local one: it is stored as the project, the draft goes. */
    fun chooseConflict(navigation: NavHostController) {
        // The conflict is read before launching, so a dismissal while waiting for the lock does
        // not stop the save.
        val conflict = state.value.conflict ?: return
        viewModelScope.launch {
            lock.withLock {
                try {
                    repository.save(conflict.remote.project())
                    mutable.update { it.copy(conflict = null, online = true, message = "已采用云端版本") }
                    // Pops back to the "home" destination and keeps it on the stack.
                    navigation.popBackStack("home", inclusive = false)
                } catch (error: Exception) {
                    failure(error, "采用云端版本失败")
                }
            }
        }
    }
    fun keepConflictCopy(done: () -> Unit = {}) {
        val conflict = state.value.conflict ?: return
        viewModelScope.launch {
            lock.withLock {
                try {
                    (repository as? CloudProjectRepository)?.keepConflictCopy(conflict)
                    mutable.update {
                        it.copy(conflict = null, online = true, message = "已保留为冲突副本")
                    }
                    done()
                } catch (error: Exception) {
                    failure(error, "保留副本失败")
                }
            }
        }
    }
    fun dismissMembership() = mutable.update { it.copy(membershipRequired = false) }
    fun dismissMessage() = mutable.update { it.copy(message = null) }
    internal fun notify(message: String) = mutable.update { it.copy(message = message) }

    /**
     * Throws inside the callers' try blocks, so the refusal reaches the user through `failure`
     * and, for a cloud repository, keeps online false.
     */
    private fun requireOnline() {
        if (repository is CloudProjectRepository && !state.value.online) {
            throw IllegalStateException("请联网后操作")
        }
    }

    /**
     * Runs without the lock. expectedOwner is taken from the session when the function is called
     * and checked again inside the coroutine, so an account switch in between makes the create
     * fail instead of saving under the new account.
     */
    fun create(
        name: String,
        defaults: ProjectDefaults = ProjectDefaults(),
        expectedOwner: String? = sessions?.value?.userId,
    ) {
        viewModelScope.launch {
            try {
                requireOnline()
                if (sessions != null && sessions.value?.userId != expectedOwner) error("账号已切换，请重试")
                // A blank or all-space name becomes a default name, and a new project starts at
                // inputVersion 0 with the defaults' input.
                val project = Project(
                    name = name.trim().ifBlank { "新项目" },
                    inputVersion = 0L,
                    input = defaults.input(),
                )
                if (repository is CloudProjectRepository) repository.saveForAccount(project, expectedOwner)
                else repository.save(project)
            } catch (error: Exception) {
                failure(error, "创建未确认，请刷新项目列表查看")
            }
        }
    }

    fun rename(id: String, name: String) {
        viewModelScope.launch {
            lock.withLock {
                try {
                    requireOnline()
                    require(name.isNotBlank()) { "项目名称不能为空" }
                    // Reads the stored copy under the lock, so the rename applies to the latest
                    // version rather than to the list snapshot.
                    val project = repository.get(id) ?: error("项目已删除")
                    repository.save(project.edited(name.trim()))
                } catch (error: Exception) {
                    failure(error, "重命名失败")
                }
            }
        }
    }

    fun duplicate(id: String, name: String) {
        viewModelScope.launch {
            lock.withLock {
                try {
                    requireOnline()
                    require(name.isNotBlank()) { "项目名称不能为空" }
                    val source = repository.get(id) ?: error("项目已删除")
                    repository.save(duplicateProject(source, name))
                } catch (error: Exception) {
                    failure(error, "复制失败")
                }
            }
        }
    }

    /**
     * With a cloud repository the stored result and activeTask replace the draft's, so a stale
     * draft cannot overwrite them; a local repository uses mergeDraft instead. Returns the re-read
     * project, or null after reporting a failure. It does not call requireOnline.
     */
    suspend fun saveDraft(project: Project): Project? = lock.withLock {
        try {
            val current = repository.get(project.id) ?: error("项目已删除，无法保存")
            val save = if (repository is CloudProjectRepository) {
                project.copy(result = current.result, activeTask = current.activeTask)
            } else mergeDraft(project, current)
            repository.save(save)
            mutable.update { it.copy(online = true) }
            repository.get(project.id)
        } catch (error: Exception) {
            failure(error, "保存失败，未保存内容已保留")
            null
        }
    }

    fun delete(id: String) {
        viewModelScope.launch { deleteProjects(listOf(id)) }
    }

    suspend fun deleteProjects(ids: List<String>): Boolean = lock.withLock {
        try {
            requireOnline()
            // Duplicate ids are collapsed and ids with no stored project are silently dropped. An
            // empty selection passes the all() check and returns true.
            val selected = ids.distinct().mapNotNull { repository.get(it) }
            // All or nothing: if any selected project is blocked by canDelete against the busy
            // set, none is deleted.
            if (!selected.all { canDelete(it, state.value.busy) }) {
                notify("请等待提交完成或取消运行任务，再删除项目")
                return@withLock false
            }
            repository.deleteMany(selected.map { it.id })
            true
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            failure(error, "删除未全部完成，请刷新查看")
            false
        }
    }

    /**
     * Reads the observed list snapshot, not the repository.
     */
    private fun current(id: String) = state.value.projects.firstOrNull { it.id == id }

    fun submit(project: Project) {
        // Returns silently when a submit for this project is already in flight, a task is running,
        // or a reusable result already exists.
        if (project.id in state.value.busy || project.activeTask != null || hasReusableResult(project)) return
        val invalid = validateInput(project.input)
        if (invalid.isNotEmpty()) return notify(invalid.first())
        // The previous task's progress must not show for the new one.
        mutable.update { it.copy(busy = it.busy + project.id, progress = it.progress - project.id) }
        viewModelScope.launch {
            // Set only after the server returns a task id, so the error message can tell a
            // submitted-but-unsaved task, whose id the user must keep, from an unconfirmed submit.
            var remote: ActiveTask? = null
            try {
                // The network submit runs outside the lock so other writes are not blocked. The
                // lock is then taken again to attach the task to the latest stored copy instead of
                // `base`.
                val ready = saveDraft(project) ?: error("请先成功保存项目")
                val base = repository.get(ready.id) ?: error("项目已删除")
                check(base.activeTask == null) { "项目已有运行任务" }
                if (!hasReusableResult(base)) {
                    val taskId = api.submit(base.input, clientId)
                    remote = ActiveTask(taskId, base.inputVersion, base.input)
                    lock.withLock {
                        val latest = repository.get(ready.id) ?: error("项目已删除")
                        repository.save(latest.copy(activeTask = remote))
                    }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // A 403 raises the membership prompt instead of the generic message.
                if (error is ApiFailure && error.status == 403) {
                    mutable.update { it.copy(membershipRequired = true) }
                    notify("免费次数已用完或正在计算，可开通会员继续")
                } else notify(
                    remote?.let { "任务已提交但保存失败，请保留编号：${it.id}" }
                        ?: "提交未确认：${error.message}。不会自动重复提交，请确认后重试。",
                )
            } finally {
                // Cleared on every path, so the project can be submitted again after a failure.
                mutable.update { it.copy(busy = it.busy - project.id) }
            }
        }
    }

    /**
     * Only sends the request. The activeTask stays until polling sees a status other than RUNNING
     * or IDLE, or a 404.
     */
    fun cancel(id: String) {
        val task = current(id)?.activeTask ?: return
        viewModelScope.launch {
            try {
                api.cancel(task.id)
                notify("已发送取消请求，等待任务确认")
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                notify("取消未确认：${error.message}，将继续查询")
            }
        }
    }

    fun setForeground(active: Boolean) {
        foreground = active
        polling?.cancel()
        if (!active) return
        polling = viewModelScope.launch {
            var errors = 0
            var lastSync = 0L
            // Stops when the job is cancelled or `foreground` turns false.
            while (isActive && foreground) {
                // lastSync starts at 0, so the first pass refreshes at once, then at most once
                // every 15 seconds, and only while signed in.
                if (sessions?.value != null && System.currentTimeMillis() - lastSync > 15_000) {
                    refreshNow()
                    lastSync = System.currentTimeMillis()
                }
                // A snapshot of the state list; tasks attached after this pass wait for the next
                // one.
                val running = state.value.projects.filter { it.activeTask != null }
                for (project in running) {
                    val task = project.activeTask ?: continue
                    try {
                        val status = api.status(task.id)
                        val target = task.input.options.optimizationLevel
                        mutable.update {
                            it.copy(
                                progress = it.progress + (project.id to
                                    displayCalculationProgress(
                                        status.percentageDone,
                                        target,
                                    )),
                            )
                        }
                        // Once accepted, a task still RUNNING or IDLE gets the accept-cancel
                        // request again on each pass until the server leaves those states; it is
                        // then finished.
                        if (task.accepted) {
                            if (status.status in setOf("RUNNING", "IDLE")) {
                                api.cancel(task.id, acceptResult = true)
                            } else finish(project.id, task, status)
                        } else if (
                            shouldAccept(status, target) ||
                            (
                                status.resultAvailable && status.status == "RUNNING" &&
                                    status.percentageDone >= target
                                )
                        ) {
                            // While the task still runs, the server is asked to stop and hand back
                            // the solution. An unusable or missing solution is an error, so
                            // nothing is marked and the next pass tries again.
                            if (status.status == "RUNNING") {
                                val accepted = api.cancel(task.id, acceptResult = true)
                                val solution =
                                    accepted.solution?.takeIf { it.usable } ?: error(
                                        "服务器尚未确认计算结果，请重试",
                                    )
                                lock.withLock {
                                    val value = repository.get(project.id) ?: error("项目已删除")
                                    repository.save(markAccepted(value, task, solution))
                                }
                            } else finish(project.id, task, status)
                        } else if (status.status !in setOf("RUNNING", "IDLE")) finish(
                            project.id,
                            task,
                            status,
                        )
                        // Any successful query resets the backoff, even if other projects in the
                        // same pass failed.
                        errors = 0
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: ApiFailure) {
                        // 404 means the server no longer knows the task, so it is completed with a
                        // MISSING status instead of being retried.
                        // A failed save of it is reported like any other failure, and retried.
                        if (error.status == 404) try {
                            finish(
                                project.id,
                                task,
                                TaskStatus("MISSING"),
                            )
                        } catch (failure: Exception) {
                            if (failure is CancellationException) throw failure
                            errors += 1
                            notify("查询失败，可返回页面重试：${failure.message}")
                        } else {
                            errors += 1
                            notify(error.message ?: "查询失败")
                        }
                    } catch (error: Exception) {
                        errors += 1
                        notify("查询失败，可返回页面重试：${error.message}")
                    }
                }
                // The backoff doubles from 2 seconds: 0 errors wait 2 s, 1 waits 4 s, 2 wait 8 s,
                // 3 wait 16 s, and 4 or more would wait 32 s but are capped at 30 s.
                delay((2_000L shl errors.coerceAtMost(4)).coerceAtMost(30_000L))
            }
        }
    }

    /**
     * Does nothing if the project is gone or its active task has since been replaced. This keeps a
     * late status from completing a newer task.
     */
    private suspend fun finish(id: String, task: ActiveTask, status: TaskStatus) = lock.withLock {
        val current = repository.get(id) ?: return@withLock
        if (current.activeTask?.id != task.id) return@withLock
        // Non-null only for a FINISHED status with a usable solution; it is used here just to
        // decide whether to show the no-result message.
        val result = status.solution?.takeIf { status.status == "FINISHED" && it.usable }?.let {
            SavedResult(task.inputVersion, task.input, it, task.id)
        }
        repository.save(completeTask(current, task, status))
        // Accepted tasks never trigger this message, whatever their final status.
        if (result == null && !task.accepted) notify("任务结束：${status.status}，没有新的有效结果")
    }
}
