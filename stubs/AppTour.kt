// The README's run, not a test: starts the in-memory stand-in for the app's HTTP server (stubs/),
// launches the app under Robolectric from SplashActivity, logs in with the seed account, and for each
// screen reached saves a picture under target/screens/ and prints its texts.
// Run with: mvn -q test -Dtest=AppTour
package com.jf.chaincall.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.MainActivity
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppTour : AppTestBase() {
    private var n = 0

    @Test
    fun tour() {
        val scenario = startApp()
        waitFor("手机号")
        shot(scenario, "login")
        login()
        if (compose.onAllNodesWithText("知道了").fetchSemanticsNodes().isNotEmpty()) click("知道了")
        waitFor("我的库存")
        shot(scenario, "home")
        for ((tab, name) in listOf("订单" to "orders", "我的" to "mine")) {
            click(tab)
            shot(scenario, name)
        }
        for ((entry, name) in listOf("今日统计" to "stats", "推荐码" to "referral", "我的团队" to "team", "公告" to "notices")) {
            waitFor(entry).performScrollTo().performClick()
            shot(scenario, name)
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("我的")
        }
    }

    private fun shot(scenario: androidx.test.core.app.ActivityScenario<MainActivity>, name: String) {
        Thread.sleep(300)
        compose.waitForIdle()
        val file = File("target/screens/%02d-%s.png".format(++n, name)).apply { parentFile.mkdirs() }
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val texts = compose.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        println("== ${file.path}\n  " + texts.filter { it.isNotBlank() }.joinToString(" | "))
    }
}
