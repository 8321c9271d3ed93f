/*
 * Keeps the chat screen's state in a single StateFlow and turns user actions into updates of that
 * state and calls to the chat API. On creation it makes sure preferences have a default base URL
 * and a user id, then copies each settings emission into the state. checkHealth, send and newChat
 * read settings from the state, or wait for the first emission from preferences if none has
 * arrived yet. checkHealth and send stop early with a status message when the base URL is blank.
 * An attached image stays pending until a send completes or a new chat starts.
 */
package `in`.sollemex.openclawchat.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import `in`.sollemex.openclawchat.data.AppPreferences
import `in`.sollemex.openclawchat.data.ChatApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val prefs: AppPreferences,
    private val api: ChatApi,
) : ViewModel() {

    /**
     * The only writable copy of the screen state; the UI sees it read-only through state.
     */
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            prefs.ensureDefaultBaseUrl()
            prefs.ensureUserId()
            // The two ensure calls finish before collecting starts, and the collection keeps
            // running until viewModelScope is cancelled.
            prefs.settings.collect { s ->
                _state.update { it.copy(settings = s) }
            }
        }
    }

    fun onInputChange(value: String) {
        _state.update { it.copy(input = value) }
    }

    fun onVoiceInput(text: String) {
        if (text.isBlank()) return
        _state.update {
            // Example: input "hello " plus voice " world" gives "hello world"; with blank input
            // the result is just "world", with no leading space.
            val separator = if (it.input.isBlank()) "" else " "
            it.copy(
                input = it.input.trim() + separator + text.trim(),
                status = "Voice ready",
            )
        }
    }

    fun attachImage(base64: String, mimeType: String) {
        if (base64.isBlank()) return
        _state.update {
            it.copy(
                pendingImage = PendingImage(
                    bytesBase64 = base64,
                    mimeType = mimeType,
                    previewLabel = "Image attached (${mimeType.uppercase()})",
                ),
                status = "Image attached",
            )
        }
    }

    fun clearAttachment() {
        _state.update { it.copy(pendingImage = null) }
    }

    fun checkHealth() {
        viewModelScope.launch {
            // Settings are still null if the collector in init has not emitted yet, so first()
            // suspends until one value arrives.
            val settings = _state.value.settings ?: prefs.settings.first()
            if (settings.baseUrl.isBlank()) {
                _state.update { it.copy(status = "Set Base URL in settings") }
                return@launch
            }
            _state.update { it.copy(status = "Checking…") }
            val h = api.health(settings.baseUrl)
            val line = if (h.ok) {
                "API ok · gateway: ${h.gateway ?: "?"}"
            } else {
                "Health failed: ${h.raw.take(400)}"
            }
            _state.update { it.copy(status = line) }
        }
    }

    fun send() {
        val text = _state.value.input.trim()
        // Returns before launching when the trimmed input is empty or a reply is still pending.
        // The flag is set before launching, so a second tap cannot send the same message again.
        if (text.isEmpty() || _state.value.sending) return
        _state.update { it.copy(sending = true) }

        viewModelScope.launch {
            val settings = _state.value.settings ?: prefs.settings.first()
            if (settings.baseUrl.isBlank()) {
                _state.update { it.copy(status = "Set Base URL in settings", sending = false) }
                return@launch
            }

            val userId = prefs.ensureUserId()

            // The user message is appended and the input cleared before the request, so the text
            // appears at once. The image is read from the state just after this update.
            _state.update {
                it.copy(
                    messages = it.messages + ChatMessage(ChatMessage.Role.User, text),
                    input = "",
                    status = "Sending…",
                )
            }
            val pending = _state.value.pendingImage

            val result = api.chat(
                baseUrl = settings.baseUrl,
                apiKey = settings.apiKey,
                message = text,
                userId = userId,
                sessionId = settings.sessionId,
                project = settings.project,
                persona = settings.persona,
                memoryNotes = settings.memoryNotes,
                imageBase64 = pending?.bytesBase64,
                imageMimeType = pending?.mimeType,
            )

            // Saving a returned session id lets later sends, which take sessionId from settings,
            // continue the same session.
            result.sessionId?.let { sid ->
                prefs.setSessionId(sid)
            }

            val reply = result.responseText ?: result.error ?: "No response"
            // Example: with responseText null and error "timeout" this shows "Error: timeout". If
            // both are null it shows "No response" with no prefix. If both are set it shows the
            // text, but the status still becomes "Error".
            val displayReply = if (result.error != null && result.responseText == null) {
                "Error: $reply"
            } else {
                reply
            }

            _state.update {
                it.copy(
                    messages = it.messages + ChatMessage(ChatMessage.Role.Assistant, displayReply),
                    sending = false,
                    status = if (result.error != null) "Error" else "Ready",
                    pendingImage = null,
                    assistantReplyVersion = it.assistantReplyVersion + 1,
                )
            }
        }
    }

    fun newChat() {
        viewModelScope.launch {
            // The session is cleared first, so a failed or skipped new-session request leaves no
            // old session id behind.
            prefs.clearSession()
            val settings = _state.value.settings ?: prefs.settings.first()
            if (settings.baseUrl.isNotBlank()) {
                // runCatching turns a failure from ensureUserId or newSession into null, so the
                // chat is still reset.
                val newSid = runCatching {
                    val uid = prefs.ensureUserId()
                    api.newSession(settings.baseUrl, settings.apiKey, uid, settings.project)
                }.getOrNull()
                if (newSid != null) {
                    prefs.setSessionId(newSid)
                }
            }
            // The history is replaced by a single greeting; input and sending are left as they
            // are.
            _state.update {
                it.copy(
                    messages = listOf(
                        ChatMessage(
                            ChatMessage.Role.Assistant,
                            "New conversation started. I am synced with your selected persona and memory notes.",
                        ),
                    ),
                    status = "New chat",
                    pendingImage = null,
                )
            }
        }
    }

    companion object {
        /**
         * create ignores modelClass and builds a ChatViewModel with a new ChatApi each time, hence
         * the unchecked cast.
         */
        fun factory(prefs: AppPreferences): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatViewModel(prefs, ChatApi()) as T
        }
    }
}
