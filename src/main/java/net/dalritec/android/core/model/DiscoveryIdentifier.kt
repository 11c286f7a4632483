/*
 * Pairs each identifier kind with its lowercase field string, email or phone.
 */
package net.dalritec.android.core.model

enum class DiscoveryIdentifier(val field: String) {
    Email("email"),
    Phone("phone"),
}
