/*
 * Runs AuthRepository and LoginViewModel against FakeGateway, which records each request and
 * answers with fixed tokens or confirmations, or throws a preset failure. The same fake also backs
 * SessionRepository, whose InMemorySessionStore shows what got saved. The tests check that invalid
 * input fails without any recorded request and that accepted input is trimmed before it is sent.
 * They also check how server codes and other exceptions map to AuthError, and RegistrationFlow's
 * wire format and redaction.
 */
package net.dalritec.android.feature.auth

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.serializer
import net.dalritec.android.core.model.AuthLoginRequest
import net.dalritec.android.core.model.AuthRegisterRequest
import net.dalritec.android.core.model.ConfirmRegistrationRequest
import net.dalritec.android.core.model.RegistrationConfirmationResponse
import net.dalritec.android.core.model.RegistrationFlow
import net.dalritec.android.core.model.ResendRegistrationCodeRequest
import net.dalritec.android.core.model.TokenPairResponse
import net.dalritec.android.core.network.GatewayError
import net.dalritec.android.core.network.gatewayJson
import net.dalritec.android.core.session.InMemorySessionStore
import net.dalritec.android.core.session.SessionRepository
import net.dalritec.android.core.session.StoredSessionTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The validation and error mapping of AuthRepository and LoginViewModel, against a fake gateway. */
class AuthRulesTest {
    /**
     * The flow value is 43 characters from the base64url alphabet; the last test rejects one
     * character fewer or one more.
     */
    private val flow = RegistrationFlow("a".repeat(40) + "_-9")

    private class FakeGateway(private val flow: RegistrationFlow) : AuthGateway {
        val requests = mutableListOf<Any>()
        var failure: Throwable? = null

        // The request is recorded before the preset failure is thrown, so failed calls also show
        // up in requests.
        private fun <T> answer(request: Any, value: T): T {
            requests += request
            failure?.let { throw it }
            return value
        }

        override fun login(request: AuthLoginRequest) = answer(request, TokenPairResponse("access-1", "refresh-1"))
        override fun register(request: AuthRegisterRequest) =
            answer(request, RegistrationConfirmationResponse("confirmation_required", "a***@example.com", "exp", "resend", flow))
        override fun confirmRegistration(request: ConfirmRegistrationRequest) = answer(request, TokenPairResponse("access-2", "refresh-2"))
        override fun resendRegistrationCode(request: ResendRegistrationCodeRequest) =
            answer(request, RegistrationConfirmationResponse("confirmation_required", "a***@example.com", "exp", "resend", flow))
        override fun refreshSession(refreshToken: String) = answer(refreshToken, TokenPairResponse("access-3", "refresh-3"))
        override fun logout(refreshToken: String) = answer(refreshToken, Unit)
    }

    private val gateway = FakeGateway(flow)
    private val store = InMemorySessionStore()
    private val repository = AuthRepository(gateway, SessionRepository(gateway, store))

    private fun failed(error: AuthError) = AuthActionResult.Failed(error)

    @Test
    fun registrationChecksItsFieldsInOrderBeforeAnyRequest() {
        assertEquals(failed(AuthError.IdentifierPasswordRequired), repository.startRegistration("  ", "Ann", "pw", true))
        assertEquals(failed(AuthError.IdentifierPasswordRequired), repository.startRegistration("a@b.c", "Ann", " ", true))
        // A phone-style identifier is refused locally as PhoneRegistrationUnavailable.
        assertEquals(failed(AuthError.PhoneRegistrationUnavailable), repository.startRegistration("+7 999 1234567", "Ann", "pw", true))
        assertEquals(failed(AuthError.DisplayNameRequired), repository.startRegistration("a@b.c", " \t ", "pw", false))
        // 65 code points are too many, even written as surrogate pairs; field errors come before the disclaimer.
        assertEquals(failed(AuthError.DisplayNameInvalid), repository.startRegistration("a@b.c", "a".repeat(65), "pw", false))
        assertEquals(failed(AuthError.DisclaimerRequired), repository.startRegistration("a@b.c", "\uD83D\uDE00".repeat(64), "pw", false))
        assertTrue(gateway.requests.isEmpty())

        // The email is trimmed and the password is sent as typed, spaces included. Whitespace in
        // the display name collapses to single spaces and is trimmed.
        val result = repository.startRegistration(" ann@example.com ", "  Ann \t  Lee ", " pw ", true)
        val request = gateway.requests.single() as AuthRegisterRequest
        assertEquals("ann@example.com", request.email)
        assertNull(request.phone)
        assertEquals(" pw ", request.password)
        assertEquals("Ann Lee", request.displayName)
        assertTrue(request.registrationDisclaimerAccepted)
        assertEquals(ActiveRegistrationDisclaimerVersion, request.registrationDisclaimerVersion)
        // The confirmation keeps the trimmed email for later steps, and takes the masked email and
        // the flow from the server's answer.
        val confirmation = (result as AuthActionResult.ConfirmationRequired).confirmation
        assertEquals("ann@example.com", confirmation.email)
        assertEquals("a***@example.com", confirmation.displayEmail)
        assertEquals(flow, confirmation.registrationFlow)
    }

