package com.velrevik.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Builds the HTTP clients of the backend services: JSON in and out, the session token as a bearer
 * header on every request, and relative paths resolved against the service's base URL.
 */
object HttpClientFactory {
    /** System property naming the origin (scheme, host and port) that replaces every backend host. */
    const val ORIGIN_PROPERTY = "velrevik.api.origin"

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** [url] with its scheme and host taken from [ORIGIN_PROPERTY] when it is set; the path stays. */
    fun resolve(url: String): String {
        val origin = System.getProperty(ORIGIN_PROPERTY)?.takeIf { it.isNotBlank() } ?: return url
        val target = URLBuilder(origin)
        return URLBuilder(url).apply {
            protocol = target.protocol
            host = target.host
            port = target.port
        }.buildString()
    }

    /** A client for [baseUrl]; [token] is read on each request, so a later sign-in applies at once. */
    fun create(baseUrl: String, token: () -> String?): HttpClient = HttpClient(OkHttp) {
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(HttpTimeout)
        defaultRequest {
            url(resolve(baseUrl).trimEnd('/') + "/")
            contentType(ContentType.Application.Json)
            token()?.let { bearerAuth(it) }
        }
    }
}
