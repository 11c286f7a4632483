/*
 * Sealed result type, so implementations must share this module and package; each exposes a kind.
 */
package net.dalritec.android.core.model

sealed interface DiscoveryResultDto {
    val kind: String
}
