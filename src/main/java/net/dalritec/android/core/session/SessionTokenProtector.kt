/*
 * Converts plaintext bytes to a protected payload and back; scheme names the method.
 */
package net.dalritec.android.core.session

internal interface SessionTokenProtector {
    val scheme: String

    fun protect(plaintext: ByteArray): ProtectedSessionPayload

    fun unprotect(payload: ProtectedSessionPayload): ByteArray
}
