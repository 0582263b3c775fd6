/*
 * The editor screen for creating or editing a vault item of kind login, TOTP or note, plus a
 * random password generator. ItemEditor keeps the draft in remembered Compose state seeded from
 * state.editing, and uses a local flag to swap the form for the QR scanner. applySecret is shared
 * by typed and scanned secrets, so both paths fill the same TOTP fields. Both save buttons go
 * through save, which re-validates TOTP input, fills a blank name and hands the item to the view
 * model.
 */
package com.velrevik.vault.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.velrevik.vault.R
import com.velrevik.vault.crypto.Totp
import com.velrevik.vault.data.Item
import com.velrevik.vault.data.ItemData
import com.velrevik.vault.ui.components.LabeledField
import com.velrevik.vault.ui.components.Pill
import com.velrevik.vault.ui.components.PrimaryButton
import com.velrevik.vault.ui.components.SecondaryButton
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.Vault
import java.security.SecureRandom

/**
 * Draws one character from each of the four sets so every class appears, then fills up to length
 * from the combined pool. The sets contain no l, I, O, 0 or 1. Because the four picks are always
 * kept, any length under 4 still yields 4 characters.
 */
internal fun generatePassword(length: Int = 20): String {
    val lower = "abcdefghijkmnopqrstuvwxyz"
    val upper = "ABCDEFGHJKLMNPQRSTUVWXYZ"
    val digits = "23456789"
    val symbols = "!@#$%^&*-_=+?"
    val all = lower + upper + digits + symbols
    val random = SecureRandom()
    val guaranteed = listOf(lower, upper, digits, symbols).map { it[random.nextInt(it.length)] }.toMutableList()
    while (guaranteed.size < length) guaranteed.add(all[random.nextInt(all.length)])
    // Shuffling with the same SecureRandom matters: without it, the first four characters would
    // always be lower, upper, digit and symbol, in that order.
    guaranteed.shuffle(random)
    return guaranteed.joinToString("")
}

