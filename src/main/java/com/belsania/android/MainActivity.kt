/*
 * Shows the privacy consent screen until consent is stored, then builds the account and project
 * view models and passes them to the app UI. Consent is read into Compose state and flipped by the
 * consent screen's callback, which recomposes into the app branch. The project view model comes
 * from a custom factory that wires its repository and calculation API to the account's session
 * state.
 */
package com.belsania.android

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.belsania.android.account.AccountApi
import com.belsania.android.account.AccountViewModel
import com.belsania.android.data.cloud.CloudProjectApi
import com.belsania.android.data.cloud.CloudProjectRepository
import com.belsania.android.data.remote.MemberCalculationApi
import com.belsania.android.projects.ProjectViewModel
import com.belsania.android.ui.theme.BelsaNiaTheme

import java.io.File
import java.util.UUID

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Read when first composed; the consent screen's callback sets it true only after the
            // consent write succeeded, switching branches without rereading preferences.
            var accepted by remember { mutableStateOf(PrivacyConsent.accepted(this)) }
            if (accepted) {
                // remember keeps the pair while this branch stays composed, so the view models
                // aren't looked up again on every recomposition.
                val models = remember { createModels() }
                BelsaNiaApp(models.first, models.second)
            } else {
                BelsaNiaTheme {
                    PrivacyConsentScreen(this) { accepted = true }
                }
            }
        }
    }

    private fun createModels(): Pair<ProjectViewModel, AccountViewModel> {
        val preferences = getSharedPreferences("installation", MODE_PRIVATE)
        // Stable per-installation client id, generated on first launch.
        val clientId = preferences.getString("id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("id", it).apply()
        }
        val account = ViewModelProvider(this)[AccountViewModel::class.java]
        // The factory runs only when the activity's ViewModel store has no ProjectViewModel yet,
        // so the repository and APIs are built once per store, not on each configuration change.
        val vm = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Both the repository and the calculation API read the account's current session
                // through a lambda at call time, and both get account::invalidate as their expired
                // callback.
                val repository = CloudProjectRepository(
                    api = CloudProjectApi(AccountApi("https://api.example")),
                    directory = File(filesDir, "cloud-projects"),
                    session = { account.sessionState.value },
                    expired = account::invalidate
                )
                return ProjectViewModel(
                    repository = repository,
                    api = MemberCalculationApi(
                        api = AccountApi("https://api.example"),
                        session = { account.sessionState.value },
                        expired = account::invalidate
                    ),
                    clientId = clientId,
                    sessions = account.sessionState
                ) as T
            }
        })[ProjectViewModel::class.java]
        return vm to account
    }
}
