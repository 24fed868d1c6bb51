/*
 * Sorts projects by creation time, update time or locale-aware name, ascending or descending, with
 * ties broken by id.
 */
package com.belsania.android.projects

import com.belsania.android.data.model.Project
import java.text.Collator
import java.util.Locale

/** mode / 2 picks the field (created, updated, name); odd modes sort descending. */
fun sortProjects(projects: List<Project>, mode: Int): List<Project> {
    // Any mode outside 0..5 falls back to 3, which sorts by updatedAt descending.
    val safe = mode.takeIf { it in 0..5 } ?: 3
    val field = safe / 2
    val direction = safe % 2
    val comparator = when (field) {
        0 -> compareBy(Project::createdAt)
        1 -> compareBy(Project::updatedAt)
        else -> {
            // The collator compares names using the device locale's rules rather than raw
            // character codes.
            val collator = Collator.getInstance(Locale.getDefault())
            Comparator<Project> { a, b -> collator.compare(a.name, b.name) }
        }
    }.let { if (direction == 0) it else it.reversed() }.thenBy(Project::id)
    return projects.sortedWith(comparator)
}
