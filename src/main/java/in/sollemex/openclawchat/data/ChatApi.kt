package `in`.sollemex.openclawchat.data

import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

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
        // When no host can be parsed, the prefixed string is returned unchanged.
        val host = uri.host ?: return value
        val port = if (uri.port > 0) ":${uri.port}" else ""
        "$scheme://$host$port"
    } catch (_: Exception) {
        value
    }
}
