/*
 * Request body carrying the single user_id that a membership change acts on.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MembershipMutationRequest(
    @SerialName("user_id") val userId: String
)
