/*
 * Builds the Compose screens shown before a vault is open: a generic notice, a loading spinner,
 * vault creation and unlock. GateFrame supplies the shared layout, which is a scrolling card with
 * an icon, a title, intro text and a theme toggle. The message, setup and unlock screens put their
 * controls into its content slot. Password text lives in local remembered state, while busy flags
 * and errors arrive through VaultUiState. Results leave through callbacks such as onCreate and
 * onUnlock, so the caller decides what happens after a submit. Setup and unlock both end with
 * AccountLine, which shows the signed-in email and a switch-account action.
 */
package com.velrevik.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velrevik.vault.R
import com.velrevik.vault.crypto.Kdf
import com.velrevik.vault.ui.components.IconTile
import com.velrevik.vault.ui.components.LabeledField
import com.velrevik.vault.ui.components.PrimaryButton
import com.velrevik.vault.ui.components.SecondaryButton
import com.velrevik.vault.ui.components.VaultCard
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.ThemeToggleButton
import com.velrevik.vault.ui.theme.Vault

/** Centred single-card frame shared by every pre-vault screen. */
@Composable
fun GateFrame(
    icon: Int,
    title: String,
    intro: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Vault.tokens.background)
            .safeDrawingPadding()
    ) {
        // Vertical scrolling keeps the card reachable on short screens or with large text, where
        // the header, fields and buttons could otherwise be cut off.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 56.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            VaultCard(padding = PaddingValues(24.dp), radius = 24) {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    IconTile(icon, size = 64.dp, iconSize = 28.dp)
                    Spacer(Modifier.height(18.dp))
                    Text(
                        title,
                        color = Vault.tokens.foreground,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        intro,
                        color = Vault.tokens.mutedForeground,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(20.dp))
                // The caller's controls come after the header and a 20 dp gap, so every gate
                // screen shares the same header spacing.
                content()
            }
        }
        // Drawn after the Column, so the toggle sits above the full-screen scrolling content and
        // still takes taps where the two overlap.
        ThemeToggleButton(Modifier.align(Alignment.TopEnd).padding(8.dp))
    }
}

/** A full-screen notice with a primary and an optional secondary action. */
@Composable
fun MessageScreen(
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit,
    secondaryLabel: String? = null,
    onSecondary: (() -> Unit)? = null,
) {
    GateFrame(Lu.Vault, title, body) {
        PrimaryButton(actionLabel, onAction)
        // Both the label and the callback must be non-null. Passing only one shows no secondary
        // button, rather than a button with no text or no action.
        if (secondaryLabel != null && onSecondary != null) {
            Spacer(Modifier.height(10.dp))
            SecondaryButton(secondaryLabel, onSecondary)
        }
    }
}

@Composable
fun LoadingScreen() {
    // Does not use GateFrame, so this screen shows only the centred spinner on the theme
    // background, with no card and no theme toggle.
    Box(
        Modifier.fillMaxSize().background(Vault.tokens.background),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(color = Vault.tokens.primary, trackColor = Vault.tokens.border) }
}

