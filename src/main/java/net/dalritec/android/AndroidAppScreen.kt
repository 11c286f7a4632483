/*
 * Enumerates seven screen identifiers, and declaration order fixes each constant's ordinal.
 */
package net.dalritec.android

internal enum class AndroidAppScreen {
    Conversations,
    Thread,
    Contacts,
    Discovery,
    Create,
    Manage,
    Settings,
}
