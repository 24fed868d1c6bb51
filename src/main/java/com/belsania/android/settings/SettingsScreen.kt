/*
 * Builds the settings screen with Jetpack Compose: a scrollable list of cards whose rows each set
 * one saveable page key, and a when block that shows the sub-page matching that key. The account
 * and update view models are created once here and passed to the sub-pages, so the list and the
 * opened page read the same session and update state. SettingsPage is a shared frame for
 * sub-pages, putting their content in a navigation window under a top app bar whose back arrow
 * closes the window.
 */
package com.belsania.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belsania.android.account.AccountScreen
import com.belsania.android.account.AccountViewModel
import com.belsania.android.library.MaterialLibrary
import com.belsania.android.library.StockLibrary
import com.belsania.android.ui.components.AppTopBar
import com.belsania.android.ui.components.NavigationPageWindow
import com.belsania.android.ui.components.SettingRow
import com.belsania.android.updates.UpdateViewModel

@Composable
fun SettingsScreen(
    accountViewModel: AccountViewModel = viewModel(),
    updateViewModel: UpdateViewModel = viewModel()
) {
    // The session is read only to decide what the "defaults" row opens: the account screen when
    // there is no session, otherwise the project defaults.
    val accountSession by accountViewModel.sessionState.collectAsStateWithLifecycle()
    // The update state only drives the badge on the About row.
    val updateState by updateViewModel.state.collectAsStateWithLifecycle()
    // Key of the opened sub-page; null shows only the settings list
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    // The list stays composed while a sub-page is open, because the when block below sits next to
    // this Column rather than replacing it.
    Column(verticalArrangement = Arrangement.Top) {
        AppTopBar({ Text("设置") })
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            Card {
                SettingRow("个人账号", "") { page = "account" }
            }
            Card {
                SettingRow("默认项目选项", "") { page = "defaults" }
            }
            Card {
                SettingRow("板材库", "") { page = "stock" }
                SettingRow("材料库", "") { page = "material" }
                SettingRow("封边库", "") { page = "edge" }
            }
            Card {
                SettingRow("帮助与支持", "") { page = "help" }
                // The badge shows when the update state has a non-null available value; the row
                // opens the "privacy" key, which shows PrivacyTermsScreen with the same update
                // model.
                SettingRow("关于", "", showBadge = updateState.available != null) {
                    page = "privacy"
                }
            }
        }
    }

    // Every branch's dismiss sets page back to null, and a null key matches no branch, so only the
    // list remains; rememberSaveable keeps an open page across configuration changes.
    when (page) {
        "account" -> AccountScreen(dismiss = { page = null }, model = accountViewModel)

        "stock" -> StockLibrary(dismiss = { page = null })
        "material" -> MaterialLibrary("", onBack = { page = null }, {}, editable = true)
        "edge" -> MaterialLibrary(
            "",
            onBack = { page = null },
            {},
            topBarTitle = "封边库",
            importPrefix = "edge-library",
            libraryNounSingular = "封边",
            libraryNounPlural = "无封边",
            helpText = "",
            editable = true
        )
        "defaults" -> if (accountSession == null) {
            // Once a session appears, the same "defaults" key recomposes into
            // DefaultProjectOptions without page having to change.
            AccountScreen(dismiss = { page = null }, model = accountViewModel)
        } else {
            DefaultProjectOptions(dismiss = { page = null })
        }
        "help" -> HelpAndSupport(dismiss = { page = null })
        "privacy" -> PrivacyTermsScreen(model = updateViewModel, dismiss = { page = null })
    }
}

/**
 * The opt-in is required for the experimental Material 3 TopAppBar; actions default to none and
 * the back label defaults to a fixed string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsPage(title: String, dismiss: () -> Unit, actions: @Composable RowScope.() -> Unit = {}, backDescription: String = "返回设置", content: @Composable (PaddingValues) -> Unit) {
    // The lambda's dismiss parameter shadows the outer one, so the back arrow calls the callback
    // supplied by NavigationPageWindow; its second parameter is ignored.
    NavigationPageWindow(onDismiss = dismiss) { dismiss, _ ->
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        IconButton(onClick = dismiss) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = backDescription)
                        }
                    },
                    actions = actions
                )
            },
            content = content
        )
    }
}
