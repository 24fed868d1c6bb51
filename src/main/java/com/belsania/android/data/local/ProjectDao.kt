/*
 * Defines the storage contract for projects, where each record keeps its id and update time beside
 * the encoded project. Callers decode a payload with `decodeProject`, which uses the shared
 * `codec`.
 */
package com.belsania.android.data.local

import com.belsania.android.data.codec
import com.belsania.android.data.model.Project
import kotlinx.coroutines.flow.Flow

/** A stored project: its id and update time beside the encoded payload. */
data class ProjectRecord(val id: String, val updatedAt: Long, val payload: String)

interface ProjectDao {
    fun observe(): Flow<List<ProjectRecord>>
    suspend fun get(id: String): ProjectRecord?
    suspend fun put(record: ProjectRecord)
    suspend fun delete(id: String)
    suspend fun deleteMany(ids: List<String>)
}

/**
 * `decodeFromString` throws a `SerializationException` on malformed JSON; keys the `Project` model
 * lacks are ignored.
 */
fun decodeProject(payload: String): Project = codec.decodeFromString(Project.serializer(), payload)
