/*
 * Four creation modes; declaration order fixes each constant's ordinal.
 */
package net.dalritec.android.feature.conversations

enum class CreateConversationMode {
    Direct,
    Secret,
    Group,
    Channel,
}
