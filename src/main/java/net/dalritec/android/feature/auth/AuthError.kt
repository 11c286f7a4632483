/*
 * Error kinds for auth actions, which AuthRepository produces from its local input checks or from
 * gateway error codes, falling back to RequestFailed or Unexpected.
 */
package net.dalritec.android.feature.auth

enum class AuthError {
    IdentifierPasswordRequired,
    DisplayNameRequired,
    DisplayNameInvalid,
    PasswordMismatch,
    DisclaimerRequired,
    PhoneRegistrationUnavailable,
    ConfirmationCodeRequired,
    InvalidConfirmationCode,
    ConfirmationExpired,
    ConfirmationRateLimited,
    RegistrationNotFound,
    RegistrationDeliveryUnavailable,
    AlreadyConfirmed,
    IdentifierTaken,
    InvalidRequest,
    Unauthorized,
    RequestFailed,
    Unexpected,
}
