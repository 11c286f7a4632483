/*
 * Builds a short-lived push event from provider data, and returns null unless payload shape and
 * timing pass strict checks.
 */
package net.dalritec.android.feature.notifications

data class NativePushEvent(
    val key: String,
    val generation: Long,
    val expiresAt: Long
) {
    companion object {
        fun fromProvider(
            data: Map<String, String>,
            sentAt: Long,
            ttlSeconds: Int,
            now: Long
        ): NativePushEvent? {
            // Exactly these two keys are allowed, so any extra or missing key rejects the payload.
            if (data.keys != setOf("event_key", "generation")) return null
            val key = data["event_key"]?.takeIf(::isNativePushKey) ?: return null
            // The round-trip check rejects non-canonical text, such as "007", which parses to 7
            // but prints as "7".
            val generation = data["generation"]?.toLongOrNull()
                ?.takeIf { it > 0 && it.toString() == data["generation"] } ?: return null
            // TTL must be 1..60 s; sentAt may be at most 5 s ahead and under 60 s old
            if (ttlSeconds !in 1..60 ||
                sentAt <= 0 ||
                sentAt > now + 5_000L ||
                sentAt <= now - 60_000L
            ) return null
            // TTL seconds become milliseconds, so sentAt 10_000 with ttl 30 gives 40_000.
            val expiresAt = sentAt + ttlSeconds * 1000L
            if (expiresAt <= now) return null
            return NativePushEvent(key, generation, expiresAt)
        }
    }
}
