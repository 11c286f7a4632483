/*
 * Implements ContactsGateway by passing each call and its optional access-token validator
 * unchanged to GatewayApi, with no mapping or error handling.
 */
package net.dalritec.android.feature.contacts

import net.dalritec.android.core.model.ContactSummaryDto
import net.dalritec.android.core.network.GatewayApi

class GatewayContactsGateway(private val api: GatewayApi) : ContactsGateway {
    override fun listContacts(validateAccessToken: ((String?) -> Unit)?): List<ContactSummaryDto> = api.listContacts(validateAccessToken)

    override fun addContact(userId: String, validateAccessToken: ((String?) -> Unit)?): ContactSummaryDto = api.addContact(userId, validateAccessToken)

    /**
     * Returns nothing, so the repository treats a return without an exception as a successful
     * removal.
     */
    override fun removeContact(userId: String, validateAccessToken: ((String?) -> Unit)?) {
        api.removeContact(userId, validateAccessToken)
    }
}
