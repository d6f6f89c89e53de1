/*
 * Decodes a VDS-C style barcode and checks it offline against bundled certificates. verify calls
 * decode, which walks the bytes with Reader, decodes the header with c40 and date, then reads
 * tagged message fields until an optional 0xff signature zone. It then loads the signer and root
 * PEM files, checks the chain against the injected clock, compares header fields with a fixed
 * profile, and verifies ECDSA over every byte before the signature zone after converting raw r||s
 * to DER. Malformed input throws out of verify, while failed checks only lower the status.
 */
package com.garlator.vdsverifier

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * The now clock is read only for certificate validity, so a fixed date can be injected.
 */
class OfflineVerifier(private val now: () -> Date = { Date() }) {
    private fun certificate(name: String): X509Certificate {
        val input = javaClass.getResourceAsStream("/trust/$name.pem")
            ?: throw IllegalArgumentException("Offline trust certificate is missing.")
        return input.use { CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate }
    }

    fun verify(bytes: ByteArray): VerificationResult {
        val seal = decode(bytes)
        // Unsigned seals return before any certificate is loaded, so missing trust files do not
        // affect them.
        if (seal.signature.isEmpty()) return VerificationResult(VerificationStatus.UNSIGNED, seal.fields, listOf("Decoded on this device. No signature is present; authenticity cannot be verified."))
        val signer = certificate("signer")
        val root = certificate("root")
        // Any exception from the checks below makes chainValid false instead of propagating.
        val chainValid = runCatching {
            val date = now()
            root.checkValidity(date); signer.checkValidity(date)
            // basicConstraints is -1 for a non-CA certificate, so the root must be a CA and the
            // signer must not be.
            require(root.basicConstraints >= 0 && signer.basicConstraints == -1)
            // X.509 keyUsage bit 5 is keyCertSign and bit 0 is digitalSignature; a missing
            // extension fails.
            require(root.keyUsage?.get(5) == true && signer.keyUsage?.get(0) == true)
            require(signer.issuerX500Principal == root.subjectX500Principal)
            root.verify(root.publicKey); signer.verify(root.publicKey)
        }.isSuccess
        // BigInteger hex has no leading zeros, so they are stripped from the reference: "00A1"
        // matches serial 0xA1 ("a1").
        val certificateReferenceMatches = seal.fields["certificateReference"].orEmpty().trimStart('0')
            .equals(signer.serialNumber.toString(16), ignoreCase = true)
        val identityMatches = seal.fields["issuingCountry"] == "MMR" &&
            seal.fields["signerId"] == "MM01" &&
            seal.fields["featureDefinitionReference"] == "1" &&
            seal.fields["documentTypeCategory"] == "2" &&
            certificateReferenceMatches
        // A rejected or malformed signature, or a key error, gives false.
        val messageValid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(signer.publicKey); update(seal.signedBytes); verify(derSignature(seal.signature))
            }
        }.getOrDefault(false)
        // VALID needs all three checks, and each one is reported separately.
        return VerificationResult(
            if (chainValid && identityMatches && messageValid) VerificationStatus.VALID else VerificationStatus.INVALID,
            seal.fields,
            listOf(
                if (messageValid) "Digital signature verified on this device." else "Digital signature verification failed.",
                if (chainValid) "Bundled demo certificate chain and validity dates verified." else "Certificate chain or validity check failed. Check the device date.",
                if (identityMatches) "Signer and certificate reference match the trusted profile." else "Unknown signer, certificate reference, or document profile. Updated trusted certificates may be needed.",
                "Revocation is not checked: the demo issuer publishes no CRL."
            )
        )
    }

    private data class Seal(val fields: Map<String, String>, val signedBytes: ByteArray, val signature: ByteArray)

    // Sequential cursor in which every read advances offset and reading past the end throws.
    private class Reader(val bytes: ByteArray) {
        var offset = 0
        fun byte() = if (offset < bytes.size) bytes[offset++].toInt() and 0xff else throw IllegalArgumentException("Truncated barcode.")
        fun take(count: Int): ByteArray {
            // Comparing against bytes.size - offset avoids overflowing offset + count.
            if (count < 0 || count > bytes.size - offset) throw IllegalArgumentException("Truncated barcode field.")
            return bytes.copyOfRange(offset, offset + count).also { offset += count }
        }
        // Short form below 0x80, otherwise the low bits give the number of following length bytes.
        fun length(): Int {
            // For example, 0x81 0x90 gives 144, and 0x82 0x01 0x00 gives 256.
            val first = byte(); if (first < 0x80) return first
            val size = first and 0x7f; require(size in 1..4) { "Invalid field length." }
            var value = 0L
            repeat(size) { index ->
                val current = byte(); require(index != 0 || current != 0) { "Non-minimal field length." }
                value = value * 256 + current
            }
            require(value in 0x80..0x7fff_ffff) { "Invalid field length." }
            return value.toInt()
        }
    }

    // Each byte pair packs three C40 values; a 254 lead byte carries a single raw character.
    private fun c40(bytes: ByteArray): String {
        require(bytes.size % 2 == 0) { "Invalid C40 field." }
        val alphabet = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        return buildString {
            var index = 0
            while (index < bytes.size - 1) {
                val first = bytes[index].toInt() and 0xff; val second = bytes[index + 1].toInt() and 0xff
                if (first == 254) { require(second > 0); append((second - 1).toChar()); index += 2; continue }
                // "ABC" is the values 14, 15, 16, so 14*1600+15*40+16+1 = 23017 = 0x59 0xE9.
                val packed = first * 256 + second - 1
                listOf(packed / 1600, packed % 1600 / 40, packed % 40).forEach {
                    // Value 0 is padding and is skipped; values 1 and 2 are rejected.
                    if (it != 0) { require(it in 3..39) { "Unsupported C40 character." }; append(alphabet[it - 3]) }
                }
                index += 2
            }
        }
    }

    // Three bytes holding the number MMDDYYYY.
    private fun date(bytes: ByteArray): String {
        require(bytes.size == 3) { "Invalid date length." }
        // For example, 0x30 0x18 0x98 is 3152024, giving month 3, day 15, year 2024.
        val value = bytes.fold(0) { result, byte -> result * 256 + (byte.toInt() and 0xff) }
        val month = value / 1_000_000; val day = value / 10_000 % 100; val year = value % 10_000
        require(year in 1..9999) { "Invalid date." }
        // Reading timeInMillis on a non-lenient calendar makes impossible dates such as month 13
        // or February 30 throw; the result is discarded.
        GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { isLenient = false; clear(); set(year, month - 1, day); timeInMillis }
        return "%04d-%02d-%02d".format(Locale.ROOT, year, month, day)
    }

    // Converts a raw 64-byte r||s signature into a DER-encoded ECDSA signature.
    private fun derSignature(raw: ByteArray): ByteArray {
        fun integer(part: ByteArray): ByteArray {
            // An all-zero half keeps its last byte, so the INTEGER is never empty.
            val start = part.indexOfFirst { it != 0.toByte() }.let { if (it < 0) part.lastIndex else it }
            val value = part.copyOfRange(start, part.size)
            // A set high bit gets a 0x00 prefix to keep the INTEGER positive; at most 35 bytes per
            // part keeps both short-form lengths valid.
            val positive = if (value[0] < 0) byteArrayOf(0) + value else value
            return byteArrayOf(2, positive.size.toByte()) + positive
        }
        val body = integer(raw.copyOfRange(0, 32)) + integer(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    private fun decode(bytes: ByteArray): Seal {
        val reader = Reader(bytes)
        require(reader.byte() == 0xdc) { "Not a VDS-C barcode." }
        require(reader.byte() == 0x03) { "Unsupported VDS header version." }
        // Two bytes give 3 characters; four bytes give the 4-character signer id plus a 2-digit
        // reference length.
        val country = c40(reader.take(2)); val signerProfile = c40(reader.take(4))
        require(signerProfile.length == 6) { "Invalid signer header." }
        val certificateLength = signerProfile.takeLast(2).toIntOrNull()
        require(certificateLength != null && certificateLength in 1..99) { "Invalid certificate reference length." }
        // Each 2 bytes hold 3 characters, so length 5 reads 4 bytes, and the line below rejects a
        // padding mismatch.
        val certificateReference = c40(reader.take((certificateLength + 2) / 3 * 2))
        require(certificateReference.length == certificateLength && certificateReference.matches(Regex("[0-9A-F]+"))) { "Invalid certificate reference." }
        // Insertion order keeps header fields before message fields.
        val fields = linkedMapOf(
            "issuingCountry" to country,
            "signerId" to signerProfile.take(4),
            "certificateReference" to certificateReference,
            "issueDate" to date(reader.take(3)),
            "signatureDate" to date(reader.take(3)),
            "featureDefinitionReference" to reader.byte().toString(),
            "documentTypeCategory" to reader.byte().toString()
        )
        val messageTypes = mapOf(1 to "nationalId", 2 to "nameEnglish", 3 to "nameBurmese", 4 to "dateOfBirth", 5 to "gender", 6 to "expiryDate", 7 to "nrcBurmese")
        val seen = mutableSetOf<Int>(); var signature = ByteArray(0); var signedBytes = bytes.size
        while (reader.offset < bytes.size) {
            // Each field is tag byte, length, value, and start marks where the signature zone
            // begins.
            val start = reader.offset; val tag = reader.byte(); val value = reader.take(reader.length())
            // Repeated tags are rejected even when the tag is unknown.
            require(seen.add(tag)) { "Duplicate barcode field." }
            if (tag == 0xff) {
                // The signature must be exactly 64 bytes and the last field; the signed bytes
                // exclude its tag and length.
                require(value.size == 64 && reader.offset == bytes.size) { "Invalid signature zone." }
                signature = value; signedBytes = start; break
            }
            val name = messageTypes[tag] ?: continue
            // Tags 3 and 7 use strict UTF-8, so malformed bytes throw instead of being replaced.
            fields[name] = when (tag) { 3, 7 -> Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(value)).toString(); 4, 6 -> date(value); else -> c40(value) }
        }
        // All seven message fields must be present and non-empty, whether or not a signature
        // follows.
        require(messageTypes.values.all { fields[it]?.isNotEmpty() == true }) { "Required identity fields are missing." }
        return Seal(fields, bytes.copyOfRange(0, signedBytes), signature)
    }
}
