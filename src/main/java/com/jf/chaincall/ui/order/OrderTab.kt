/*
 * Enumerates the two tabs, CALL and SMS, in their declared order.
 */
package com.jf.chaincall.ui.order

internal enum class OrderTab { CALL, SMS }
