package com.jf.chaincall.data

import com.jf.chaincall.AppTestBase
import com.jf.chaincall.data.net.toUserMessage
import com.jf.chaincall.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AppTestBase() {
    @Test
    fun repositoryLogsInRegistersAndShowsTheServersRefusal() = runBlocking {
        val repo = app.repository
        val refused = runCatching { repo.login("13800000001", "bad", "dev") }.exceptionOrNull()!!
        assertEquals("手机号或密码错误", refused.toUserMessage())
        assertFalse(repo.isLoggedIn())
        repo.register("13900000009", "123456", null, "CC1001", "dev")
        assertTrue(repo.isLoggedIn())
        assertEquals("13900000009", repo.profile().mobile)
    }

    @Test
    fun aRevokedTokenEndsTheSessionAndTheAppReturnsToLogin() {
        startApp()
        login()
        StubServer.state.tokens.clear()
        click("我的")
        waitToast("登录已失效，请重新登录")
        waitFor("手机号")
        assertFalse(app.repository.isLoggedIn())
    }
}
