/*
 * Checks the rules under item handling without any UI: Totp code generation at fixed times for
 * three hash algorithms, Totp parsing of otpauth links and bare secrets, and the password
 * generator's length and character classes. Each test calls the functions directly and compares
 * the results with fixed expected values.
 */
package com.velrevik.vault

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.vault.crypto.Totp
import com.velrevik.vault.ui.generatePassword
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the item jobs: TOTP codes, otpauth parsing, the password generator. */
@RunWith(AndroidJUnit4::class)
class ItemRulesTest {
    private val sha1 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
    private val sha256 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA===="
    private val sha512 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA="

    @Test
    fun totpMatchesTheRfc6238Vectors() {
        // Eight digits with a 30-second period; seconds are multiplied by 1000 because now takes
        // the time in milliseconds.
        fun code(secret: String, algorithm: String, seconds: Long) = Totp.now(Totp.Params(secret, algorithm, 8, 30), seconds * 1000).code
        assertEquals("94287082", code(sha1, "SHA1", 59))
        assertEquals("07081804", code(sha1, "SHA1", 1111111109))
        assertEquals("14050471", code(sha1, "SHA1", 1111111111))
        assertEquals("89005924", code(sha1, "SHA1", 1234567890))
        assertEquals("69279037", code(sha1, "SHA1", 2000000000))
        assertEquals("46119246", code(sha256, "SHA256", 59))
        assertEquals("90693936", code(sha512, "SHA512", 59))
        // 59 s into 30-second steps means 59 mod 30 = 29 seconds have passed, so 1 second is left.
        assertEquals(1, Totp.now(Totp.Params(sha1), 59_000).secondsLeft)
    }

    @Test
    fun otpauthLinksAndBareSecretsParse() {
        // The input has outer spaces, a percent-encoded @ and a lowercase secret with spaces. The
        // expected Parsed shows all of these normalized, sha-256 mapped to SHA256, and the label
        // split at its first colon into issuer and account.
        val full = Totp.parseInput(" otpauth://totp/Acme:ada%40example.com:work?secret=jbsw y3dp ehpk 3pxp&algorithm=sha-256&digits=8&period=60 ")!!
        assertEquals(Totp.Parsed("JBFHX9CSUMMI2IFV", "Acme", "ada@example.com:work", "SHA256", 8, 60), full)
        // The issuer parameter wins over the label's prefix; unknown values fall back to defaults.
        val odd = Totp.parseOtpauth("otpauth://totp/Label:acct?secret=JBSWY3DP&issuer=Real&algorithm=MD5&digits=7&period=0")!!
        assertEquals(listOf("Real", "SHA1", "6", "30"), listOf(odd.issuer, odd.algorithm, odd.digits.toString(), odd.period.toString()))
        // Only totp links parse; a link with no secret, or with a secret holding a character
        // outside base32, gives null.
        assertNull(Totp.parseOtpauth("otpauth://hotp/Acme?secret=JBSWY3DP"))
        assertNull(Totp.parseOtpauth("otpauth://totp/Acme?issuer=Acme"))
        assertNull(Totp.parseOtpauth("otpauth://totp/Acme?secret=1"))
        // A bare secret loses its spaces and padding and is uppercased; the seven-character input
        // and one with invalid characters are rejected.
        assertEquals("JBFHX9CSUMMI2IFV", Totp.parseInput("jbsw y3dp ehpk 3pxp==")!!.secret)
        assertNull(Totp.parseInput("JBSWY3D"))
        assertNull(Totp.parseInput("not base32!"))
    }

    @Test
    fun generatedPasswordsHaveEveryClassAndNoLookAlikes() {
        // Fifty runs make it likely that a missing class or a look-alike character would show up
        // in at least one password.
        repeat(50) {
            val pw = generatePassword()
            assertEquals(20, pw.length)
            assertTrue(pw, listOf("[a-z]", "[A-Z]", "[2-9]", "[!@#$%^&*\\-_=+?]").all { Regex(it).containsMatchIn(pw) })
            assertTrue(pw, pw.none { it in "lIO01" })
        }
        // generatePassword(2) yields 4 characters, not 2.
        assertEquals(4, generatePassword(2).length)
    }
}
