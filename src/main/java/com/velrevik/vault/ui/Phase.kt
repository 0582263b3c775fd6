/*
 * Names four UI phases: Loading, Setup, Locked and Open.
 */
package com.velrevik.vault.ui

enum class Phase { Loading, Setup, Locked, Open }
