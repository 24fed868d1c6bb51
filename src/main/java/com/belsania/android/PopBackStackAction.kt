/*
 * Pops the top entry off the given controller's back stack on each call.
 */
package com.belsania.android

import androidx.navigation.NavHostController

internal suspend fun popBackStackAction(navigation: NavHostController) {
    navigation.popBackStack()
}
