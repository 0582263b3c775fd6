package com.velrevik.core.network

import com.velrevik.core.network.dto.PhoneCountryDto
import com.velrevik.core.network.dto.SignupPhoneSendRequest
import com.velrevik.core.network.dto.SignupPhoneSendResponse
import com.velrevik.core.network.dto.SignupPhoneVerifyRequest
import com.velrevik.core.network.dto.SignupPhoneVerifyResponse
import com.velrevik.core.network.dto.SignupRequirementsDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/**
 * Phone verification for native-app signup: an OTP is sent to the entered
 * phone and exchanged for a proof token.
 */
class SignupPhoneApi(private val client: HttpClient) {
    /** Which login identifier the signup requires. */
    suspend fun requirements(): SignupRequirementsDto =
        client.get("auth/signup/requirements").body()

    /** Calling codes for the native app's dial-code picker. */
    suspend fun countries(): List<PhoneCountryDto> =
        client.get("auth/phone/countries").body()

    /** Sends the OTP for [phone] in [country]. Returns the phone as echoed
     *  by the server, or [phone] when none is returned. */
    suspend fun sendCode(phone: String, country: String): String {
        val response = client.post("auth/signup/phone/send/app") {
            setBody(SignupPhoneSendRequest(phone = phone, country = country))
        }
        // The status is checked before reading the body, so a failed send never returns the
        // entered phone.
        response.okOrThrow("Could not send the code")
        // The echoed phone may differ from the entered one, so callers should pass the returned
        // value to verifyCode.
        return response.body<SignupPhoneSendResponse>().phone ?: phone
    }

    /** Verifies the code and returns the proof token from a successful
     *  response. */
    @Throws(ApiException::class)
    suspend fun verifyCode(phone: String, country: String, code: String): String {
        val response = client.post("auth/signup/phone/verify") {
            setBody(SignupPhoneVerifyRequest(phone = phone, country = country, code = code))
        }
        response.okOrThrow("That code is not right")
        // A 2xx response without a proof is still treated as a failure, carrying the success
        // status code.
        return response.body<SignupPhoneVerifyResponse>().proof
            ?: throw ApiException(response.status.value, "No proof returned")
    }

    /** Throws [ApiException] for a non-2xx response, using the server's
     *  error text when it can be read, otherwise [fallback] with the status. */
    private suspend fun HttpResponse.okOrThrow(fallback: String) {
        if (status.isSuccess()) return
        // Error responses from both endpoints are read as SignupPhoneSendResponse, so only its
        // error field is consulted; a body that fails to parse is swallowed and falls back to the
        // status text.
        val detail = runCatching { body<SignupPhoneSendResponse>().error }
            .getOrNull()
        // With no readable server text, a 429 gives "Could not send the code (429)".
        throw ApiException(status.value, detail ?: "$fallback (${status.value})")
    }
}
