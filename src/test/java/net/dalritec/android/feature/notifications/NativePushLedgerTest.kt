/*
 * Tests NativePushLedger through in-memory persistence and notification surface objects, with the
 * signed-in scope and the clock held in mutable fields. A binding is made by startRegistration,
 * which issues a proof, followed by confirmBinding with that proof. After that, receive posts each
 * event once and records a marker, while open, shown and dismiss move a marker on to a final
 * delivery state. A scope change or invalidate withdraws posted notifications through cancel, and
 * the writable and postable flags make a step report failure.
 */
package net.dalritec.android.feature.notifications

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativePushLedgerTest {
    /**
     * The clock in milliseconds, which tests advance directly.
     */
    private var now = 10_000L
    private var scope: String? = "scope-a"
    private var stored: NativePushLedgerState? = null
    private var writable = true
    private var postable = true
    private val posted = mutableSetOf<String>()
    private val cancelled = mutableListOf<String>()

    private val ledger = NativePushLedger(
        lock = Any(),
        persistence = object : NativePushPersistence {
            override fun read() = stored
            // Returns the flag, and stores only on success.
            override fun write(state: NativePushLedgerState) = writable.also { if (it) stored = state }
        },
        surface = object : NativePushSurface {
            override fun post(marker: NativePushMarker) = postable.also { if (it) posted += marker.key }
            override fun isPosted(marker: NativePushMarker) = marker.key in posted
            // Records the key and removes it from the posted set.
            override fun cancel(marker: NativePushMarker) { cancelled += marker.key; posted -= marker.key }
            override fun canPost() = postable
        },
        currentScope = { scope },
        now = { now },
    )

    private fun binding(generation: Long = 1, scope: String = "scope-a") = NativePushBinding("inst-1", generation, scope, "fp", active = true)

    /**
     * Runs the proof handshake and returns the persisted state after a successful bind.
     */
    private fun bound(): NativePushLedgerState {
        val proof = ledger.startRegistration()!!.proof
        assertTrue(ledger.confirmBinding("scope-a", proof, binding()))
        return stored!!
    }

    /**
     * By default an event targets generation 1 and expires 30 s after now.
     */
    private fun event(key: String = newNativePushKey(), generation: Long = 1, expiresAt: Long = now + 30_000) = NativePushEvent(key, generation, expiresAt)

    /**
     * The delivery state of a stored marker. It throws if the key was never recorded.
     */
    private fun delivery(key: String) = stored!!.markers.getValue(key).delivery

    @Test
    fun aBindingNeedsTheSignedInScopeAndTheRegistrationProof() {
        scope = null
        // Without a signed-in scope no registration starts.
        assertNull(ledger.startRegistration())
        scope = "scope-a"
        val proof = ledger.startRegistration()!!.proof
        // A pending registration returns the same proof until it is used.
        assertEquals(proof, ledger.startRegistration()!!.proof)
        // Each is refused: an unknown proof, a scope other than the signed-in one, and a binding
        // whose scope differs from the confirmed one.
        assertFalse(ledger.confirmBinding("scope-a", newNativePushKey(), binding()))
        assertFalse(ledger.confirmBinding("scope-b", proof, binding(scope = "scope-b")))
        assertFalse(ledger.confirmBinding("scope-a", proof, binding(scope = "scope-b")))
        assertNull(ledger.activeBinding())
        writable = false
        // A failed write leaves no binding, and the same proof still works afterwards.
        assertFalse(ledger.confirmBinding("scope-a", proof, binding()))
        writable = true
        assertTrue(ledger.confirmBinding("scope-a", proof, binding()))
        assertEquals(binding(), ledger.activeBinding())

        // Another account signed in: the old binding is switched off and its notifications withdrawn.
        val key = newNativePushKey()
        assertTrue(ledger.receive(event(key)))
        scope = "scope-b"
        // activeBinding is null as soon as the current scope differs, even before fencing.
        assertNull(ledger.activeBinding())
        // fenceChangedLogin persists the binding as inactive and cancels the posted notification.
        ledger.fenceChangedLogin()
        assertFalse(stored!!.binding!!.active)
        assertEquals(listOf(key), cancelled)
    }

    @Test
    fun eachPushIsPostedOnceAndFinishedOnce() {
        bound()
        val key = newNativePushKey()
        // Refused: the key "short", an event expiring exactly at now, and a generation other than
        // the bound 1.
        assertFalse(ledger.receive(event("short")))
        assertFalse(ledger.receive(event(expiresAt = now)))
        assertFalse(ledger.receive(event(generation = 2)))
        postable = false
        // When posting is impossible the event is refused, and the same key is still accepted once
        // posting works.
        assertFalse(ledger.receive(event(key)))
        postable = true
        assertTrue(ledger.receive(event(key)))
        assertEquals(NativePushDelivery.Posted, delivery(key))
        // A second receive of a posted key is refused as a duplicate.
        assertFalse(ledger.receive(event(key)))

        val ticket = stored!!.markers.getValue(key).ticket
        // Opening by ticket returns the event key, marks the marker Opened and cancels the
        // notification. A second open returns null.
        val opened = ledger.open(ticket)!!
        assertEquals(key, opened.key)
        assertTrue(ledger.matches(opened))
        assertEquals(NativePushDelivery.Opened, delivery(key))
        assertEquals(listOf(key), cancelled)
        assertNull(ledger.open(ticket))

        // Shown in the app: authorised once, and it can no longer be opened.
        val seen = newNativePushKey()
        assertTrue(ledger.receive(event(seen)))
        // shown authorises a posted key for its generation only once, and afterwards its ticket
        // cannot open it.
        assertNotNull(ledger.shown(seen, 1))
        assertNull(ledger.shown(seen, 1))
        assertNull(ledger.open(stored!!.markers.getValue(seen).ticket))

        val dismissed = newNativePushKey()
        assertTrue(ledger.receive(event(dismissed)))
        val dismissTicket = stored!!.markers.getValue(dismissed).ticket
        // Past both windows the dismiss changes nothing, so the marker stays Posted.
        now += NativePushDeliveryWindowMillis + NativePushOpenWindowMillis
        ledger.dismiss(dismissTicket)
        assertEquals(NativePushDelivery.Posted, delivery(dismissed))
    }

    @Test
    fun invalidationFencesTheScopeUntilTheNextBinding() {
        val state = bound()
        val key = newNativePushKey()
        assertTrue(ledger.receive(event(key)))
        // The interruption is raised before invalidation, so the false take below shows that
        // invalidate clears it.
        ledger.historyWasInterrupted()

        // invalidate keeps the proof for a later re-bind, cancels posted notifications, drops
        // every marker and refuses events until a new binding.
        assertEquals(state.proof, ledger.invalidate()!!.proof)
        assertEquals(listOf(key), cancelled)
        assertNull(ledger.activeBinding())
        assertFalse(ledger.receive(event()))
        assertFalse(ledger.takeHistoryInterruption())
        assertTrue(stored!!.markers.isEmpty())

        // The same proof re-binds with generation 2.
        assertTrue(ledger.confirmBinding("scope-a", state.proof, binding(generation = 2)))
        assertEquals(2L, ledger.activeBinding()!!.generation)
        ledger.historyWasInterrupted()
        // takeHistoryInterruption reports true once and then resets.
        assertTrue(ledger.takeHistoryInterruption())
        assertFalse(ledger.takeHistoryInterruption())
    }
}
