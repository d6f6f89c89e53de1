/*
 * Calls VerificationApi.verify against a MockWebServer with queued replies, checking that HTTP
 * error codes, non-JSON bodies, rejected input and lost connections surface as exceptions. It also
 * feeds VerificationResult.fromJson raw JSON to see how status, fields and checks are read.
 */
package com.garlator.vdsverifier

import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerificationApiTest {
    /**
     * MockWebServer starts on the first url call and answers queued replies in order.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Returns the thrown exception, or null when verify succeeds.
     */
    private fun verify(bytes: ByteArray = Seals.unsigned, url: String = server.url("/verify").toString()) =
        runCatching { runBlocking { VerificationApi().verify(url, bytes) } }.exceptionOrNull()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun failuresBecomeErrors() {
        reply(400, """{"error":"bad seal"}""")
        // For a 400 reply, the server's error text becomes the message.
        assertEquals("bad seal", verify()?.message)
        reply(503, "{}")
        assertEquals("Server error (503).", verify()?.message)
        reply(200, "<html>")
        assertEquals("The server did not return JSON. Check the API URL.", verify()?.message)
        // This short input is rejected without a request, which the count of 3 below confirms.
        assertTrue(verify(byteArrayOf(0x30, 1)) is IllegalArgumentException)
        assertEquals(3, server.requestCount)
        server.shutdown()
        // With the server down, the connection failure surfaces as IOException.
        assertTrue(verify() is IOException)
    }

    @Test
    fun fromJsonReadsTheReply() {
        fun parse(json: String) = VerificationResult.fromJson(JSONObject(json))
        assertEquals(VerificationStatus.UNSIGNED, parse("""{"valid":true,"unsigned":true,"decoded":{}}""").status)
        val result = parse("""{"valid":false,"decoded":{"gender":"","age":7},"signatureValid":false,"certificateChainValid":"yes"}""")
        assertEquals(VerificationStatus.INVALID, result.status)
        // Non-string values such as 7 are kept as their text.
        assertEquals(mapOf("gender" to "", "age" to "7"), result.fields)
        assertEquals(listOf("Digital signature", "Certificate chain", "Document profile"), result.checks.keys.toList())
        // Only a real boolean counts: "yes" and a missing key both read as null.
        assertEquals(listOf(false, null, null), result.checks.values.toList())
        // A missing "valid", a string "valid" or a missing "decoded" each make parsing fail.
        for (bad in listOf("""{"decoded":{}}""", """{"valid":"true","decoded":{}}""", """{"valid":true}""")) {
            assertTrue(runCatching { parse(bad) }.isFailure)
        }
    }
}
