/*
 * Checks OfflineVerifier on the seals in Seals: a broken signature, an untrusted signer or
 * out-of-range dates each give INVALID with their own detail line, and malformed byte sequences
 * throw IllegalArgumentException with a specific message.
 */
package com.garlator.vdsverifier

import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineVerifierTest {
    private val verifier = OfflineVerifier()

    /**
     * Copies the array so the shared Seals arrays stay unchanged for later cases.
     */
    private fun ByteArray.with(index: Int, value: Int) = copyOf().also { it[index] = value.toByte() }

    @Test
    fun eachFailedCheckMakesTheSealInvalid() {
        // One altered byte still lets the identity fields decode, but the signature over them no
        // longer verifies.
        val tampered = verifier.verify(Seals.signed.with(76, 'F'.code + 1))
        assertEquals(VerificationStatus.INVALID, tampered.status)
        assertEquals("F", tampered.fields["gender"])
        assertTrue("Digital signature verification failed." in tampered.details)

        val otherSigner = verifier.verify(Seals.otherSigner)
        assertEquals(VerificationStatus.INVALID, otherSigner.status)
        // The other signer's signature does verify, so only the trust check fails.
        assertTrue("Digital signature verified on this device." in otherSigner.details)
        assertTrue(otherSigner.details.any { it.startsWith("Unknown signer, certificate reference, or document profile.") })

        // A clock fixed at the epoch puts the date outside the certificate validity.
        val outOfDate = OfflineVerifier { Date(0) }.verify(Seals.signed)
        assertEquals(VerificationStatus.INVALID, outOfDate.status)
        assertTrue("Certificate chain or validity check failed. Check the device date." in outOfDate.details)
    }

    @Test
    fun malformedSealsThrowTheirMessage() {
        mapOf(
            "Truncated barcode field." to Seals.signed.copyOf(12),
            "Unsupported C40 character." to Seals.signed.with(2, 0xff),
            "Duplicate barcode field." to Seals.unsigned + Seals.hex("0502FE4E"),
            "Required identity fields are missing." to Seals.unsigned.copyOf(82),
            "Invalid signature zone." to Seals.unsigned + Seals.hex("FF020000"),
            "Invalid signature zone." to Seals.signed + Seals.hex("0800"),
            "Non-minimal field length." to Seals.unsigned + Seals.hex("088100"),
        ).forEach { (message, seal) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { verifier.verify(seal) }.message)
        }
        // Month 13 of an issue date.
        assertThrows(IllegalArgumentException::class.java) { verifier.verify(Seals.signed.with(12, 0xc8).with(13, 0xaf)) }
    }
}
