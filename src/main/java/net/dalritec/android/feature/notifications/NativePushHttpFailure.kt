/*
 * Carries the HTTP status code of a failed gateway request.
 */
package net.dalritec.android.feature.notifications

class NativePushHttpFailure(val status: Int) : Exception("Native notifications request failed")
