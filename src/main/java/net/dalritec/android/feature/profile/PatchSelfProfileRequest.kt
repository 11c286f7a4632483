/*
 * Serializable body for partial profile updates, with snake_case wire names for display name and
 * avatar URL; the init block rejects construction, including construction during decoding, with
 * IllegalArgumentException unless at least one field is non-null.
 */
package net.dalritec.android.feature.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PatchSelfProfileRequest(
    @SerialName("display_name") val displayName: String? = null,
    val nickname: String? = null,
    val locale: String? = null,
    val theme: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
) {
    init {
        require(
            displayName != null ||
                nickname != null ||
                locale != null ||
                theme != null ||
                avatarUrl != null,
        ) {
            "profile patch input must include at least one field"
        }
    }
}
