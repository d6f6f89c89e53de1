/*
 * Maps the server's JSON verification reply into an immutable result for display. fromJson first
 * requires a boolean "valid" and an object "decoded", and throws if either is missing. It then
 * derives the status, the decoded field map, the chain details, the per-check flags, and the
 * optional format and hex strings.
 */
package com.garlator.vdsverifier

import org.json.JSONException
import org.json.JSONObject

enum class VerificationStatus { VALID, UNSIGNED, INVALID }

data class VerificationResult(
    val status: VerificationStatus,
    val fields: Map<String, String>,
    val details: List<String>,
    val checks: Map<String, Boolean?> = emptyMap(),
    val barcodeFormat: String? = null,
    val sealHex: String? = null
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): VerificationResult {
            require(json.has("valid") && json.get("valid") is Boolean) {
                "The server returned an unexpected verification response."
            }
            val decoded = json.optJSONObject("decoded")
                ?: error("The server returned an unexpected verification response.")
            // Every key in decoded becomes a field, and optString turns values that are not
            // strings into their text form.
            val fields = decoded.keys().asSequence().associateWith { decoded.optString(it) }
            // Unsigned takes precedence over valid, so {"unsigned":true,"valid":true} gives
            // UNSIGNED.
            val status = when {
                json.optBoolean("unsigned", false) -> VerificationStatus.UNSIGNED
                json.getBoolean("valid") -> VerificationStatus.VALID
                else -> VerificationStatus.INVALID
            }
            // A missing chainDetails array gives an empty list rather than null.
            val details = json.optJSONArray("chainDetails")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }
            } ?: emptyList()

            // The linked map keeps this display order, and a check that is missing or not a
            // boolean maps to null rather than false.
            val checks = linkedMapOf(
                "Digital signature" to "signatureValid",
                "Certificate chain" to "certificateChainValid",
                "Document profile" to "headerMatchesProfile"
            ).mapValues { (_, key) -> json.opt(key) as? Boolean }

            return VerificationResult(
                status = status,
                fields = fields,
                details = details,
                checks = checks,
                barcodeFormat = json.opt("detectedEncodingFormat") as? String,
                sealHex = json.opt("sealHex") as? String
            )
        }
    }
}
