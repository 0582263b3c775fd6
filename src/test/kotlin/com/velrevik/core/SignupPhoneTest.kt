/*
 * Checks the phone step of signup, made without any session. The flow is: requirements and dial
 * codes, then sendCode to normalize the number and send a code, then verifyCode to exchange the
 * right code for a proof, then register to consume that proof. The code is read from the backend's
 * outbox instead of a real SMS. The proof is single use, and rejected inputs come back as
 * ApiException carrying the status and the server's message.
 */
package com.velrevik.core

import com.velrevik.core.network.ApiException
import com.velrevik.core.network.SignupPhoneApi
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Signup phone requirements, dial codes, and a code that verifies into a proof. */
class SignupPhoneTest {
    private val stand = Stand()
    /**
     * A null session means the client sends no token, as for someone who has no account yet.
     */
    private val api = SignupPhoneApi(stand.client(null))

    @After fun close() = stand.close()

    @Test
    fun aVerifiedPhoneProofIsTakenByRegistration() = runBlocking {
        assertTrue(api.requirements().phoneRequired)
        assertEquals("44", api.countries().single { it.iso == "GB" }.dial)
        val phone = api.sendCode("07700 900123", "GB")
        // The national form with GB's dial code 44 loses its spaces and leading 0: "07700 900123"
        // becomes +447700900123, and that returned value is what later calls use.
        assertEquals("+447700900123", phone)
        // verifyCode is suspending, so it is run in runBlocking inside the lambda that
        // assertThrows needs.
        val wrong = assertThrows(ApiException::class.java) { runBlocking { api.verifyCode(phone, "GB", "000000") } }
        assertEquals("That code is not right", wrong.message)
        // The last outbox entry for this number holds the code that was actually sent.
        val code = stand.backend.accountRoutes.outbox.last { it.to == phone }.code
        val proof = api.verifyCode(phone, "GB", code)
        // The proof is given as register's fifth argument, and the backend then stores the
        // verified phone in the account's fields.
        stand.auth.register("ada@example.com", Stand.PASSWORD, "Ada", "L", proof)
        assertEquals(JsonPrimitive(phone), stand.backend.account("ada@example.com")!!.fields["phone"])
        // A proof works once.
        assertThrows(ApiException::class.java) { runBlocking { stand.auth.register("bob@example.com", Stand.PASSWORD, "Bob", "L", proof) } }
        // A two-digit number is refused before any code is sent, with status 400.
        val bad = assertThrows(ApiException::class.java) { runBlocking { api.sendCode("12", "GB") } }
        assertEquals(400 to "Enter a valid phone number", bad.status to bad.message)
    }
}
