/*
 * Holds a serializable snapshot of the app's version and the device's manufacturer, model and
 * Android release, which current() fills from BuildConfig and Android's Build values.
 */
package com.belsania.android.account

import android.os.Build
import com.belsania.android.BuildConfig
import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the encoded form.
 */
@Serializable
internal data class LoginDevice(
    val appVersion: String,
    val appBuild: Int,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val androidApi: Int,
) {

    /**
     * Text is cut before the blank check: manufacturer and model to 100 characters, release to 40.
     * A 120-character model keeps its first 100, and a null or whitespace-only value becomes
     * "unknown".
     */
    companion object {

        /**
         * The current device's manufacturer, model and Android version, with the app's version.
         * Blank values become "unknown".
         */
        fun current(): LoginDevice = LoginDevice(
            appVersion = BuildConfig.VERSION_NAME,
            appBuild = BuildConfig.VERSION_CODE,
            manufacturer = Build.MANUFACTURER.orEmpty().take(100).ifBlank { "unknown" },
            model = Build.MODEL.orEmpty().take(100).ifBlank { "unknown" },
            androidVersion = Build.VERSION.RELEASE.orEmpty().take(40).ifBlank { "unknown" },
            androidApi = Build.VERSION.SDK_INT,
        )
    }
}
