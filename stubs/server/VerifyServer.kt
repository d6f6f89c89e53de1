/*
 * Stand-in for the verify API server (another program, not to be had here). It answers the POST
 * that VerificationApi sends, {"text": <base64 of the seal>, "encoding": "base64"}, by verifying the
 * seal for real with OfflineVerifier and the bundled trust files, and replies with the JSON that
 * VerificationResult.fromJson reads. A seal that does not decode gets 400 with {"error": <message>}.
 * Start: mvn -q compile exec:java -Dexec.mainClass=com.garlator.vdsverifier.server.VerifyServerKt
 * -Dexec.classpathScope=compile [-Dverify.port=8765]; it listens on 127.0.0.1 only.
 */
package com.garlator.vdsverifier.server

import com.garlator.vdsverifier.OfflineVerifier
import com.garlator.vdsverifier.VerificationStatus
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

fun startVerifyServer(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
    createContext("/") { exchange ->
        val (code, reply) = try {
            require(exchange.requestMethod == "POST") { "Send the seal with POST." }
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val encoding = request.optString("encoding")
            require(encoding == "base64") { "Unsupported encoding \"$encoding\"." }
            val seal = Base64.getDecoder().decode(request.optString("text"))
            val result = OfflineVerifier().verify(seal)
            200 to JSONObject().apply {
                put("valid", result.status == VerificationStatus.VALID)
                put("unsigned", result.status == VerificationStatus.UNSIGNED)
                put("decoded", JSONObject(result.fields))
                put("chainDetails", JSONArray(result.details))
                put("sealHex", seal.joinToString("") { "%02X".format(it) })
                put("detectedEncodingFormat", encoding)
                // OfflineVerifier reports each check of a signed seal in its own detail line.
                if (result.status != VerificationStatus.UNSIGNED) {
                    put("signatureValid", "Digital signature verified on this device." in result.details)
                    put("certificateChainValid", "Bundled demo certificate chain and validity dates verified." in result.details)
                    put("headerMatchesProfile", "Signer and certificate reference match the trusted profile." in result.details)
                }
            }
        } catch (exception: Exception) {
            (if (exception is IllegalArgumentException || exception is org.json.JSONException) 400 else 500) to
                JSONObject().put("error", exception.message ?: "Verification failed.")
        }
        val body = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    start()
}

fun main() {
    val server = startVerifyServer(System.getProperty("verify.port", "8765").toInt())
    println("Verify API stand-in: http://127.0.0.1:${server.address.port}/verify")
}
