/*
 * Distinguishes the three kinds of discovery results shown.
 */
package net.dalritec.android.feature.discovery

enum class DiscoveryKind {
    User,
    Group,
    Channel,
}
