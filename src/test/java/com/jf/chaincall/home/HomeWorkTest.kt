/*
 * UI tests for the home workbench against the stub server. They cover going online on a SIM line,
 * stopping early, pulling and marking call tasks, and wrapping up a call from the call log. They
 * also cover international dialing with a picked number, two-SIM routing, typed line numbers and
 * automatic SMS tasks. Helpers first shape Robolectric's system services: SIM subscriptions,
 * Telecom phone accounts, telephony call state, SmsManager and a fake call-log provider. The tests
 * then drive the UI and finally check what the stub server recorded. Most tests run startApp,
 * login, going online and pulling a task in that order, because each step needs the server state
 * of the previous one.
 */
package com.jf.chaincall.home

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.jf.chaincall.MainActivity
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.service.HeartbeatService
import com.jf.chaincall.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration

/**
 * These are the ICCIDs of the two fake SIMs. insertTwoSims uses them as phone-account ids, so a
 * call intent's account id shows which SIM was picked.
 */
private const val ICCID_1 = "89860000000000000121"
private const val ICCID_2 = "89860000000000000212"

/** 首页工作台：接单开关、线路、外呼单、短信单。 */
class HomeWorkTest : AppTestBase() {

    /** One SIM whose number the system reads, so the line picker offers it ready to activate. */
    private fun insertSim() {
        val sm = app.getSystemService(SubscriptionManager::class.java)
        // This replaces the whole active subscription list, so only this single SIM is offered.
        shadowOf(sm).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                    .setCarrierName("中国移动").setNumber("13912340001").buildSubscriptionInfo(),
            ),
        )
    }

    /** Two SIMs, each with a call-capable phone account whose id is its ICCID; the second SIM's number is unread when [readSecond] is false. */
    private fun insertTwoSims(readSecond: Boolean = true) {
        // When readSecond is false, the second SIM's number is null, so the line picker asks for
        // that number to be typed.
        val sims = listOf(Triple(1, "13912340003", ICCID_1), Triple(2, "13912340004".takeIf { readSecond }, ICCID_2))
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            sims.map { (id, number, iccId) ->
                SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(id - 1).setCarrierName("中国移动")
                    .setNumber(number).setIccId(iccId).buildSubscriptionInfo()
            },
        )
        val telecom = app.getSystemService(TelecomManager::class.java)
        sims.forEach { (_, _, iccId) ->
            val handle = PhoneAccountHandle(ComponentName("com.android.phone", "TelephonyConnectionService"), iccId)
            // Each SIM is registered as a call-capable phone account keyed by its ICCID and then
            // enabled. This lets the app put a matching account handle on ACTION_CALL.
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build())
            shadowOf(telecom).enablePhoneAccount(handle, true)
        }
    }

    /** Goes online on the [n]th SIM of the line picker. */
    private fun goOnlineOn(n: Int) {
        click("启动接单")
        waitFor("启用此线路")
        // n indexes the 启用此线路 buttons, one per offered SIM. The picker scrolls, so the button is
        // brought into view before the click.
        compose.onAllNodesWithText("启用此线路")[n].performScrollTo().performClick()
        waitToast("已启动接单")
    }

    private fun goOnline() {
        insertSim()
        goOnlineOn(0)
        waitFor("停止接单")
    }

    /**
     * This drains Robolectric's queue of started services, so a later call sees only services
     * started after this one.
     */
    private fun startedServices(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun goingOnlinePicksTheSimLineAndStartsTheHeartbeat() {
        startApp()
        login()
        // Discards the services started during startup and login, so the heartbeat found below
        // comes from going online.
        startedServices()
        insertSim()
        click("启动接单")
        waitFor("选择接单线路")
        waitFor("13912340001")
        click("启用此线路")
        waitToast("已启动接单")
        waitFor("停止接单")
        waitFor("当前线路", substring = true)
        // The last heartbeat start is taken, and the test requires that it was started without an
        // action.
        val hb = startedServices().last { it.component?.className == HeartbeatService::class.java.name }
        assertNull(hb.action)
    }

    @Test
    fun stoppingBeforeTheMinimumShiftAsksToConfirmTheEarlyLeave() {
        startApp()
        login()
        goOnline()
        click("停止接单")
        waitFor("确认停止接单？")
        click("确认停止")
        waitToast("已停止接单，今日记早退")
        waitFor("启动接单")
    }

    private val user get() = StubServer.state.users.first { it.get("mobile").asString == "13800000001" }

    /** Clicks a control of the home page, which scrolls. */
    private fun tap(text: String) {
        waitFor(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** The script's rich text is shown in WebViews; their loaded documents. */
    private fun scriptHtml(scenario: ActivityScenario<MainActivity>): String {
        val html = StringBuilder()
        scenario.onActivity { a ->
            fun walk(v: View) {
                // Only content loaded through loadDataWithBaseURL is collected. WebViews that
                // loaded a URL contribute nothing.
                if (v is WebView) html.append(shadowOf(v).lastLoadDataWithBaseURL?.data.orEmpty())
                if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
            }
            // The walk starts at the decor view, so every WebView in the activity's view tree is
            // visited.
            walk(a.window.decorView)
        }
        return html.toString()
    }

    private fun pullTask() {
        tap("接下一单")
        // The toast confirms that the server handed out a task before the test goes on.
        waitToast("已接到任务，请查看话术后拨号")
    }

    /** Waits while letting the app's timers run (the wrap-up waits on the call log and system recording). */
    private fun untilTicking(what: String, done: () -> Boolean) {
        // This runs up to 1200 rounds. Each round sleeps 50 ms of wall time and advances the
        // looper by 500 ms, so app timers of up to about ten minutes of looper time can fire while
        // server replies arrive.
        repeat(1200) {
            if (done()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.waitForIdle()
        }
        // A final check after the loop fails with the name of what was awaited.
        check(done()) { "timed out waiting for $what" }
    }

    private fun waitToastStarting(prefix: String) =
        untilTicking("toast $prefix") { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    /** The system dialer's ACTION_CALL intent that the app started. */
    private fun callIntent(): Intent {
        var call: Intent? = null
        until("ACTION_CALL") {
            // Started activities are consumed until one with ACTION_CALL turns up. Earlier ones,
            // such as permission requests, are dropped.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CALL }
                ?.let { call = it }
            call != null
        }
        // This is non-null here, because until only returns once call has been set.
        return call!!
    }

    /**
     * Reads the id of the phone-account handle on the call intent. For the fake SIMs, that id is
     * the ICCID.
     */
    private fun phoneAccountOf(call: Intent) =
        call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java)?.id

    /** Dials the pulled task; the system dialer is the ACTION_CALL intent, the call runs through the phone state. */
    private fun dialAndHangUp(talkSeconds: Int?) {
        tap("拨号")
        val call = callIntent()
        // single requires the stub to hold exactly one task, the one that was pulled.
        val task = StubServer.state.tasks.single()
        assertEquals(task.get("mobile").asString, call.data!!.schemeSpecificPart)
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Setting OFFHOOK and later IDLE lets the app see the call start and end through the phone
        // state.
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        waitFor("通话中")
        // A non-null talkSeconds adds a call-log row before the call ends, holding the task's
        // number, the current time and the duration. A null talkSeconds leaves the call log empty.
        talkSeconds?.let { FakeCallLog.rows += arrayOf<Any>(task.get("mobile").asString, System.currentTimeMillis(), it) }
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
    }

    @Test
    fun pulledTaskShowsTheCustomerAndItsScript() {
        val scenario = startApp()
        login()
        goOnline()
        pullTask()
        waitFor("张先生")
        waitFor("139****0001")
        waitFor("信贷回访话术 · v2")
        waitFor("开场")
        waitFor("异议应对")
        // The script's text is checked in the WebViews' loaded HTML and polled, because the text
        // arrives after the headings render.
        until("script text") { scriptHtml(scenario).let { "安信金融的客服" in it && "我现在没空" in it && "感谢您的接听" in it } }
    }

    @Test
    fun markingAResultClosesTheTaskOnTheServer() {
        startApp()
        login()
        goOnline()
        pullTask()
        tap("未接")
        waitToast("已标记")
        // After one 未接 mark, the counters must show 0 hang-ups, 1 unanswered and 0
        // connected-then-hung-up.
        waitFor("挂机 0 · 未接 1 · 接通挂机 0")
        waitFor("接下一单")
        // The test expects 未接 to be stored on the stub's call record as result code 2.
        assertEquals(2, StubServer.state.records.single().get("result").asInt)
    }

    @Test
    fun anEndedCallIsWrappedUpFromTheCallLogSendsTheFollowUpSmsAndShowsInOrders() {
        // Registers the fake call log under the real call-log authority before the app starts, so
        // the app's call-log queries read FakeCallLog.rows.
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        startApp()
        login()
        goOnline()
        pullTask()
        dialAndHangUp(talkSeconds = 35)
        waitToastStarting("已自动记录为「接通完毕」")
        waitFor("本通已结束")
        val rec = StubServer.state.records.single()
        // Result 4 is what the test expects for 接通完毕. The 35 seconds come from the fake call-log
        // row, and the record must also carry _cdr.
        assertEquals(4, rec.get("result").asInt)
        assertEquals(35, rec.get("talkSeconds").asInt)
        assertEquals(true, rec.has("_cdr"))
        tap("发送短信")
        // Subscription 1 is the SIM that insertSim added, so the follow-up SMS is expected to
        // leave from it.
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
        until("sms sent") { sms.lastSentTextMessageParams != null }
        val sent = sms.lastSentTextMessageParams
        assertEquals("13900010001", sent.destinationAddress)
        assertEquals(true, sent.text.startsWith("【安信金融】"))
        // Until the sent PendingIntent is fired with RESULT_OK, the app has no word that the SMS
        // went out.
        deliverSent(sent.sentIntent)
        waitToast("短信已发送")
        assertEquals("SENT", StubServer.state.followUps.single().get("status").asString)
        click("订单")
        waitFor("通话 1")
        // The call rows sit in the page's lazy list below the claims card.
        val lists = compose.onAllNodes(hasScrollAction())
        // The page holds several scrollable lists, so each is tried in turn. runCatching absorbs
        // the failure of every list that lacks the row.
        check(lists.fetchSemanticsNodes().indices.any { i ->
            runCatching { lists[i].performScrollToNode(hasText("通话 35s", substring = true)) }.isSuccess
        }) { "no call record row 通话 35s in 订单" }
    }

    @Test
    fun withoutCallLogAccessTheUserMarksTheEndedCallByHand() {
        // This is denied after the base class granted it, so the app cannot read the call log and
        // leaves the result to the user.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG)
        startApp()
        login()
        goOnline()
        pullTask()
        // A null value adds no call-log row, so the talk time stays unknown.
        dialAndHangUp(talkSeconds = null)
        waitToastStarting("通话已结束，但未授予「通话记录」权限")
        // The talk time is unknown, so 接通完毕 is refused; another result is taken.
        tap("接通完毕")
        waitToast("未接通，不能标记「接通完毕」")
        tap("接通挂机")
        waitToast("已标记")
        // The test expects 接通挂机 to be stored as result code 3.
        assertEquals(3, StubServer.state.records.single().get("result").asInt)
    }

    @Test
    fun anInternationalLeadDialsFromTheNumberPickedBeforeTheCall() {
        startApp()
        // Logs in as another stub user, whose pulled task dials +85291234567, as the assertion
        // below shows.
        login("13800000003")
        insertTwoSims()
        goOnlineOn(0)
        pullTask()
        waitFor("陈先生")
        tap("拨号")
        waitFor("选择外呼号码")
        waitFor("139****0003（当前业务号）")
        // Picks the second SIM's number instead of the current business number.
        click("139****0004")
        click("立即拨号")
        val call = callIntent()
        assertEquals("+85291234567", call.data!!.schemeSpecificPart)
        // The call has to leave through the second SIM's phone account, the one matching the
        // picked number.
        assertEquals(ICCID_2, phoneAccountOf(call))
        // Finds the stub's line-number record for the picked mobile. The dial record must point to
        // it by id.
        val picked = StubServer.state.lineNumbers.single { it.get("mobile").asString == "13912340004" }.get("id").asLong
        until("dial recorded") { StubServer.state.records.isNotEmpty() }
        assertEquals(picked, StubServer.state.records.single().get("lineNumberId").asLong)
    }

    @Test
    fun onTwoSimsTheCallLeavesFromTheActiveLinesSim() {
        startApp()
        login()
        insertTwoSims()
        // Index 1 makes the second SIM the active line, so the call must carry the second SIM's
        // account.
        goOnlineOn(1)
        pullTask()
        tap("拨号")
        assertEquals(ICCID_2, phoneAccountOf(callIntent()))
    }

    @Test
    fun aLineNumberTypedInThePickerShowsAsTypedAndAReadOneAsRead() {
        startApp()
        login()
        insertTwoSims(readSecond = false)
        click("启动接单")
        // Only the second SIM lacks a read number. The typed number therefore belongs to it, and
        // its button is index 1.
        waitFor("本机号码").performTextInput("13912345678")
        compose.onAllNodesWithText("启用此线路")[1].performScrollTo().performClick()
        waitToast("已启动接单")
        tap("线路")
        waitFor("13912345678")
        waitFor("已填写，不能再改")
        // Exactly one line must show the read-number hint, because the other line's number was
        // typed.
        assertEquals(1, compose.onAllNodesWithText("系统读到的号码，不能手改").fetchSemanticsNodes().size)
    }

    @Test
    fun anSmsTaskIsSentAutomaticallyAndReported() {
        startApp()
        login()
        goOnline()
        tap("接短信单")
        // The SMS task is expected to be sent on subscription 1, the single SIM that goOnline
        // inserted.
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
        until("sms sent") { sms.lastSentTextMessageParams != null }
        assertEquals("13700010001", sms.lastSentTextMessageParams.destinationAddress)
        deliverSent(sms.lastSentTextMessageParams.sentIntent)
        waitToast("发送成功，已计佣")
        val rec = StubServer.state.smsRecords.single()
        assertEquals("SENT", rec.get("status").asString)
        // The sender stored on the record is the active line's number.
        assertEquals("13912340001", rec.get("fromMobile").asString)
        waitFor("接下一单")
    }

    /** The radio's "sent" receipt: the app's own PendingIntent broadcast with RESULT_OK. */
    private fun deliverSent(sentIntent: android.app.PendingIntent) {
        // Re-sends the PendingIntent's saved intent as an ordered broadcast whose starting result
        // code is RESULT_OK. Idling the looper then delivers it to the app's receiver.
        app.sendOrderedBroadcast(shadowOf(sentIntent).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The system call log with the rows a test puts in. */
    class FakeCallLog : ContentProvider() {
        /**
         * Rows live in the companion object so tests can add them without a provider instance.
         * Each row holds number, date and duration, in the cursor's column order.
         */
        companion object { val rows = mutableListOf<Array<Any>>() }
        /**
         * Rows are cleared whenever the provider is created, so rows from an earlier test do not
         * carry over.
         */
        override fun onCreate() = true.also { rows.clear() }
        /**
         * Projection, selection, arguments and sort are ignored, so every query returns all rows.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION)).apply { rows.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes do nothing and report that nothing changed.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
