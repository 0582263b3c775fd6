/*
 * Builds the item editor's top bar: the title reads new item when no existing item is given and
 * edit otherwise, the X icon runs the caller's close lambda, and Save passes the editor's current
 * values to save. Every editable value lives in a caller-owned MutableState, and this bar writes
 * back only the error message.
 */
package com.velrevik.vault.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.fragment.app.FragmentActivity
import com.velrevik.vault.R
import com.velrevik.vault.data.Item
import com.velrevik.vault.data.ItemData
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.VaultTokens

/**
 * The state holders are read inside the click lambda, not at composition, so Save always sends
 * what they hold at the moment of the tap; the button stays disabled while state.busy is true.
 */
@Composable
fun ItemEditorTopBar(
    t: VaultTokens,
    existing: Item?,
    close: () -> Unit,
    activity: FragmentActivity,
    vm: VaultViewModel,
    state: VaultUiState,
    dataState: MutableState<ItemData>,
    kindState: MutableState<String>,
    secretInputState: MutableState<String>,
    errorState: MutableState<String?>,
    vaultIdState: MutableState<String>,
) = TopAppBar(
    title = {
        Text(
            stringResource(if (existing == null) R.string.new_item else R.string.edit),
            color = t.foreground,
            style = MaterialTheme.typography.titleLarge,
        )
    },
    navigationIcon = { IconButton(onClick = close) { LuIcon(Lu.X, contentDescription = stringResource(R.string.cancel), tint = t.foreground) } },
    actions = {
        TextButton(
            onClick = { save(vm, existing, dataState.value, kindState.value, secretInputState.value, activity, { errorState.value = it }, vaultIdState.value) },
            enabled = !state.busy,
        ) {
            Text(stringResource(R.string.save), color = t.primary, fontWeight = FontWeight.SemiBold)
        }
    },
    colors = TopAppBarDefaults.topAppBarColors(containerColor = t.background),
)
