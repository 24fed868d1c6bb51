/*
 * Holds one project record as the server returns it and rebuilds a local Project from its embedded
 * JSON payload.
 */
package com.belsania.android.data.cloud

import com.belsania.android.data.codec
import com.belsania.android.data.model.Project
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CloudProject(
    val id: String,
    val name: String,
    val data: JsonObject,
    val revision: Long,
    val sequence: Long,
    val deleted: Boolean,
    val updatedAt: Long,
) {
    fun project(): Project {
        val project = codec.decodeFromJsonElement(Project.serializer(), data)
        // Fails with IllegalStateException when the payload's id differs from this record's id or
        // its dataVersion is not 1.
        check(project.id == id && project.dataVersion == 1) { "云端项目格式不受支持" }
        // The server's name and revision replace the payload's copies, so a later put sends this
        // revision as its base.
        return project.copy(name = name, cloudRevision = revision)
    }
}
