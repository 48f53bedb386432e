/*
 * Clears every token on the stub server after login. The next request must then end the session
 * with a toast, return to login and leave the repository logged out.
 */
package com.jf.chaincall.data

import com.jf.chaincall.AppTestBase
import com.jf.chaincall.stub.StubServer
import org.junit.Assert.assertFalse
import org.junit.Test

class SessionTest : AppTestBase() {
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
