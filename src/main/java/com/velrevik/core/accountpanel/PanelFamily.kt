/*
 * Sends authenticated account-panel requests for one account, chosen by email: reading the family
 * overview, posting family actions, updating profile flags and recovery details, changing the
 * password and uploading an avatar. The family and profile calls run through withClient and turn a
 * null result from it into false. changePassword and uploadAvatarBytes look up the account and its
 * stored token themselves, build a short-lived client on the IO dispatcher and close it in a
 * finally block. uploadAvatar reads a content Uri into bytes and passes them to uploadAvatarBytes,
 * which also stores the returned URL on the account.
 */
package com.velrevik.core.accountpanel

import android.content.Context
import android.net.Uri
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.auth.VelrevikAccounts
import com.velrevik.core.network.HttpClientFactory
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** Family / recovery / password / avatar calls for the account panel. */

suspend fun fetchFamily(context: Context, email: String): FamilyOverview? =
    withClient(context, email) {
        // The response is read as a generic JsonElement and then decoded with the shared json
        // instance, so a body that doesn't fit FamilyOverview fails in decoding rather than
        // producing a partial object.
        HttpClientFactory.json.decodeFromJsonElement(FamilyOverview.serializer(), it.get("auth/family").body<JsonElement>())
    }

/** POST to a family endpoint; returns true on 2xx. */
suspend fun familyAction(context: Context, email: String, action: String,
                         body: Map<String, JsonElement> = emptyMap()): Boolean =
    withClient(context, email) { client ->
        client.post("auth/family/$action") {
            // With the default empty map the request still carries an empty JSON object, {}, as
            // its body.
            setBody(JsonObject(body))
        }.status.value in 200..299
    } ?: false

/** Set the device prompt flag on the account profile; returns true on 2xx. */
suspend fun setDevicePrompt(context: Context, email: String, enabled: Boolean): Boolean =
    withClient(context, email) { client ->
        client.put("auth/profile") {
            setBody(JsonObject(mapOf("devicePromptEnabled" to JsonPrimitive(enabled))))
        }.status.value in 200..299
    } ?: false

/** Update recovery emails and phone; null values are left out of the request. */
suspend fun updateRecovery(context: Context, email: String, recoveryEmails: List<String>?, phone: String?): Boolean =
    withClient(context, email) { client ->
        val body = mutableMapOf<String, JsonElement>()
        // An empty list is not null, so passing emptyList() sends "recoveryEmails": [], which
        // differs from passing null and leaving the field out.
        if (recoveryEmails != null) body["recoveryEmails"] = JsonArray(recoveryEmails.map { JsonPrimitive(it) })
        if (phone != null) body["phone"] = JsonPrimitive(phone)
        // This is the same endpoint setDevicePrompt uses; if both arguments are null the body sent
        // is {}.
        client.put("auth/profile") {
            setBody(JsonObject(body))
        }.status.value in 200..299
    } ?: false

/** Change password. Returns an error message on failure, null on success. */
suspend fun changePassword(context: Context, email: String, current: String, new: String): String? =
    withContext(Dispatchers.IO) {
        val mgr = VelrevikAccountManager(context)
        // Both lookups return a localized message directly, so a missing account or token reads as
        // a failure, never as the null that means success.
        val acct = mgr.accountByEmail(email) ?: return@withContext context.getString(R.string.panel_account_not_found)
        val token = mgr.peekToken(acct) ?: return@withContext context.getString(R.string.panel_sign_in_again)
        // runCatching turns any exception, whether from building the client or from the request,
        // into the network-error message.
        runCatching {
            // Uses the account's own token.
            val client = HttpClientFactory.create("https://mail.service.example/api") { token }
            // The finally block closes the client whether the post returns or throws; only the
            // status code is used afterwards.
            val resp = try {
                client.post("auth/change-password") {
                    setBody(mapOf("currentPassword" to current, "newPassword" to new))
                }
            } finally { client.close() }
            val code = resp.status.value
            // For example, 204 gives null, 401 gives the wrong-password message, and 500 gives the
            // generic failure text formatted with 500.
            if (code in 200..299) null
            else if (code == 400 || code == 401 || code == 403) context.getString(R.string.panel_password_wrong)
            else context.getString(R.string.panel_password_failed, code)
        }.getOrElse { context.getString(R.string.panel_network_error) }
    }

/** Upload an avatar; returns the new avatar URL on success, null on failure. */
suspend fun uploadAvatar(context: Context, email: String, image: Uri): String? {
    // If openInputStream returns null, the whole call returns null before any network work.
    val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(image)?.use { it.readBytes() } }
        ?: return null
    // When the resolver reports no type, the upload is labelled image/jpeg.
    val mime = context.contentResolver.getType(image) ?: "image/jpeg"
    return uploadAvatarBytes(context, email, bytes, mime)
}

/** Upload pre-read avatar bytes. Returns the avatar URL or null. */
suspend fun uploadAvatarBytes(context: Context, email: String, bytes: ByteArray, mime: String): String? =
    withContext(Dispatchers.IO) {
        // Every failure here ends as null: a missing account or token, any exception, or a reply
        // without avatarUrl. Only a present URL is saved with setUserData.
        val mgr = VelrevikAccountManager(context)
        val acct = mgr.accountByEmail(email) ?: return@withContext null
        val token = mgr.peekToken(acct) ?: return@withContext null
        runCatching {
            val client = HttpClientFactory.create("https://mail.service.example/api") { token }
            // Any mime containing png, such as image/png, gets a .png filename; all others,
            // including image/webp, are named .jpg while the Content-Type keeps the real mime.
            val ext = if (mime.contains("png")) "png" else "jpg"
            val obj = try {
                val resp = client.post("auth/avatar") {
                    setBody(MultiPartFormDataContent(formData {
                        append("avatar", bytes, Headers.build {
                            append(HttpHeaders.ContentType, mime)
                            append(HttpHeaders.ContentDisposition, "filename=\"avatar.$ext\"")
                        })
                    }))
                }
                // The body is read inside the try, so it is consumed before the client is closed.
                resp.body<JsonObject>()
            } finally { client.close() }
            // Cache-bust so the new image is fetched even though the URL is otherwise unchanged.
            obj["avatarUrl"]?.jsonPrimitive?.content?.plus("?t=${System.currentTimeMillis()}")
                ?.also { mgr.setUserData(acct, VelrevikAccounts.KEY_AVATAR_URL, it) }
        }.getOrNull()
    }
