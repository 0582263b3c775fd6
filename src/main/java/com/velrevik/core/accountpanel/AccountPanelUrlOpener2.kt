/*
 * Captures a Context so callers can open a URL by passing only the string.
 */
package com.velrevik.core.accountpanel

import android.content.Context

private class AccountPanelUrlOpener2(private val context: Context) : (String) -> Unit {
    override fun invoke(url: String) {
        openUrl(context, url)
    }
}
