/*
 * UI tests for the service entries on the 我的 page. They cover the update check with a rejected and
 * then an accepted download, the customer-service web page and the recording guide. started pulls
 * activities off Robolectric's started queue until one matches the wanted action. The update test
 * then checks that the saved package is opened as an install.
 */
package com.jf.chaincall.mine

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.stub.StubServer
import com.jf.chaincall.stub.set
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@Config(qualifiers = "w411dp-h891dp")
class MineServicesTest : AppTestBase() {
    /** The next activity the app started with [action] (earlier ones, e.g. permission requests, are skipped). */
    private fun started(action: String): Intent {
        var found: Intent? = null
        until("activity $action") {
            found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }
            found != null
        }
        return found!!
    }

    @Test
    fun updateCheckDownloadsVerifiesAndInstalls() {
        // Lets the app request package installs, so the update can reach the install step.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        startApp()
        login()
        mine()
        tap("检查更新")
        waitToast("已是最新版本")
        // 校验不符的安装包被拒
        StubServer.setAppVersion("1.0.13", 14)
        StubServer.state.appVersion["fileMd5"] = "0".repeat(32)
        tap("检查更新")
        click("立即更新")
        waitToast("安装包校验失败")
        click("以后再说")
        until("dialog closed") { none("发现新版本 1.0.13") }
        // Setting the version again is expected to restore a matching checksum, because this
        // download has to pass verification.
        StubServer.setAppVersion("1.0.13", 14)
        tap("检查更新")
        waitFor("发现新版本 1.0.13")
        click("立即更新")
        click("立即安装")
        // The verified package must be saved under cacheDir/apk, with the version in its file
        // name.
        check(File(app.cacheDir, "apk/chaincall-1.0.13.apk").isFile)
        assertEquals("application/vnd.android.package-archive", started(Intent.ACTION_VIEW).type)
    }

    @Test
    fun customerServiceLoadsTheConfiguredPage() {
        startApp()
        login()
        mine()
        tap("客服")
        waitFor("在线客服")
        // Reads WindowManagerGlobal's private list of root views by reflection, so WebViews in
        // every window, including dialogs, are searched.
        val g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>
        // Recursively collects every WebView under a view.
        fun webs(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { p -> (0 until p.childCount).flatMap { webs(p.getChildAt(it)) } }.orEmpty()
        // 通知弹窗也用 WebView：找载入了客服地址的那一个
        check(roots.flatMap { webs(it) }.any { shadowOf(it).lastLoadedUrl == "https://cs.example.com/chat?channel=app" })
    }

    @Test
    fun recordingGuideOpensFromMine() {
        // Robolectric has no storage volume behind Environment.isExternalStorageManager()
        ShadowEnvironment.addExternalDir("sdcard")
        startApp()
        login()
        mine()
        tap("通话录音")
        waitFor("自动录音接入")
        click("完成")
        // Waits until the guide's title has left the screen after 完成 is pressed.
        until("guide closed") { none("自动录音接入") }
    }
}
