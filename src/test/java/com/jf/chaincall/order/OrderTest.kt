/*
 * Exercises the 订单 tab against the in-memory StubServer. Each test seeds calls, SMS records or
 * claims in StubServer.state before startApp, signs in, and reads the lists through the Compose
 * test rule. call adds an open task for user 1 and hands it to the stub's finish with a result
 * code, returning what finish gives. seek scrolls the first scrollable list until a text is
 * composed, and tap and gone build on it. The tests cover the 全部/今天 day filter, paging with 加载更多,
 * page replies that arrive after the day changed, record detail with feedback, and claims through
 * audit and resubmit.
 */
package com.jf.chaincall.order

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonObject
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.stub.StubServer
import com.jf.chaincall.stub.daysAgo
import com.jf.chaincall.stub.finish
import com.jf.chaincall.stub.now
import com.jf.chaincall.stub.obj
import com.jf.chaincall.stub.set
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

class OrderTest : AppTestBase() {
    /** A finished call of the seed user 13800000001 (id 1), made through the stub's own task rules. */
    private fun call(result: Int, n: Int = 1): JsonObject {
        val st = StubServer.state
        // n is padded to four digits in both numbers, so each seeded call can be told apart on
        // screen. For example, n = 2 gives 139****0002 and 13900010002.
        val t = obj("taskId" to st.nextId("task"), "bizTypeId" to 1L, "bizTypeName" to "信贷回访",
            "mobileMasked" to "139****%04d".format(n), "_userId" to 1L, "_open" to true, "mobile" to "1390001%04d".format(n))
        st.tasks += t
        return st.finish(t, result)
    }

