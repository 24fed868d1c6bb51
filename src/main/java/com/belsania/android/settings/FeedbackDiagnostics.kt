/*
 * Carries app version and device details that feedback reports can include.
 */
package com.belsania.android.settings

data class FeedbackDiagnostics(
    val version: String,
    val versionCode: Int,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdk: Int,
)
