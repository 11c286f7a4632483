/*
 * Checks the claim readers that compare access tokens, and how PersistentSessionStore keeps its
 * one protected entry. Claims come from the token's payload segment alone. The store deletes a
 * payload it cannot decode or unprotect, but keeps it when the storage read itself fails.
 */
package net.dalritec.android.core.session

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionStorageTest {
    private fun token(payload: String) =
        "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"

    @Test
    fun claimsAreReadFromThePayloadOnly() {
        // sub is trimmed, a string exp yields no expiry, a blank sub yields no identity, and a
        // token without segments yields no claims at all.
        val claims = readAccessTokenClaims(token("""{"sub":" usr_a ","sid":"s1","exp":1700}"""))
        assertEquals(AccessTokenIdentity("usr_a", "s1"), claims?.identity)
        assertEquals(1700L, claims?.expiresAtSeconds)
        assertNull(readAccessTokenClaims(token("""{"sub":"usr_a","exp":"1700"}"""))?.expiresAtSeconds)
        assertNull(readAccessTokenClaims(token("""{"sub":"  "}"""))?.identity)
        assertNull(readAccessTokenClaims("opaque"))

        assertTrue(sameAccessTokenSession(token("""{"sub":"usr_a","sid":"s1","exp":1}"""), token("""{"sub":"usr_a","sid":"s1","exp":2}""")))
        // With sid missing from both tokens, equal subs are not enough to count as one session.
        assertFalse(sameAccessTokenSession(token("""{"sub":"usr_a","exp":1}"""), token("""{"sub":"usr_a","exp":2}""")))
        assertFalse(sameAccessTokenSession(token("""{"sub":"usr_a","sid":"s1"}"""), token("""{"sub":"usr_b","sid":"s1"}""")))
    }

    /**
     * failReads makes getString throw, standing for storage that cannot be read.
     */
    private class MapStorage : SessionKeyValueStorage {
        val values = mutableMapOf<String, String>()
        var failReads = false
        override fun getString(key: String): String? = if (failReads) error("storage locked") else values[key]
        override fun putString(key: String, value: String) { values[key] = value }
        override fun remove(key: String) { values.remove(key) }
    }

    /** Reversible but not plain: enough to tell the store's own rules apart. */
    private class ReversingProtector(override val scheme: String = "test-v1") : SessionTokenProtector {
        /**
         * Reversed bytes in base64 keep the plaintext out of the stored value, while unprotect
         * still restores the original bytes.
         */
        override fun protect(plaintext: ByteArray) =
            ProtectedSessionPayload(scheme, "iv", Base64.getEncoder().encodeToString(plaintext.reversedArray()))
        override fun unprotect(payload: ProtectedSessionPayload): ByteArray =
            Base64.getDecoder().decode(payload.ciphertext).reversedArray()
    }

    @Test
    fun persistentStoreRoundTripsAndDropsWhatItCannotRead() {
        val storage = MapStorage()
        val tokens = StoredSessionTokens("access", "refresh")
        PersistentSessionStore(storage, ReversingProtector()).replace(tokens)
        assertFalse(storage.values.values.single().contains("refresh"))
        assertEquals(tokens, PersistentSessionStore(storage, ReversingProtector()).load())

        // A failed read reports StorageUnavailable and leaves the entry in place.
        storage.failReads = true
        assertEquals(SessionState.StorageUnavailable, PersistentSessionStore(storage, ReversingProtector()).readState())
        storage.failReads = false
        assertEquals(1, storage.values.size)

        // A protector with another scheme cannot use the entry, so the store reads as logged out
        // and the entry is removed.
        assertEquals(SessionState.LoggedOut, PersistentSessionStore(storage, ReversingProtector("test-v2")).readState())
        assertTrue(storage.values.isEmpty())

        // Malformed JSON under the key is handled the same way.
        storage.values[PersistentSessionStore.SessionPayloadKey] = "{broken"
        assertEquals(SessionState.LoggedOut, PersistentSessionStore(storage, ReversingProtector()).readState())
        assertTrue(storage.values.isEmpty())
    }
}
