package com.belsania.android.data

import kotlinx.serialization.json.Json

/**
 * The project's one Json: defaults are written (stored option keys stay complete), and keys a
 * model lacks, as servers send, are ignored.
 */
val codec = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}
