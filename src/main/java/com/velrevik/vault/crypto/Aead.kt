/*
 * Seals and opens bytes or strings with AES-GCM under a caller-supplied 32-byte key, and returns
 * Base64 text. encrypt draws a fresh IV, binds the AAD string, and puts a version byte and the IV
 * in front of the ciphertext and tag. decrypt splits that layout apart again and lets the cipher
 * reject any mismatch. The string variants only add UTF-8 conversion, and one SecureRandom serves
 * every call.
 */
package com.velrevik.vault.crypto

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM envelope helpers. A blob is `Base64([version:1][iv:12][ciphertext||tag])`.
 * The additional authenticated data must match between encryption and decryption.
 */
object Aead {
    /**
     * First byte of every blob; decrypt rejects any other value.
     */
    private const val VERSION: Byte = 1
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    private val random = SecureRandom()

    /** Wraps a raw 32-byte AES key as a SecretKey. */
    fun key(raw: ByteArray): SecretKey {
        // Only 256-bit keys pass, so callers cannot end up with AES-128 or AES-192 by mistake.
        require(raw.size == 32) { "AES key must be 32 bytes" }
        return SecretKeySpec(raw, "AES")
    }

    /** Generates a fresh random 32-byte key (raw bytes). */
    fun randomKeyBytes(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    fun encrypt(key: SecretKey, plaintext: ByteArray, aad: String): String {
        // A new random 12-byte IV on each call, because GCM must not reuse an IV under the same
        // key.
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        val ciphertextAndTag = cipher.doFinal(plaintext)
        // Layout is 1 + 12 + plaintext length + 16 tag bytes, so a 20-byte plaintext packs to 49
        // bytes, or 68 Base64 characters.
        val packed = byteArrayOf(VERSION) + iv + ciphertextAndTag
        return Base64.getEncoder().encodeToString(packed)
    }

    fun decrypt(key: SecretKey, blob: String, aad: String): ByteArray {
        val packed = Base64.getDecoder().decode(blob)
        // The minimum of 29 bytes is an empty plaintext. Shorter blobs or blobs with another
        // version fail with IllegalArgumentException before the cipher runs.
        require(packed.size >= 1 + IV_BYTES + TAG_BITS / 8 && packed[0] == VERSION) { "unsupported blob" }
        val iv = packed.copyOfRange(1, 1 + IV_BYTES)
        val ciphertextAndTag = packed.copyOfRange(1 + IV_BYTES, packed.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        // The AAD must equal the one given to encrypt, or doFinal fails.
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(ciphertextAndTag) // throws AEADBadTagException on tamper/wrong key
    }

    fun encryptString(key: SecretKey, text: String, aad: String): String =
        encrypt(key, text.toByteArray(Charsets.UTF_8), aad)

    fun decryptString(key: SecretKey, blob: String, aad: String): String =
        decrypt(key, blob, aad).toString(Charsets.UTF_8)
}
