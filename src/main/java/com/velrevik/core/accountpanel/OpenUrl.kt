package com.velrevik.core.accountpanel

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens [url] in whatever handles it; with no handler nothing happens. */
fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
