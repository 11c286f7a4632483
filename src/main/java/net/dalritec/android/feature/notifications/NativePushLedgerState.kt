/*
 * Serializable ledger state: a required proof, an optional binding, markers keyed by string, and a
 * history-dirty flag that defaults to false.
 */
package net.dalritec.android.feature.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NativePushLedgerState(
  val proof: String,
  val binding: NativePushBinding? = null,
  val markers: Map<String, NativePushMarker> = emptyMap(),
  val historyDirty: Boolean = false,
)
