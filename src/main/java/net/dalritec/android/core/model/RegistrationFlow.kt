/*
 * Wraps a registration flow string in a serializable inline value that is checked when built and
 * masked in toString.
 */
package net.dalritec.android.core.model

import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class RegistrationFlow(
    private val encoded: String,
) {
    init {
        // Throws IllegalArgumentException unless the whole string is exactly 43 letters, digits,
        // underscores or hyphens.
        require(Format.matches(encoded)) { "Invalid registration flow" }
    }

    override fun toString(): String = "[REDACTED]"

    private companion object {
        val Format = Regex("[A-Za-z0-9_-]{43}")
    }
}
