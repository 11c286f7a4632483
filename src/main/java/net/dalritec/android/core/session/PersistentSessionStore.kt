/*
 * Keeps session tokens as one string under a fixed key. To write, the tokens are turned into JSON,
 * encrypted by the protector, wrapped in an envelope carrying scheme, IV and ciphertext, and
 * turned into JSON again. Reading runs those steps backwards. A value that is malformed, carries a
 * different scheme or cannot be decrypted is deleted and read as logged out. Other failures from
 * storage or the protector report storage unavailable and leave the stored value in place.
 */
package net.dalritec.android.core.session

import java.security.InvalidAlgorithmParameterException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import kotlinx.serialization.json.Json
import net.dalritec.android.core.network.gatewayJson

internal class PersistentSessionStore(
    private val storage: SessionKeyValueStorage,
    private val protector: SessionTokenProtector,
    private val json: Json = gatewayJson,
) : SessionStore {
    /**
     * Gives tokens only for an authenticated state; logged-out and storage-unavailable states both
     * become null.
     */
    override fun load(): StoredSessionTokens? = (readState() as? SessionState.Authenticated)?.tokens

    override fun readState(): SessionState {
        // A ClassCastException from storage counts as a corrupt value and is removed; any other
        // exception is taken as temporary. The specific catch must come before the general one.
        val encoded = try {
            storage.getString(SessionPayloadKey)
        } catch (_: ClassCastException) {
            return discardInvalidPayload()
        } catch (_: Exception) {
            return SessionState.StorageUnavailable
        } ?: return SessionState.LoggedOut

        val payload = try {
            // kotlinx serialization errors extend IllegalArgumentException, so malformed JSON
            // lands here.
            json.decodeFromString(ProtectedSessionPayload.serializer(), encoded)
        } catch (_: IllegalArgumentException) {
            return discardInvalidPayload()
        }
        // An envelope written under another scheme cannot be read by this protector, so it is
        // dropped.
        if (payload.scheme != protector.scheme) {
            return discardInvalidPayload()
        }

        // Key, padding, parameter and argument failures mean this payload can never be decrypted
        // and it is discarded. Any other exception keeps it for a later attempt.
        val plaintext = try {
            protector.unprotect(payload)
        } catch (_: InvalidSessionKeyException) {
            return discardInvalidPayload()
        } catch (_: BadPaddingException) {
            return discardInvalidPayload()
        } catch (_: InvalidAlgorithmParameterException) {
            return discardInvalidPayload()
        } catch (_: IllegalArgumentException) {
            return discardInvalidPayload()
        } catch (_: Exception) {
            return SessionState.StorageUnavailable
        }

        // The decrypted bytes are read as UTF-8 and must parse as tokens, or the payload is
        // discarded.
        return try {
            SessionState.Authenticated(
                json.decodeFromString(
                    StoredSessionTokens.serializer(),
                    plaintext.decodeToString(),
                ),
            )
        } catch (_: IllegalArgumentException) {
            discardInvalidPayload()
        }
    }

    @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
    override fun replace(tokens: StoredSessionTokens) {
        val plaintext = json.encodeToString(
            StoredSessionTokens.serializer(),
            tokens,
        ).encodeToByteArray()
        val payload = protector.protect(plaintext)
        // This check fails before anything is written, so the earlier stored value stays readable.
        require(payload.scheme == protector.scheme) { "session protector returned unsupported scheme" }
        storage.putString(
            SessionPayloadKey,
            json.encodeToString(
                ProtectedSessionPayload.serializer(),
                payload,
            ),
        )
    }

    override fun clear() {
        storage.remove(SessionPayloadKey)
    }

    /**
     * Always reports logged out. If removing the value fails, the bad value stays and the next
     * read meets it again.
     */
    private fun discardInvalidPayload(): SessionState {
        try {
            clear()
        } catch (_: Exception) {
            // Best effort; the session is reported as logged out either way.
        }
        return SessionState.LoggedOut
    }

    companion object {
        const val SessionPayloadKey = "net.dalritec.android.session.payload"
    }
}
