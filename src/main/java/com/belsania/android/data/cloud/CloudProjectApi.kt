/*
 * Wraps cloud project calls over AccountApi.send, passing the caller's token with each request.
 * Request bodies are encoded with the shared codec, and every reply is decoded into a CloudPage or
 * a CloudProject.
 */
package com.belsania.android.data.cloud

import com.belsania.android.account.AccountApi
import com.belsania.android.data.codec
import com.belsania.android.data.model.Project
import kotlinx.serialization.json.jsonObject

class CloudProjectApi(private val api: AccountApi) {
    /**
     * Asks for records after the given cursor, capped at 100 per request by the query string.
     */
    suspend fun changes(token: String, cursor: Long): CloudPage =
        codec.decodeFromString(
            CloudPage.serializer(),
            api.send("GET", "/v1/projects?cursor=$cursor&limit=100", token),
        )

    suspend fun get(token: String, id: String): CloudProject =
        codec.decodeFromString(
            CloudProject.serializer(),
            api.send("GET", "/v1/projects/$id", token),
        )

    suspend fun put(token: String, project: Project): CloudProject {
        // Sends the revision the local copy was based on, together with the whole project
        // serialized as a JSON object.
        val body = codec.encodeToString(
            ProjectWrite.serializer(),
            ProjectWrite(
                baseRevision = project.cloudRevision,
                name = project.name,
                data = codec.encodeToJsonElement(Project.serializer(), project).jsonObject,
            ),
        )
        return codec.decodeFromString(
            CloudProject.serializer(),
            api.send("PUT", "/v1/projects/${project.id}", token, body),
        )
    }

    suspend fun delete(token: String, id: String, revision: Long): CloudProject {
        // Deletion is sent as a POST carrying the expected revision, and the reply is decoded as a
        // CloudProject record.
        val body = codec.encodeToString(
            ProjectRevision.serializer(),
            ProjectRevision(revision),
        )
        return codec.decodeFromString(
            CloudProject.serializer(),
            api.send("POST", "/v1/projects/$id/delete", token, body),
        )
    }
}
