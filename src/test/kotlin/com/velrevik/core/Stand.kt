/*
 * Starts a Backend and points the core HTTP clients at it through a system property. Clients are
 * built with BASE and an optional session token. signUp registers and then logs in through the
 * same AuthApi to return a Session for the other clients. close() stops the backend and then
 * removes the property, so each test owns one backend from construction to close.
 */
package com.velrevik.core

import com.velrevik.core.model.Session
import com.velrevik.core.model.SignInStep
import com.velrevik.core.network.AuthApi
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.stubs.Backend
import io.ktor.client.HttpClient
import kotlinx.coroutines.runBlocking

/** The backend stand-in with the origin setting pointed at it, for the core clients' plain tests. */
class Stand : AutoCloseable {
    /**
     * The origin property is set right after the backend starts and before any client is created,
     * so requests built from BASE reach this backend.
     */
    val backend: Backend = Backend.start().also { System.setProperty(HttpClientFactory.ORIGIN_PROPERTY, it.origin) }
    /**
     * This client sends no token, as registering and logging in need none.
     */
    val auth = AuthApi(HttpClientFactory.create(BASE) { null })

    fun client(session: Session?): HttpClient = HttpClientFactory.create(BASE) { session?.token }

    /**
     * Every account gets the last name "Tester"; if login asks for another step instead of Done,
     * the cast throws.
     */
    fun signUp(email: String, first: String = "Ada"): Session = runBlocking {
        auth.register(email, PASSWORD, first, "Tester")
        (auth.login(email, PASSWORD) as SignInStep.Done).session
    }

    override fun close() {
        backend.close()
        // Clearing the property stops later tests from being sent to a backend that is now closed.
        System.clearProperty(HttpClientFactory.ORIGIN_PROPERTY)
    }

    companion object {
        const val BASE = "https://mail.sample-host.example/api"
        const val PASSWORD = "account-password-1"
    }
}
