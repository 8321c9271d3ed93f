/*
 * Calls ChatApi directly against a MockWebServer to pin down how replies become results. Errors
 * name the HTTP code, then the error text or raw body, then a hint for some codes. Non-JSON or
 * empty bodies, refused connections and URL normalisation are covered too.
 */
package `in`.sollemex.openclawchat.data

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChatApiTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own started server.
     */
    private val server = MockWebServer().apply { start() }
    private val api = ChatApi()
    private val base get() = server.url("/").toString()

    @After
    fun stop() = server.shutdown()

    /**
     * Queued replies are served in order, one per request.
     */
    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun health(code: Int, body: String): String {
        answer(code, body)
        return runBlocking { api.health(base) }.raw
    }

    private fun chat(code: Int, body: String): ChatApi.ChatResult {
        answer(code, body)
        return runBlocking { api.chat(base, "", "hi", "u", "", "general", "Jarvis", "") }
    }

    @Test
    fun failedHealthNamesTheCodeTheErrorAndAHint() {
        assertEquals(
            "HTTP 404: x — Not found — Base URL must be the site root (e.g. https://host) with /api on the server, not /chat/.",
            health(404, """{"error":"x"}"""),
        )
        assertEquals(
            "HTTP 401: <h1>no</h1> — Unauthorized — set API key in Settings if your BFF uses BFF_SECRET.",
            health(401, "<h1>no</h1>"),
        )
        // An empty error body is shown as "(no body)".
        assertEquals("HTTP 500: (no body)", health(500, ""))
        assertTrue(health(200, "").startsWith("Empty response"))
        assertTrue(health(200, "<html>").startsWith("Not JSON (wrong URL?). First lines: <html>"))
    }

    @Test
    fun chatErrorsAndReplies() {
        assertEquals("HTTP 500: boom", chat(500, """{"error":"boom"}""").error)
        assertEquals("HTTP 503: busy", chat(503, "busy").error)
        assertEquals("Empty response from server", chat(200, " ").error)
        assertTrue(chat(200, "<html>").error!!.startsWith("Bad JSON: "))
        // An error field wins even with status 200, and then the response text is dropped.
        val refused = chat(200, """{"error":"quota","response":"late"}""")
        assertEquals("quota", refused.error)
        assertNull(refused.responseText)
        // When both are present "response" is preferred over "message".
        assertEquals(ChatApi.ChatResult("a", "s", null), chat(200, """{"response":"a","message":"b","sessionId":"s"}"""))
        // A blank sessionId reads back as null.
        assertEquals(ChatApi.ChatResult("b", null, null), chat(200, """{"message":"b","sessionId":""}"""))
    }

    @Test
    fun refusedConnectionIsNamed() {
        // The server is stopped first, so the connection to its port is refused.
        server.shutdown()
        val result = runBlocking { api.chat(base, "", "hi", "u", "", "general", "Jarvis", "") }
        assertEquals("Connection refused — wrong port or server not listening.", result.error)
    }

    @Test
    fun normalizeBaseUrlKeepsSchemeHostAndPort() {
        // Blank input gives blank; a missing scheme gets http, any path and trailing slash are
        // dropped and the scheme is lowercased.
        assertEquals("", normalizeBaseUrl("  "))
        assertEquals("http://lan-host:8787", normalizeBaseUrl(" lan-host:8787/ "))
        assertEquals("https://example.com", normalizeBaseUrl("HTTPS://example.com/chat/"))
        // A host with an underscore is kept as it is.
        assertEquals("http://bad_host:80", normalizeBaseUrl("http://bad_host:80"))
    }
}
