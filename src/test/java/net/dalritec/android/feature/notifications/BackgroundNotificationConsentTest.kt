/*
 * Tests BackgroundNotificationConsent, which allows background notifications for exactly one
 * session (user id plus session id) and keeps a stop fence that outlasts the consent. The first
 * test uses the real factory on a Robolectric context, so scope and fence live in app storage and
 * a new reader built from that context sees them. The second injects read and write lambdas whose
 * success flags can be flipped, to show how clear, allows, hasDefinitelyStopped and
 * authorizeRestore behave when writes or reads fail.
 */
package net.dalritec.android.feature.notifications

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Base64
import net.dalritec.android.core.session.AccessTokenIdentity
import net.dalritec.android.core.session.SessionState
import net.dalritec.android.core.session.StoredSessionTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundNotificationConsentTest {
    private val alice = AccessTokenIdentity("usr_a", "sid-1")

    /**
     * Builds an authenticated state whose access token payload carries the given sub and sid, with
     * an expiry far in the future.
     */
    private fun session(sub: String, sid: String) = SessionState.Authenticated(
        StoredSessionTokens("h." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"$sub","sid":"$sid","exp":${Long.MAX_VALUE / 2000}}""".toByteArray()) + ".s", "r"),
    )

    @Test
    fun consentBelongsToOneSessionAndStopsBehindTheFence() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val consent = backgroundNotificationConsent(context)
        // The stop fence is this file in noBackupFilesDir, so it can be checked directly.
        val fence = File(context.noBackupFilesDir, "dalritec_pushlab_background_stopped")
        // Before any consent nothing is allowed and the session counts as stopped. An identity
        // without a session id cannot be enabled.
        assertFalse(consent.allows(alice))
        assertTrue(consent.hasDefinitelyStopped(alice))
        assertFalse(consent.enable(AccessTokenIdentity("usr_a", null)))

        assertTrue(consent.enable(alice))
        assertTrue(consent.allows(alice))
        // Consent is bound to both the user id and the session id.
        assertFalse(consent.allows(AccessTokenIdentity("usr_a", "sid-2")))
        assertFalse(consent.allows(AccessTokenIdentity("usr_b", "sid-1")))
        // Restore is Ready only when the stored session matches the consented identity, and it
        // carries the scope that activeScope reports.
        assertEquals(BackgroundRestoreAuthorization.Ready(alice, consent.activeScope(alice)!!), consent.authorizeRestore { session("usr_a", "sid-1") })
        assertEquals(BackgroundRestoreAuthorization.Rejected, consent.authorizeRestore { session("usr_a", "sid-2") })
        assertEquals(BackgroundRestoreAuthorization.Rejected, consent.authorizeRestore { SessionState.LoggedOut })
        // A storage failure on the session side is reported as that, not as a rejection.
        assertEquals(BackgroundRestoreAuthorization.StorageUnavailable, consent.authorizeRestore { SessionState.StorageUnavailable })

        // clear raises the fence file and withdraws consent.
        assertTrue(consent.clear())
        assertTrue(fence.exists())
        assertFalse(consent.allows(alice))
        // A fresh reader (the next process) sees the fence too.
        assertTrue(backgroundNotificationConsent(context).hasDefinitelyStopped(alice))
        assertEquals(BackgroundRestoreAuthorization.Rejected, backgroundNotificationConsent(context).authorizeRestore { session("usr_a", "sid-1") })

        assertTrue(consent.enable(alice))
        // Enabling again deletes the fence, and a fresh reader sees the consent.
        assertFalse(fence.exists())
        assertTrue(backgroundNotificationConsent(context).allows(alice))
    }

    @Test
    fun aStopThatCannotBeSavedFullyStillBlocks() {
        // State lives in locals. Each write lambda returns its flag and stores only when it is
        // true, and readStopFence throws while fenceReadable is false.
        var scope: String? = null
        var fenced = false
        var scopeWrites = true
        var fenceWrites = true
        var fenceReadable = true
        val consent = BackgroundNotificationConsent(
            gateway = "https://gateway.example/",
            readScope = { scope },
            writeScope = { value -> scopeWrites.also { if (it) scope = value } },
            readStopFence = { check(fenceReadable); fenced },
            writeStopFence = { value -> fenceWrites.also { if (it) fenced = value } },
        )
        assertTrue(consent.enable(alice))

        // The scope cannot be removed, but the fence is up: stopped.
        scopeWrites = false
        // clear still returns true because the fence write succeeded.
        assertTrue(consent.clear())
        assertTrue(fenced)
        assertFalse(consent.allows(alice))
        assertTrue(consent.hasDefinitelyStopped(alice))

        // Neither can be written: the stop is pending and retried.
        scopeWrites = true
        assertTrue(consent.enable(alice))
        scopeWrites = false
        fenceWrites = false
        // With both writes failing, clear returns false and consent is still withdrawn in memory.
        assertFalse(consent.clear())
        assertFalse(consent.allows(alice))
        assertFalse(consent.retryPendingStop())
        scopeWrites = true
        // The retry succeeds and removes the scope once scope writes work, even though fence
        // writes still fail.
        assertTrue(consent.retryPendingStop())
        assertEquals(null, scope)

        // An unreadable fence is not proof of either.
        fenceReadable = false
        // Positional arguments in order: gateway, readScope, writeScope, readStopFence,
        // writeStopFence.
        val unread = BackgroundNotificationConsent("https://gateway.example/", { scope }, { true }, { check(fenceReadable); fenced }, { true })
        assertFalse(unread.allows(alice))
        assertFalse(unread.hasDefinitelyStopped(alice))
        // Restore reports StorageUnavailable even for the matching session.
        assertEquals(BackgroundRestoreAuthorization.StorageUnavailable, unread.authorizeRestore { session("usr_a", "sid-1") })
    }
}
