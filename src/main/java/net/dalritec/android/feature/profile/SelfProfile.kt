package net.dalritec.android.feature.profile

import net.dalritec.android.core.i18n.SupportedLocale
import net.dalritec.android.core.ui.ThemePreference

data class SelfProfile(
    val displayName: String,
    val nickname: String,
    val username: String,
    val statusText: String,
    val avatarUrl: String,
    val locale: SupportedLocale,
    val theme: ThemePreference,
) {
    /**
     * Same order as PublicUserProfile, but never empty: ends with "Dalritec" when every field is
     * blank or the username is rejected.
     */
    val publicLabel: String
        get() = displayName.trim().ifEmpty { nickname.trim() }
            .ifEmpty { username.trim().takeIf(::isSafePublicFallback).orEmpty() }
            .ifEmpty { "Dalritec" }
}
