/*
 * Checks a first start with no usable base URL stored. The greeting is shown, and reading the
 * settings gives the default base URL and a generated, non-blank user id.
 */
package `in`.sollemex.openclawchat

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * useServer = false stores a blank base URL, which reads back as the default.
     */
    private val bff = Bff(useServer = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(bff).around(compose)

    @Test
    fun startShowsTheGreetingAndStoresDefaults() {
        compose.onNodeWithText("I am ready. Talk, type, or share an image and I will help.").assertExists()
        val settings = runBlocking { bff.prefs.settings.first() }
        assertEquals("http://localhost:8787", settings.baseUrl)
        assertTrue(settings.userId.isNotBlank())
    }
}
