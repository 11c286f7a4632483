package net.dalritec.android.feature.notifications

private val SafeIdentifier = Regex("[A-Za-z0-9_-]{1,128}")

/**
 * Returns the identifier unchanged when it is 1..128 ASCII letters, digits, "_" or "-", the form
 * of gateway chat and message ids; anything else (blank, separators, spaces) gives null.
 */
internal fun safeInternalIdentifier(value: String): String? = value.takeIf(SafeIdentifier::matches)
