/*
 * Immutable screen state for the chat: a fresh state begins with one assistant greeting, empty
 * input, no settings and no pending image.
 */
package `in`.sollemex.openclawchat.ui

import `in`.sollemex.openclawchat.data.AppSettings

data class ChatUiState(
    val messages: List<ChatMessage> = listOf(
        ChatMessage(
            role = ChatMessage.Role.Assistant,
            text = "I am ready. Talk, type, or share an image and I will help."
        )
    ),
    val input: String = "",
    val sending: Boolean = false,
    val status: String = "",
    val settings: AppSettings? = null,
    val pendingImage: PendingImage? = null,
    val assistantReplyVersion: Int = 0
)
