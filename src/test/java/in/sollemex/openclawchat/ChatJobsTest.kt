/*
 * Runs each user action end to end through MainActivity on Robolectric against the Bff server.
 * Tests type, click and wait on visible text, then check the recorded requests with nextRequest.
 * Requests are taken in the order they arrived, so each check expects the requests in that order.
 * External activities such as the picker and recogniser are answered through Robolectric shadows.
 */
package `in`.sollemex.openclawchat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.util.Base64
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.ByteArrayInputStream

/** The jobs as a user does them, through MainActivity with the BFF played by MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val bff = Bff()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * bff is the outer rule, so the server is up and settings are stored before the activity
     * starts, and the server shuts down only after it ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(bff).around(compose)

    /**
     * Polls for up to five seconds; with substring true, part of a node's text is enough.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(5000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * Returns only once the echoed reply is on screen, so the request has already been recorded.
     */
    private fun send(message: String) {
        compose.onNodeWithText("Message").performTextInput(message)
        compose.onNodeWithText("Send").performClick()
        waitForText("Echo: $message")
    }

    /** Clicks [button] and answers the activity it starts for a result with [data]. */
    private fun answer(button: String, data: Intent): Intent {
        compose.onNodeWithText(button).performClick()
        // Waits for idle so the click has launched its activity before the shadow is asked for it.
        compose.waitForIdle()
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        // Delivers RESULT_OK with data as if the user had answered, which runs the screen's
        // launcher callback.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        compose.waitForIdle()
        return started.intent
    }

    @Test
    fun sendShowsTheReplyAndCarriesTheSession() {
        // A Send with empty input comes first; the request count of 2 at the end shows it reached
        // the server as no request.
        compose.onNodeWithText("Send").performClick()
        send("hello")
        val (path, first) = bff.nextRequest()
        assertEquals("/api/chat", path)
        assertEquals("hello", first.getString("message"))
        assertEquals("general", first.getString("project"))
        assertEquals(runBlocking { bff.prefs.settings.first().userId }, first.getString("userId"))
        assertEquals("Jarvis", first.getJSONObject("context").getString("persona"))
        // The session was cleared by Bff, so the first message has no sessionId; the second
        // carries the "s1" from the reply.
        assertFalse(first.has("sessionId"))
        send("again")
        assertEquals("s1", bff.nextRequest().second.getString("sessionId"))
        assertEquals(2, bff.server.requestCount)
    }

    @Test
    fun serverErrorShowsError() {
        bff.chatCode = 500
        compose.onNodeWithText("Message").performTextInput("hello")
        compose.onNodeWithText("Send").performClick()
        waitForText("Error: HTTP 500: boom")
        // onNodeWithText matches exact text, so this needs a node reading just "Error" besides the
        // full message.
        compose.onNodeWithText("Error").assertExists()
    }

    @Test
    fun pickedImageGoesWithTheNextMessage() {
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        fun pick(): Intent {
            val uri = Uri.parse("content://test/picture")
            // A fresh stream is registered for each pick because the screen reads the previous one
            // to its end.
            shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            return answer("Image", Intent().setData(uri))
        }
        val picker = pick()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        waitForText("Image attached (IMAGE/JPEG)")
        compose.onNodeWithText("Remove").performClick()
        compose.waitForIdle()
        assertTrue(gone("Image attached (IMAGE/JPEG)"))
        pick()
        // The attachment goes with this message and is cleared afterwards, as the last assertion
        // checks.
        send("look")
        val image = bff.nextRequest().second.getJSONObject("context").getJSONObject("image")
        assertEquals("image/jpeg", image.getString("mimeType"))
        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), image.getString("data"))
        assertTrue(gone("Image attached (IMAGE/JPEG)"))
    }

    @Test
    fun voiceResultIsAppendedToTheInput() {
        compose.onNodeWithText("Message").performTextInput("hi")
        // Of the two candidates only "there" is used, appended after a space to make "hi there".
        val results = arrayListOf("there", "their")
        val request = answer("Voice", Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results))
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.action)
        compose.onNode(hasText("hi there")).assertExists()
        compose.onNodeWithText("Voice ready").assertExists()
    }

    @Test
    fun repliesAreSpokenOnlyWithAutoSpeak() {
        send("quiet")
        compose.waitForIdle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // autoSpeak starts false, so the first reply is not spoken.
        assertNull(tts.lastSpokenText)
        // autoSpeak is switched on through stored preferences while the screen is open; the next
        // reply must be spoken.
        runBlocking { bff.prefs.setAutoSpeak(true) }
        send("loud")
        compose.waitUntil(5000) { tts.lastSpokenText == "Echo: loud" }
    }

    @Test
    fun healthShowsTheGatewayOrTheFailure() {
        compose.onNodeWithText("Health").performClick()
        waitForText("API ok · gateway: gw1")
        bff.healthCode = 502
        compose.onNodeWithText("Health").performClick()
        // The failure text ends with a hint, so it is matched as a substring.
        waitForText("Health failed: HTTP 502: down — Bad gateway", substring = true)
    }

    @Test
    fun newChatStartsANewSession() {
        send("hello")
        // Takes the chat request off the queue so that the next one taken is the session request.
        bff.nextRequest()
        compose.onNodeWithText("New chat").performClick()
        waitForText("New conversation started.", substring = true)
        val (path, body) = bff.nextRequest()
        assertEquals("/api/chat/session", path)
        assertEquals("general", body.getString("project"))
        assertTrue(gone("Echo: hello"))
        send("next")
        // The next message carries the "s2" that the session endpoint handed out.
        assertEquals("s2", bff.nextRequest().second.getString("sessionId"))
    }

    @Test
    fun savedSettingsGoWithTheNextMessage() {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Persona / bot name (prompt)").performTextReplacement("Friday")
        compose.onNodeWithText("BFF project id").performTextReplacement("work")
        // Save may be below the fold, so it is scrolled into view before the click.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitForText("Saved.")
        compose.onNodeWithText("Back").performClick()
        send("hi")
        val body = bff.nextRequest().second
        assertEquals("work", body.getString("project"))
        assertEquals("Friday", body.getJSONObject("context").getString("persona"))
    }
}
