package com.velrevik.core.update

/** A release newer than the installed copy of the app named [appLabel]. */
data class AvailableUpdate(val appLabel: String, val release: AppRelease)
