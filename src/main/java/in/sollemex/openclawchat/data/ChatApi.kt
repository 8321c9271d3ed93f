/*
 * Talks to a chat server over HTTP with OkHttp: a health probe, sending a chat message with an
 * optional image, and opening a new session. Each call first passes the user's base URL through
 * normalizeBaseUrl, which reduces it to scheme, host and port, then appends a fixed /api path.
 * Requests block on the IO dispatcher, so callers may suspend from any thread. HTTP failures, bad
 * JSON and thrown exceptions become result values rather than exceptions, with the private
 * companion helpers building the error text.
 */
package `in`.sollemex.openclawchat.data

import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

/**
 * Reads may wait up to 300 seconds before failing; the resulting exception is turned into text by
 * networkErrorMessage.
 */
internal fun buildHttpClient(): OkHttpClient {
    return OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .build()
}

fun normalizeBaseUrl(input: String): String {
    var value = input.trim()
    if (value.isEmpty()) return ""
    value = value.trimEnd('/')
    if (!value.startsWith("http://", true) && !value.startsWith("https://", true)) {
        value = "http://$value"
    }
    return try {
        val uri = URI(value)
        val scheme = (uri.scheme ?: "http").lowercase(Locale.ROOT)
        val host = uri.host ?: return value
        val port = if (uri.port > 0) ":${uri.port}" else ""
        "$scheme://$host$port"
    } catch (_: Exception) {
        value
    }
}

