/*
 * Lays out the default project options screen as one scrolling column: an optional progress bar,
 * an explanatory note, six cards each holding one section, and a trailing validation message.
 * Every section receives the same editable flag, revision, editBase and defaults. The material,
 * edge and resetting states are each passed only to the section that uses them. ResetButton is the
 * only section given no model, scope or pending state.
 */
package com.belsania.android.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.belsania.android.data.model.Options
import com.belsania.android.library.LibraryViewModel

import kotlinx.coroutines.CoroutineScope

/** Scrollable body of the default project options screen, one card per option group. */
internal class DefaultProjectOptionsBody(
    private val busy: Boolean,
    private val options: Options,
    private val editable: Boolean,
    private val revision: Long,
    private val scope: CoroutineScope,
    private val model: LibraryViewModel,
    private val owner: String,
    private val editBase: MutableState<Pair<ProjectDefaults, Long>?>,
    private val defaults: ProjectDefaults,
    private val editingNumber: MutableState<String?>,
    private val pending: MutableState<Boolean>,
    private val material: MutableState<Boolean>,
    private val edge: MutableState<Boolean>,
    private val resetting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The caller's padding is applied outside the scroll, so the content stays clear of those
        // insets. The inner 16 dp padding sits inside the scroll and moves with the content.
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // The progress bar appears only while busy and sits above the cards without hiding
            // them.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The note says edits save automatically to the current account and apply to new
            // projects and newly added empty rows, while existing projects keep their settings.
            Text(
                "修改自动保存到当前账号，应用于新建项目及新增空行，已有项目参数保持不变。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
            )
            // Each card carries a test tag so UI tests can locate its section.
            Card(modifier = Modifier.testTag("default-general")) {
                DefaultProjectOptionsFields(options = options, editable = editable, revision = revision, scope = scope, model = model, owner = owner, editBase = editBase, defaults = defaults, editingNumber = editingNumber, pending = pending)
            }
            Card(modifier = Modifier.testTag("default-material")) {
                // The material and grain sections render by calling Content() inside with(...).
                // The edge, stacking and reset sections are invoked with the card's column scope
                // as the argument.
                with(DefaultProjectOptionsMaterialContent(options = options, editable = editable, revision = revision, scope = scope, model = model, owner = owner, editBaseState = editBase, defaults = defaults, materialState = material, pendingState = pending)) { Content() }
            }
            Card(modifier = Modifier.testTag("default-grain")) {
                with(DefaultProjectOptionsOrientationContent(options = options, editable = editable, revision = revision, scope = scope, model = model, owner = owner, editBaseState = editBase, defaults = defaults, pendingState = pending)) { Content() }
            }
            Card(modifier = Modifier.testTag("default-edge")) {
                EdgeBandingSection(options = options, editable = editable, revision = revision, scope = scope, model = model, owner = owner, editBase = editBase, defaults = defaults, edge = edge, pending = pending)(this)
            }
            Card(modifier = Modifier.testTag("default-stacking")) {
                StackLayoutsToggle(options = options, editable = editable, revision = revision, scope = scope, model = model, owner = owner, editBase = editBase, defaults = defaults, pending = pending)(this)
            }
            Card(modifier = Modifier.testTag("default-reset")) {
                ResetButton(editBase = editBase, defaults = defaults, revision = revision, resetting = resetting, editable = editable)(this)
            }
            // This message is shown below all cards whenever validDefaultOptions rejects the
            // current options. It says kerf thickness and minimum trim dimension must be numbers
            // greater than or equal to 0.
            if (!validDefaultOptions(options)) Text("锯缝厚度和最小裁边尺寸必须是大于或等于 0 的数字。", color = MaterialTheme.colorScheme.error)
        }
    }
}
