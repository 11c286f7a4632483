/*
 * Pairs a start and end index with the URL a link points to.
 */
package net.dalritec.android.core.ui

internal data class WebLinkRange(
    val start: Int,
    val end: Int,
    val targetUrl: String,
)
