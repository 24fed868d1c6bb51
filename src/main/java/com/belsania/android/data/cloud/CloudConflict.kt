package com.belsania.android.data.cloud

import com.belsania.android.data.model.Project

/** 云端版本冲突:项目已在其他设备修改,本地内容已保留 */
class CloudConflict(
    val local: Project,
    val remote: CloudProject,
) : Exception("项目已在其他设备修改，未保存内容已保留")
