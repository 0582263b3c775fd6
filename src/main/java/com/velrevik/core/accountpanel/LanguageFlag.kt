package com.velrevik.core.accountpanel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Flag icon for a language tag, drawn in a small rounded box. Tags without a
 * flag drawable get an empty box of the same size instead. */
@Composable
fun LanguageFlag(tag: String, modifier: Modifier = Modifier) {
    // Tags must match exactly and case-sensitively. "zh", "en-US" or "ZH-CN" fall through to null
    // and get the empty box.
    val res: Int? = when (tag) {
        "zh-CN" -> R.drawable.flag_zh_cn
        "zh-TW" -> R.drawable.flag_zh_tw
        "ja" -> R.drawable.flag_ja
        "vi" -> R.drawable.flag_vi
        "tr" -> R.drawable.flag_tr
        "el" -> R.drawable.flag_el
        "ro" -> R.drawable.flag_ro
        "ru" -> R.drawable.flag_ru
        "fr" -> R.drawable.flag_fr
        "de" -> R.drawable.flag_de
        "sv" -> R.drawable.flag_sv
        "nl" -> R.drawable.flag_nl
        "it" -> R.drawable.flag_it
        "en" -> R.drawable.flag_en
        "uk" -> R.drawable.flag_uk
        "ar" -> R.drawable.flag_ar
        "fa" -> R.drawable.flag_fa
        "ur" -> R.drawable.flag_ur
        "fil" -> R.drawable.flag_fil
        else -> null
    }
    // The caller's modifier comes first, so the fixed 26 by 19 dp size and the 3 dp corner clip
    // are applied after it.
    val box = modifier.width(26.dp).height(19.dp).clip(RoundedCornerShape(3.dp))
    // Icon would otherwise tint the drawable with the content color, so Color.Unspecified keeps
    // the flag's own colors. The null description leaves the flag silent to screen readers. A
    // missing flag still takes 26 by 19 dp, so rows stay aligned either way.
    if (res == null) Box(box.then(Modifier.size(26.dp, 19.dp))) else Icon(painter = painterResource(res), contentDescription = null, modifier = box, tint = Color.Unspecified)
}

/** Subtitle under a language row: the "Preferred" note for the first row,
 * otherwise the language's English name, falling back to the tag itself. */
@Composable fun languageSubtitle(tag: String, preferred: Boolean): String =
    if (preferred) stringResource(R.string.panel_language_preferred) else (panelLanguage(tag)?.english ?: tag)

/** Subtle secondary text tone. */
@Composable fun subtitleColor() = MaterialTheme.colorScheme.onSurfaceVariant
