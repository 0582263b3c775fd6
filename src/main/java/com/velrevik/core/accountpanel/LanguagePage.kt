/*
 * Compose page that loads an account's preferred language order, lists it as rows with move and
 * remove callbacks, and opens a sheet to add more. Loading fills a nullable list state keyed on
 * the email. Every edit goes through the local save function, which shows the new list at once,
 * runs setLanguages in the remembered scope, and restores the prior list with an error caption if
 * that call returns false. The busy flag is shared by save, the rows and the add button, so a new
 * edit is ignored while a save is running.
 */
package com.velrevik.core.accountpanel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Account panel page listing the **preferred languages** in priority order, with actions to
 * reorder, remove and add languages. Changes are saved optimistically for the given account.
 */
@Composable
fun LanguagePage(email: String?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // `null` = still loading; a list = the loaded (possibly empty) preference order.
    var langs: List<String>? by remember { mutableStateOf(null) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }

    // Keyed on email, so a change of account reruns the load; a null email gives an empty list and
    // makes no fetch call.
    LaunchedEffect(email) {
        langs = if (email == null) emptyList() else fetchLanguages(context, email)
    }

    /** Persist [next]; optimistic with revert-on-fail + a soft error line. */
    fun save(next: List<String>) {
        val account = email ?: return
        // An edit made while a save is running is dropped, not queued, so the snapshot taken next
        // is the list shown before this edit.
        if (busy) return
        val before = langs
        langs = next
        busy = true
        // Each new attempt clears the error line from an earlier failure.
        failed = false
        scope.launch {
            val ok = setLanguages(context, account, next)
            if (!ok) {
                langs = before
                failed = true
            }
            // Reset on both outcomes, after any revert, so controls re-enable with the restored
            // list in place.
            busy = false
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Caption(stringResource(R.string.panel_language_lede))

        // Copied to a local val because the delegated var cannot be smart-cast from nullable.
        val list = langs
        if (list == null) {
            Row(
                Modifier.fillMaxWidth().padding(24.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top,
            ) { CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) }
        } else {
            Text(
                text = stringResource(R.string.panel_language_preferred_title),
                modifier = Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp),
                style = MaterialTheme.typography.titleSmall,
            )
            Caption(stringResource(R.string.panel_language_preferred_hint))

            if (list.isEmpty()) {
                Caption(stringResource(R.string.panel_language_empty))
            } else {
                HorizontalDivider()
                // Callbacks capture this composition's list; removing "fr" from [en, fr, de] saves
                // [en, de], and the filter drops every equal entry.
                list.forEachIndexed { index, tag ->
                    PreferredLanguageRow(
                        tag,
                        index,
                        list.size,
                        busy,
                        // Move an entry from one position to another.
                        { from, to -> save(list.moved(from, to)) },
                        // Remove this language.
                        { save(list.filter { it != tag }) },
                    )
                    // Together with the outer dividers, three rows get four lines: top, two
                    // between, and bottom.
                    if (index < list.lastIndex) HorizontalDivider()
                }
                HorizontalDivider()
            }

            // Add-language button, enabled while not saving and languages remain to add.
            TextButton(
                onClick = { adding = true },
                enabled = !busy && list.size < PANEL_LANGUAGES.size,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            ) {
                // The icon has no description because the text label beside it names the action.
                Icon(Icons.Filled.Add, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(R.string.panel_language_add))
            }

            // The error line stays until the next save attempt clears it.
            if (failed) {
                Spacer(Modifier.height(8.dp))
                Caption(stringResource(R.string.panel_language_failed))
            }
        }
    }

    if (adding) {
        // The sheet receives the current list; a chosen tag closes the sheet and is appended last,
        // giving it the lowest priority.
        AddLanguageSheet(
            (langs ?: emptyList()),
            { adding = false },
            { tag ->
                adding = false
                // Reads langs at click time rather than the list captured during composition,
                // falling back to empty if still loading.
                save((langs ?: emptyList()) + tag)
            },
        )
    }
}

/** A muted helper line under a section. */
@Composable
private fun Caption(text: String) {
    // Shared style for the page's lede, hint, empty and failure lines.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
        color = subtitleColor(),
        style = MaterialTheme.typography.bodySmall,
    )
}
