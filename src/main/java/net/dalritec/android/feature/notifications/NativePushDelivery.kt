/*
 * Serializable delivery states, which encode as their constant names because they carry no
 * SerialName.
 */
package net.dalritec.android.feature.notifications

import kotlinx.serialization.Serializable

@Serializable
enum class NativePushDelivery {
    Pending,
    Posted,
    Shown,
    Opened,
    Dismissed
}
