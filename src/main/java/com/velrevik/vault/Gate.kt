/*
 * Startup stages the activity moves through, from Loading to Ready.
 */
package com.velrevik.vault

enum class Gate { Loading, NeedServices, NeedAccount, PickAccount, Ready }
