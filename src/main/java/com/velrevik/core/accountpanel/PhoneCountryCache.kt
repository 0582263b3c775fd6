package com.velrevik.core.accountpanel

import android.content.Context
import io.ktor.client.call.body
import io.ktor.client.request.get

/** Cache of the country list for phone numbers; an empty response is not cached. */
object PhoneCountryCache {
    @Volatile private var cached: List<PhoneCountry>? = null
    suspend fun get(context: Context?, email: String?): List<PhoneCountry> {
        // Concurrent first calls may each fetch; the last result stored wins.
        cached?.let { return it }
        val list = withClient(context, email) {
            it.get("auth/phone/countries").body<List<PhoneCountry>>()
        } ?: emptyList()
        // Empty lists, including a failed request, are not cached, so the next call fetches again.
        if (list.isNotEmpty()) cached = list
        return list
    }
}
