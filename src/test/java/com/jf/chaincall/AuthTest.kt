/*
 * Checks that a logged-out start shows the login form and that a wrong password shows the server's
 * message as a toast. Also checks that a valid login reaches the main tabs.
 */
package com.jf.chaincall

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class AuthTest : AppTestBase() {
    @Test
    fun loggedOutStartShowsLoginAndAWrongPasswordShowsTheServersMessage() {
        startApp()
        waitFor("手机号").performTextInput("13800000001")
        compose.onNodeWithText("密码").performTextInput("bad")
        click("登录")
        waitToast("手机号或密码错误")
    }

    @Test
    fun loginOpensTheMainTabs() {
        startApp()
        login()
        click("我的")
        waitFor("退出", substring = true)
    }
}
