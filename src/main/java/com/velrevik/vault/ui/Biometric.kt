package com.velrevik.vault.ui

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.velrevik.vault.R
import javax.crypto.Cipher

/** The biometric prompt that releases a keystore cipher for quick unlock. */
object Biometric {
    private const val STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG

    /** A strong biometric is enrolled and usable. */
    fun available(activity: FragmentActivity): Boolean =
        BiometricManager.from(activity).canAuthenticate(STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /** Shows the prompt; [onSuccess] gets the confirmed [cipher], any error or cancel calls [onFail]. */
    fun prompt(
        activity: FragmentActivity,
        cipher: Cipher,
        title: String,
        onFail: () -> Unit,
        onSuccess: (Cipher) -> Unit,
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // A success that carries no crypto object gives no usable cipher, so it counts as
                // a failure rather than an unlock.
                result.cryptoObject?.cipher?.let(onSuccess) ?: onFail()
            }

            // The negative button and a lockout both arrive here as errors, so each ends in
            // onFail. A finger that does not match is not handled, so the prompt stays open for
            // another try.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onFail()
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setNegativeButtonText(activity.getString(R.string.cancel))
            .setAllowedAuthenticators(STRONG)
            .build()
        // Callbacks run on the main executor, so onSuccess and onFail may change UI state
        // directly.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            .authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
