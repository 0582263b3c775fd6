/*
 * Generates and parses TOTP authenticator codes. `now` turns a wall-clock time into a counter and
 * passes it to `hotp`, which decodes the base32 secret, runs an HMAC and truncates the result to a
 * decimal code. `parseOtpauth` and `parseInput` turn user text into a `Parsed` value, and
 * `buildOtpauth` turns a `Parsed` value back into a URI that `parseOtpauth` can read.
 */
package com.velrevik.vault.crypto

import android.net.Uri
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * TOTP (RFC 6238) authenticator codes.
 */
object Totp {

    private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    data class Params(
        val secret: String,
        val algorithm: String = "SHA1",
        val digits: Int = 6,
        val period: Int = 30,
    )

    data class Code(val code: String, val secondsLeft: Int, val period: Int)

    data class Parsed(
        val secret: String,
        val issuer: String?,
        val account: String?,
        val algorithm: String,
        val digits: Int,
        val period: Int,
    )

    fun base32Decode(input: String): ByteArray {
        /**
         * Any character outside the alphabet is dropped, including '=' padding. Each remaining
         * character adds 5 bits, and a byte is emitted whenever at least 8 bits are pending, so 8
         * characters give 40 bits, which is 5 bytes. Fewer than 8 leftover bits at the end are
         * discarded.
         */
        val cleaned = input.uppercase().filter { it in B32 }
        val out = mutableListOf<Byte>()
        var buffer = 0
        var bits = 0
        for (ch in cleaned) {
            // Old high bits overflow out of the Int, but only the low `bits` (at most 12) are ever
            // read, so this does no harm.
            buffer = (buffer shl 5) or B32.indexOf(ch)
            bits += 5
            if (bits >= 8) {
                out.add(((buffer ushr (bits - 8)) and 0xFF).toByte())
                bits -= 8
            }
        }
        return out.toByteArray()
    }

    /** HOTP (RFC 4226) — the counter-based primitive TOTP is built on. */
    fun hotp(secretB32: String, counter: Long, algorithm: String = "SHA1", digits: Int = 6): String {
        val mac = Mac.getInstance("Hmac$algorithm")
        mac.init(SecretKeySpec(base32Decode(secretB32), "RAW"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array())
        // Dynamic truncation: the low nibble of the last byte (0 to 15) picks 4 bytes, and masking
        // the first with 0x7F keeps the value a non-negative 31-bit number.
        val offset = hash[hash.size - 1].toInt() and 0xF
        val binary = (((hash[offset].toInt() and 0x7F) shl 24) or
            ((hash[offset + 1].toInt() and 0xFF) shl 16) or
            ((hash[offset + 2].toInt() and 0xFF) shl 8) or
            (hash[offset + 3].toInt() and 0xFF)).toLong()
        val mod = Math.pow(10.0, digits.toDouble()).toLong()
        // With 6 digits the modulus is 1,000,000, so 1284755224 gives 755224. The result is
        // left-padded with zeros, so 42 becomes "000042".
        return (binary % mod).toString().padStart(digits, '0')
    }

    /** Current code and seconds remaining in its period. */
    fun now(p: Params, nowMs: Long = System.currentTimeMillis()): Code {
        // At 65 s with a 30 s period, the counter is 2 and `secondsLeft` is 30 - 5 = 25.
        // `secondsLeft` ranges from 1 to period.
        val sec = nowMs / 1000L
        return Code(
            code = hotp(p.secret, sec / p.period, p.algorithm, p.digits),
            secondsLeft = p.period - (sec % p.period).toInt(),
            period = p.period,
        )
    }

    /** Parse an `otpauth://totp/...` URI. */
    fun parseOtpauth(text: String): Parsed? {
        val uri = runCatching { Uri.parse(text.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "otpauth" || !uri.host.equals("totp", true)) return null
        val secret = uri.getQueryParameter("secret")
            ?.replace(Regex("[\\s=]"), "")?.uppercase() ?: return null
        // Rejects secrets that decode to zero bytes, for example a single valid character.
        if (base32Decode(secret).isEmpty()) return null
        val label = uri.encodedPath?.trimStart('/')?.let { Uri.decode(it) } ?: ""
        var issuer: String? = null
        var account = label
        // Only the first colon splits the label, so "A:b:c" gives issuer "A" and account "b:c". An
        // `issuer` query parameter overrides this prefix.
        if (label.contains(":")) {
            val p = label.split(":", limit = 2)
            issuer = p[0]; account = p[1]
        }
        val algorithm = (uri.getQueryParameter("algorithm") ?: "SHA1")
            .uppercase().replace("-", "").let { if (it in setOf("SHA1", "SHA256", "SHA512")) it else "SHA1" }
        return Parsed(
            secret = secret,
            issuer = uri.getQueryParameter("issuer") ?: issuer,
            account = account.trim().ifEmpty { null },
            algorithm = algorithm,
            digits = if (uri.getQueryParameter("digits") == "8") 8 else 6,
            period = uri.getQueryParameter("period")?.toIntOrNull()?.takeIf { it > 0 } ?: 30,
        )
    }

    /**
     * Accept either a full otpauth:// URI or a bare base32 secret.
     * Returns null if neither is valid.
     */
    fun parseInput(text: String): Parsed? {
        val t = text.trim()
        if (t.lowercase().startsWith("otpauth://")) return parseOtpauth(t)
        val secret = t.replace(Regex("[\\s=]"), "").uppercase()
        // A bare secret needs at least 8 base32 characters after whitespace and '=' are removed.
        // Anything else returns null.
        if (!secret.matches(Regex("^[A-Z2-7]{8,}$"))) return null
        return Parsed(secret = secret, issuer = null, account = null,
            algorithm = "SHA1", digits = 6, period = 30)
    }

    /** Build an otpauth:// URI from parsed parameters. */
    fun buildOtpauth(p: Parsed): String {
        val label = (if (p.issuer != null) "${p.issuer}:${p.account ?: ""}"
        else p.account ?: "")
        // The whole label is encoded, so its colon is percent-encoded. `parseOtpauth` decodes the
        // path before splitting, so the two round-trip.
        val path = Uri.encode(label)
        val q = StringBuilder("otpauth://totp/$path?secret=${p.secret}" +
            "&algorithm=${p.algorithm}&digits=${p.digits}&period=${p.period}")
        p.issuer?.let { q.append("&issuer=").append(Uri.encode(it)) }
        return q.toString()
    }
}
