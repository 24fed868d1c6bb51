package com.belsania.android.data.cloud

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Write body of a cloud project: the base revision, the project name and its `data`. */
@Serializable
data class ProjectWrite(
    val baseRevision: Long,
    val name: String,
    val data: JsonObject,
)
