package com.velrevik.vault.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.velrevik.vault.crypto.Totp
import com.velrevik.vault.data.ItemData
import com.velrevik.vault.ui.theme.Vault
import kotlinx.coroutines.delay

/** The current code of a TOTP item, or null when its secret does not decode. */
fun ItemData.totpCode(nowMs: Long = System.currentTimeMillis()): Totp.Code? =
    runCatching { Totp.now(Totp.Params(secret, algorithm, digits, period), nowMs) }.getOrNull()

/** The live code of a TOTP item in two groups, with the seconds left in its period. */
@Composable
fun TotpCodeText(data: ItemData, onDark: Boolean) {
    val t = Vault.tokens
    // Ticks once a second, at the turn of each second.
    val code by produceState(data.totpCode(), data) {
        while (true) {
            // The wait runs to the next whole second. At 12 345 ms it waits 655 ms and lands on 13
            // 000, so secondsLeft steps with the clock instead of drifting.
            delay(1000 - System.currentTimeMillis() % 1000)
            // Because produceState is keyed on data, the loop restarts with the new item whenever
            // data changes.
            value = data.totpCode()
        }
    }
    // Nothing is drawn when the secret does not decode.
    val c = code ?: return
    Column(horizontalAlignment = Alignment.End) {
        // The code is split into two halves, with the longer half first: 6 digits show as "123
        // 456" and 7 digits as "1234 567".
        Text(
            c.code.chunked((c.code.length + 1) / 2).joinToString(" "),
            color = if (onDark) t.primary else t.foreground,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text("${c.secondsLeft}s", color = t.mutedForeground, style = MaterialTheme.typography.labelSmall)
    }
}
