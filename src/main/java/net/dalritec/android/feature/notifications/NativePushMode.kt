/*
 * Lists push modes; ForegroundOnly is the single value declared.
 */
package net.dalritec.android.feature.notifications

enum class NativePushMode {
    ForegroundOnly,
}
