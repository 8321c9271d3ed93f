/*
 * Checks that blank or whitespace-only stored values read back as their defaults. Project reads
 * back as "general", persona as "Jarvis" and base URL as the localhost default, and a cleared
 * session id reads back empty.
 */
package `in`.sollemex.openclawchat.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val prefs = AppPreferences(ApplicationProvider.getApplicationContext())

    @Test
    fun blankValuesFallBack() = runBlocking {
        prefs.saveSettings(AppSettings("x", apiKey = "", project = " ", persona = "", memoryNotes = "", autoSpeak = true))
        // Setting and then clearing the session id shows that an empty value replaces the earlier
        // one.
        prefs.setSessionId("s")
        prefs.setSessionId("")
        // Whitespace alone counts as blank, so the default base URL comes back.
        prefs.setBaseUrl(" ")
        val settings = prefs.settings.first()
        assertEquals("general", settings.project)
        assertEquals("Jarvis", settings.persona)
        assertEquals("", settings.sessionId)
        assertEquals("http://localhost:8787", settings.baseUrl)
    }
}
