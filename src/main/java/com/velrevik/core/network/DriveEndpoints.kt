/*
 * Compile-time base addresses: API is built by appending /api to WEB.
 */
package com.velrevik.core.network

object DriveEndpoints {
    const val WEB = "https://files.example"
    const val API = "$WEB/api"
}
