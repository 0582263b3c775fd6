/*
 * Generates P-256 account keypairs, converts public keys to and from a Base64 65-byte uncompressed
 * point, and derives SHA-256 hex fingerprints from that point. Account private keys are sealed
 * under a master secret key through Aead with a fixed label. For vault keys, wrapToPublic makes an
 * ephemeral keypair, runs ECDH against the recipient key, turns the secret into an AES key with
 * wrapKey and encrypts with AES-GCM. unwrapWithPrivate reads the ephemeral point back from the
 * blob and repeats the agreement with the recipient private key. Both sides must pass the same AAD
 * string, usually built by Aad, or GCM decryption fails.
 */
package com.velrevik.vault.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * P-256 (secp256r1) account keypair + vault-key wrapping.
 *
 * Vault-key wrap (v2): an EPHEMERAL P-256 ECDH(ephemeral_priv, recipient_pub)
 * → HMAC-SHA256-extract/expand with a domain-separation string → AES-GCM. The ephemeral PUBLIC
 * point ships with the wrap, so the recipient can recompute the secret from their private key.
 * Wire format: version byte || ephemeral public (65 raw) || nonce(12) || ct+tag.
 */
object Keys {

    /**
     * One shared generator serves key generation and GCM nonces.
     */
    private val random = SecureRandom()
    private val b64: Base64.Encoder = Base64.getEncoder()
    private val unb64: Base64.Decoder = Base64.getDecoder()

    /**
     * The version byte and the info string are both checked or mixed in on unwrap, so changing
     * either makes existing wraps unreadable.
     */
    private const val WRAP_VERSION: Byte = 2
    private const val WRAP_INFO = "velrevik-vault-wrap-v1"
    private const val PRIVATE_KEY_AAD = "account-private-key"

    /** An account keypair. */
    class Account(val publicKey: PublicKey, val privateKey: PrivateKey) {
        /** Base64 of the raw uncompressed point (65 bytes) of the public key. */
        val publicRaw: String get() = b64.encodeToString(rawPoint(publicKey))
        val fingerprint: String get() = fingerprintOf(rawPoint(publicKey))
    }

    fun generate(): Account {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"), random)
        val pair = kpg.generateKeyPair()
        return Account(pair.public, pair.private)
    }

