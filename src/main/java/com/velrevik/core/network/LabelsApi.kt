/*
 * Wraps the label endpoints: listing labels, creating one with an optional color, and applying one
 * to an email. None of these throws on a non-2xx status; list returns an empty list instead, and
 * the others return false.
 */
package com.velrevik.core.network

import com.velrevik.core.model.MailLabel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class LabelsApi(private val client: HttpClient) {

    suspend fun list(): List<MailLabel> {
        val res = client.get("auth/labels")
        if (res.status.value !in 200..299) return emptyList()
        return res.body<List<MailLabel>>()
    }

    suspend fun create(name: String, color: String? = null): Boolean {
        // When no color is given, the color key is left out of the body rather than sent as null.
        val body = if (color != null) mapOf("name" to name, "color" to color)
                   else mapOf("name" to name)
        val res = client.post("auth/labels") { setBody(body) }
        return res.status.value in 200..299
    }

    suspend fun apply(labelId: Int, emailId: String): Boolean {
        val res = client.post("auth/labels/$labelId/apply") {
            setBody(mapOf("emailId" to emailId))
        }
        return res.status.value in 200..299
    }
}
