package com.belsania.android

import android.content.Context

object PrivacyConsent {
    /**
     * Raising VERSION makes accepted() false until the user accepts again.
     */
    private const val VERSION = 1

    fun accepted(context: Context) =
        context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)
            .getInt("version", 0) == VERSION

    /**
     * commit() writes synchronously and returns whether the write succeeded.
     */
    fun accept(context: Context) =
        context.getSharedPreferences("privacy-consent", Context.MODE_PRIVATE)
            .edit().putInt("version", VERSION).commit()
}
