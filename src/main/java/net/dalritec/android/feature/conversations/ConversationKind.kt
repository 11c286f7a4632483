/*
 * The four conversation types: direct, group, channel and secret.
 */
package net.dalritec.android.feature.conversations

enum class ConversationKind {
    Direct,
    Group,
    Channel,
    Secret,
}
