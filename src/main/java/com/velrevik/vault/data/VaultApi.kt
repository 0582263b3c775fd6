package com.velrevik.vault.data

import com.velrevik.core.network.ApiException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Client for the vault and auth endpoints. Every request goes through the injected [client], and
 * any non 2xx response is raised as an [ApiException] carrying the server's message when it sends one.
 */
class VaultApi(private val client: HttpClient) {
    /**
     * Returns the receiver on any 2xx so calls can chain straight into body(); 3xx, 4xx and 5xx
     * all throw.
     */
    private suspend fun HttpResponse.ok(): HttpResponse {
        if (status.value in 200..299) return this
        // Decoding is wrapped so that an error body that is not JSON, or has no error field, still
        // yields an ApiException. For example, a plain-text 503 becomes "Vault request failed
        // (503)".
        val msg = runCatching { body<ErrorDto>() }.getOrNull()?.error
            ?: "Vault request failed (${status.value})"
        throw ApiException(status.value, msg)
    }

    /** Run `GET vault/me`. */
    suspend fun me(): MeDto = client.get("vault/me").ok().body()

    /** Fetch an integrity challenge nonce from the server. */
    suspend fun integrityNonce(): String =
        client.get("vault/integrity/nonce").ok().body<NonceDto>().nonce

    /** Post the integrity token and its nonce to the server for verification. */
    suspend fun integrityVerify(token: String, nonce: String): IntegrityVerdictDto =
        client.post("vault/integrity/verify") {
            contentType(ContentType.Application.Json)
            setBody(IntegrityVerifyRequest(token, nonce))
        }.ok().body()

    /**
     * Resolve the id of the signed-in user. The response carries it either nested
     * (`{"user": {"id": …}}`) or bare (`{"id": …}`), so both are read.
     */
    suspend fun userId(): Int {
        val me: UserMeDto = client.get("auth/me").ok().body()
        // The nested id wins when both forms are present. A 2xx reply with neither id is still
        // treated as signed out and raised as 401.
        return me.user?.id ?: me.id ?: throw ApiException(401, "not signed in")
    }

    /** Set up the vault for this account. */
    suspend fun setup(req: SetupRequest): SetupResponse =
        client.post("vault/setup") { setBody(req) }.ok().body()

    /** Change the vault password. */
    suspend fun changePassword(req: PasswordRequest) {
        // ok() is called only so that a failure throws; the response body is not read.
        client.post("vault/password") { setBody(req) }.ok()
    }

    // ─ items ─

    /** The vaults of the account. */
    suspend fun vaults(): List<VaultDto> = client.get("vault/vaults").ok().body()

    /** The items of one vault. */
    suspend fun items(vaultId: String): ItemsResponse =
        client.get("vault/vaults/$vaultId/items").ok().body()

    /** Reserve an item of the given type in a vault and return its id. */
    suspend fun reserve(vaultId: String, type: String): String =
        client.post("vault/vaults/$vaultId/items") { setBody(ReserveRequest(type)) }.ok().body<IdResponse>().id

    /** Upload an item's ciphertext. */
    suspend fun putItem(id: String, ciphertext: String) {
        client.put("vault/items/$id") { setBody(PutItemRequest(ciphertext)) }.ok()
    }

    /** Delete one item. */
    suspend fun deleteItem(id: String) {
        client.delete("vault/items/$id").ok()
    }

    /**
     * Report a read of an item to the server. Best effort: the response status is not checked
     * and any failure is swallowed.
     */
    suspend fun read(id: String, what: String) {
        runCatching {
            client.post("vault/items/$id/read") { setBody(ReadRequest(what)) }
        }
    }
}
