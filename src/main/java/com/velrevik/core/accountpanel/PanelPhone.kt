package com.velrevik.core.accountpanel

import android.content.Context
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Phone management endpoints of the account panel (`auth/phone/send-code`,
 * `auth/phone/verify`, `auth/phone`), driven by the account `email`.
 * Returns null on success, the backend's error message otherwise.
 */

suspend fun sendPhoneCode(
    context: Context,
    email: String,
    phone: String,
    country: String?,
    purpose: String,
): String? {
    // The block yields null on success; tracked separately so it isn't taken for a missing client.
    var succeeded = false
    val error = withClient(context, email) { client ->
        val response = client.post("auth/phone/send-code") {
            setBody(buildMap {
                put("phone", phone)
                put("purpose", purpose)
                // The country key is left out entirely when null, not sent as a JSON null.
                if (country != null) put("country", country)
            })
        }
        if (response.status.isSuccess()) {
            succeeded = true
            return@withClient null
        }
        // A body that isn't a JSON object, or has no string "error" field, falls back to the
        // generic send-failure text instead of throwing.
        runCatching { response.body<JsonObject>()["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            ?: context.getString(R.string.panel_code_send_failed)
    }
    // Checked before the error value, since a successful call also leaves it null.
    if (succeeded) return null
    // Null here means the block never produced a result, so it is reported with the same message
    // as a failed send.
    return error ?: context.getString(R.string.panel_code_send_failed)
}

suspend fun verifyPhoneCode(
    context: Context,
    email: String,
    phone: String,
    country: String?,
    code: String,
    purpose: String,
): String? {
    // The block yields null on success; tracked separately so it isn't taken for a missing client.
    var succeeded = false
    val error = withClient(context, email) { client ->
        val response = client.post("auth/phone/verify") {
            setBody(buildMap {
                put("phone", phone)
                put("code", code)
                put("purpose", purpose)
                if (country != null) put("country", country)
            })
        }
        if (response.status.isSuccess()) {
            succeeded = true
            return@withClient null
        }
        // Any failed verification without a readable "error" field is shown as a wrong code,
        // whatever the status.
        runCatching { response.body<JsonObject>()["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            ?: context.getString(R.string.panel_code_wrong)
    }
    if (succeeded) return null
    // A null result without success gets the wrong-code text too.
    return error ?: context.getString(R.string.panel_code_wrong)
}

/** Removes a phone login of the account. Returns true on a 2xx response. */
suspend fun removePhone(context: Context, email: String, which: String): Boolean =
    withClient(context, email) { client ->
        client.delete("auth/phone?which=$which").status.isSuccess()
    } ?: false
