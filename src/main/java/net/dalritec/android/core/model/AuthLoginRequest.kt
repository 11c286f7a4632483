/*
 * JSON login request body whose field names are used unchanged as keys.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthLoginRequest(
    val identifier: String,
    val password: String,
)
