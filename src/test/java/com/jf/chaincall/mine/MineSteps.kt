package com.jf.chaincall.mine

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jf.chaincall.AppTestBase

/** Steps shared by the shell and 我的 tests: bottom tabs, 我的 entries, the top bar's back arrow. */
internal fun AppTestBase.tab(label: String) {
    val node = hasText(label) and hasClickAction()
    until("tab $label") { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodes(node)[0].performClick()
    compose.waitForIdle()
}

internal fun AppTestBase.mine() {
    tab("我的")
    waitFor("退出登录")
}

/** Taps an entry of 我的 (scrolling to it) and waits until 我的 has left and [title] shows. */
internal fun AppTestBase.open(entry: String, title: String, substring: Boolean = false) {
    waitFor(entry).performScrollTo().performClick()
    until("leave 我的 for $entry") { compose.onAllNodesWithText("退出登录").fetchSemanticsNodes().isEmpty() }
    waitFor(title, substring)
}

internal fun AppTestBase.back() {
    until("back arrow") { compose.onAllNodesWithContentDescription("返回").fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodesWithContentDescription("返回")[0].performClick()
    compose.waitForIdle()
}

internal fun AppTestBase.none(text: String, substring: Boolean = false) =
    compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()

/** Fills the login form (the saved mobile is cleared first) and taps 登录. */
internal fun AppTestBase.signIn(mobile: String = "13800000001", password: String = "123456") {
    waitFor("手机号").performTextClearance()
    compose.onNodeWithText("手机号").performTextInput(mobile)
    compose.onNodeWithText("密码").performTextClearance()
    compose.onNodeWithText("密码").performTextInput(password)
    click("登录")
}

internal fun AppTestBase.logout() {
    mine()
    waitFor("退出登录").performScrollTo()
    click("退出登录")
    waitFor("没有账号？立即注册")
}

/** Taps a cell of 我的 that opens a dialog or panel over it. */
internal fun AppTestBase.tap(entry: String) {
    waitFor(entry).performScrollTo().performClick()
    compose.waitForIdle()
}
