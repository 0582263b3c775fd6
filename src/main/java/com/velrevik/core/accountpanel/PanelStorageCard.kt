package com.velrevik.core.accountpanel

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Storage use of the account; tapping it opens the drive, and [onGetMore] (when given) the plans. */
@Composable
fun PanelStorageCard(storage: PanelStorage, onGetMore: (() -> Unit)?, onOpenDrive: () -> Unit) {
    val context = LocalContext.current
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onOpenDrive),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.panel_storage), style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(6.dp))
            Text(
                if (storage.unlimited) stringResource(R.string.panel_storage_unlimited, Formatter.formatShortFileSize(context, storage.used))
                else stringResource(
                    R.string.panel_storage_used, storage.percent,
                    Formatter.formatShortFileSize(context, storage.used), Formatter.formatShortFileSize(context, storage.quota),
                ),
                color = subtitleColor(),
                style = MaterialTheme.typography.bodySmall,
            )
            if (!storage.unlimited) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(progress = { storage.percent / 100f }, modifier = Modifier.fillMaxWidth())
            }
            if (onGetMore != null) TextButton(onClick = onGetMore) { Text(stringResource(R.string.panel_get_more)) }
        }
    }
}
