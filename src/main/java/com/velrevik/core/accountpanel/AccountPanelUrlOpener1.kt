/*
 * Wraps a Context as a function that forwards each URL to openUrl.
 */
package com.velrevik.core.accountpanel

import android.content.Context

private class AccountPanelUrlOpener1(private val context: Context) : (String) -> Unit {
    override fun invoke(url: String) {
        openUrl(context, url)
    }
}
