/*
 * A plain value describing one user, group or channel discovery result, ready for display and join
 * or subscribe actions.
 */
package net.dalritec.android.feature.discovery

data class DiscoveryEntry(
    val id: String,
    val kind: DiscoveryKind,
    val displayName: String,
    val secondaryLabel: String,
    val description: String,
    val avatarUrl: String?,
    val avatarAssetId: String?,
    val memberCount: Int,
    val participation: String,
    val canJoinOrSubscribe: Boolean,
)
