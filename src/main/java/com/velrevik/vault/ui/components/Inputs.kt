/*
 * Shared Compose building blocks for vault screens: a labeled outlined text field, filled and
 * outlined full-width buttons, and a bordered card container. Their colors come from Vault.tokens,
 * so each piece follows whatever tokens are current when it composes. LabeledField takes its field
 * palette from vaultFieldColors, and both buttons share a 10 dp corner and a 48 dp height. Callers
 * own the text state, and LabeledField only reports edits through onChange.
 */
package com.velrevik.vault.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.velrevik.vault.ui.theme.Vault

/**
 * Maps vault tokens onto the outlined field's color slots. The container stays the card color
 * whether the field is focused, unfocused or in error, so on error only the border changes, to
 * destructive. Slots not named here keep the OutlinedTextFieldDefaults values.
 */
@Composable
fun vaultFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Vault.tokens.foreground,
    unfocusedTextColor = Vault.tokens.foreground,
    focusedContainerColor = Vault.tokens.card,
    unfocusedContainerColor = Vault.tokens.card,
    errorContainerColor = Vault.tokens.card,
    cursorColor = Vault.tokens.primary,
    focusedBorderColor = Vault.tokens.primary,
    unfocusedBorderColor = Vault.tokens.input,
    errorBorderColor = Vault.tokens.destructive,
    focusedPlaceholderColor = Vault.tokens.mutedForeground,
    unfocusedPlaceholderColor = Vault.tokens.mutedForeground,
)

/** Stacked vault label + input field */
@Composable
fun LabeledField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    singleLine: Boolean = true,
    isError: Boolean = false,
    placeholder: String? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    keyboardType: KeyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
    visualTransformation: VisualTransformation =
        if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
) {
    // fillMaxWidth and the 6 dp vertical padding come after the caller's modifier in the chain.
    // The padding spaces out stacked fields.
    Column(modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = Vault.tokens.foreground,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // The keyboardType and visualTransformation defaults follow isPassword, but explicit
        // arguments win. For example, isPassword = true with VisualTransformation.None shows plain
        // text on a password keyboard. A multi-line field reserves at least 4 lines. The
        // placeholder slot is filled only when placeholder is non-null.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = placeholder?.let { { Text(it) } },
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 4,
            trailingIcon = trailingIcon,
            isError = isError,
            visualTransformation = visualTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            shape = RoundedCornerShape(10.dp),
            colors = vaultFieldColors(),
        )
    }
}

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // When disabled, the button keeps the primary hue but fades it: the container is drawn at
    // alpha 0.45 and the content at alpha 0.8.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Vault.tokens.primary,
            contentColor = Vault.tokens.primaryForeground,
            disabledContainerColor = Vault.tokens.primary.copy(alpha = 0.45f),
            disabledContentColor = Vault.tokens.primaryForeground.copy(alpha = 0.8f),
        ),
        modifier = modifier.fillMaxWidth().height(48.dp),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: @Composable (() -> Unit)? = null,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, Vault.tokens.input),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Vault.tokens.foreground),
        modifier = modifier.fillMaxWidth().height(48.dp),
    ) {
        // When an icon is given, it is drawn before the label. The Spacer gets 4 dp of padding on
        // every side, which leaves an 8 dp gap between icon and text.
        icon?.let {
            it()
            Spacer(Modifier.padding(4.dp))
        }
        Text(text, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
    }
}

/** Vault card surface */
@Composable
fun VaultCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(20.dp),
    radius: Int = 20,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background and the border use the same radius, so their corners line up. The padding
    // comes last, so the content sits inside the border, inset 20 dp on every side by default.
    // radius is a plain Int and is read as dp.
    Column(
        modifier
            .fillMaxWidth()
            .background(Vault.tokens.card, RoundedCornerShape(radius.dp))
            .border(1.dp, Vault.tokens.border, RoundedCornerShape(radius.dp))
            .padding(padding),
        content = content,
    )
}
