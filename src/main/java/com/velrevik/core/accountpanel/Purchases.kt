package com.velrevik.core.accountpanel

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.booleanResource

/**
 * Whether purchases are hidden, read from the `velrevik_hide_purchases` bool
 * resource so it can differ per flavor.
 */
@Composable
fun purchasesHidden(): Boolean = booleanResource(R.bool.velrevik_hide_purchases)
