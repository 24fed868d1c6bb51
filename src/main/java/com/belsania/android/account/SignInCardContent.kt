package com.belsania.android.account

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Card content shown while signed out: a title, a short explanation and the login button.
 * [loginButtonContent] is the label drawn inside the login button.
 */
@Composable
internal fun ColumnScope.SignInCardContent(
    model: AccountViewModel,
    activity: Activity?,
    state: State<AccountViewModel.State>,
    loginButtonContent: @Composable RowScope.() -> Unit,
) {
    // This inner column adds its own 20dp padding and 12dp gaps between the texts and the button,
    // whatever arrangement the receiving ColumnScope uses.
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "登录，随时继续排料",
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = "项目保存到云端，支持安卓设备与网页端同步。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Login needs an idle model, a configured backend and a hosting activity.
        val canLogin = !state.value.busy && model.configured && activity != null
        // The button stays disabled while busy, so a second tap cannot start another login until
        // the model clears that flag.
        Button(
            onClick = {
                if (activity != null) {
                    // The onClick lambda needs a non-null Activity, so the null check from
                    // canLogin is repeated here.
                    model.login(activity)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = canLogin,
            content = loginButtonContent,
        )
    }
}