    /** Scrolls the order list until [text] is in view (rows below the fold are not composed). */
    private fun seek(text: String): SemanticsNodeInteraction {
        // performScrollToNode throws while no item holds the text yet, and runCatching turns each
        // throw into a failed poll. Only the first node with a scroll-to-index action is used, so
        // on a screen with two such lists the first one scrolls.
        until(text) { runCatching { compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(text)) }.isSuccess }
        return waitFor(text)
    }

    private fun tap(text: String) = seek(text).performClick().also { compose.waitForIdle() }

    private fun gone(text: String) = until("$text gone") { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun callRecordsShowTheirResultsForAllAndTodayAndLoadMore() {
        // One call dated two days back plus twenty from today gives 通话 21 under 全部 and 20 under
        // 今天.
        call(1, 99)["createdTime"] = daysAgo(2)
        repeat(20) { call(2, it) }
        startApp()
        login()
        click("订单")
        waitFor("通话 21")
        seek("未接")
        // The old call is the only one with result 1 (挂机). It is absent until 加载更多 brings in the
        // next page.
        assertEquals(0, compose.onAllNodesWithText("挂机").fetchSemanticsNodes().size)
        tap("加载更多")
        seek("挂机")
        // Back at the top (the list keeps the scrolled-away header composed but unplaced).
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(0)
        click("今天")
        waitFor("通话 20")
        // 今天 drops the two-day-old call, so its 挂机 row must leave the list.
        gone("挂机")
    }

    @Test
    fun pagesStillLoadingWhenTheDayChangesAreDropped() {
        call(1, 99)["createdTime"] = daysAgo(2)
        repeat(20) { call(2, it) }
        fun sms(n: Int) = StubServer.state.smsRecords.add(obj("id" to StubServer.state.nextId("smsRecord"), "mobileMasked" to "137****%04d".format(n),
            "bizTypeName" to "保险邀约", "status" to "SENT", "result" to 1, "createdTime" to now(), "_userId" to 1L))
        sms(99)
        StubServer.state.smsRecords[0]["createdTime"] = daysAgo(2)
        repeat(20) { sms(it) }
        // The second pages are held until both lists have been reloaded for 今天.
        val gate = CountDownLatch(1)
        val held = AtomicInteger()
        // Pages are numbered from 0, so page=1& matches each 加载更多 request. The stub's handler
        // thread counts the request and then blocks on the latch until countDown.
        StubServer.beforeHandle = { if (it.query.orEmpty().startsWith("page=1&")) { held.incrementAndGet(); gate.await() } }
        startApp()
        login()
        click("订单")
        waitFor("通话 21")
        tap("加载更多")
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(0)
        click("短信 21")
        tap("加载更多")
        // Both held requests must be in flight before the day changes; otherwise no late reply
        // would be tested.
        until("both pages asked for") { held.get() == 2 }
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(0)
        click("今天")
        waitFor("通话 20")
        waitFor("短信 20")
        // Releases the held replies, then waits about one second of wall time so they can arrive
        // and be applied or dropped.
        gate.countDown()
        val settled = System.currentTimeMillis() + 1_000
        until("held pages answered") { System.currentTimeMillis() > settled }
        waitFor("通话 20")
        waitFor("短信 20")
        // 137****0099 is the two-day-old SMS. It could only show if a held 全部 page had been
        // appended to the 今天 list.
        gone("137****0099")
    }

    @Test
    fun recordDetailShowsFollowUpSmsAndTakesFeedback() {
        // Result 4 is the call listed as 接通完毕. Its detail shows the follow-up SMS still at 待发送.
        call(4)
        startApp()
        login()
        click("订单")
        tap("接通完毕")
        waitFor("通话小记详情")
        waitFor("状态：待发送")
        waitFor("【安信金融】您好，刚才与您沟通的信贷回访资料请查收", substring = true)
        waitFor("暂无反馈")
        // An empty feedback cannot be sent.
        waitFor("提交反馈").performScrollTo().assertIsNotEnabled()
        waitFor("写下你的反馈，最多 1000 字").performTextInput("客户说稍后再打")
        click("提交反馈")
        waitToast("反馈已提交，将陪你复盘")
        waitFor("客户说稍后再打")
        // The stub must hold exactly one feedback after the submit.
        assertEquals(1, StubServer.state.feedbacks.size)
    }

    @Test
    fun smsRecordsTabListsSentAndFailedMessages() {
        fun sms(status: String, result: Int, fail: String?) {
            // mobileMasked ends in result, so the sent row reads 137****0001 and the failed one
            // 137****0002.
            StubServer.state.smsRecords += obj("id" to StubServer.state.nextId("smsRecord"), "mobileMasked" to "137****000$result",
                "bizTypeName" to "保险邀约", "content" to "专属权益已为您保留", "status" to status, "result" to result,
                "failReason" to fail, "commissionAmount" to if (result == 1) 0.3 else 0.0, "settleStatus" to "SETTLED".takeIf { result == 1 },
                "createdTime" to now(), "_userId" to 1L)
        }
        sms("SENT", 1, null)
        sms("FAILED", 2, "对方号码停机")
        startApp()
        login()
        click("订单")
        click("短信 2")
        seek("已发送")
        waitFor("已结算 · 佣金 ¥0.30", substring = true)
        tap("发送失败")
        waitFor("短信详情")
        waitFor("失败原因：对方号码停机")
    }

    @Test
    fun aCompletedCallIsClaimedAndARejectedClaimIsResubmitted() {
        // call(3, 1) must not show up in the claim picker; call(4, 2) is the one picked, and its
        // row reads #id · 信贷回访 · 139****0002.
        call(3, 1)
        val done = call(4, 2)
        startApp()
        login()
        click("订单")
        click("新建申报")
        // Only the completed call is offered.
        val pick = waitFor("#${done.get("id").asLong} · 信贷回访 · 139****0002", substring = true)
        // Any node whose text contains # is counted, so a second offered call would raise the
        // count above 1.
        assertEquals(1, compose.onAllNodesWithText("#", substring = true).fetchSemanticsNodes().size)
        pick.performClick()
        waitToast("申报已提交")
        waitFor("待审核")
        // Rejects the claim directly in the stub's state, outside the app. Choosing 今天 next makes
        // the list load again and show the audit note.
        StubServer.auditClaim(StubServer.state.claims[0].get("id").asLong, false, "录音不清晰")
        click("今天")
        waitFor("审核意见：录音不清晰")
        tap("重新提交")
        waitToast("重新提交成功")
        waitFor("待审核")
        // After the resubmission, the stub's claim is back to PENDING.
        assertEquals("PENDING", StubServer.state.claims[0].get("status").asString)
    }
}
