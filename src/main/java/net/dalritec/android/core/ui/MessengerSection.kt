/*
 * Lists three fixed messenger sections: chats, contacts and settings.
 */
package net.dalritec.android.core.ui

enum class MessengerSection {
    Chats,
    Contacts,
    Settings,
}
