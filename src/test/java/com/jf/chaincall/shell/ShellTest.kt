/*
 * Covers the signed-out shell against StubServer. Registration with a fresh mobile is tested,
 * including the stub's 6–32 character password rule (123 is refused). Leaving through 退出登录 on 我的
 * is also tested.
 */
package com.jf.chaincall.shell

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.mine.mine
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
        // Reads the stub's users directly, so the account must exist on the server side, not only
        // in the app.
        check(StubServer.state.users.any { it.s("mobile") == "13900000009" })
    }

    @Test
    fun logoutFromMineReturnsToLogin() {
        startApp()
        login()
        mine()
        waitFor("退出登录").performScrollTo()
        click("退出登录")
        waitFor("没有账号？立即注册")
        // The login screen can show before the logout request is handled, so the test polls until
        // the stub's token map is empty.
        until("server token dropped") { StubServer.state.tokens.isEmpty() }
    }
}
