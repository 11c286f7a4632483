/*
 * Formats timestamp strings for chat screens. All three public helpers share one parser, which
 * tries several ISO-8601 forms.
 */
package net.dalritec.android.core.ui

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

fun formatMessageTimestamp(
    value: String,
    zoneId: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): String {
    // Unparseable text is shown as it is instead of failing.
    val instant = parseTimestampInstant(value) ?: return value
    return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(locale)
        .withZone(zoneId)
        .format(instant)
}

fun formatConversationTimestamp(
    value: String,
    now: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): String {
    val instant = parseTimestampInstant(value) ?: return value
    val instantDay = instant.atZone(zoneId)
    val todayDay = now.atZone(zoneId)
    // Days are compared in the target zone, so a message from 23:30 UTC counts as today or not
    // depending on zoneId. Same day gives a short time, and otherwise a medium date.
    val formatter = if (instantDay.toLocalDate() == todayDay.toLocalDate()) {
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
    } else {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    }
    return formatter
        .withLocale(locale)
        .withZone(zoneId)
        .format(instant)
}

/**
 * Returns null for unparseable input, so callers can skip day grouping for those messages.
 */
fun messageDay(
    value: String,
    zoneId: ZoneId = ZoneId.systemDefault(),
): LocalDate? = parseTimestampInstant(value)?.atZone(zoneId)?.toLocalDate()

// Accepts ISO instants, offset date-times, or local date-times read as UTC.
internal fun parseTimestampInstant(value: String): Instant? {
    // Trimming first means padded input still parses. The order matters: a string ending in Z
    // suits Instant.parse, one with +02:00 suits OffsetDateTime, and one with no offset reaches
    // the local form.
    val normalized = value.trim()
    if (normalized.isEmpty()) {
        return null
    }

    return try {
        Instant.parse(normalized)
    } catch (_: DateTimeParseException) {
        try {
            OffsetDateTime.parse(normalized).toInstant()
        } catch (_: DateTimeParseException) {
            try {
                LocalDateTime.parse(normalized, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .toInstant(ZoneOffset.UTC)
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }
}
