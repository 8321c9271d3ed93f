/*
 * An image waiting to be sent, kept as base64 text with its mime type and a label.
 */
package `in`.sollemex.openclawchat.ui

data class PendingImage(
    val bytesBase64: String,
    val mimeType: String,
    val previewLabel: String
)
