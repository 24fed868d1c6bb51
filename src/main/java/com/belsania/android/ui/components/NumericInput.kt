package com.belsania.android.ui.components

/**
 * Whether [text] is acceptable numeric input: ASCII digits only, plus at most one '.' when
 * [decimal], and no leading zero unless it is followed by the decimal point.
 */
fun acceptsNumericInput(text: String, decimal: Boolean): Boolean {
    var decimalSeparators = 0
    text.forEach { character ->
        when {
            character in '0'..'9' -> Unit
            decimal && character == '.' -> decimalSeparators++
            else -> return false
        }
    }
    // Empty text is accepted. For example, "0" and "0.5" pass, but "05" and "1.2.3" fail.
    return (!decimal || decimalSeparators <= 1) &&
        (text.length < 2 || text.first() != '0' || (decimal && text[1] == '.'))
}
