/*
 * Maps a list index to the content type its project yields through contentType.
 */
package com.belsania.android.projects

import com.belsania.android.data.model.Project

private class ItemContentTypeLookup(val contentType: (Project) -> Any?, val items: List<Project>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
