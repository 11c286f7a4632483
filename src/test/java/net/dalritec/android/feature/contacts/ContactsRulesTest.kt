/*
 * Checks ContactsRepository against an in-memory ContactsGateway that records each user id it is
 * given and can be set to throw a GatewayError. The tests show three things. Only canonical ids
 * pass validation and reach the gateway. Gateway error codes become ConversationError values
 * inside ContactActionResult.Failed. Listed contacts become sorted entries with cleaned labels.
 * JUnit builds a new test instance per test, so each test gets its own gateway and repository and
 * recorded calls never carry over.
 */
package net.dalritec.android.feature.contacts

import net.dalritec.android.core.model.ContactSummaryDto
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.feature.conversations.ConversationError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** ContactsRepository's user-id rule, error mapping and entry labels, against a fake gateway. */
class ContactsRulesTest {
    /**
     * Records the user id before checking failure, so a failing call is still counted;
     * listContacts hands back the listed field unchanged.
     */
    private class FakeGateway : ContactsGateway {
        val added = mutableListOf<String>()
        val removed = mutableListOf<String>()
        var failure: GatewayError? = null
        var listed = emptyList<ContactSummaryDto>()

        override fun listContacts(validateAccessToken: ((String?) -> Unit)?) = listed

        /**
         * The returned contact echoes the requested id, which lets a test see exactly which id the
         * repository sent.
         */
        override fun addContact(userId: String, validateAccessToken: ((String?) -> Unit)?): ContactSummaryDto {
            added += userId
            failure?.let { throw it }
            return ContactSummaryDto(userId, "Ann", createdAt = "2026-01-01T00:00:00Z")
        }

        override fun removeContact(userId: String, validateAccessToken: ((String?) -> Unit)?) {
            removed += userId
            failure?.let { throw it }
        }
    }

    private val gateway = FakeGateway()
    private val repository = ContactsRepository(gateway)

    @Test
    fun onlyCanonicalUserIdsReachTheGateway() {
        val validation = ContactActionResult.Failed(ConversationError.Validation)
        // Covers empty, blank, missing prefix, upper-case prefix, inner space or tab, and slashes
        // anywhere. Each one must give the same Validation failure for both add and remove.
        for (id in listOf("", "  ", "ann", "USR_ann", "usr_a b", "usr_a\tb", "usr_a/b", "/usr_a")) {
            assertEquals(id, validation, repository.addContact(id))
            assertEquals(id, validation, repository.removeContact(id))
        }
        // Refused ids fail before any gateway call, so both record lists stay empty.
        assertTrue(gateway.added.isEmpty() && gateway.removed.isEmpty())

        // Surrounding spaces are trimmed rather than rejected: the gateway receives the bare id
        // and the returned contact carries it.
        assertEquals("usr_ann", (repository.addContact("  usr_ann ") as ContactActionResult.Added).contact.userId)
        assertEquals(ContactActionResult.Removed("usr_ann"), repository.removeContact(" usr_ann"))
        assertEquals(listOf("usr_ann"), gateway.added)
        assertEquals(listOf("usr_ann"), gateway.removed)
    }

    @Test
    fun gatewayCodesBecomeConversationErrors() {
        val codes = mapOf(
            "contact_already_exists" to ConversationError.Duplicate,
            "duplicate" to ConversationError.Duplicate,
            "user_not_found" to ConversationError.NotFound,
            "contact_not_found" to ConversationError.NotFound,
            "not_found" to ConversationError.NotFound,
            "invalid_user_id" to ConversationError.Validation,
            "unauthorized" to ConversationError.Unauthorized,
            "forbidden" to ConversationError.Forbidden,
            "internal_error" to ConversationError.RequestFailed,
        )
        // The status stays 409 for every code, so the differing results come from the code string.
        // A code outside the mapped set, such as internal_error, falls back to RequestFailed.
        for ((code, error) in codes) {
            gateway.failure = GatewayError(409, code, "")
            assertEquals(code, ContactActionResult.Failed(error), repository.addContact("usr_ann"))
            assertEquals(code, ContactActionResult.Failed(error), repository.removeContact("usr_ann"))
        }
    }

    @Test
    fun entriesDropLabelsThatRepeatTheIdOrLookPrivate() {
        // Supplied out of id order to show that entries come back sorted by user id.
        gateway.listed = listOf(
            ContactSummaryDto("usr_b", "usr_b", nickname = "bee", createdAt = "t"),
            ContactSummaryDto("usr_c", " ", username = "ann@example.com", createdAt = "t"),
            ContactSummaryDto("usr_a", " Ann ", nickname = "annie", username = "ann_1", avatarUrl = " ", createdAt = "t"),
        )
        val entries = repository.listContacts()
        assertEquals(listOf("usr_a", "usr_b", "usr_c"), entries.map { it.userId })
        // usr_a's name is trimmed. usr_b's name only repeats its id, so its nickname becomes the
        // display name. usr_c's name is blank and its username looks like a mail address, so
        // nothing is shown.
        assertEquals(listOf("Ann", "bee", ""), entries.map { it.displayName })
        // usr_a keeps its nickname ahead of its username. usr_b's nickname has already moved up to
        // the display name, so no label is left. usr_c's username is refused as private.
        assertEquals(listOf("annie", "", ""), entries.map { it.secondaryLabel })
        // A blank avatar URL becomes null rather than an empty string.
        assertEquals(null, entries.first().avatarUrl)

        assertTrue(isSafePublicUsernameAlias("ann_1") && isSafePublicUsernameAlias("1abc"))
        // Refused: an at sign, a phone-like value, digits with dashes or dots, whitespace, and
        // slashes in either direction. Letters, digits and underscores pass, even with a leading
        // digit.
        for (unsafe in listOf("ann@example.com", "+79991234567", "555-1234", "12.34", "a b", "a/b", "a\\b", " ")) {
            assertFalse(unsafe, isSafePublicUsernameAlias(unsafe))
        }
    }
}
