/*
 * Base class for Robolectric UI tests. Before each test it resets the in-memory stub server and
 * points the network client at it. It also clears FileProvider's static root cache and grants the
 * phone, call-log, SMS and audio permissions. Tests then call startApp, which runs SplashActivity
 * and launches the MainActivity it starts. until, waitFor, click and waitToast pump the main
 * looper and Compose until the expected UI or toast appears. login fills the login form and waits
 * until the workbench has settled.
 */
package com.jf.chaincall

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.core.content.FileProvider
import com.jf.chaincall.data.net.RetrofitClient
import com.jf.chaincall.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Runs the app from SplashActivity against the in-memory server of stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: CCApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun server() {
        // The server is started only once per process, and a base URL ending in ":0/" is taken to
        // mean it has not been bound yet. Later tests only reset its data.
        if (StubServer.baseUrl.endsWith(":0/")) StubServer.start()
        StubServer.reset()
        // This is set before startApp so that every request the app makes reaches the stub server.
        RetrofitClient.BASE_URL = StubServer.baseUrl
        // FileProvider caches its roots statically; each Robolectric test has a new cache dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // All these permissions are granted up front. A test that needs one denied calls
        // denyPermissions after this runs.
        shadowOf(app).grantPermissions(
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.SEND_SMS,
            Manifest.permission.READ_MEDIA_AUDIO,
        )
    }

    fun startApp(): ActivityScenario<MainActivity> {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // This advances the main looper's clock by 900 ms so the splash screen's delayed
        // navigation runs. The assertion below fails if navigation needs longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The recorded intent is relaunched through ActivityScenario so tests can use onActivity
        // and move the activity's lifecycle.
        return ActivityScenario.launch(next)
    }

    /** Lets the app's network replies reach the main looper until [done] holds. */
    fun until(what: String, done: () -> Boolean) {
        // This uses wall-clock time rather than looper time, because replies come from the stub
        // server on other threads. Each pass sleeps 20 ms and then idles the looper and Compose,
        // for up to 15 seconds in total.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
        }
    }

    fun waitFor(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        until(text) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        // When the text occurs more than once, the first match is returned.
        return compose.onAllNodesWithText(text, substring)[0]
    }

    fun click(text: String) = waitFor(text).performClick().also { compose.waitForIdle() }

    fun waitToast(text: String) = until("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    fun login(mobile: String = "13800000001", password: String = "123456") {
        waitFor("手机号").performTextInput(mobile)
        compose.onNodeWithText("密码").performTextInput(password)
        click("登录")
        waitFor("首页")
        // Login and the home tab each refresh the workbench: let both replies land first.
        waitFor("信贷回访")
        val settled = System.currentTimeMillis() + 1_000
        // The loop keeps pumping for one more second of wall time so a late workbench reply lands
        // before the test goes on.
        until("workbench refreshes") { System.currentTimeMillis() > settled }
    }
}
