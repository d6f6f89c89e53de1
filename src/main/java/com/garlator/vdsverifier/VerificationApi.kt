/*
 * Sends a scanned VDS-C payload to a verification server and turns its reply into a
 * VerificationResult. verify checks the first byte and base64-encodes the bytes into a JSON body.
 * It posts that body on the IO dispatcher through the instance's single client and passes the
 * parsed reply to VerificationResult.fromJson. Problems surface as exceptions:
 * IllegalArgumentException for a payload that is not VDS-C, and IllegalStateException for a reply
 * that is not JSON or not a success.
 */
package com.garlator.vdsverifier

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class VerificationApi {
    /**
     * Each phase and the whole call are capped at 20 seconds, so a stalled server makes execute
     * throw instead of blocking the coroutine indefinitely.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun verify(endpoint: String, bytes: ByteArray): VerificationResult = withContext(Dispatchers.IO) {
        // Reject anything that does not start with the VDS-C header byte 0xDC,
        // so a QR code for some other document never reaches the verification server.
        require(bytes.isNotEmpty() && (bytes[0].toInt() and 0xFF) == 0xDC) {
            "This is not a VDS-C payload. Scan a QR from the VDS-C generator."
        }

        val url = verifyEndpoint(endpoint)
        val body = JSONObject().apply {
            // Base64 lets the binary payload travel inside a JSON string; for example, the bytes
            // DC 03 become "3AM=".
            put("text", bytes.toByteString().base64())
            put("encoding", "base64")
        }.toString()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        // use closes the response even when one of the error calls below throws.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The reply is parsed before the status check so that an error reply can supply its
            // own message.
            val json = runCatching { JSONObject(text) }.getOrElse {
                error("The server did not return JSON. Check the API URL.")
            }
            if (!response.isSuccessful) {
                // A 400 reply of {"error":"bad seal"} throws "bad seal"; without that key, the
                // message is "Server error (400)."
                error(json.optString("error", "Server error (${response.code})."))
            }
            VerificationResult.fromJson(json)
        }
    }
}

/**
 * The trimmed http or https address that requests go to. A blank or malformed address throws
 * IllegalArgumentException with a message that tells the user what to fix.
 */
fun verifyEndpoint(endpoint: String): HttpUrl {
    require(endpoint.isNotBlank()) { "Enter the verification API address." }
    return requireNotNull(endpoint.trim().toHttpUrlOrNull()) { "The verification API address must be a full http:// or https:// URL." }
}
