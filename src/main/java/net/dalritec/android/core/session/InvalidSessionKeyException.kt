/*
 * Signals that the stored session key is missing or permanently invalidated.
 */
package net.dalritec.android.core.session

class InvalidSessionKeyException(cause: Throwable? = null) : Exception("stored session key is invalid", cause)
