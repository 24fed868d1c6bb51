/*
 * Exception that carries an HTTP status and the raw response body.
 */
package com.belsania.android.account

class AccountFailure(val status: Int, message: String, val responseBody: String = "") : Exception(message)
