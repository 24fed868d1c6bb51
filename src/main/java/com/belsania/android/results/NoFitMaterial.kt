package com.belsania.android.results

import com.belsania.android.data.model.CalculationInput
import com.belsania.android.data.model.FinalPanel
import com.belsania.android.data.model.participatesInCalculation

/**
 * Material to show for a panel: its own material if set, otherwise the single material shared
 * by the matching input panels. Null when materials are not considered or no single one applies.
 */
fun noFitMaterial(panel: FinalPanel, input: CalculationInput): String? {
    if (!input.options.considerMaterial) return null
    // The panel's own trimmed material wins over any lookup.
    panel.material?.trim()?.takeIf { it.isNotEmpty() }?.let { finalMaterial ->
        return if (finalMaterial == "DEFAULT_MATERIAL") "默认材料" else finalMaterial
    }
    // A null label matches only an empty label, and input sizes that don't parse never match.
    // Blank materials share the default key.
    val materialKeys = input.panels
        .filter { it.participatesInCalculation() && it.label == panel.label.orEmpty() &&
                it.width.toDoubleOrNull() == panel.width && it.height.toDoubleOrNull() == panel.height }
        .map { it.material.ifBlank { "DEFAULT_MATERIAL" } }
        .distinct()

    // Zero matches or several distinct materials both give null.
    return when (val key = materialKeys.singleOrNull()) {
        null -> null
        "DEFAULT_MATERIAL" -> "默认材料"
        else -> key
    }
}