/**
 * Holds the whole draft in local state and writes nothing to the view model until save. It clears
 * editing and adding to leave the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemEditor(
    state: VaultUiState,
    vm: VaultViewModel,
    activity: FragmentActivity,
) {
    val t = Vault.tokens
    val item = state.editing
    // remember has no keys, so these values are seeded once while the editor stays composed; a
    // later change to state.editing does not reset them.
    var type by remember { mutableStateOf(item?.type ?: "login") }
    var data by remember { mutableStateOf(item?.data ?: ItemData(type = "login")) }
    // The fallback chain is: the existing item's vault, else the selected vault, else the first
    // vault of kind personal, else an empty string.
    var targetVault by remember { mutableStateOf(item?.vaultId ?: (state.selectedVault ?: state.vaults.firstOrNull { it.kind == "personal" }?.id ?: "")) }
    // The raw text, which may be a full otpauth URI, is kept apart from data.secret, which holds
    // only the parsed secret; save parses this text again.
    var secretInput by remember { mutableStateOf(item?.data?.secret ?: "") }
    var scanning by remember { mutableStateOf(false) }
    // The password starts visible for new items and hidden for existing ones.
    var showPassword by remember { mutableStateOf(item == null) }
    var error by remember { mutableStateOf<String?>(null) }

    // A back press first closes the scanner if it is open; otherwise it leaves the editor the same
    // way the top bar arrow does.
    BackHandler { if (scanning) scanning = false else vm.set { it.copy(editing = null, adding = false) } }

    // The scanner replaces the whole screen, and the early return skips the Scaffold. The
    // remembered values above stay in place, so the draft survives the scan.
    if (scanning) {
        // secretInput takes the scanned text even if it does not parse; data is then left
        // unchanged, and save will report the secret as invalid.
        QrScanner(onResult = { text ->
            scanning = false
            secretInput = text
            applySecret(data, text, { error = null }) { data = it }
        }, onClose = { scanning = false })
        return
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(if (item == null) R.string.new_item else R.string.edit), fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = { vm.set { it.copy(editing = null, adding = false) } }) {
                        LuIcon(Lu.ArrowLeft, null, size = 20.dp)
                    }
                },
                actions = {
                    TextButton(onClick = { save(vm, item, data, type, secretInput, activity, { error = it }, targetVault) }) {
                        Text(stringResource(R.string.save), fontWeight = FontWeight.SemiBold)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = t.background,
                    titleContentColor = t.foreground,
                ),
            )
        },
        containerColor = t.background,
        contentColor = t.foreground,
    ) { pad ->
        Column(
            Modifier
                .padding(pad)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            // The type and vault pickers appear only for new items, so an existing item keeps its
            // type and its vault.
            if (item == null) {
                // Type picker
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
                    verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Picking a type replaces data with a fresh ItemData, which drops any fields
                    // typed so far. secretInput is not cleared.
                    listOf("login" to Pair(Lu.Login, R.string.type_login),
                        "totp" to Pair(Lu.Totp, R.string.type_totp),
                        "note" to Pair(Lu.Note, R.string.type_note)).forEach { (k, pair) ->
                        Pill(label = stringResource(pair.second), selected = type == k,
                            onClick = { type = k; data = ItemData(type = k) },
                            icon = pair.first)
                    }
                }
                // The vault row appears only when there is more than one vault to choose from.
                if (state.vaults.size > 1) {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
                        verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Sorting on a Boolean in descending order puts personal vaults first. The
                        // sort is stable, so shared vaults keep their order.
                        state.vaults.sortedByDescending { it.kind == "personal" }.forEach { vault ->
                            Pill(
                                label = if (vault.kind == "personal") stringResource(R.string.personal) else vault.name,
                                selected = targetVault == vault.id,
                                onClick = { targetVault = vault.id },
                                icon = if (vault.kind == "personal") null else Lu.Users,
                                compact = true,
                            )
                        }
                    }
                }
            }

            (error ?: state.error)?.let { msg ->
                Text(msg, color = t.destructive, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 6.dp))
            }

            LabeledField(stringResource(R.string.name), data.name, onChange = { data = data.copy(name = it) })

            // Any type other than login or totp is shown as a note.
            when (type) {
                "login" -> {
                    LabeledField(stringResource(R.string.username), data.username, onChange = { data = data.copy(username = it) })
                    LabeledField(
                        stringResource(R.string.password), data.password,
                        onChange = { data = data.copy(password = it) },
                        visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            Row {
                                IconButton(onClick = { showPassword = !showPassword }) { LuIcon(if (showPassword) Lu.EyeOff else Lu.Eye, null, size = 18.dp) }
                                // Generating a password also reveals it, so the user can see the
                                // new value.
                                IconButton(onClick = { data = data.copy(password = generatePassword()); showPassword = true }) { LuIcon(Lu.Refresh, null, size = 18.dp, tint = t.primary) }
                            }
                        },
                    )
                    LabeledField(stringResource(R.string.url), data.url, onChange = { data = data.copy(url = it) }, placeholder = "https://")
                    LabeledField(stringResource(R.string.notes), data.notes, onChange = { data = data.copy(notes = it) }, singleLine = false)
                }
                "totp" -> {
                    LabeledField(stringResource(R.string.issuer), data.issuer, onChange = { data = data.copy(issuer = it) })
                    LabeledField(stringResource(R.string.account), data.account, onChange = { data = data.copy(account = it) })
                    // The text is parsed again on each keystroke. Partial input that does not
                    // parse leaves the earlier TOTP fields as they were.
                    LabeledField(
                        stringResource(R.string.secret_or_uri), secretInput,
                        onChange = { secretInput = it; applySecret(data, it, { error = null }) { d -> data = d } },
                        trailingIcon = {
                            IconButton(onClick = { scanning = true }) { LuIcon(Lu.QrCode, null, tint = t.primary, size = 18.dp) }
                        },
                    )
                    SecondaryButton(stringResource(R.string.scan_qr), { scanning = true }, icon = {
                        LuIcon(Lu.QrCode, null, tint = t.foreground, size = 18.dp)
                    })
                    Text(stringResource(R.string.secret_hint), color = t.mutedForeground, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
                }
                else -> {
                    LabeledField(stringResource(R.string.note_body), data.body, onChange = { data = data.copy(body = it) }, singleLine = false)
                }
            }

            Spacer(Modifier.height(16.dp))
            // This button is disabled while state.busy is set. It shares save with the top bar
            // action.
            PrimaryButton(stringResource(R.string.save), {
                save(vm, item, data, type, secretInput, activity, { error = it }, targetVault)
            }, enabled = !state.busy)
            Spacer(Modifier.height(32.dp))
        }
    }
}

// Fills the TOTP fields from a parsed secret or otpauth URI and clears any shown error.
private fun applySecret(data: ItemData, text: String, onClearError: () -> Unit, onUpdate: (ItemData) -> Unit) {
    // If the input does not parse, nothing changes and any error on screen stays.
    val parsed = Totp.parseInput(text) ?: return
    onUpdate(data.copy(
        type = "totp",
        secret = parsed.secret,
        algorithm = parsed.algorithm,
        digits = parsed.digits,
        period = parsed.period,
        issuer = data.issuer.ifBlank { parsed.issuer ?: "" },
        account = data.account.ifBlank { parsed.account ?: "" },
        name = data.name.ifBlank { parsed.issuer ?: "" },
    ))
    onClearError()
}

/**
 * Builds the final ItemData from the draft, stops with a localized error if the TOTP secret is
 * invalid, and otherwise passes it to VaultViewModel.save along with the target vault.
 */
internal fun save(
    model: VaultViewModel,
    item: Item?,
    data: ItemData,
    type: String,
    secretInput: String,
    activity: FragmentActivity,
    onError: (String) -> Unit,
    targetVault: String,
) {
    // The current type is written in so the saved item matches the picker, whatever type data
    // carried.
    var out = data.copy(type = type)
    if (type == "totp") {
        // This parses secretInput instead of trusting data, so the stored secret, algorithm,
        // digits and period always match the field text. Issuer and account are not touched here.
        val parsed = Totp.parseInput(secretInput)
        if (parsed == null) {
            onError(activity.getString(R.string.secret_invalid))
            return
        }
        out = out.copy(secret = parsed.secret, algorithm = parsed.algorithm, digits = parsed.digits, period = parsed.period)
    }
    if (out.name.isBlank()) {
        out = out.copy(name = when (type) {
            "login" -> out.username.ifBlank { out.url }
            "totp" -> out.issuer.ifBlank { out.account }
            else -> out.body.take(40)
        })
    }
    // For an existing item, targetVault is still the item's own vaultId, because the picker is
    // hidden and the seed came from item.vaultId.
    model.save(targetVault, item, out)
}
