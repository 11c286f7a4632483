/*
 * Maps each upload kind to its wire name; Avatar reuses Photo's "photo".
 */
package net.dalritec.android.feature.media

enum class MediaUploadKind(val wireName: String) {
    Photo("photo"),
    Video("video"),
    Voice("voice"),
    File("file"),
    Avatar("photo"),
}
