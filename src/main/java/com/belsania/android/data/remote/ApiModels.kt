/*
 * Defines a top-level compile-time constant, STOCK_PANEL_ID_OFFSET, equal to 1001.
 */
package com.belsania.android.data.remote

const val STOCK_PANEL_ID_OFFSET = 1001
