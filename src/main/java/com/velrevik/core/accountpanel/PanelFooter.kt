/*
 * Renders the account panel's footer: a manage-account button, a language row, an optional
 * purchase row and storage card, and a centred privacy/terms link row. Each account or storage
 * action first tries to hand off to a companion app, using an explicit intent or that app's launch
 * intent. When the app is absent, the action falls back to the caller's open callback with a web
 * page. purchasesHidden() gates both the purchase row and the storage card's get-more action, so
 * they appear or vanish together.
 */
package com.velrevik.core.accountpanel

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun PanelFooterActions(email: String?, storage: PanelStorage?, open: (String) -> Unit) {
    // The context is read here during composition because the click lambdas below run outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    Spacer(Modifier.height(12.dp))
    ManageVelrevikAccountButton(onOpenUrl = {
        val hub = Intent("com.velrevik.hub.action.MANAGE_ACCOUNT")
            .setPackage("com.velrevik.hub")
            .putExtra("email", email)
        try {
            // setPackage makes the intent explicit, so when that package is not installed
            // startActivity throws, and the catch sends the user to the web account page instead.
            context.startActivity(hub)
        } catch (e: Throwable) {
            open("https://myaccount.vendor.example")
        }
    })
    Spacer(Modifier.height(4.dp))
    PanelActionRow(
        icon = PanelIcons.Language,
        label = stringResource(R.string.panel_language),
        enabled = true,
        onClick = {
            val hub = Intent("com.velrevik.hub.action.MANAGE_ACCOUNT")
                .setPackage("com.velrevik.hub")
                .putExtra("email", email)
                .putExtra("page", "language")
            runCatching { context.startActivity(hub) }.getOrElse {
                // Same hand-off as the button above, plus a "page" extra for the language section;
                // on failure the fallback is the profile web page rather than the account root.
                open("https://myaccount.vendor.example/profile")
            }
        },
    )
    if (!purchasesHidden()) {
        Spacer(Modifier.height(4.dp))
        PanelActionRow(
            icon = PanelIcons.Spark,
            label = stringResource(R.string.panel_get_more),
            enabled = true,
            onClick = { open("https://vendor.example/pricing") },
        )
    }
    // The card and its spacer appear only when quota data is supplied.
    if (storage != null) {
        Spacer(Modifier.height(8.dp))
        // onGetMore is null when purchases are hidden. getLaunchIntentForPackage returns null
        // rather than throwing when the app is absent, so the null check alone picks the web
        // fallback.
        PanelStorageCard(
            storage = storage,
            onGetMore = if (purchasesHidden()) null else { { open("https://vendor.example/pricing") } },
            onOpenDrive = {
                val launch = context.packageManager.getLaunchIntentForPackage("com.velrevik.drive")
                if (launch != null) context.startActivity(launch) else open("https://drive.vendor.example")
            },
        )
    }
}

@Composable
fun PanelLegalFooter(open: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FooterLink(
            label = stringResource(R.string.panel_privacy_policy),
            onClick = { open("https://vendor.example/privacy") },
        )
        Text(
            text = "·",
            color = MaterialTheme.colorScheme.outline,
        )
        FooterLink(
            label = stringResource(R.string.panel_terms),
            onClick = { open("https://vendor.example/terms") },
        )
    }
}
