/*
 * Page of polymorphic results plus an optional nextCursor that defaults to null.
 */
package net.dalritec.android.core.model

data class DiscoverySearchResponse(
    val results: List<DiscoveryResultDto>,
    val nextCursor: String? = null,
)
