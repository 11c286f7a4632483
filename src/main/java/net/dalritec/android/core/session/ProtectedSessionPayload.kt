/*
 * Serialized envelope for encrypted tokens: the protector's scheme name, IV and ciphertext.
 */
package net.dalritec.android.core.session

import kotlinx.serialization.Serializable

@Serializable
data class ProtectedSessionPayload(
    val scheme: String,
    val iv: String,
    val ciphertext: String,
)
