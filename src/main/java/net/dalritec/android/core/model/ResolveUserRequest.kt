/*
 * Serializable request whose single field is one identifier string.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ResolveUserRequest(
    val identifier: String,
)
