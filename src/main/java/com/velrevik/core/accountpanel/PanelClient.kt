package com.velrevik.core.accountpanel

import android.content.Context
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.network.HttpClientFactory
import io.ktor.client.HttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [block] on the IO dispatcher with a client authorised by the token of
 * [email]'s account, and closes the client afterwards. Returns null if the
 * context, account or its token is absent, or if [block] threw.
 */
internal suspend fun <T> withClient(
    context: Context?,
    email: String?,
    block: suspend (HttpClient) -> T,
): T? = withContext(Dispatchers.IO) {
    if (context == null) return@withContext null
    val manager = VelrevikAccountManager(context)
    val account = manager.accountByEmail(email) ?: return@withContext null
    val token = manager.peekToken(account) ?: return@withContext null
    val client = HttpClientFactory.create("https://mail.app.example/api") { token }
    try {
        // runCatching turns any failure in block into null, so callers cannot tell a failed
        // request from a missing account or token.
        runCatching { block(client) }.getOrNull()
    } finally {
        // Closing in finally releases the client even when block fails or the coroutine is
        // cancelled.
        client.close()
    }
}
