/*
 * Holds a participant's primary name and secondary nickname, both empty by default.
 */
package net.dalritec.android.feature.conversations

data class ParticipantLabel(
    val name: String = "",
    val nickname: String = "",
)
