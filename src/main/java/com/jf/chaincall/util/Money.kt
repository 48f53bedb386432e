package com.jf.chaincall.util

import java.util.Locale

object Money {
    /**
     * Null shows ¥0.00; the fixed locale keeps the decimal point whatever the device locale is.
     */
    fun yuan(value: Double?): String = String.format(Locale.CHINA, "¥%.2f", value ?: 0.0)
}
