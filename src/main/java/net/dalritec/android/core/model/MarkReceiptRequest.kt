/*
 * Carries one sequence number, serialized as the JSON field sequence.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MarkReceiptRequest(
    val sequence: Long,
)
