/*
 * Exception carrying a numeric status with its message; isUnauthorized is true only for status
 * 401.
 */
package com.velrevik.core.network

class ApiException(val status: Int, override val message: String) : Exception(message) {
    val isUnauthorized: Boolean get() = status == 401
}
