/*
 * Draws the two icon buttons beside a password field. One flips the reveal flag. The other writes
 * a generated password into the item data and sets the flag to true. Both flags and data are
 * MutableState objects passed in by the caller, so the caller sees these writes through the same
 * state objects. Each read of `showPassword.value` during composition picks the icon and its
 * label.
 */
package com.velrevik.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.vault.R
import com.velrevik.vault.data.ItemData
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.VaultTokens

@Composable
fun ItemEditorPasswordRow(
            showPassword: MutableState<Boolean>,
            tokens: VaultTokens,
            data: MutableState<ItemData>,
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Flipping the current value alternates the state. While the password is shown,
                // the button shows EyeOff labelled with the hide string; otherwise it shows Eye
                // with reveal.
                IconButton(onClick = { showPassword.value = !showPassword.value }) {
                    LuIcon(
                        icon = if (showPassword.value) Lu.EyeOff else Lu.Eye,
                        contentDescription = stringResource(if (showPassword.value) R.string.hide else R.string.reveal),
                        tint = tokens.mutedForeground,
                        size = 18.dp,
                    )
                }
                // `copy` replaces only `password` and keeps the other fields of the item. Setting
                // the flag to true afterwards means the new value is shown right away instead of
                // staying masked.
                IconButton(onClick = {
                    data.value = data.value.copy(password = generatePassword())
                    showPassword.value = true
                }) {
                    LuIcon(
                        icon = Lu.Wand,
                        contentDescription = stringResource(R.string.generate),
                        tint = tokens.primary,
                        size = 18.dp,
                    )
                }
            }
        }
