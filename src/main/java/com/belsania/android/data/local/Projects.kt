/*
 * Contract for project storage; hasDraft, open and refresh have defaults, so an implementation
 * only has to supply observing, get, save and deleteMany.
 */
package com.belsania.android.data.local

import com.belsania.android.data.model.Project
import kotlinx.coroutines.flow.Flow

interface Projects {
    fun observeProjects(): Flow<List<Project>>
    suspend fun get(id: String): Project?
    fun hasDraft(id: String): Boolean = false
    suspend fun open(id: String): Project? = get(id)
    suspend fun refresh() = Unit
    suspend fun save(project: Project)
    suspend fun deleteMany(ids: List<String>)
}
