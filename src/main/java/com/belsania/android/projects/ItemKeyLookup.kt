/*
 * Maps a list index to the key that key computes for that project.
 */
package com.belsania.android.projects

import com.belsania.android.data.model.Project

private class ItemKeyLookup(val key: (Project) -> Any, val items: List<Project>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
