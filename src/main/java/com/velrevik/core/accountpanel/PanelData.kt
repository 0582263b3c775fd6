package com.velrevik.core.accountpanel

/**
 * Contents of the panel: the selected account, the other accounts and the
 * storage information. [selected] and [storage] may be absent.
 */
data class PanelData(
    val selected: PanelAccount?,
    val others: List<PanelAccount>,
    val storage: PanelStorage?,
)
