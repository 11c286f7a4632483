/*
 * Serializable query holding a search string, optional mode and cursor.
 */
package net.dalritec.android.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class DiscoveryPeopleQuery(
    val q: String,
    val mode: String? = null,
    val cursor: String? = null,
)
