package com.belsania.android.data.cloud

import com.belsania.android.data.model.Project
import kotlinx.serialization.Serializable

/** 同步游标、云端快照与本地草稿的持久形态 */
@Serializable
internal data class Cache(
    val cursor: Long = 0,
    val entries: Map<String, CloudProject> = emptyMap(),
    val drafts: Map<String, Project> = emptyMap(),
)
