/*
 * Draws the chat and connects its buttons to the view model and to three platform services: a
 * content picker for images, a speech recogniser for voice input and a text-to-speech engine for
 * replies. State comes in one way, from vm.state. User actions go out through view-model calls
 * such as send, attachImage and onVoiceInput. Each picker is started by a button and answers
 * through a launcher callback. That callback hands its result to the view model, and the new state
 * then redraws the screen.
 */
package `in`.sollemex.openclawchat.ui

import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `in`.sollemex.openclawchat.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(vm: ChatViewModel, onOpenSettings: () -> Unit) {
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // A null uri means the picker was closed with no choice, and then nothing is attached.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val resolver = context.contentResolver
            // The whole file is read into memory and Base64-encoded with NO_WRAP, so the data goes
            // out as one unbroken line; a stream that cannot be opened gives null and is ignored.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) {
                // When the resolver reports no MIME type, "image/jpeg" is sent instead.
                vm.attachImage(Base64.encodeToString(bytes, Base64.NO_WRAP), resolver.getType(uri) ?: "image/jpeg")
            }
        }
    }
    // Only the first (top-ranked) candidate is used. If the result is cancelled or has no results
    // list, the chain stops at null and the input is left as it is.
    val recognizeSpeech = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let(vm::onVoiceInput)
    }
    // One engine for the screen, shut down when the screen leaves.
    val tts = remember { TextToSpeech(context) {} }
    // Keyed on the engine instance, so shutdown runs once when the screen leaves composition.
    DisposableEffect(tts) { onDispose { tts.shutdown() } }
    // Replies that arrived before this screen was shown are not spoken again.
    val shownVersion = remember { state.assistantReplyVersion }
    // Runs again on each new reply version. It speaks only when that version is newer than the one
    // seen at first composition and autoSpeak is on; null settings count as off.
    LaunchedEffect(state.assistantReplyVersion) {
        if (state.assistantReplyVersion > shownVersion && state.settings?.autoSpeak == true) {
            // The newest assistant message is spoken, found by role, even if a user message comes
            // after it. QUEUE_FLUSH cuts off any speech still playing.
            state.messages.lastOrNull { it.role == ChatMessage.Role.Assistant }?.let {
                tts.speak(it.text, TextToSpeech.QUEUE_FLUSH, null, "reply")
            }
        }
    }
    val listState = rememberLazyListState()
    // Runs again whenever the message count changes, keeping the newest message in view.
    LaunchedEffect(state.messages.size) { listState.scrollToItem(state.messages.size - 1) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name), maxLines = 1) },
                actions = {
                    TextButton(onClick = vm::newChat) { Text("New chat") }
                    TextButton(onClick = vm::checkHealth) { Text("Health") }
                    TextButton(onClick = onOpenSettings) { Text("Settings") }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .padding(16.dp),
        ) {
            // One status line for feedback from health checks, new chats and voice input.
            Text(state.status, style = MaterialTheme.typography.labelMedium)
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                items(state.messages) { message ->
                    Column(Modifier.padding(vertical = 4.dp)) {
                        // Every role other than User is labelled "Assistant".
                        Text(
                            if (message.role == ChatMessage.Role.User) "You" else "Assistant",
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Text(message.text)
                    }
                }
            }
            // The row shows only while an attachment is waiting to be sent; Remove clears it
            // before sending.
            state.pendingImage?.let { image ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(image.previewLabel, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = vm::clearAttachment) { Text("Remove") }
                }
            }
            // The field is fully controlled: each keystroke goes through onInputChange, and the
            // text shown is whatever state.input then holds.
            OutlinedTextField(
                value = state.input,
                onValueChange = vm::onInputChange,
                label = { Text("Message") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 5,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The MIME filter limits the picker to images.
                TextButton(onClick = { pickImage.launch("image/*") }) { Text("Image") }
                TextButton(
                    onClick = {
                        recognizeSpeech.launch(
                            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(
                                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                            ),
                        )
                    },
                ) { Text("Voice") }
                Spacer(Modifier.weight(1f))
                // Disabled while a send is in flight, so a second tap cannot start an overlapping
                // request.
                Button(onClick = vm::send, enabled = !state.sending) { Text("Send") }
            }
        }
    }
}
