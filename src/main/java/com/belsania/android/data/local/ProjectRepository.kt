/*
 * Stores each project as a DAO record holding its id, updatedAt and codec-encoded payload, and
 * decodes payloads back on reads. The observed flow re-decodes every emitted list and throws if
 * any project's dataVersion is not 1.
 */
package com.belsania.android.data.local

import com.belsania.android.data.codec
import com.belsania.android.data.model.Project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ProjectRepository(private val dao: ProjectDao) : Projects {
    override fun observeProjects(): Flow<List<Project>> = dao.observe().map { list ->
        list.map {
            decodeProject(it.payload).also { project ->
                check(project.dataVersion == 1) { "项目数据版本不受支持" }
            }
        }
    }

    override suspend fun get(id: String): Project? = dao.get(id)?.let { decodeProject(it.payload) }
    override suspend fun save(project: Project) = dao.put(
        ProjectRecord(project.id, project.updatedAt, codec.encodeToString(project)),
    )

    /**
     * Not declared in Projects, so callers need the concrete repository.
     */
    suspend fun delete(id: String) = dao.delete(id)
    override suspend fun deleteMany(ids: List<String>) = dao.deleteMany(ids)
}
