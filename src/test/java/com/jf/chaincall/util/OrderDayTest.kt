/*
 * Checks OrderDay against a fixed today. All gives no range, and Yesterday spans the previous day
 * from 00:00:00 to 23:59:59, even across a month end. Custom labels read 昨天 or month and day.
 */
package com.jf.chaincall.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate

class OrderDayTest {
    private val today = LocalDate.of(2026, 3, 1)

    @Test
    fun dayFilterGivesTheWholeChosenDay() {
        assertNull(OrderDay.All.range(today))
        assertEquals("2026-02-28 00:00:00" to "2026-02-28 23:59:59", OrderDay.Yesterday.range(today))
        assertEquals("昨天", OrderDay.Custom(LocalDate.of(2026, 2, 28)).label(today))
        assertEquals("2月3日", OrderDay.Custom(LocalDate.of(2026, 2, 3)).label(today))
    }
}
