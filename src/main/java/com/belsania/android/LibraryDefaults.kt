package com.belsania.android

import com.belsania.android.library.LibraryViewModel
import com.belsania.android.settings.ProjectDefaults

// Supplies the library's default project settings on each call.
internal class LibraryDefaults(
    private val receiver: LibraryViewModel,
) : () -> ProjectDefaults {
    /**
     * Defaults are read from the library on every call, never cached here.
     */
    override fun invoke(): ProjectDefaults = receiver.defaults()
}
