/*
 * Orders vaults with kind "personal" ahead of every other kind.
 */
package com.velrevik.vault.ui

import com.velrevik.vault.data.VaultDto
import kotlin.comparisons.compareValues

class PersonalFirstComparator : Comparator<VaultDto> {
    /**
     * Swapped arguments make true sort first.
     */
    override fun compare(left: VaultDto, right: VaultDto): Int = compareValues(right.kind == "personal", left.kind == "personal")
}
