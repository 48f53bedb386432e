package com.jf.chaincall.home

import android.content.Intent
import android.os.Looper
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.onAllNodesWithText
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.service.HeartbeatService
import com.jf.chaincall.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.time.Duration

/** 首页工作台：接单开关、线路、外呼单、短信单。 */
class HomeWorkTest : AppTestBase() {

    /** One SIM whose number the system reads, so the line picker offers it ready to activate. */
    private fun insertSim() {
        val sm = app.getSystemService(SubscriptionManager::class.java)
        shadowOf(sm).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                    .setCarrierName("中国移动").setNumber("13912340001").buildSubscriptionInfo(),
            ),
        )
    }

    private fun goOnline() {
        insertSim()
        click("启动接单")
        click("启用此线路")
        waitToast("已启动接单")
        waitFor("停止接单")
    }

    private fun startedServices(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun goingOnlinePicksTheSimLineAndStartsTheHeartbeat() {
        startApp()
        login()
        startedServices()
        insertSim()
        click("启动接单")
        waitFor("选择接单线路")
        waitFor("13912340001")
        click("启用此线路")
        waitToast("已启动接单")
        waitFor("停止接单")
        waitFor("当前线路", substring = true)
        val user = StubServer.state.users.first { it.get("mobile").asString == "13800000001" }
        assertEquals(true, user.has("_onSince") && !user.get("_onSince").isJsonNull)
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
}
