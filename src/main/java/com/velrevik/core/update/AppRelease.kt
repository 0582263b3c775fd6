package com.velrevik.core.update

import kotlinx.serialization.Serializable

/** The latest release of one app in the update manifest; [url] points at its APK. */
@Serializable
data class AppRelease(
    val versionCode: Int,
    val url: String,
    val versionName: String = "",
)
