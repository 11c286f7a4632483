/*
 * Finds web links in plain text and renders them as styled, tappable links in Compose.
 * findWebLinks runs the regex over the text, trims trailing punctuation and normalizes each match
 * into a WebLinkRange, dropping matches without a host. buildWebLinkAnnotatedString styles and
 * tags each range and adds a clickable LinkAnnotation.Url only when a listener is given.
 * WebLinkText wires this to the current URI handler, and webLinkAt reads a tagged target back by
 * character offset.
 */
package net.dalritec.android.core.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow

/**
 * buildWebLinkAnnotatedString writes annotations under this tag and webLinkAt reads them back by
 * it, so both sides must use the same value.
 */
private const val WebLinkAnnotationTag = "web-link"

// Matches http(s):// or www. links that do not start in the middle of a word.
private val WebLinkRegex =
    Regex("""(?i)(?<![A-Za-z0-9_])(?:https?://|www\.)[^\s<>"']+""")

private val TrailingUrlPunctuation = setOf('.', ',', '!', '?', ':', ';', ')', ']', '}')

@Composable
fun WebLinkText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = TextStyle.Default,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    val uriHandler = LocalUriHandler.current
    val linkColor = MaterialTheme.colorScheme.primary
    // Keying on uriHandler keeps the same listener across recompositions, which keeps the
    // linkedText cache below valid.
    val interactionListener = remember(uriHandler) {
        LinkInteractionListener { link ->
            val targetUrl = (link as? LinkAnnotation.Url)?.url ?: return@LinkInteractionListener
            // Any exception from openUri is discarded, so a URI that cannot be opened does not
            // propagate out of the click.
            runCatching { uriHandler.openUri(targetUrl) }
        }
    }
    val linkedText = remember(text, linkColor, interactionListener) {
        buildWebLinkAnnotatedString(
            text = text,
            linkStyle = SpanStyle(
                color = linkColor,
                textDecoration = TextDecoration.Underline,
            ),
            linkInteractionListener = interactionListener,
        )
    }

    Text(
        text = linkedText,
        modifier = modifier,
        style = style,
        color = color,
        maxLines = maxLines,
        overflow = overflow,
        onTextLayout = onTextLayout,
    )
}

fun buildWebLinkAnnotatedString(
    text: String,
    linkStyle: SpanStyle,
    linkInteractionListener: LinkInteractionListener? = null,
): AnnotatedString {
    val ranges = findWebLinks(text)

    // With no matches, the text is returned unstyled without running the builder.
    if (ranges.isEmpty()) return AnnotatedString(text)

    return buildAnnotatedString {
        append(text)
        ranges.forEach { linkRange ->
            addStyle(
                style = linkStyle,
                start = linkRange.start,
                end = linkRange.end,
            )
            // The tagged annotation is added even without a listener, so webLinkAt still finds the
            // target.
            addStringAnnotation(
                tag = WebLinkAnnotationTag,
                annotation = linkRange.targetUrl,
                start = linkRange.start,
                end = linkRange.end,
            )
            // With a null listener, links are only styled and tagged, not made clickable.
            linkInteractionListener?.let { listener ->
                addLink(
                    url = LinkAnnotation.Url(
                        url = linkRange.targetUrl,
                        styles = TextLinkStyles(style = linkStyle),
                        linkInteractionListener = listener,
                    ),
                    start = linkRange.start,
                    end = linkRange.end,
                )
            }
        }
    }
}

/**
 * Returns the normalized target of the first tagged link at this offset, or null if none is there.
 */
fun AnnotatedString.webLinkAt(offset: Int): String? {
    return getStringAnnotations(
        tag = WebLinkAnnotationTag,
        start = offset,
        end = offset,
    ).firstOrNull()?.item
}

private fun findWebLinks(text: String): List<WebLinkRange> {
    return WebLinkRegex.findAll(text).mapNotNull { match ->
        val start = match.range.first
        // The regex range is inclusive, so one is added to get an exclusive end before trimming.
        val end = trimWebLinkEnd(text, start, match.range.last + 1)
        if (end <= start) return@mapNotNull null

        val rawValue = text.substring(start, end)
        val targetUrl = normalizeWebLinkTarget(rawValue) ?: return@mapNotNull null
        WebLinkRange(
            start = start,
            end = end,
            targetUrl = targetUrl,
        )
    }.toList()
}

// Drops sentence punctuation and closing brackets that follow a link.
private fun trimWebLinkEnd(
    text: String,
    start: Int,
    endExclusive: Int,
): Int {
    var endExclusive = endExclusive
    // The loop stops at start, so trimming never moves the end before the link begins.
    while (endExclusive > start && text[endExclusive - 1] in TrailingUrlPunctuation) {
        endExclusive -= 1
    }
    return endExclusive
}

// Adds https:// to www. links and rejects links without a host.
private fun normalizeWebLinkTarget(value: String): String? {
    val normalized = if (value.startsWith("www.", ignoreCase = true)) {
        "https://$value"
    } else {
        value
    }
    val host = normalized.substringAfter("://", missingDelimiterValue = "")
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
    return normalized.takeIf { host.isNotBlank() }
}
