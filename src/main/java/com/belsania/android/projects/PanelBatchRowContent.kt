package com.belsania.android.projects

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode

import com.belsania.android.data.model.Panel
import com.belsania.android.data.model.Project

import kotlin.jvm.functions.Function3

/**
 * Toolbar row with three equal slots: material, delete and a "more" button that anchors the
 * overflow dropdown.
 */
internal class PanelBatchRowContent(
    private val enabled: Boolean,
    private val selected: Set<String>,
    private val materialState: MutableState<Boolean>,
    private val deletingState: MutableState<Boolean>,
    private val moreState: MutableState<Boolean>,
    private val rows: List<Panel>,
    private val change: (Project) -> Unit,
    private val project: Project,
    private val stock: Boolean,
    private val onApplied: (String) -> Unit,
    private val title: String,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, i: Int) {
        var i = i
        // If the caller sent no stability bits for rowScope, they are computed here: 4 means
        // changed and 2 means unchanged. For example, an unchanged scope gives i or 2.
        if ((i and 6) == 0) {
            i = i or (if (composer.changed(rowScope)) 4 else 2)
        }
        // Skip the row only when rowScope is known unchanged and the composer allows skipping.
        if ((i and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                923427622,
                i,
                -1,
                "com.belsania.android.projects.PanelBatchToolbar.<anonymous> (PanelBatchToolbar.kt:29)"
            )
        }
        // All three buttons share one enable rule: the toolbar must be enabled and at least one
        // panel selected. An empty selection disables them all.
        val materialEnabled = enabled && selected.isNotEmpty()
        // weight(1f) on each of the three slots splits the row width into thirds.
        val materialModifier = with(rowScope) { Modifier.weight(1.0f) }
        composer.startReplaceGroup(5004770)
        // The opener captures only the state holder, so it is remembered once on first composition
        // and reused with no invalidation keys.
        var openMaterial = composer.rememberedValue()
        if (openMaterial === Composer.Empty) {
            openMaterial = { setMaterialOpen(materialState, true) }
            composer.updateRememberedValue(openMaterial)
        }
        composer.endReplaceGroup()
        ButtonKt.TextButton(
            openMaterial as () -> Unit,
            materialModifier,
            materialEnabled,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$PanelBatchToolbarKt`.INSTANCE.`getLambda$_1706198429$app_release`(),
            composer,
            805306374,
            504
        )
        val deleteEnabled = enabled && selected.isNotEmpty()
        val deleteModifier = with(rowScope) { Modifier.weight(1.0f) }
        composer.startReplaceGroup(5004770)
        var openDeleting = composer.rememberedValue()
        if (openDeleting === Composer.Empty) {
            openDeleting = { setDeletingOpen(deletingState, true) }
            composer.updateRememberedValue(openDeleting)
        }
        composer.endReplaceGroup()
        ButtonKt.TextButton(
            openDeleting as () -> Unit,
            deleteModifier,
            deleteEnabled,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$PanelBatchToolbarKt`.INSTANCE.`getLambda$_1433468582$app_release`(),
            composer,
            805306374,
            504
        )
        val boxModifier = with(rowScope) { Modifier.weight(1.0f) }
        // Box layout holding the overflow button and its dropdown menu.
        ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)71@3423L130:Box.kt#2w3rfo")
        // Content aligns to the top start and min constraints are not propagated, so the dropdown
        // is positioned against this Box.
        val policy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -1323940314,
            "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh"
        )
        val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val localMap = composer.currentCompositionLocalMap
        val materializedModifier = ComposedModifierKt.materializeModifier(composer, boxModifier)
        val constructor = ComposeUiNode.Constructor
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -692256719,
            "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp"
        )
        if (composer.applier !is Applier<*>) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        // A new layout node is created on first insertion; on later compositions the existing node
        // at this position is reused.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val updater = Updater<ComposeUiNode>(composer)
        updater.set(policy, ComposeUiNode.SetMeasurePolicy)
        updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The composite key hash is cached in a remembered slot and pushed to the node only when
        // it is new or has changed.
        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
            composer.updateRememberedValue(compositeKeyHash)
            composer.apply(compositeKeyHash, setCompositeKeyHash)
        }
        updater.set(materializedModifier, ComposeUiNode.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, -2146730711, "C72@3468L9:Box.kt#2w3rfo")
        val moreEnabled = enabled && selected.isNotEmpty()
        // fillMaxWidth stretches the More button across its weighted Box, so it matches the width
        // of the other two buttons.
        val moreModifier = Modifier.fillMaxWidth()
        composer.startReplaceGroup(5004770)
        var openMore = composer.rememberedValue()
        if (openMore === Composer.Empty) {
            openMore = { setMoreOpen(moreState, true) }
            composer.updateRememberedValue(openMore)
        }
        composer.endReplaceGroup()
        ButtonKt.TextButton(
            openMore as () -> Unit,
            moreModifier,
            moreEnabled,
            null,
            null,
            null,
            null,
            null,
            null,
            `ComposableSingletons$PanelBatchToolbarKt`.INSTANCE.`getLambda$_523193431$app_release`(),
            composer,
            805306422,
            504
        )
        // Dropdown visibility follows moreState. Dismissing the menu by tapping outside it or
        // pressing back sets the state to false through closeMore.
        val moreMenuOpen = isMoreOpen(moreState)
        composer.startReplaceGroup(5004770)
        var closeMore = composer.rememberedValue()
        if (closeMore === Composer.Empty) {
            closeMore = { setMoreOpen(moreState, false) }
            composer.updateRememberedValue(closeMore)
        }
        composer.endReplaceGroup()
        // Menu items come from PanelBatchMenuContent. It receives moreState so that picking an
        // item can close the menu.
        AndroidMenu_androidKt.DropdownMenu_IlH_yew(
            moreMenuOpen,
            closeMore as () -> Unit,
            null,
            0L,
            null,
            null,
            null,
            0L,
            0.0f,
            0.0f,
            null,
            ComposableLambdaKt.rememberComposableLambda(
                -1980372463, true,
                PanelBatchMenuContent(
                    enabled,
                    selected,
                    rows,
                    change,
                    project,
                    stock,
                    onApplied,
                    title,
                    moreState
                ), composer, 54
            ),
            composer,
            48, 48, 2044
        )
        // Each marker end pairs with a start above, in reverse order. This one closes the Box
        // content marker before endNode; the three after close ReusableComposeNode, Layout and
        // Box.
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
