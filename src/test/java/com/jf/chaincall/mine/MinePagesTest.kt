/*
 * UI tests for the 我的 pages. They cover the referral code and team levels, today's stats and
 * income history, nickname and password changes, and the accept mode with line quotas. They also
 * cover popup and listed notices, messages with paging, and trainings. Several tests seed
 * StubServer.state before startApp, through helpers such as credit and message or by editing lists
 * directly. They then check both the UI and what the stub stored. Each test starts the app and
 * logs in before opening its page.
 */
package com.jf.chaincall.mine

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.stub.StubServer
import com.jf.chaincall.stub.l
import com.jf.chaincall.stub.obj
import com.jf.chaincall.stub.s
import com.jf.chaincall.stub.set
import com.jf.chaincall.stub.today
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Fixes the screen size, so which rows are on screen does not depend on the default configuration.
 */
@Config(qualifiers = "w411dp-h891dp")
class MinePagesTest : AppTestBase() {
    /**
     * Both properties are getters, so they read the state that was reset before the current test.
     */
    private val st get() = StubServer.state
    private val me get() = st.users[0]

    @Test
    fun referralCodeIsCopiedAndAnInviteeShowsInTheTeamByLevel() {
        startApp()
        login()
        mine()
        open("推荐码", "CC1001")
        click("复制推荐码")
        waitToast("推荐码已复制")
        val code = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertEquals("CC1001", code)
        back()
        // Logs out and registers a new user with the copied code as the invite code, which makes
        // that user a direct invitee.
        logout()
        click("没有账号？立即注册")
        waitFor("手机号").performTextInput("13900000008")
        compose.onNodeWithText("密码（最少6位）").performTextInput("654321")
        compose.onNodeWithText("邀请码（选填）").performTextInput(code)
        click("注册并登录")
        waitFor("首页")
        logout()
        signIn()
        mine()
        open("我的团队", "今日团队战报")
        // The team total counts the newly registered user.
        waitFor("2人")
        waitFor("2") // 直邀: the two direct invitees, not the second level
        click("一级")
        waitFor("话务员0008")
        waitFor("一级队员")
        back()
        click("二级")
        waitFor("二级队员")
    }

    @Test
    fun todaysStatsIncomeHistoryAndOneDay() {
        // Credits 12.5 to the user before start. The stats page must show this as ¥12.50 and the
        // history as a single entry.
        st.credit(me, 12.5, "CLAIM_SELF", "话务佣金", "信贷回访")
        startApp()
        login()
        mine()
        open("今日统计", "个人战报")
        waitFor("¥12.50")
        click("历史记录")
        waitFor("共 1 笔", substring = true)
        // The day row reads 今天 followed by today's month and day, written without zero padding.
        click("今天 " + LocalDate.now().format(DateTimeFormatter.ofPattern("M月d日")))
        waitFor("当日合计")
        waitFor("话务佣金")
        waitFor("信贷回访", substring = true)
    }

    @Test
    fun nicknameIsEditedAndAnEmptyOneRefused() {
        startApp()
        login()
        mine()
        open("编辑资料", "资料编辑")
        waitFor("演示话务员").performTextClearance()
        // Clearing the nickname disables saving, so an empty name never reaches the server.
        compose.onNodeWithText("保存").assertIsNotEnabled()
        compose.onNodeWithText("昵称").performTextInput("小王")
        click("保存")
        waitToast("资料已保存")
        // The new nickname must be stored on the stub user.
        assertEquals("小王", me.s("nickname"))
    }

    @Test
    fun passwordChangeRefusesAWrongOldOneThenEndsTheSession() {
        startApp()
        login()
        mine()
        open("修改密码", "确认修改")
        compose.onNodeWithText("原密码").performTextInput("000000")
        compose.onNodeWithText("新密码（6-32 位）").performTextInput("abcdef")
        compose.onNodeWithText("确认新密码").performTextInput("abcdef")
        click("确认修改")
        waitToast("原密码错误")
        compose.onNodeWithText("原密码").performTextClearance()
        compose.onNodeWithText("原密码").performTextInput("123456")
        click("确认修改")
        waitToast("密码已修改，请重新登录")
        waitFor("没有账号？立即注册")
        // Signing in with the old password must now fail, and only the new one works.
        signIn(password = "123456")
        waitToast("手机号或密码错误")
        signIn(password = "abcdef")
        waitFor("首页")
    }

