/*
 * Runs one call-reachability probe end to end under Robolectric with the phone-call, audio and
 * notification permissions granted. It signs in, opens 通话预研 from 我的, enters a number and picks the
 * FG-DIRECT scenario. The service start that the tap requested is then built and started by hand,
 * because Robolectric only records started services. Time moves through the main looper's clock:
 * first until the dial intent is out, then, with the line off-hook, until ProbeStore shows nothing
 * running. The outcome and the copied report are checked last.
 */
package com.jf.chaincall.mine

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.probe.DialProbeService
import com.jf.chaincall.probe.ProbeOutcome
import com.jf.chaincall.probe.ProbeStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@Config(qualifiers = "w411dp-h891dp")
class ProbeTest : AppTestBase() {
    @Test
    fun aScenarioDialsHangsUpAfterOffHookAndTheReportIsCopied() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        startApp()
        login()
        mine()
        open("通话预研", "起呼可达性预研")
        waitFor("拨测号码").performTextInput("13900000000")
        waitFor("FG-DIRECT", substring = true).performScrollTo()
        click("FG-DIRECT　前台直起")
        // The sequence drains every recorded service start until null. single fails the test if
        // DialProbeService was started zero times or more than once.
        val start = generateSequence { shadowOf(app).nextStartedService }
            .single { it.component?.className == DialProbeService::class.java.name }
        Robolectric.buildService(DialProbeService::class.java, start).create().startCommand(0, 1)

        val looper = shadowOf(Looper.getMainLooper())
        // idleFor advances the paused main looper by 16 simulated seconds and runs each task due
        // in that span, so delayed work before the dial needs no real waiting.
        looper.idleFor(Duration.ofSeconds(16))
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:13900000000", call.dataString)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        // Each poll moves the clock one more second. After running turns null, exactly one attempt
        // must be recorded.
        until("probe finished") { looper.idleFor(Duration.ofSeconds(1)); ProbeStore.state.value.running == null }
        assertEquals(ProbeOutcome.DIALED, ProbeStore.state.value.attempts.single().outcome)

        waitFor("复制完整报告").performScrollTo()
        click("复制完整报告")
        // primaryClip!! fails the test if nothing was copied.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("FG-DIRECT"))
    }
}
