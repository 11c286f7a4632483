/*
 * Pairs a filename with a MIME type as one returned value.
 */
package net.dalritec.android.feature.media

data class SafeFilePolicyResult(val filename: String, val mimeType: String)
