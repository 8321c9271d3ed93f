/*
 * Shows either the chat screen or the settings screen, both built from one shared preferences
 * object. The chat view model is created from those preferences, and a saved flag chooses which
 * screen to show.
 */
package `in`.sollemex.openclawchat

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import `in`.sollemex.openclawchat.ui.ChatScreen
import `in`.sollemex.openclawchat.ui.ChatViewModel
import `in`.sollemex.openclawchat.ui.SettingsScreen
import `in`.sollemex.openclawchat.ui.rememberAppPreferences

@Composable
fun AppRoot() {
    MaterialTheme {
        val prefs = rememberAppPreferences()
        // viewModel keeps one instance per owner, so the factory and its prefs are used only when
        // that instance is first created.
        val vm: ChatViewModel = viewModel(factory = ChatViewModel.factory(prefs))
        // rememberSaveable keeps the choice of screen across configuration changes such as
        // rotation.
        var showSettings by rememberSaveable { mutableStateOf(false) }
        if (showSettings) {
            SettingsScreen(onBack = { showSettings = false }, prefs = prefs)
        } else {
            ChatScreen(vm, onOpenSettings = { showSettings = true })
        }
    }
}