    @Test
    fun acceptModeSwitchesAndTheLineQuotasShow() {
        // Seeds an active device line and sets it as the user's dial line. The accept settings
        // page then shows its masked number and quotas.
        val line = obj("id" to st.nextId("deviceLine"), "active" to true, "lineMobile" to "13911112222")
        st.deviceLines += line
        me["_dialLine"] = line.l("id")
        startApp()
        login()
        mine()
        open("接单设置", "手动接单：需自己点「接下一单」")
        waitFor("139****2222")
        waitFor("今日 拨打 0 · 接通 0 / 30 · 短信 0 / 50")
        // onNode fails unless exactly one toggleable node exists. Clicking it must store AUTO on
        // the user.
        compose.onNode(isToggleable()).performClick()
        waitFor("空闲时由平台自动派单")
        assertEquals("AUTO", me.s("_acceptMode"))
    }

    @Test
    fun aNoticeIsReadFromTheList() {
        // Popups are switched off so that no notice dialog covers the 我的 page.
        st.notices.forEach { it["popup"] = false }
        startApp()
        login()
        mine()
        open("公告", "接单规范提醒")
        click("接单规范提醒")
        // noticeRead holds user:notice keys, and the test waits for "1:2".
        until("notice 2 read") { "1:2" in st.noticeRead }
        click("关闭")
    }

    @Test
    fun popupNoticesShowOnStartUntilDismissedForTodayOrForEver() {
        // Adds a copy of the last notice with a new id and title. This gives two popups, counted
        // as 1 / 2.
        st.notices += st.notices.last().deepCopy().also { it["id"] = st.nextId("notice"); it["title"] = "端午排班通知" }
        val app = startApp()
        login()
        waitFor("1 / 2")
        waitFor("端午排班通知")
        click("知道了")
        waitFor("系统升级通知")
        compose.onNode(isToggleable()).performClick()
        click("知道了")
        // The first dismissal is stored with today's date. The one dismissed with the switch on is
        // stored as never.
        until("both dismissed") { st.noticeDismiss == mapOf("1:4" to today(), "1:3" to "never") }
        until("popup closed") { none("系统升级通知") }
        // 次日再回到前台：只有「今天内」关掉的那条再弹
        st.noticeDismiss["1:4"] = "2000-01-01"
        app.moveToState(Lifecycle.State.CREATED)
        app.moveToState(Lifecycle.State.RESUMED)
        waitFor("端午排班通知")
        // The never-dismissed notice must stay hidden, and with a single popup no 1 / 2 counter is
        // shown.
        check(none("系统升级通知") && none("1 / 2"))
    }

    @Test
    fun messagesAreReadOneByOneAndAllAtOnce() {
        st.message(me, "申报审核通过", "佣金已入账。")
        st.message(me, "系统维护", "今晚 23:00 维护。")
        startApp()
        login()
        mine()
        waitFor("3 条未读")
        open("我的消息", "全部已读")
        click("系统维护")
        // Opening one message must leave two of the user's messages unread in the stub.
        until("one read") { st.messages.count { it.l("_userId") == 1L && it.s("readTime") == null } == 2 }
        back()
        waitFor("2 条未读")
        open("我的消息", "全部已读")
        click("全部已读")
        until("all read") { st.messages.none { it.l("_userId") == 1L && it.s("readTime") == null } }
        until("tags gone") { none("未读") }
    }

    @Test
    fun aMessageArrivingBetweenPagesIsListedOnce() {
        // Seeds 20 messages. The test needs 消息 19 on the first page and 消息 0 to need 加载更多.
        repeat(20) { st.message(me, "消息 $it", "第 $it 条") }
        startApp()
        login()
        mine()
        open("我的消息", "消息 19")
        // One more arrives: page 2 now starts with the last row of page 1.
        st.message(me, "新到消息", "翻页之间到达")
        // Scrolls the first list with index scrolling until 加载更多 can be clicked.
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("加载更多"))
        click("加载更多")
        waitFor("欢迎加入")
        // The row pushed across the page boundary must not show twice, which the test checks by
        // counting 消息 0.
        assertEquals(1, compose.onAllNodesWithText("消息 0").fetchSemanticsNodes().size)
    }

    @Test
    fun trainingsListAndOneTraining() {
        startApp()
        login()
        mine()
        open("话术培训", "新人入门：接单与拨号流程")
        click("新人入门：接单与拨号流程")
        waitFor("1. 启动接单并启用本机线路。", substring = true)
    }
}
