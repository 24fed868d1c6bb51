/*
 * Links the UI to the update checker: state is the checker's own flow, and checks run in
 * viewModelScope, so a check still running is cancelled when the view model is cleared.
 */
package com.belsania.android.updates

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belsania.android.BuildConfig
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UpdateViewModel @JvmOverloads constructor(
    app: Application,
    private val checker: UpdateChecker = UpdateChecker(File(app.filesDir, "app-update.json"), BuildConfig.VERSION_CODE)
) : AndroidViewModel(app) {
    val state: StateFlow<UpdateState> = checker.state

    fun check(manual: Boolean = false) {
        viewModelScope.launch { checker.check(manual) }
    }

    fun dismissNotice() {
        checker.dismissNotice()
    }
}
