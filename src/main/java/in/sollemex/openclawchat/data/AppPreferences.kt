/*
 * Persists the app's chat settings in a Preferences DataStore named "settings" and exposes them as
 * a Flow of AppSettings. Each setter runs one edit transaction on that store, and collectors of
 * settings see the new values once the write completes. Defaults are applied in two places: the
 * settings mapping fills them in when keys are absent, and the single-field setters store them for
 * blank input. ensureDefaultBaseUrl and ensureUserId write only when nothing usable is stored, so
 * they can be called on every start.
 */
package `in`.sollemex.openclawchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import `in`.sollemex.openclawchat.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * The delegate creates the store once, so every AppPreferences instance reads and writes the same
 * file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class AppPreferences(private val context: Context) {
    private object Keys {
        val BASE_URL = stringPreferencesKey("base_url")
        val API_KEY = stringPreferencesKey("api_key")
        val USER_ID = stringPreferencesKey("user_id")
        val SESSION_ID = stringPreferencesKey("session_id")
        val PROJECT = stringPreferencesKey("project")
        val PERSONA = stringPreferencesKey("persona")
        val MEMORY_NOTES = stringPreferencesKey("memory_notes")
        val AUTO_SPEAK = booleanPreferencesKey("auto_speak")
    }

    // A blank or missing project or persona reads as "general" or "Jarvis", and a missing
    // auto-speak flag reads as true. Missing strings such as the base URL or session id come back
    // as empty strings.
    val settings: Flow<AppSettings> = context.dataStore.data.map { prefs: Preferences ->
        AppSettings(
            baseUrl = prefs[Keys.BASE_URL]?.trim().orEmpty(),
            apiKey = prefs[Keys.API_KEY].orEmpty(),
            userId = prefs[Keys.USER_ID].orEmpty(),
            sessionId = prefs[Keys.SESSION_ID].orEmpty(),
            project = prefs[Keys.PROJECT]?.trim().orEmpty().ifBlank { "general" },
            persona = prefs[Keys.PERSONA]?.trim().orEmpty().ifBlank { "Jarvis" },
            memoryNotes = prefs[Keys.MEMORY_NOTES].orEmpty(),
            autoSpeak = prefs[Keys.AUTO_SPEAK] ?: true,
        )
    }

    private fun defaultBaseUrlRaw(): String =
        context.getString(R.string.bff_default_base_url).trim()

    suspend fun ensureDefaultBaseUrl() {
        context.dataStore.edit { prefs ->
            val cur = prefs[Keys.BASE_URL]?.trim().orEmpty()
            // A stored value of only spaces counts as missing and is replaced too.
            if (cur.isEmpty()) {
                prefs[Keys.BASE_URL] = normalizeBaseUrl(defaultBaseUrlRaw())
            }
        }
    }

    suspend fun ensureUserId(): String {
        var out = ""
        // The edit block cannot return a value, so the id is captured in out. The check and the
        // write share one edit transaction, so concurrent first calls end up with a single stored
        // id.
        context.dataStore.edit { prefs ->
            val existing = prefs[Keys.USER_ID]
            if (existing.isNullOrBlank()) {
                val id = UUID.randomUUID().toString()
                prefs[Keys.USER_ID] = id
                out = id
            } else {
                out = existing
            }
        }
        return out
    }

    suspend fun setBaseUrl(value: String) {
        val normalized = normalizeBaseUrl(value)
        // If the input is blank after normalizing, the bundled default is stored instead of an
        // empty URL.
        val s = if (normalized.isBlank()) normalizeBaseUrl(defaultBaseUrlRaw()) else normalized
        context.dataStore.edit { prefs -> prefs[Keys.BASE_URL] = s }
    }

    suspend fun setApiKey(value: String) {
        context.dataStore.edit { prefs -> prefs[Keys.API_KEY] = value.trim() }
    }

    suspend fun setProject(value: String) {
        context.dataStore.edit { prefs ->
            val project = value.trim()
            prefs[Keys.PROJECT] = if (project.isBlank()) "general" else project
        }
    }

    suspend fun setPersona(value: String) {
        context.dataStore.edit { prefs ->
            val persona = value.trim()
            prefs[Keys.PERSONA] = if (persona.isBlank()) "Jarvis" else persona
        }
    }

    suspend fun setMemoryNotes(value: String) {
        context.dataStore.edit { prefs -> prefs[Keys.MEMORY_NOTES] = value.trim() }
    }

    suspend fun setAutoSpeak(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[Keys.AUTO_SPEAK] = enabled }
    }

    // Writes the fields exactly as given, without the trimming or blank defaults the single-field
    // setters apply, and leaves user id and session id untouched.
    suspend fun saveSettings(settings: AppSettings) {
        context.dataStore.edit { prefs ->
            prefs[Keys.BASE_URL] = settings.baseUrl
            prefs[Keys.API_KEY] = settings.apiKey
            prefs[Keys.PROJECT] = settings.project
            prefs[Keys.PERSONA] = settings.persona
            prefs[Keys.MEMORY_NOTES] = settings.memoryNotes
            prefs[Keys.AUTO_SPEAK] = settings.autoSpeak
        }
    }

    suspend fun setSessionId(value: String) {
        context.dataStore.edit { prefs ->
            if (value.isBlank()) {
                prefs.remove(Keys.SESSION_ID)
            } else {
                prefs[Keys.SESSION_ID] = value
            }
        }
    }

    suspend fun clearSession() {
        context.dataStore.edit { prefs -> prefs.remove(Keys.SESSION_ID) }
    }
}