@Composable
private fun ErrorText(message: String?) {
    // A null message composes nothing, so callers can pass state.error straight in without
    // checking it first.
    if (message != null) {
        Text(message, color = Vault.tokens.destructive, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
fun SetupScreen(
    state: VaultUiState,
    email: String,
    onSwitchAccount: () -> Unit,
    onCreate: (String) -> Unit,
) {
    // Both fields are remembered only for this composition, so leaving the screen clears them. The
    // entered password leaves only through onCreate.
    var pw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Recomputed on every recomposition, so on every keystroke. The meter divides the score by 3
    // and the label indexes the strength array with it, so a score of 2 fills about two thirds of
    // the bar and shows the third label.
    val strength = Kdf.strength(pw)
    val strengthLabels = stringArrayResource(R.array.strength)

    GateFrame(
        icon = Lu.Lock,
        title = stringResource(R.string.setup_title),
        intro = stringResource(R.string.setup_intro),
    ) {
        Text(
            stringResource(R.string.setup_warning),
            color = Vault.tokens.destructive,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))

        LabeledField(stringResource(R.string.vault_password), pw, { pw = it }, isPassword = true)
        // Strength meter + label.
        LinearProgressIndicator(
            progress = { strength / 3f },
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
            color = Vault.tokens.primary,
            trackColor = Vault.tokens.border,
        )
        // An empty field shows the generic hint instead of a strength label, although the meter
        // still draws the score computed for the empty string.
        Text(
            if (pw.isEmpty()) stringResource(R.string.password_hint) else strengthLabels[strength],
            color = Vault.tokens.mutedForeground,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp),
        )

        // A mismatch is flagged only once something is typed in the confirm field, so an empty
        // confirmation is not shown as an error.
        LabeledField(
            stringResource(R.string.confirm_password), confirm, { confirm = it },
            isPassword = true, isError = confirm.isNotEmpty() && confirm != pw,
        )
        if (confirm.isNotEmpty() && confirm != pw) ErrorText(stringResource(R.string.mismatch))
        // Errors from the caller's state appear below the mismatch message and do not depend on
        // it, so both can show at once.
        ErrorText(state.error)

        Spacer(Modifier.height(14.dp))
        // The button is enabled only when idle, when the password has at least 12 characters and
        // when it matches the confirmation. An 11-character matching password keeps it disabled,
        // while a 12-character one enables it. While busy, the label switches to the creating
        // text.
        PrimaryButton(
            text = stringResource(if (state.busy) R.string.creating else R.string.create_vault),
            onClick = { onCreate(pw) },
            enabled = !state.busy && pw.length >= 12 && pw == confirm,
        )
        AccountLine(email, onSwitchAccount)
    }
}

@Composable
fun UnlockScreen(
    state: VaultUiState,
    email: String,
    onSwitchAccount: () -> Unit,
    biometricAvailable: Boolean,
    onUnlock: (String) -> Unit,
    onBiometric: () -> Unit,
) {
    // The usePassword flag below is remembered without a key, so it keeps its first value even if
    // biometricAvailable changes later. The prompt launch is keyed on biometricAvailable: it runs
    // when the screen first composes with it true, and again whenever it turns true.
    var pw by remember { mutableStateOf("") }
    // With biometrics available, the prompt is the default and passwording is secondary.
    var usePassword by remember { mutableStateOf(!biometricAvailable) }

    // Show the biometric prompt automatically when biometrics are available.
    LaunchedEffect(biometricAvailable) { if (biometricAvailable) onBiometric() }

    GateFrame(
        icon = Lu.Lock,
        title = stringResource(R.string.unlock_title),
        intro = stringResource(R.string.unlock_intro),
    ) {
        // The biometric branch shows only while biometrics are available and the user has not
        // chosen the password path. Once "use password" is tapped, nothing here sets usePassword
        // back to false.
        if (biometricAvailable && !usePassword) {
            PrimaryButton(
                stringResource(R.string.unlock_biometric),
                onClick = onBiometric,
                enabled = !state.busy,
            )
            Spacer(Modifier.height(10.dp))
            SecondaryButton(
                stringResource(R.string.use_password),
                { usePassword = true },
                icon = { Icon(painterResource(Lu.Lock), null, tint = Vault.tokens.foreground, modifier = Modifier.size(16.dp)) },
            )
        } else {
            // The error styling follows state.wrongPassword from the caller, not the local input,
            // so it stays until the caller clears that flag, even while the user edits the field.
            LabeledField(
                stringResource(R.string.vault_password), pw, { pw = it },
                isPassword = true, isError = state.wrongPassword,
            )
            if (state.wrongPassword) ErrorText(stringResource(R.string.wrong_password))
            Spacer(Modifier.height(14.dp))
            // Unlike setup, any non-empty password can be submitted. Only an empty field or a busy
            // state disables the button.
            PrimaryButton(
                text = stringResource(if (state.busy) R.string.unlocking else R.string.unlock),
                onClick = { onUnlock(pw) },
                enabled = !state.busy && pw.isNotEmpty(),
            )
            // On the password path the user can still start the biometric prompt with this button,
            // and the password field stays on screen.
            if (biometricAvailable) {
                Spacer(Modifier.height(10.dp))
                SecondaryButton(
                    stringResource(R.string.unlock_biometric),
                    onClick = onBiometric,
                    enabled = !state.busy,
                    icon = { Icon(painterResource(Lu.Fingerprint), null, tint = Vault.tokens.foreground, modifier = Modifier.size(16.dp)) },
                )
            }
        }
        // General errors appear below whichever branch is active, so they show in both the
        // biometric and the password layouts.
        ErrorText(state.error)
        AccountLine(email, onSwitchAccount)
    }
}

@Composable
fun AccountLine(email: String, onSwitchAccount: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The email is passed as the format argument of the signed-in string resource.
        Text(
            stringResource(R.string.signed_in_as, email),
            color = Vault.tokens.mutedForeground,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        TextButton(onClick = onSwitchAccount) {
            Text(stringResource(R.string.switch_account), color = Vault.tokens.primary)
        }
    }
}
