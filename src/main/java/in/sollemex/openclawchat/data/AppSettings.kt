/*
 * Holds the settings used to reach the chat server and shape each request, with user and session
 * ids empty by default.
 */
package `in`.sollemex.openclawchat.data

data class AppSettings(
    val baseUrl: String,
    val apiKey: String,
    val userId: String = "",
    val sessionId: String = "",
    val project: String,
    val persona: String,
    val memoryNotes: String,
    val autoSpeak: Boolean
)
