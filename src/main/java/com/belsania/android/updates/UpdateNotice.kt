/*
 * Outcome of a manual check, shown until dismissNotice clears it.
 */
package com.belsania.android.updates

enum class UpdateNotice { AVAILABLE, LATEST, FAILED }