class ChatApi(
    private val client: OkHttpClient = buildHttpClient(),
) {
    /**
     * On failure, ok is false and raw carries the error text rather than a server body.
     */
    data class HealthResult(val ok: Boolean, val gateway: String?, val raw: String)

    /**
     * Exactly one of responseText and error is set on most paths, but a successful reply with
     * neither "response" nor "message" gives both null.
     */
    data class ChatResult(
        val responseText: String?,
        val sessionId: String?,
        val error: String?,
    )

    /**
     * Returns ok only when the body is JSON whose "status" equals "ok" exactly; a blank "gateway"
     * becomes null.
     */
    suspend fun health(baseUrl: String): HealthResult = withContext(Dispatchers.IO) {
        val root = normalizeBaseUrl(baseUrl)
        if (root.isEmpty()) {
            return@withContext HealthResult(false, null, "Base URL is empty")
        }
        val req = Request.Builder()
            .url("$root/api/health")
            .header("User-Agent", USER_AGENT)
            .get()
            .build()
        /**
         * runCatching catches exceptions from the call itself, including timeouts and DNS
         * failures, and turns them into a failed result.
         */
        runCatching {
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // The body is read before the status check so the error text can quote it.
                if (!resp.isSuccessful) {
                    return@use HealthResult(
                        false,
                        null,
                        summarizeHttpFailure(resp.code, body),
                    )
                }
                if (body.isBlank()) {
                    return@use HealthResult(
                        false,
                        null,
                        "Empty response (check Base URL — use site root, not /chat/)",
                    )
                }
                try {
                    val json = JSONObject(body)
                    HealthResult(
                        ok = json.optString("status", "") == "ok",
                        gateway = json.optString("gateway", "").ifBlank { null },
                        raw = body,
                    )
                } catch (e: JSONException) {
                    HealthResult(
                        false,
                        null,
                        "Not JSON (wrong URL?). First lines: ${body.take(200)}",
                    )
                }
            }
        }.getOrElse { e ->
            HealthResult(false, null, networkErrorMessage(e))
        }
    }

    /**
     * An empty sessionId is left out of the request.
     */
    suspend fun chat(
        baseUrl: String,
        apiKey: String,
        message: String,
        userId: String,
        sessionId: String,
        project: String,
        persona: String,
        memoryNotes: String,
        imageBase64: String? = null,
        imageMimeType: String? = null,
    ): ChatResult = withContext(Dispatchers.IO) {
        val root = normalizeBaseUrl(baseUrl)
        if (root.isEmpty()) {
            return@withContext ChatResult(null, null, "Base URL is empty")
        }
        val json = JSONObject().apply {
            put("message", message)
            put("project", project)
            put("userId", userId)
            // A blank sessionId is left out of the JSON entirely, not sent as an empty string.
            if (sessionId.isNotBlank()) put("sessionId", sessionId)
            put(
                "context",
                JSONObject().apply {
                    put("persona", persona)
                    put("memoryNotes", memoryNotes)
                    // The image object is added only when there is non-blank data; a null mime
                    // type falls back to "image/jpeg".
                    if (!imageBase64.isNullOrBlank()) {
                        put(
                            "image",
                            JSONObject().apply {
                                put("mimeType", imageMimeType ?: "image/jpeg")
                                put("data", imageBase64)
                            },
                        )
                    }
                },
            )
        }
        val body = json.toString().toRequestBody(JSON_MEDIA)
        val reqBuilder = Request.Builder()
            .url("$root/api/chat")
            .header("User-Agent", USER_AGENT)
            .post(body)
        // The x-api-key header is sent only when a key is set, so a blank key means no header at
        // all.
        if (apiKey.isNotBlank()) {
            reqBuilder.header("x-api-key", apiKey)
        }
        val req = reqBuilder.build()
        runCatching {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Unlike health, chat failures carry no hint text, just the code and the
                    // parsed error.
                    val err = parseErrorBody(text)
                    return@use ChatResult(null, null, "HTTP ${resp.code}: $err")
                }
                if (text.isBlank()) {
                    return@use ChatResult(null, null, "Empty response from server")
                }
                try {
                    val jo = JSONObject(text)
                    // A non-null "error" field wins even on HTTP 200, so a body with both "error"
                    // and "response" yields an error result.
                    if (jo.has("error") && !jo.isNull("error")) {
                        return@use ChatResult(null, null, jo.optString("error", "Unknown error"))
                    }
                    // "response" takes priority over "message"; for example {"message":"hi"} gives
                    // reply "hi".
                    val reply = when {
                        jo.has("response") && !jo.isNull("response") -> jo.getString("response")
                        jo.has("message") && !jo.isNull("message") -> jo.getString("message")
                        else -> null
                    }
                    // A blank sessionId in the reply becomes null rather than an empty id.
                    val sid = when {
                        jo.has("sessionId") && !jo.isNull("sessionId") ->
                            jo.getString("sessionId").takeIf { it.isNotBlank() }
                        else -> null
                    }
                    ChatResult(reply, sid, null)
                } catch (e: JSONException) {
                    ChatResult(
                        null,
                        null,
                        "Bad JSON: ${e.message?.take(120)} … ${text.take(200)}",
                    )
                }
            }
        }.getOrElse { e ->
            ChatResult(null, null, networkErrorMessage(e))
        }
    }

    /**
     * Returns the new id, or null on any failure, with no reason given: empty URL, non-2xx status,
     * missing body, bad JSON, a blank id or a thrown exception.
     */
    suspend fun newSession(baseUrl: String, apiKey: String, userId: String, project: String): String? =
        withContext(Dispatchers.IO) {
            val root = normalizeBaseUrl(baseUrl)
            if (root.isEmpty()) return@withContext null
            val json = JSONObject().apply {
                put("userId", userId)
                put("project", project)
            }
            val body = json.toString().toRequestBody(JSON_MEDIA)
            val reqBuilder = Request.Builder()
                .url("$root/api/chat/session")
                .header("User-Agent", USER_AGENT)
                .post(body)
            if (apiKey.isNotBlank()) reqBuilder.header("x-api-key", apiKey)
            runCatching {
                client.newCall(reqBuilder.build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val text = resp.body?.string() ?: return@use null
                    try {
                        val jo = JSONObject(text)
                        if (jo.has("sessionId") && !jo.isNull("sessionId")) {
                            jo.getString("sessionId").takeIf { it.isNotBlank() }
                        } else {
                            null
                        }
                    } catch (e: JSONException) {
                        null
                    }
                }
            }.getOrNull()
        }

    private companion object {
        const val USER_AGENT = "SollemexOpenClawChat/1.0 (Android)"

        /**
         * For example, code 404 with body {"error":"nope"} gives "HTTP 404: nope — Not found …";
         * only 401, 404 and 502 get a hint.
         */
        fun summarizeHttpFailure(code: Int, body: String): String {
            val hint = when (code) {
                404 ->
                    "Not found — Base URL must be the site root (e.g. https://host) with /api on the server, not /chat/."
                502 ->
                    "Bad gateway — OpenClaw gateway or upstream may be down."
                401 ->
                    "Unauthorized — set API key in Settings if your BFF uses BFF_SECRET."
                else -> ""
            }
            val err = parseErrorBody(body)
            return buildString {
                append("HTTP ")
                append(code)
                append(": ")
                append(err)
                if (hint.isNotEmpty()) {
                    append(" — ")
                    append(hint)
                }
            }
        }

        /**
         * JSON without an "error" key, or a body that is not a JSON object, falls back to the
         * first 500 characters of the body.
         */
        fun parseErrorBody(body: String): String {
            if (body.isBlank()) return "(no body)"
            return try {
                JSONObject(body).optString("error", body.take(500))
            } catch (e: JSONException) {
                body.take(500)
            }
        }

        /**
         * The checks run in order, so a message naming both SSL and a timeout is reported as TLS;
         * a null message falls back to the exception's class name.
         */
        fun networkErrorMessage(e: Throwable): String {
            val msg = e.message ?: e.javaClass.simpleName
            return when {
                msg.contains("SSL", ignoreCase = true) ||
                    msg.contains("Certificate", ignoreCase = true) ||
                    msg.contains("CertPath", ignoreCase = true) ->
                    "TLS/SSL: $msg — try http:// for LAN IP or fix HTTPS certificate on server."
                msg.contains("Unable to resolve host", ignoreCase = true) ->
                    "DNS / host unreachable: $msg"
                msg.contains("ECONNREFUSED", ignoreCase = true) ||
                    msg.contains("Connection refused", ignoreCase = true) ||
                    e.cause?.message?.contains("Connection refused", ignoreCase = true) == true ->
                    "Connection refused — wrong port or server not listening."
                // Only the literal word "timeout" in the message is matched, in any case.
                msg.contains("timeout", ignoreCase = true) ->
                    "Timeout: $msg"
                else -> msg
            }
        }
    }
}
