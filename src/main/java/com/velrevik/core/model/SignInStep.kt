/*
 * Closed set of sign-in stages: credentials, then two-factor with its options, then done with a
 * session.
 */
package com.velrevik.core.model

sealed interface SignInStep {
    data object Credentials : SignInStep
    data class TwoFactor(val options: MfaOptions) : SignInStep
    data class Done(val session: Session) : SignInStep
}
