/*
 * Shows the stored app settings as editable fields and writes them back when the user taps Save.
 * The preferences flow is collected into Compose state, and a keyed effect copies each stored
 * value into a local field. Typing only changes these local fields. The Save button launches a
 * coroutine that builds a new AppSettings from the fields, passes it to saveSettings, and then
 * shows a confirmation. rememberAppPreferences supplies the AppPreferences instance, created once
 * per call site and kept for the life of the composition.
 */
package `in`.sollemex.openclawchat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import `in`.sollemex.openclawchat.R
import `in`.sollemex.openclawchat.data.AppPreferences
import `in`.sollemex.openclawchat.data.AppSettings
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, prefs: AppPreferences) {
    val scope = rememberCoroutineScope()
    // Until the flow emits, this initial AppSettings is what the LaunchedEffect below copies into
    // the fields. The user id line also reads from it, so it shows only the ellipsis while its
    // user id is empty.
    val settings = prefs.settings.collectAsState(initial = AppSettings("", "", "", "", "general", "Jarvis", "", true))
    // These are editable copies of the stored values. Nothing typed here is persisted until Save
    // runs.
    var baseUrl by remember { mutableStateOf("") }
    var apiKey by remember { mutableStateOf("") }
    var project by remember { mutableStateOf("general") }
    var persona by remember { mutableStateOf("Jarvis") }
    var memoryNotes by remember { mutableStateOf("") }
    var autoSpeak by remember { mutableStateOf(true) }
    // The six stored values are the keys, so the effect reruns on the first real emission and
    // whenever any of them changes, including right after a save. Each rerun overwrites all six
    // local fields, so unsaved edits are lost if a stored value changes while the user is typing.
    LaunchedEffect(
        settings.value.baseUrl,
        settings.value.apiKey,
        settings.value.project,
        settings.value.persona,
        settings.value.memoryNotes,
        settings.value.autoSpeak,
    ) {
        baseUrl = settings.value.baseUrl
        apiKey = settings.value.apiKey
        project = settings.value.project
        persona = settings.value.persona
        memoryNotes = settings.value.memoryNotes
        autoSpeak = settings.value.autoSpeak
    }
    // An empty string hides the confirmation text. This screen only ever sets it to "Saved." and
    // never clears it.
    var savedHint by remember { mutableStateOf("") }
    // This value is only the placeholder of the URL field. If the field is left empty, an empty
    // baseUrl is saved as is.
    val defaultUrl = stringResource(R.string.bff_default_base_url)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            Text(
                "Default server is already set (like the browser using the page host). Override below if you use another deployment. Root URL only \u2014 no `/chat/` path.",
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = baseUrl,
                onValueChange = { baseUrl = it },
                label = { Text("BFF base URL") },
                placeholder = { Text(defaultUrl, maxLines = 2) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = apiKey,
                onValueChange = { apiKey = it },
                label = { Text("BFF API key") },
                placeholder = { Text("Same as VITE_BFF_API_KEY / nginx.conf") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = project,
                onValueChange = { project = it },
                label = { Text("BFF project id") },
                placeholder = { Text("general") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = persona,
                onValueChange = { persona = it },
                label = { Text("Persona / bot name (prompt)") },
                placeholder = { Text("Jarvis") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Unlike the other text fields, this one is not single-line and can grow to five
            // visible lines.
            OutlinedTextField(
                value = memoryNotes,
                onValueChange = { memoryNotes = it },
                label = { Text("Static memory notes (optional)") },
                placeholder = { Text("Extra facts to prepend to messages") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 5,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Auto-speak assistant replies")
                Switch(
                    checked = autoSpeak,
                    onCheckedChange = { autoSpeak = it },
                )
            }
            Spacer(Modifier.height(8.dp))
            // take(8) shows at most the first eight characters. For example, a 36-character id
            // appears as its first eight characters followed by the ellipsis. The value comes
            // straight from stored settings and cannot be edited on this screen.
            Text(
                "User id: ${settings.value.userId.take(8)}… (auto)",
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = {
                    scope.launch {
                        // A blank persona such as "  " is saved as "Jarvis". The other fields are
                        // saved exactly as typed, without trimming. The new AppSettings is built
                        // with named arguments for six fields only.
                        prefs.saveSettings(
                            AppSettings(
                                baseUrl = baseUrl,
                                apiKey = apiKey,
                                project = project,
                                persona = persona.ifBlank { "Jarvis" },
                                memoryNotes = memoryNotes,
                                autoSpeak = autoSpeak,
                            ),
                        )
                        // This line runs only after saveSettings returns normally. If the call
                        // throws, the coroutine stops before the hint is set.
                        savedHint = "Saved."
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Save") }
            if (savedHint.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(savedHint, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
fun rememberAppPreferences(): AppPreferences {
    // LocalContext can only be read during composition, so it is captured here before remember
    // runs.
    val ctx = LocalContext.current
    // remember has no keys, so the same AppPreferences is returned on every recomposition. The
    // application context is passed rather than the activity context, so the instance does not
    // hold a reference to the activity.
    return remember { AppPreferences(ctx.applicationContext) }
}
