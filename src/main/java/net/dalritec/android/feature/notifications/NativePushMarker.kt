/*
 * Serializable marker record: key, tag and ticket strings, a Long generation, Long delivery-expiry
 * and retention limits, and its delivery.
 */
package net.dalritec.android.feature.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NativePushMarker(
  val key: String,
  val tag: String,
  val ticket: String,
  val generation: Long,
  val deliveryExpiresAt: Long,
  val retainUntil: Long,
  val delivery: NativePushDelivery,
)
