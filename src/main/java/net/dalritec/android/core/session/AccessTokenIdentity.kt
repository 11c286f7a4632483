/*
 * Pairs a token subject with its optional session id for equality checks.
 */
package net.dalritec.android.core.session

data class AccessTokenIdentity(
    val subject: String,
    val sessionId: String?,
)
