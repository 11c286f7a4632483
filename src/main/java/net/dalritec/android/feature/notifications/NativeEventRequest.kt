/*
 * Serializable request body pairing an event key, written as event_key, with a generation number.
 */
package net.dalritec.android.feature.notifications

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class NativeEventRequest(
    @SerialName("event_key") val eventKey: String,
    val generation: Long,
)
