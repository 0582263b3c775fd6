/*
 * Shows one vault item as a scaffold with a top bar of actions, a scrolling body whose fields
 * depend on item.type, and a delete confirmation dialog. Three pieces of local state drive the
 * screen: revealed, copied and confirmDelete. Every copy goes through one lambda, which writes the
 * clipboard, records the read with a "copy:" reason and marks which field shows its hint as
 * copied. The view model supplies the vault list for the footer line and receives the pin, edit,
 * delete and read calls. DetailField lays out each labelled value and wires its tap to the copy.
 */
package com.velrevik.vault.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrevik.vault.R
import com.velrevik.vault.data.Item
import com.velrevik.vault.ui.components.SecondaryButton
import com.velrevik.vault.ui.components.TotpCodeText
import com.velrevik.vault.ui.components.TypeTile
import com.velrevik.vault.ui.components.VaultCard
import com.velrevik.vault.ui.components.totpCode
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.Vault

/**
 * One item's fields with copy, reveal and the item actions (pin, edit, delete). Every reveal and
 * copy is recorded on the server through [VaultViewModel.recordRead].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemDetail(item: Item, vm: VaultViewModel, onBack: () -> Unit) {
    val t = Vault.tokens
    // Collected so the footer's vault name follows changes to state.vaults while the screen is
    // open.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Keyed by item.id, so opening another item starts with the password hidden again, while
    // recomposing the same item keeps the current choice.
    var revealed by remember(item.id) { mutableStateOf(false) }
    // Holds the key of the last copied field, such as "password", or null when nothing has been
    // copied yet; keyed by item.id, so the hint resets for another item.
    var copied by remember(item.id) { mutableStateOf<String?>(null) }
    // Not keyed by the item, unlike the two values above; it only decides whether the dialog at
    // the end is shown.
    var confirmDelete by remember { mutableStateOf(false) }
    // Writes the clipboard first, then records the read, then sets the marker. For example,
    // copy("url", d.url) records the reason "copy:url" and turns the url field's hint to copied.
    val copy = { what: String, text: String ->
        clipboard.setText(AnnotatedString(text))
        vm.recordRead(item, "copy:$what")
        copied = what
    }
    // Null when no vault in state has the item's vaultId; the footer line for the vault is then
    // left out.
    val vault = state.vaults.find { it.id == item.vaultId }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(item.data.name.ifBlank { "—" }, color = t.foreground, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack) { LuIcon(Lu.ArrowLeft, stringResource(R.string.back), tint = t.foreground) } },
                actions = {
                    IconButton(onClick = { vm.togglePin(item) }) {
                        // Icon and spoken label both swap on the pinned flag, so the button offers
                        // the opposite of the item's current pin state.
                        LuIcon(if (item.data.pinned) Lu.PinOff else Lu.Pin, stringResource(if (item.data.pinned) R.string.unpin else R.string.pin), tint = t.foreground)
                    }
                    if (!item.broken) IconButton(onClick = { vm.set { it.copy(editing = item) } }) {
                        // Shown only for items that decrypted. It sets state.editing to this item
                        // through vm.set.
                        LuIcon(Lu.Pencil, stringResource(R.string.edit), tint = t.foreground)
                    }
                    IconButton(onClick = { confirmDelete = true }) { LuIcon(Lu.Trash, stringResource(R.string.delete), tint = t.destructive) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = t.background),
            )
        },
        containerColor = t.background,
        contentColor = t.foreground,
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TypeTile(item.type)
                Spacer(Modifier.width(12.dp))
                Text(item.data.name.ifBlank { "—" }, style = MaterialTheme.typography.titleLarge, color = t.foreground)
            }
            Spacer(Modifier.height(16.dp))
            // A broken item shows the decrypt notice instead of the card, so it gets no fields,
            // copy or reveal.
            if (item.broken) {
                Text(stringResource(R.string.cannot_decrypt), color = t.destructive, style = MaterialTheme.typography.bodyMedium)
            } else VaultCard(padding = PaddingValues(8.dp)) {
                val d = item.data
                // "login" and "totp" have their own layouts. Every other type string, unknown ones
                // included, falls to the note body.
                when (item.type) {
                    "login" -> {
                        DetailField(stringResource(R.string.username), d.username, copied == "username") { copy("username", d.username) }
                        // While hidden, the password shows one dot per character, capped at 12: a
                        // 20-character password shows 12 dots and a 5-character one shows 5.
                        // Revealing records a "reveal" read, but hiding records nothing. Copying
                        // works whether the password is shown or not.
                        DetailField(
                            stringResource(R.string.password),
                            if (revealed) d.password else "•".repeat(d.password.length.coerceAtMost(12)),
                            copied == "password",
                            trailing = {
                                TextButton(onClick = {
                                    if (!revealed) vm.recordRead(item, "reveal")
                                    revealed = !revealed
                                }) { Text(stringResource(if (revealed) R.string.hide else R.string.reveal), color = t.primary) }
                            },
                        ) { copy("password", d.password) }
                        // The url field and the open button appear only when the URL has non-blank
                        // text.
                        if (d.url.isNotBlank()) {
                            DetailField(stringResource(R.string.url), d.url, copied == "url") { copy("url", d.url) }
                            SecondaryButton(stringResource(R.string.open_website), {
                                val target = if ("://" in d.url) d.url else "https://${d.url}"
                                // Any exception from startActivity is caught and dropped, such as
                                // when no app can view the URI, so the tap then does nothing.
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target))) }
                            }, icon = { LuIcon(Lu.ExternalLink, null, size = 16.dp) })
                        }
                        if (d.notes.isNotBlank()) DetailField(stringResource(R.string.notes), d.notes, copied == "notes") { copy("notes", d.notes) }
                    }
                    "totp" -> {
                        // With copyable false the row is not clickable and shows no hint, so the
                        // empty onCopy never runs.
                        if (d.issuer.isNotBlank()) DetailField(stringResource(R.string.issuer), d.issuer, false, copyable = false) {}
                        if (d.account.isNotBlank()) DetailField(stringResource(R.string.account), d.account, copied == "account") { copy("account", d.account) }
                        // The value is empty, so DetailField skips the value line and the live
                        // code appears through the trailing slot. A tap computes the code at that
                        // moment. A secret that does not decode gives null, and then nothing is
                        // copied or recorded.
                        DetailField(
                            stringResource(R.string.type_totp), "", copied == "totp",
                            trailing = { TotpCodeText(d, onDark = false) },
                        ) { d.totpCode()?.let { copy("totp", it.code) } }
                    }
                    else -> DetailField(stringResource(R.string.note_body), d.body, copied == "note") { copy("note", d.body) }
                }
            }
            Spacer(Modifier.height(16.dp))
            // A vault of kind "personal" shows the localized personal label instead of its stored
            // name.
            vault?.let {
                Text(
                    "${stringResource(R.string.in_vault)}: ${if (it.kind == "personal") stringResource(R.string.personal) else it.name}",
                    color = t.mutedForeground, style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only the text before the first 'T' is shown, which keeps the date part of an
            // ISO-style timestamp; a string with no 'T' is shown whole.
            if (item.updatedAt.isNotBlank()) {
                Text(stringResource(R.string.updated_on, item.updatedAt.substringBefore('T')), color = t.mutedForeground, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // Confirm closes the dialog and then calls vm.delete. Dismissing or cancelling only closes it.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text(stringResource(R.string.delete_confirm_title)) },
            text = { Text(stringResource(R.string.delete_confirm_body)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.delete(item) }) { Text(stringResource(R.string.delete), color = t.destructive) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(stringResource(R.string.cancel)) } },
            containerColor = t.card,
        )
    }
}

/** A labelled value; tapping it copies, and the hint under it turns to "copied". */
@Composable
private fun DetailField(
    label: String,
    value: String,
    copied: Boolean,
    copyable: Boolean = true,
    trailing: @Composable (() -> Unit)? = null,
    onCopy: () -> Unit,
) {
    val t = Vault.tokens
    // The whole row is the tap target. clickable is disabled when copyable is false, so onCopy
    // cannot fire for such rows.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = copyable, onClick = onCopy).padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight(1f) gives this column the width left over after the trailing content, which keeps
        // the trailing slot at the row's end.
        Column(Modifier.weight(1f)) {
            Text(label, color = t.mutedForeground, style = MaterialTheme.typography.labelMedium)
            // An empty value skips the value line, as the TOTP row relies on, leaving the label
            // and hint.
            if (value.isNotEmpty()) Text(value, color = t.foreground, style = MaterialTheme.typography.bodyLarge)
            if (copyable) {
                Text(
                    stringResource(if (copied) R.string.copied else R.string.tap_to_copy),
                    color = if (copied) t.primary else t.mutedForeground,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        trailing?.invoke()
    }
}
