package com.jf.chaincall.shell

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.mine.back
import com.jf.chaincall.mine.mine
import com.jf.chaincall.mine.open
import com.jf.chaincall.mine.tab
import com.jf.chaincall.stub.StubServer
import com.jf.chaincall.stub.s
import org.junit.Test
import org.robolectric.annotation.Config

/** A phone-sized screen: the login form overflows Robolectric's default 320x470dp. */
@Config(qualifiers = "w411dp-h891dp")
class ShellTest : AppTestBase() {
    @Test
    fun registerANewAccountOpensMain() {
        startApp()
        click("没有账号？立即注册")
        waitFor("手机号").performTextInput("13900000009")
        // 密码为空时不能提交
        compose.onNodeWithText("注册并登录").assertIsNotEnabled()
        compose.onNodeWithText("密码（最少6位）").performTextInput("123")
        click("注册并登录")
        waitToast("密码长度需为6-32位")
        compose.onNodeWithText("密码（最少6位）").performTextClearance()
        compose.onNodeWithText("密码（最少6位）").performTextInput("654321")
        click("注册并登录")
        waitFor("首页")
        check(StubServer.state.users.any { it.s("mobile") == "13900000009" && it.s("nickname") == "话务员0009" })
    }

    @Test
    fun logoutFromMineReturnsToLogin() {
        startApp()
        login()
        mine()
        waitFor("退出登录").performScrollTo()
        click("退出登录")
        waitFor("没有账号？立即注册")
        until("server token dropped") { StubServer.state.tokens.isEmpty() }
    }

    @Test
    fun bottomTabsSwitch() {
        startApp()
        login()
        waitFor("今日数据")
        tab("订单")
        waitFor("报单记录")
        mine()
        tab("首页")
        waitFor("今日数据")
    }

    @Test
    fun eachRouteFromMineOpensItsScreen() {
        startApp()
        login()
        listOf(
            "申请提现" to "主钱包 · 可提现余额", "提现记录" to "共 0 条", "资金流水" to "资金流水",
            "我的银行卡" to "收款账号", "今日统计" to "个人战报", "接单设置" to "自动接单",
            "推荐码" to "我的推荐码", "我的团队" to "今日团队战报", "我的消息" to "我的消息",
            "公告" to "通知公告", "话术培训" to "话术培训", "编辑资料" to "资料编辑",
            "修改密码" to "确认修改", "通话预研" to "起呼可达性预研",
        ).forEach { (entry, title) ->
            mine()
            open(entry, title, substring = true)
            back()
        }
    }
}
