/*
 * Derives the AES master key from a password with PBKDF2-HMAC-SHA256 and a random 16-byte salt.
 * The Params from newParams must be kept, because the same key can only be derived again with
 * them. makeCheck encrypts a fixed constant, and verifyCheck later opens it to confirm a derived
 * key. strength is a separate rough password score.
 */
package com.velrevik.vault.crypto

import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Password -> master key via PBKDF2-HMAC-SHA256.
 */
object Kdf {
    /**
     * Only new Params use this count; derivation reads params.iterations, so older stored params
     * keep theirs.
     */
    const val ITERATIONS = 600_000

    private const val CHECK_PLAINTEXT = "velrevik-vault-check"
    private const val CHECK_AAD = "mk-check"

    data class Params(val saltB64: String, val iterations: Int)

    fun newParams(): Params {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return Params(Base64.getEncoder().encodeToString(salt), ITERATIONS)
    }

    /** Derives the 32-byte master key from the password. */
    fun deriveMasterKey(password: String, params: Params): SecretKey {
        // Normalize to NFKC before deriving.
        val chars = Normalizer.normalize(password, Normalizer.Form.NFKC).toCharArray()
        // The 256-bit output matches the 32 bytes that Aead.key requires.
        val spec = PBEKeySpec(chars, Base64.getDecoder().decode(params.saltB64), params.iterations, 256)
        return try {
            val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            // Aead.key gets a copy so the local derived bytes can be zeroed whether or not
            // wrapping succeeds.
            try { Aead.key(raw.copyOf()) } finally { raw.fill(0) }
        } finally {
            // Runs even if derivation throws, so password chars never outlive the call.
            spec.clearPassword()
            chars.fill(0.toChar())
        }
    }

    fun makeCheck(mk: SecretKey): String = Aead.encryptString(mk, CHECK_PLAINTEXT, CHECK_AAD)

    /**
     * Bad Base64, a wrong version or a tag mismatch from a wrong key all give false instead of an
     * exception.
     */
    fun verifyCheck(mk: SecretKey, check: String): Boolean = runCatching {
        Aead.decryptString(mk, check, CHECK_AAD) == CHECK_PLAINTEXT
    }.getOrDefault(false)

    /** Scores a password from 0 to 3 by length and character classes. */
    fun strength(pw: String): Int {
        val classes = listOf("[a-z]", "[A-Z]", "\\d", "[^\\w]").count { Regex(it).containsMatchIn(pw) }
        return when {
            pw.length < 8 -> 0
            pw.length < 12 -> 1
            // "Password1234abcd" has 16 chars and 3 classes, so it scores 3. Sixteen lowercase
            // letters fall through to 1, and "abcdefgh1234" scores 2.
            pw.length >= 16 && classes >= 3 -> 3
            classes >= 2 -> 2
            else -> 1
        }
    }

}
