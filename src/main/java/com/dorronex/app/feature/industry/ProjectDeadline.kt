/*
 * Reads a project's deadline, given as an ISO date or date-time, into the parts the cards show.
 */
package com.dorronex.app.feature.industry

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime

class ProjectDeadline(private val day: LocalDate, val time: String?, val isDocument: Boolean) {
    /** "2027-03-05" reads "03月05日", or "2027年03月05日" with the year. */
    fun date(withYear: Boolean): String =
        (if (withYear) "%d年".format(day.year) else "") + "%02d月%02d日".format(day.monthValue, day.dayOfMonth)
}

/** Blank or unreadable text gives null; a bare date has no time. */
fun projectDeadline(value: String?, isDocument: Boolean): ProjectDeadline? {
    val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    runCatching { OffsetDateTime.parse(text).toLocalDateTime() }.getOrNull()
        ?.let { return at(it, isDocument) }
    runCatching { LocalDateTime.parse(text) }.getOrNull()?.let { return at(it, isDocument) }
    return runCatching { LocalDate.parse(text) }.getOrNull()?.let { ProjectDeadline(it, null, isDocument) }
}

private fun at(moment: LocalDateTime, isDocument: Boolean) =
    ProjectDeadline(moment.toLocalDate(), "%02d:%02d".format(moment.hour, moment.minute), isDocument)
