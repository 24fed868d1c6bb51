/*
 * Shows a text button that dismisses the project view model's conflict through a bound method
 * reference.
 */
package com.belsania.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.belsania.android.projects.ProjectViewModel

@Composable
private fun DismissConflictButton(vm: ProjectViewModel) {
    TextButton(onClick = vm::dismissConflict) { Text("知道了") }
}
