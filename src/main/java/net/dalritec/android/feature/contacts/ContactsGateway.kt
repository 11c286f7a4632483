/*
 * Contract to list, add and remove contacts, returned as ContactSummaryDto values.
 */
package net.dalritec.android.feature.contacts

import net.dalritec.android.core.model.ContactSummaryDto

interface ContactsGateway {
    /**
     * Each method takes an optional callback accepting a nullable token string, defaulting to
     * null.
     */
    fun listContacts(validateAccessToken: ((String?) -> Unit)? = null): List<ContactSummaryDto>

    fun addContact(
        userId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    ): ContactSummaryDto

    fun removeContact(
        userId: String,
        validateAccessToken: ((String?) -> Unit)? = null,
    )
}
