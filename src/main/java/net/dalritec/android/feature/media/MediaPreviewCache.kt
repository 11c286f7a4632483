/*
 * Keeps local preview URIs keyed by trimmed local id and hands each URI to onRelease once it
 * leaves the cache, whether it is replaced, removed or cleared.
 */
package net.dalritec.android.feature.media

class MediaPreviewCache(
    private val onRelease: (String) -> Unit = {},
) {
    // Insertion-ordered, so entries() lists ids in first-put order, and re-putting an existing id
    // keeps its place.
    private val entries = linkedMapOf<String, String>()

    fun put(
        localId: String,
        previewUri: String,
    ): MediaPreviewEntry {
        val normalizedLocalId = localId.trim()
        val normalizedPreviewUri = previewUri.trim()
        require(normalizedLocalId.isNotEmpty()) { "local preview id must not be empty" }
        require(normalizedPreviewUri.isNotEmpty()) { "preview uri must not be empty" }
        // Replacing an id hands the displaced URI to onRelease, unless it is the URI kept.
        entries.put(normalizedLocalId, normalizedPreviewUri)?.takeIf { it != normalizedPreviewUri }?.let(onRelease)
        return MediaPreviewEntry(
            localId = normalizedLocalId,
            previewUri = normalizedPreviewUri,
        )
    }

    fun remove(localId: String) {
        // A missing id releases nothing.
        entries.remove(localId.trim())?.let(onRelease)
    }

    fun clear() {
        // Copied first so onRelease runs only after the map is empty and cannot disturb the
        // iteration.
        val released = entries.values.toList()
        entries.clear()
        released.forEach(onRelease)
    }

    fun entries(): List<MediaPreviewEntry> =
        entries.map { (localId, previewUri) ->
            MediaPreviewEntry(
                localId = localId,
                previewUri = previewUri,
            )
        }
}
