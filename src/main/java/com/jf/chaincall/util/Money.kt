package com.jf.chaincall.util

import java.util.Locale

object Money {
    /**
     * Null shows ¥0.00; the fixed locale keeps the decimal point whatever the device locale is.
     */
    fun yuan(value: Double?): String = String.format(Locale.CHINA, "¥%.2f", value ?: 0.0)

    /** Two decimals without the ¥ sign, e.g. 12.5 -> "12.50"; null shows "0.00". */
    fun fmt2(value: Double?): String = String.format(Locale.CHINA, "%.2f", value ?: 0.0)
}
