/*
 * Closed set of four conversation kinds, with ordinals following declaration order.
 */
package net.dalritec.android.feature.thread

enum class ThreadConversationKind {
    Direct,
    Group,
    Channel,
    Secret,
}
