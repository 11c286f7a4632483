/*
 * Serializable record linking an installation to a generation, scope and target fingerprint, plus
 * an active flag.
 */
package net.dalritec.android.feature.notifications

import kotlinx.serialization.Serializable

@Serializable
data class NativePushBinding(
    val installationId: String,
    val generation: Long,
    val scope: String,
    val targetFingerprint: String,
    val active: Boolean
)
