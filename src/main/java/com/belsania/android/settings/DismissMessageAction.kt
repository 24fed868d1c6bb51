/*
 * Wraps the view model's dismissMessage as a no-argument function object.
 */
package com.belsania.android.settings

import com.belsania.android.library.LibraryViewModel

internal class DismissMessageAction(
    private val viewModel: LibraryViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissMessage()
}
