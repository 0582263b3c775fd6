/*
 * Launches a barcode-scanner activity for QR codes once, when this composable enters composition,
 * and shows a plain placeholder screen behind it. A result with text goes to onResult, and one
 * without goes to onClose. If the launch throws, unavailable becomes true and the text switches to
 * the camera notice. The cancel button calls onClose in either state.
 */
package com.velrevik.vault.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.velrevik.vault.R
import com.velrevik.vault.ui.components.SecondaryButton
import com.velrevik.vault.ui.theme.Vault

/**
 * Opens the camera scanner for a QR code; [onResult] gets the scanned text, and a cancelled scan
 * calls [onClose]. Where no scanner can start, the camera notice stays with a way back.
 */
@Composable
fun QrScanner(onResult: (String) -> Unit, onClose: () -> Unit) {
    // Set only from the outcome of the launch below, so it stays false unless launching fails.
    var unavailable by remember { mutableStateOf(false) }
    // contents is null when the scan is cancelled or returns no text, which routes to onClose.
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(onResult) ?: onClose()
    }
    // Read during composition, because stringResource cannot be called inside the LaunchedEffect
    // block.
    val prompt = stringResource(R.string.scan_qr)
    // Keyed on Unit, so the scanner is launched once per entry into composition and not again on
    // recomposition.
    LaunchedEffect(Unit) {
        // isFailure is true only when launch throws; a scan that later gets cancelled still counts
        // as launched here.
        unavailable = runCatching {
            // Restricts decoding to QR codes, turns the beep off and leaves orientation free for
            // the scan activity.
            launcher.launch(
                ScanOptions()
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt(prompt)
                    .setBeepEnabled(false)
                    .setOrientationLocked(false),
            )
        }.isFailure
    }
    Box(Modifier.fillMaxSize().background(Vault.tokens.background).padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                stringResource(if (unavailable) R.string.camera_needed else R.string.scan_qr),
                color = Vault.tokens.foreground,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(16.dp))
            SecondaryButton(stringResource(R.string.cancel), onClose)
        }
    }
}
