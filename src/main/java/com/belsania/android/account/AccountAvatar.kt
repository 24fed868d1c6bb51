/*
 * Checks avatar URLs against a host allowlist, downloads and shrinks the image off the main
 * thread, and hands the result to Compose. rememberAccountAvatar keys one state holder and one
 * effect on owner and url, and the effect calls loadAccountAvatar. That function checks the URL
 * again with safeAvatarUrl before fetching, and AccountAvatar draws the bitmap or a placeholder
 * icon.
 */
package com.belsania.android.account

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The client does not follow redirects, so a URL that passed the check cannot lead to an unchecked
 * host; it does not retry and caps each whole call at 10 seconds.
 */
private val avatarClient: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
    .callTimeout(10, TimeUnit.SECONDS).build()

/**
 * Returns the input unchanged, or null if it fails to parse, is over 2048 characters, is not HTTPS
 * on port 443, carries a username or password, or has a host outside the two domains and their
 * subdomains.
 */
fun safeAvatarUrl(value: String): String? {
    val url = value.toHttpUrlOrNull() ?: return null
    val host = url.host
    val officialHost = host == "alipay.com" || host.endsWith(".alipay.com") ||
        host == "alipayobjects.com" || host.endsWith(".alipayobjects.com")
    return value.takeIf {
        it.length <= 2048 && url.isHttps && url.port == 443 && url.username.isEmpty() && url.password.isEmpty() && officialHost
    }
}

suspend fun loadAccountAvatar(url: String, client: OkHttpClient = avatarClient): ImageBitmap? = withContext(Dispatchers.IO) {
    if (safeAvatarUrl(url) == null) return@withContext null
    try {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return@use null
            // Peeks one byte past 1 MiB, so an oversized body comes back as 1 MiB + 1 bytes and is
            // rejected below instead of being silently cut off.
            val bytes = response.peekBody(((1 shl 20) + 1).toLong()).bytes()
            if (bytes.size > (1 shl 20)) return@use null
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            // The first decode reads only the bounds; a non-positive size means the bytes are not
            // a decodable image.
            if (options.outWidth <= 0 || options.outHeight <= 0) return@use null
            options.inSampleSize = 1
            // Doubles the sample size until the longer side fits in 256 pixels; 1000x600 tries
            // 1000, then 500, then 250, so it stops at 4 and gives about 250x150.
            while (max(options.outWidth, options.outHeight) / options.inSampleSize > 256) options.inSampleSize *= 2
            options.inJustDecodeBounds = false
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
        }
    } catch (e: CancellationException) {
        // Rethrows cancellation so the calling coroutine still stops; any other failure gives
        // null.
        throw e
    } catch (e: Exception) {
        null
    }
}

@Composable
fun rememberAccountAvatar(owner: String?, url: String): State<ImageBitmap?> {
    // remember and LaunchedEffect share their keys, so a new owner or url resets the state to null
    // and restarts the load.
    val state = remember(owner, url) { mutableStateOf<ImageBitmap?>(null) }; LaunchedEffect(owner, url) {
        if (owner != null && url.isNotBlank()) state.value = loadAccountAvatar(url)
    }; return state
}

@Composable
fun AccountAvatar(bitmap: ImageBitmap?) {
    if (bitmap != null) Image(bitmap, contentDescription = "支付宝头像",
        modifier = Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop)
    else Icon(Icons.Default.Person, contentDescription = "默认头像", modifier = Modifier.size(40.dp))
}