    fun fingerprintOf(raw: ByteArray): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(raw)
        // Gives 64 lowercase hex characters, two per digest byte.
        return hash.joinToString("") { "%02x".format(it) }
    }
    /**
     * Decodes first, so fingerprintOf(account.publicRaw) equals account.fingerprint.
     */
    fun fingerprintOf(publicRawB64: String): String = fingerprintOf(unb64.decode(publicRawB64))

    // ---- raw uncompressed point <-> PublicKey ----

    fun rawPoint(key: PublicKey): ByteArray {
        val point = (key as ECPublicKey).w
        return byteArrayOf(0x04) + rawPointPad(point.affineX) + rawPointPad(point.affineY)
    }
    /**
     * Fits a coordinate to exactly 32 bytes: a value with its top bit set comes back from
     * toByteArray as 33 bytes with a leading sign zero, which is dropped; a 31-byte value gets one
     * zero prepended.
     */
    private fun rawPointPad(i: BigInteger): ByteArray {
        val bytes = i.toByteArray()
        return when {
            bytes.size > 32 -> bytes.copyOfRange(bytes.size - 32, bytes.size)
            else -> ByteArray(32 - bytes.size) + bytes
        }
    }
    fun importPublic(rawB64: String): PublicKey {
        val raw = unb64.decode(rawB64)
        require(raw.size == 65 && raw[0] == 0x04.toByte()) { "bad public key" }
        // Curve parameters are taken from a throwaway secp256r1 keypair, which is only used for
        // its params.
        val kpg = KeyPairGenerator.getInstance("EC"); kpg.initialize(ECGenParameterSpec("secp256r1"))
        val params = (kpg.generateKeyPair().public as ECPublicKey).params
        // Signum 1 reads the coordinates as unsigned, so a high first byte does not turn negative.
        val x = BigInteger(1, raw.copyOfRange(1, 33))
        val y = BigInteger(1, raw.copyOfRange(33, 65))
        val point = ECPoint(x, y)
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
    }

    // ---- private key wrapping under the MK ----

    fun wrapPrivate(mk: SecretKey, priv: PrivateKey): String =
        Aead.encrypt(mk, priv.encoded, PRIVATE_KEY_AAD)
    fun unwrapPrivate(mk: SecretKey, blob: String): PrivateKey {
        val pkcs8 = Aead.decrypt(mk, blob, PRIVATE_KEY_AAD)
        return try {
            KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
        } finally { pkcs8.fill(0) }
    }

    // ---- HMAC-SHA256 KDF ----

    /** RFC 5869 HMAC-SHA256: extract with a zero salt, then a single expand step → 32-byte AES key. */
    private fun wrapKey(shared: ByteArray): SecretKey {
        val h = Mac.getInstance("HmacSHA256")
        h.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))     // zero salt
        // Extract step: the pseudo-random key is HMAC(zero salt, shared secret).
        val prk = h.doFinal(shared)
        h.init(SecretKeySpec(prk, "HmacSHA256"))
        // Expand step with counter 0x01 gives one 32-byte block, which is the whole AES-256 key.
        h.update(WRAP_INFO.toByteArray(Charsets.UTF_8)); h.update(0x01.toByte())
        val okm = h.doFinal()
        // Zeroes the caller's shared-secret array in place, so it is unusable after this call.
        shared.fill(0); prk.fill(0)
        return SecretKeySpec(okm, "AES")
    }

    private fun agree(priv: PrivateKey, pub: PublicKey): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(priv); ka.doPhase(pub, true)
        return ka.generateSecret()
    }

    // ---- vault-key wrap to a recipient public key ----

    fun wrapToPublic(recipientRawB64: String, vaultKey: ByteArray, aad: String): String {
        // Each call uses a fresh ephemeral keypair and random nonce, so two wraps of the same key
        // differ.
        val ephemeral = generate()
        val shared = agree(ephemeral.privateKey, importPublic(recipientRawB64))
        val wk = wrapKey(shared)
        val nonce = ByteArray(12); random.nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, wk, GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        // A 32-byte vault key gives 1 + 65 + 12 + 32 + 16 = 126 bytes before Base64.
        val out = byteArrayOf(WRAP_VERSION) +
            rawPoint(ephemeral.publicKey) + nonce + cipher.doFinal(vaultKey)
        return b64.encodeToString(out)
    }

    fun unwrapWithPrivate(priv: PrivateKey, blob: String, aad: String): ByteArray {
        val raw = unb64.decode(blob)
        // The minimum of 94 bytes is the header plus a 16-byte tag with empty plaintext.
        require(raw[0] == WRAP_VERSION && raw.size >= 1 + 65 + 12 + 16) { "unsupported wrapped key" }
        // The point at offsets 1 to 65 is re-encoded to reuse importPublic's checks. The nonce is
        // at offsets 66 to 77, and ciphertext plus tag run from 78 to the end.
        val ephRaw = b64.encodeToString(raw.copyOfRange(1, 66))
        val shared = agree(priv, importPublic(ephRaw))
        val wk = wrapKey(shared)
        val nonce = raw.copyOfRange(66, 78)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, wk, GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(raw.copyOfRange(78, raw.size))
    }

    /** Canonical AAD builders. */
    object Aad {
        fun personalVaultKey(vaultId: String) = "vault:$vaultId"
        /**
         * For example, vault "abc" and user 7 give "vault:abc:member:7".
         */
        fun memberWrap(vaultId: String, userId: Int) = "vault:$vaultId:member:$userId"
        fun item(itemId: String) = "item:$itemId"
    }
}
