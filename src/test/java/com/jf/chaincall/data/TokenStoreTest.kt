package com.jf.chaincall.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TokenStoreTest {
    @Test
    fun logoutDropsTheTokenButKeepsTheMobileForTheLoginScreen() {
        val store = TokenStore(ApplicationProvider.getApplicationContext())
        store.setToken("t1")
        store.setMobile("13800000001")
        assertTrue(TokenStore(ApplicationProvider.getApplicationContext()).isLoggedIn())
        store.clear()
        assertFalse(store.isLoggedIn())
        assertEquals("13800000001", store.getMobile())
    }
}
