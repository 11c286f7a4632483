/*
 * Wraps a decoded JSON list of push subscription records under the key subscriptions.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ListPushSubscriptionsResponse(
    val subscriptions: List<PushSubscriptionRecord>,
)
