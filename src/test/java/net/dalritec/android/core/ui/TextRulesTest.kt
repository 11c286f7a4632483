/*
 * Checks timestamp parsing and formatting, and the detection of web links in message text.
 */
package net.dalritec.android.core.ui

import androidx.compose.ui.text.SpanStyle
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TextRulesTest {
    @Test
    fun timestampsParseInstantsOffsetsAndLocalTimesAsUtc() {
        val moment = Instant.parse("2026-03-01T10:15:00Z")
        // Input is trimmed. An offset time and an offset-less local time, read as UTC, give the
        // same instant.
        assertEquals(moment, parseTimestampInstant(" 2026-03-01T10:15:00Z "))
        assertEquals(moment, parseTimestampInstant("2026-03-01T13:15:00+03:00"))
        assertEquals(moment, parseTimestampInstant("2026-03-01T10:15:00"))
        assertNull(parseTimestampInstant("yesterday"))
        // Text that does not parse is shown unchanged.
        assertEquals("yesterday", formatMessageTimestamp("yesterday"))
        // A time on the same day as now shows as a clock time, and an earlier day shows as a date.
        val sameDay = formatConversationTimestamp("2026-03-01T08:00:00Z", now = moment, zoneId = ZoneOffset.UTC, locale = Locale.US)
        val earlier = formatConversationTimestamp("2026-02-27T08:00:00Z", now = moment, zoneId = ZoneOffset.UTC, locale = Locale.US)
        assertEquals("8:00\u202FAM", sameDay.replace(' ', '\u202F'))
        assertEquals("Feb 27, 2026", earlier)
    }

    @Test
    fun webLinksSkipTrailingPunctuationAndWordInteriors() {
        val text = "see www.example.org/a?b=1). and xhttp://no.pe, https://x.io!"
        val links = buildWebLinkAnnotatedString(text, SpanStyle())
        val found = (0 until text.length).mapNotNull { links.webLinkAt(it) }.distinct()
        assertEquals(listOf("https://www.example.org/a?b=1", "https://x.io"), found)
        assertNull(links.webLinkAt(text.indexOf(").")))
    }
}
