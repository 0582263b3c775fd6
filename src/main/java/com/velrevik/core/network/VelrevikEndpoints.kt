package com.velrevik.core.network

/**
 * Base URLs and client ids of the backend services.
 */
object VelrevikEndpoints {
    /**
     * As const values, these are inlined into every caller when compiled.
     */
    const val MAIL_API     = "https://mail.sample-host.example/api"
    const val ACCOUNTS_API = "https://accounts.sample-host.example/api"

    /** Google OAuth 2.0 Web Client ID. */
    const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
}
