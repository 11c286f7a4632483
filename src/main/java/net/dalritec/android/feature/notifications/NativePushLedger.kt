/*
 * Keeps a persisted record of push notifications tied to the current login scope and binding
 * generation, running every public operation under one shared lock. A state with a random proof is
 * created at registration, and confirmBinding attaches a binding to it. receive stores a Pending
 * marker, posts it through the surface and records it as Posted. shown, open and dismiss move a
 * marker to a final delivery state and return an authorized event only while scope, binding and
 * generation still match. invalidate and fenceChangedLogin deactivate the binding, clear markers
 * and cancel posted notifications.
 */
package net.dalritec.android.feature.notifications

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

const val NativePushDeliveryWindowMillis = 60_000L

/**
 * Added to a marker's delivery expiry to get its retention, so an expiry of 1,000 gives
 * retainUntil 601,000, during which open or dismiss still accept its ticket.
 */
const val NativePushOpenWindowMillis = 600_000L

class NativePushLedger(
    private val lock: Any,
    private val persistence: NativePushPersistence,
    private val surface: NativePushSurface,
    private val currentScope: () -> String?,
    private val now: () -> Long = System::currentTimeMillis,
    private val newSecret: () -> String = ::newNativePushKey,
) {
    /**
     * Set by invalidate and cleared by confirmBinding; while it equals the current scope,
     * currentState returns null for that scope, even if the invalidating write failed.
     */
    private var blockedScope: String? = null

    /**
     * Reuses any stored state as is; a fresh state is returned only when its write succeeds, and
     * nothing is read when there is no scope.
     */
    fun startRegistration(): NativePushLedgerState? = synchronized(lock) {
        currentScope()?.let { _ ->
            val existing = persistence.read()
            when {
                existing != null -> existing
                else -> {
                    val fresh = NativePushLedgerState(newSecret())
                    fresh.takeIf(persistence::write)
                }
            }
        }
    }

    /**
     * Fails unless the current scope, the binding scope and the expected scope all agree and the
     * proof equals the stored one; old notifications are cancelled only after the new binding and
     * empty markers are stored.
     */
    fun confirmBinding(expectedScope: String, proof: String, binding: NativePushBinding): Boolean = synchronized(lock) {
        if (currentScope() != expectedScope || binding.scope != expectedScope) return@synchronized false
        val ledger = persistence.read()?.takeIf { it.proof == proof } ?: return@synchronized false
        if (ledger.binding == binding) {
            blockedScope = null
            return@synchronized true
        }
        if (!persistence.write(ledger.copy(binding = binding, markers = emptyMap()))) {
            return@synchronized false
        }
        blockedScope = null
        ledger.markers.values.forEach(surface::cancel)
        true
    }

    fun invalidate(): NativePushLedgerState? = synchronized(lock) {
        // The scope is blocked before reading, so it stays blocked even when no state is stored.
        blockedScope = currentScope()
        val ledger = persistence.read() ?: return@synchronized null
        val invalidated = ledger.copy(
            binding = ledger.binding?.copy(active = false),
            markers = emptyMap(),
            historyDirty = false,
        )
        val written = persistence.write(invalidated)
        // Posted notifications are withdrawn even when the write fails.
        ledger.markers.values.forEach(surface::cancel)
        // Returns the state as it was before invalidation, and only when the write succeeded.
        ledger.takeIf { written }
    }

    fun fenceChangedLogin() = synchronized(lock) {
        val ledger = persistence.read() ?: return@synchronized
        val binding = ledger.binding ?: return@synchronized
        // Acts only on an active binding for a different scope, including when no one is logged
        // in; the write result is not checked.
        if (!binding.active || binding.scope == currentScope()) return@synchronized
        persistence.write(
            ledger.copy(binding = binding.copy(active = false), markers = emptyMap(), historyDirty = false),
        )
        ledger.markers.values.forEach(surface::cancel)
    }

    fun activeBinding(): NativePushBinding? = synchronized(lock) {
        currentState()?.binding
    }

    fun receive(event: NativePushEvent): Boolean = synchronized(lock) {
        val instant = now()
        val current = currentState(event.generation) ?: return@synchronized false
        if (
            !isNativePushKey(event.key) ||
            event.expiresAt <= instant ||
            !surface.canPost()
        ) {
            return@synchronized false
        }
        val existing = current.markers[event.key]
        // A key seen before is accepted again only while it is still Pending within its window,
        // which retries posting without creating a new marker.
        if (existing != null && (existing.delivery != NativePushDelivery.Pending || existing.deliveryExpiresAt <= instant)) {
            return@synchronized false
        }
        // The binding is non-null here because currentState returns only ledgers with a binding.
        val marker = existing ?: marker(
            checkNotNull(current.binding),
            event.key,
            event.expiresAt,
            NativePushDelivery.Pending,
        )
        val next = withMarker(current, marker, instant)
        if (!persistence.write(next)) return@synchronized false
        publish(next, marker)
    }

    fun recoverPending() = synchronized(lock) {
        val current = currentState() ?: return@synchronized
        current.markers.values.forEach { marker ->
            // Stops at the first marker whose generation is no longer current.
            val active = currentState(marker.generation) ?: return@synchronized
            if (
                marker.delivery == NativePushDelivery.Pending &&
                marker.deliveryExpiresAt > now() &&
                surface.canPost()
            ) {
                // Passing the freshly read state keeps each Posted update written by an earlier
                // publish; passing current would overwrite them.
                publish(active, marker)
            }
        }
    }

    fun shown(key: String, generation: Long): NativePushAuthorizedEvent? = synchronized(lock) {
        if (!isNativePushKey(key)) return@synchronized null
        val current = currentState(generation) ?: return@synchronized null
        val binding = checkNotNull(current.binding)
        val instant = now()
        val previous = current.markers[key]
        // A key that is already Shown, Opened or Dismissed never authorizes a second event.
        if (
            previous?.delivery == NativePushDelivery.Shown ||
            previous?.delivery == NativePushDelivery.Opened ||
            previous?.delivery == NativePushDelivery.Dismissed
        ) {
            return@synchronized null
        }
        // An existing Pending or Posted marker keeps its ticket, tag and windows; a new one gets a
        // delivery window that starts now.
        val marker = previous?.copy(delivery = NativePushDelivery.Shown)
            ?: marker(binding, key, instant + NativePushDeliveryWindowMillis, NativePushDelivery.Shown)
        if (!persistence.write(withMarker(current, marker, instant))) return@synchronized null
        previous?.let(surface::cancel)
        NativePushAuthorizedEvent(current.proof, binding, key)
    }

    fun open(ticket: String): NativePushAuthorizedEvent? = finish(ticket, NativePushDelivery.Opened)

    fun dismiss(ticket: String) {
        finish(ticket, NativePushDelivery.Dismissed)
    }

    /**
     * Fails for events issued before a re-registration or rebinding, because the proof and the
     * whole binding must equal the stored ones.
     */
    fun matches(event: NativePushAuthorizedEvent): Boolean = synchronized(lock) {
        val current = currentState(event.binding.generation) ?: return false
        current.proof == event.proof && current.binding == event.binding
    }

    fun historyWasInterrupted() {
        synchronized(lock) {
            currentState()?.let { persistence.write(it.copy(historyDirty = true)) }
        }
    }

    /**
     * Returns true only when the flag was set and clearing it was stored, so one interruption is
     * reported once.
     */
    fun takeHistoryInterruption(): Boolean = synchronized(lock) {
        currentState()?.takeIf { it.historyDirty }?.let {
            persistence.write(it.copy(historyDirty = false))
        } ?: false
    }

    private fun finish(ticket: String, delivery: NativePushDelivery): NativePushAuthorizedEvent? = synchronized(lock) {
        if (!isNativePushKey(ticket)) return@synchronized null
        val current = currentState() ?: return@synchronized null
        // A ticket works only while its marker is retained and still Pending or Posted, so a
        // second open or dismiss returns null.
        val marker = current.markers.values.firstOrNull { it.ticket == ticket }
            ?.takeIf { it.retainUntil > now() && it.delivery in setOf(NativePushDelivery.Pending, NativePushDelivery.Posted) }
            ?: return@synchronized null
        val binding = checkNotNull(current.binding)
        if (marker.generation != binding.generation) return@synchronized null
        if (!persistence.write(withMarker(current, marker.copy(delivery = delivery), now()))) {
            return@synchronized null
        }
        surface.cancel(marker)
        NativePushAuthorizedEvent(current.proof, binding, marker.key)
    }

    private fun currentState(generation: Long? = null): NativePushLedgerState? {
        val scope = currentScope() ?: return null
        if (scope == blockedScope) return null
        val ledger = persistence.read() ?: return null
        val binding = ledger.binding ?: return null
        // Because && binds tighter than ||, the generation is compared only when one was given.
        if (!binding.active || binding.scope != scope || generation != null && binding.generation != generation) return null
        return ledger
    }

    /**
     * The ticket is a digest of scope, installation, generation and key, so the same key under the
     * same binding always gets the same ticket; the tag is random for each marker.
     */
    private fun marker(
        binding: NativePushBinding,
        key: String,
        expiry: Long,
        delivery: NativePushDelivery,
    ) = NativePushMarker(
        key = key,
        ticket = digestNativePush("notification", binding.scope, binding.installationId, binding.generation.toString(), key),
        tag = newSecret(),
        generation = binding.generation,
        deliveryExpiresAt = expiry,
        retainUntil = expiry + NativePushOpenWindowMillis,
        delivery = delivery,
    )

    // Drops markers past their retention and adds or replaces the given one.
    private fun withMarker(
        state: NativePushLedgerState,
        marker: NativePushMarker,
        instant: Long,
    ): NativePushLedgerState {
        // A marker whose retainUntil equals the instant is dropped; the given marker replaces any
        // entry with the same key.
        val markers = state.markers
            .filterValues { it.retainUntil > instant }
            .plus(marker.key to marker)
        return state.copy(markers = markers)
    }

    private fun publish(state: NativePushLedgerState, marker: NativePushMarker): Boolean {
        // Skips posting when the surface already shows the marker; the Posted write is not
        // checked, so the result only reports that the notification is visible.
        if (!surface.isPosted(marker) && !surface.post(marker)) return false
        persistence.write(withMarker(state, marker.copy(delivery = NativePushDelivery.Posted), now()))
        return true
    }
}

private val NativePushRandom = SecureRandom()

private val NativePushEncoder = Base64.getUrlEncoder().withoutPadding()

/**
 * 32 random bytes encode to 43 characters without padding.
 */
fun newNativePushKey(): String = ByteArray(32)
    .also(NativePushRandom::nextBytes)
    .let(NativePushEncoder::encodeToString)

// Accepts only canonical unpadded URL-safe Base64 of 32 bytes that are not all zero.
fun isNativePushKey(value: String): Boolean =
    value.length == 43 && runCatching {
        // Malformed input throws here and is turned into false by runCatching.
        val decoded = Base64.getUrlDecoder().decode(value)
        decoded.size == 32 &&
            decoded.any { it != 0.toByte() } &&
            NativePushEncoder.encodeToString(decoded) == value
    }.getOrDefault(false)

/**
 * The NUL separator keeps ("ab","c") and ("a","bc") from producing the same digest; the result is
 * 43 characters.
 */
fun digestNativePush(vararg values: String): String = MessageDigest
    .getInstance("SHA-256")
    .digest(values.joinToString("\u0000").toByteArray(Charsets.UTF_8))
    .let(NativePushEncoder::encodeToString)
