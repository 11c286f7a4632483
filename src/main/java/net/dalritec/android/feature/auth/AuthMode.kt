/*
 * Distinguishes the login flow from the registration flow.
 */
package net.dalritec.android.feature.auth

enum class AuthMode {
    Login,
    Register,
}
