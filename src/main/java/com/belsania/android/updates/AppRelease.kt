/*
 * Describes an available app update and rejects it unless its fields stay within limits and its
 * link matches its own version and build.
 */
package com.belsania.android.updates

import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

@Serializable
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String = "",
) {
    // Accepts only a release whose download link is the expected HTTPS APK for this exact version and build.
    internal fun validated(): AppRelease {
        require(versionCode > 0 && versionName.length <= 30)
        // The regex must match the whole name, so "1.2.3" passes and "v1.2.3" fails.
        require(Regex("""[0-9]+\.[0-9]+\.[0-9]+""").matches(versionName))
        require(releaseNotes.length <= 4000)
        val url = requireNotNull(downloadUrl.toHttpUrlOrNull())
        require(url.isHttps && url.host == "www.app.example" && url.port == 443)
        require(url.username.isEmpty() && url.password.isEmpty() && url.fragment == null)
        // For versionName "1.2.3", the path must be exactly /downloads/app-1.2.3.apk.
        require(url.encodedPath == "/downloads/app-$versionName.apk")
        // For versionCode 42, the first build query value must be "42".
        require(url.queryParameter("build") == versionCode.toString())
        return this
    }
}