    @Test
    fun confirmAndResendNeedTheirFieldsAndConfirmStoresTheSession() {
        // A blank email means there is no registration to confirm, and a blank code gets its own
        // error. A blank resend email gives InvalidRequest, and login needs both of its fields.
        assertEquals(failed(AuthError.RegistrationNotFound), repository.confirmRegistration(" ", "123456", flow))
        assertEquals(failed(AuthError.ConfirmationCodeRequired), repository.confirmRegistration("a@b.c", "  ", flow))
        assertEquals(failed(AuthError.InvalidRequest), repository.resendRegistrationCode(" "))
        assertEquals(failed(AuthError.IdentifierPasswordRequired), repository.login(" ", "pw"))
        assertTrue(gateway.requests.isEmpty())

        // Email and code are trimmed, and the returned tokens are both answered and saved in the
        // store.
        assertEquals(
            AuthActionResult.Authenticated(StoredSessionTokens("access-2", "refresh-2")),
            repository.confirmRegistration(" a@b.c ", " 123456 ", flow),
        )
        assertEquals(ConfirmRegistrationRequest("a@b.c", "123456", flow), gateway.requests.single())
        assertEquals(StoredSessionTokens("access-2", "refresh-2"), store.load())
    }

    @Test
    fun serverCodesBecomeAuthErrors() {
        // An unknown code such as something_new maps to RequestFailed. Status and message stay the
        // same throughout, so only the code decides the result here.
        val codes = mapOf(
            "unauthorized" to AuthError.Unauthorized,
            "identifier_taken" to AuthError.IdentifierTaken,
            "phone_registration_unavailable" to AuthError.PhoneRegistrationUnavailable,
            "disclaimer_required" to AuthError.DisclaimerRequired,
            "registration_not_found" to AuthError.RegistrationNotFound,
            "confirmation_expired" to AuthError.ConfirmationExpired,
            "invalid_confirmation_code" to AuthError.InvalidConfirmationCode,
            "confirmation_rate_limited" to AuthError.ConfirmationRateLimited,
            "registration_delivery_unavailable" to AuthError.RegistrationDeliveryUnavailable,
            "already_confirmed" to AuthError.AlreadyConfirmed,
            "invalid_request" to AuthError.InvalidRequest,
            "something_new" to AuthError.RequestFailed,
        )
        for ((code, error) in codes) {
            gateway.failure = GatewayError(400, code, "")
            // The code is used as the assertion message, so it names which mapping failed.
            assertEquals(code, failed(error), repository.login("a@b.c", "pw"))
            assertEquals(code, failed(error), repository.confirmRegistration("a@b.c", "1", flow))
        }
        // An exception that is not a GatewayError becomes Unexpected, and none of the failed calls
        // left tokens in the store.
        gateway.failure = IllegalStateException("no network")
        assertEquals(failed(AuthError.Unexpected), repository.startRegistration("a@b.c", "Ann", "pw", true))
        assertNull(store.load())
    }

    @Test
    fun viewModelRejectsLocallyWhatNeedsNoRequest() {
        // The view model catches a password mismatch itself. Without a started registration,
        // confirm and resend fail as RegistrationNotFound, and none of these reaches the gateway.
        val model = LoginViewModel(repository)
        model.startRegistration("a@b.c", "Ann", "secret-1", "secret-2", true)
        assertEquals(AuthError.PasswordMismatch, model.uiState.value.error)
        model.confirmRegistration("123456")
        assertEquals(AuthError.RegistrationNotFound, model.uiState.value.error)
        model.resendRegistrationCode()
        assertEquals(AuthError.RegistrationNotFound, model.uiState.value.error)
        assertTrue(gateway.requests.isEmpty())
        // Switching the mode clears the previous error.
        model.setMode(AuthMode.Register)
        assertEquals(AuthMode.Register, model.uiState.value.mode)
        assertNull(model.uiState.value.error)
    }

    @Test
    fun registrationFlowKeepsItsFormatOnTheWireButNotInLogs() {
        // 20 upper-case, 20 lower-case and 3 other base64url characters make 43 in all.
        val encoded = "A".repeat(20) + "z".repeat(20) + "0_-"
        // On the wire, the flow is a plain JSON string of its value.
        assertEquals("\"$encoded\"", gatewayJson.encodeToString(serializer<RegistrationFlow>(), RegistrationFlow(encoded)))
        assertEquals(RegistrationFlow(encoded), gatewayJson.decodeFromString(serializer<RegistrationFlow>(), "\"$encoded\""))
        // toString hides the value from logs.
        assertEquals("[REDACTED]", RegistrationFlow(encoded).toString())
        // One character short, one extra, a final + or =, and an empty value all fail, both in the
        // constructor and when decoded from JSON.
        for (bad in listOf(encoded.drop(1), encoded + "a", encoded.dropLast(1) + "+", encoded.dropLast(1) + "=", "")) {
            assertThrows(bad, IllegalArgumentException::class.java) { RegistrationFlow(bad) }
            assertThrows(bad, IllegalArgumentException::class.java) {
                gatewayJson.decodeFromString(serializer<RegistrationFlow>(), gatewayJson.encodeToString(String.serializer(), bad))
            }
        }
    }
}
