/*
 * Holds two kotlinx-serializable Boolean flags, one for email and one for phone.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryConsent(
    val email: Boolean,
    val phone: Boolean,
)
