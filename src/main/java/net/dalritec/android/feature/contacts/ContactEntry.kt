/*
 * Serializable contact record with identity, display text, an optional avatar URL and a creation
 * time string.
 */
package net.dalritec.android.feature.contacts

import kotlinx.serialization.Serializable

@Serializable
data class ContactEntry(
    val userId: String,
    val displayName: String,
    val secondaryLabel: String,
    val statusText: String,
    val avatarUrl: String?,
    val createdAt: String,
)
