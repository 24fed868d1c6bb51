/*
 * An exception that carries an integer status alongside its message.
 */
package com.belsania.android.data.remote

class ApiFailure(val status: Int, message: String) : Exception(message)
