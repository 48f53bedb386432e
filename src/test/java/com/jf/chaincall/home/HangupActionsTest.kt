package com.jf.chaincall.home

import com.jf.chaincall.call.HangupActions
import com.jf.chaincall.call.HangupActions.Candidate
import org.junit.Assert.assertEquals
import org.junit.Test

/** Which action of a call notification is the hang-up button. */
class HangupActionsTest {
    private fun pick(pkg: String, callType: Int?, vararg labels: String) =
        HangupActions.pick(Candidate(pkg, "call", callType, labels.toList()), setOf("com.vendor.phone"))

    @Test
    fun theHangupActionIsFoundOnlyInCallAppsAndNeverInAnswerOrReplyActions() {
        assertEquals(1, pick("com.android.dialer", 2, "静音", "挂断"))
        assertEquals(1, pick("com.vendor.phone", 2, "Speaker", "End call"))
        assertEquals(0, pick("com.oem.incallui", null, " HANGUP "))
        // 接听 / 短信回复 veto a match; a long sentence is text, not a button.
        assertEquals(-1, pick("com.android.dialer", 2, "接听", "短信回复结束", "通话已经结束，请稍后再拨打这个号码"))
        // Only an ongoing call's single unlabelled action counts as the hang-up button.
        assertEquals(0, pick("com.android.dialer", 2, " "))
        assertEquals(-1, pick("com.android.dialer", 1, " "))
        // Not a call app: never picked, whatever the label says.
        assertEquals(-1, pick("com.chat.app", 2, "挂断"))
    }
}
