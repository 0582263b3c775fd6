package com.velrevik.vault.ui

import kotlin.comparisons.compareValues

class PersonalFirstComparator : Comparator<com.velrevik.vault.data.VaultDto> {
    /**
     * Arguments are swapped so true sorts first: personal vaults lead, others keep relative order.
     */
    override fun compare(left: com.velrevik.vault.data.VaultDto, right: com.velrevik.vault.data.VaultDto): Int = compareValues(right.kind == "personal", left.kind == "personal")
}
