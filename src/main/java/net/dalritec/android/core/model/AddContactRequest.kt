/*
 * JSON request body that sends the user ID under the key user_id.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddContactRequest(
    @SerialName("user_id") val userId: String,
)
