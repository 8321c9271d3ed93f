package `in`.sollemex.openclawchat

import androidx.test.core.app.ApplicationProvider
import `in`.sollemex.openclawchat.data.AppPreferences
import `in`.sollemex.openclawchat.data.AppSettings
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.util.concurrent.TimeUnit

/**
 * Plays the BFF server with MockWebServer and, before the activity starts, stores settings that
 * point the app at it (or a blank base URL when [useServer] is false).
 */
class Bff(private val useServer: Boolean = true) : ExternalResource() {
    val server = MockWebServer()
    /**
     * A getter, so each read builds a fresh AppPreferences over the application context.
     */
    val prefs get() = AppPreferences(ApplicationProvider.getApplicationContext())
    /**
     * Read on each request, so a change takes effect on the next call.
     */
    var chatCode = 200
    var healthCode = 200

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/health" -> MockResponse().setResponseCode(healthCode)
                    .setBody(if (healthCode == 200) """{"status":"ok","gateway":"gw1"}""" else """{"error":"down"}""")
                "/api/chat/session" -> MockResponse().setBody("""{"sessionId":"s2"}""")
                "/api/chat" -> MockResponse().setResponseCode(chatCode).setBody(
                    if (chatCode != 200) """{"error":"boom"}"""
                    else JSONObject().put("response", "Echo: " + JSONObject(request.body.peek().readUtf8())
                        .getString("message")).put("sessionId", "s1").toString(),
                )
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        runBlocking {
            // url("/") gives the server root with a trailing slash. When useServer is false a
            // blank base URL is stored instead.
            val baseUrl = if (useServer) server.url("/").toString() else ""
            // The blank project and persona fall back to "general" and "Jarvis", the values the
            // chat tests expect.
            prefs.saveSettings(AppSettings(baseUrl, apiKey = "", project = "", persona = "", memoryNotes = "", autoSpeak = false))
            // Clearing the session means the first chat request of a test carries no sessionId.
            prefs.setSessionId("")
        }
    }

    override fun after() = server.shutdown()

    /** The path and JSON body of the next request that the server received. */
    fun nextRequest(): Pair<String, JSONObject> = server.takeRequest(5, TimeUnit.SECONDS)!!.let {
        // Bodiless requests, such as a GET, are read as an empty JSON object.
        it.path!! to JSONObject(it.body.readUtf8().ifEmpty { "{}" })
    }
}
