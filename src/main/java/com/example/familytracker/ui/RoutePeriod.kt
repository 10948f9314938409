/*
 * Route history windows, each with a display title and a start-time function that is evaluated
 * against the current clock at each call.
 */
package com.example.familytracker.ui

import java.time.LocalDateTime

internal enum class RoutePeriod(val title: String, val from: () -> LocalDateTime) {
    HOUR("1 час", { LocalDateTime.now().minusHours(1) }),
    DAY("24 часа", { LocalDateTime.now().minusHours(24) }),
    /**
     * Starts at local midnight of the current day, not 24 hours back.
     */
    TODAY("Сегодня", { LocalDateTime.now().toLocalDate().atStartOfDay() }),
    WEEK("7 дней", { LocalDateTime.now().minusDays(7) })
}
