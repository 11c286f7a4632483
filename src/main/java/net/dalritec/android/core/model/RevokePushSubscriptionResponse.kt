/*
 * Serializable reply with one flag telling whether a push subscription was revoked.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RevokePushSubscriptionResponse(
    val revoked: Boolean,
)
