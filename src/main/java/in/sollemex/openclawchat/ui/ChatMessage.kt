/*
 * One chat line, marked as from the user or the assistant, with its creation time in milliseconds.
 */
package `in`.sollemex.openclawchat.ui

data class ChatMessage(
    val role: Role,
    val text: String,
    val createdAtMillis: Long = System.currentTimeMillis()
) {
    enum class Role { User, Assistant }
}
