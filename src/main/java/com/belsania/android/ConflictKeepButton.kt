/*
 * Shows a text button that asks the project view model to keep a conflict copy.
 */
package com.belsania.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.belsania.android.projects.ProjectViewModel

@Composable
internal fun ConflictKeepButton(
    vm: ProjectViewModel,
    navigation: NavHostController,
) {
    TextButton(
        onClick = {
            vm.keepConflictCopy { navigation.popBackStack("home", inclusive = false) }
        },
    ) { Text("另存副本") }
}
