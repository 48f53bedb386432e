/*
 * Tests the wallet parts of 我的 against StubServer: balances on the tab, payout accounts,
 * withdrawals with the pay password, withdraw records and the ledger. Each test edits
 * StubServer.state first, such as the first user's _frozen or _payPassword, accounts, channels or
 * withdraws. It then drives the screens and finally reads the stub state back to check balances.
 * anyThreadIsMain and mainThreadAgain bracket every test. Navigating after a reply on the HTTP
 * thread then passes the lifecycle's main-thread check, and the process-wide executor is reset
 * afterwards.
 */
package com.jf.chaincall.wallet

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.stub.StubServer
import com.jf.chaincall.stub.now
import com.jf.chaincall.stub.obj
import com.jf.chaincall.stub.set
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test

class WalletTest : AppTestBase() {
    /**
     * The test rule runs the screens' coroutines unconfined, so a reply resumes them on the HTTP thread
     * (a phone resumes them on the main thread); navigating from there trips the lifecycle's
     * main-thread check. As InstantTaskExecutorRule does, every thread counts as main here.
     */
    @Before
    fun anyThreadIsMain() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        // Disk and main-thread posts run inline on the calling thread, so nothing waits for a
        // looper.
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun postToMainThread(runnable: Runnable) = runnable.run()
        override fun isMainThread() = true
    })

    /**
     * A null delegate makes ArchTaskExecutor fall back to its default executor.
     */
    @After
    fun mainThreadAgain() = ArchTaskExecutor.getInstance().setDelegate(null)

    /**
     * The first stub user; the assertions on _available treat it as the signed-in account.
     */
    private val me get() = StubServer.state.users[0]

    /** Opens the 我的 tab and one of its wallet buttons (below the fold on a small screen). */
    private fun mine(button: String) {
        startApp()
        login()
        click("我的")
        waitFor(button).performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun gone(text: String) = until("$text gone") { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Adds a default, active bank card ending in 3445 for user 1, used as the payout target by the
     * withdraw tests.
     */
    private fun bankAccount() = StubServer.state.accounts.add(obj("id" to StubServer.state.nextId("account"), "channelType" to "BANK",
        "accountName" to "张三", "accountNo" to "6222020200112233445", "accountExtra" to "工商银行", "bankId" to 1L,
        "isDefault" to 1, "status" to 1, "_userId" to 1L))

    @Test
    fun mineTabShowsTheWallet() {
        // A frozen 20 on top of the 500 available shows as 冻结中 ¥20.00 and a total of ¥520.00.
        me["_frozen"] = 20.0
        startApp()
        login()
        click("我的")
        waitFor("¥500.00")
        waitFor("冻结中")
        waitFor("¥20.00")
        waitFor("总资产")
        waitFor("¥520.00")
    }

    @Test
    fun bindsABankCardAndAUsdtAddressSetsDefaultAndDeletesAnotherAccount() {
        // A default account of channel ALIPAY with an empty name. It is shown masked as
        // 138****5678 and is the one deleted later.
        StubServer.state.accounts += obj("id" to StubServer.state.nextId("account"), "channelType" to "ALIPAY", "accountName" to "",
            "accountNo" to "13812345678", "isDefault" to 1, "status" to 1, "_userId" to 1L)
        mine("我的银行卡")
        waitFor("支付宝 138****5678")
        click("＋ 添加")
        click("银行卡")
        click("选择发卡行")
        click("工商银行")
        waitFor("持卡人").performTextInput("张三")
        waitFor("卡号（12-19 位）").performTextInput("1234")
        waitFor("确认添加").performScrollTo().performClick()
        // Four digits break the 12–19 digit rule. The replacement below has 19 digits with spaces,
        // and the stored accountNo checked later has no spaces.
        waitToast("请填写正确的账号")
        waitFor("卡号（12-19 位）").performTextReplacement("6222 0202 0011 2233 445")
        waitFor("确认添加").performScrollTo().performClick()
        waitToast("添加成功")
        waitFor("工商银行 尾号3445")
        click("设为默认")
        waitToast("已设默认")
        // Exactly one account may carry isDefault 1, and it must now be the BANK one. single
        // throws while two are flagged, so until keeps polling.
        until("bank card default") { StubServer.state.accounts.single { it.get("isDefault").asInt == 1 }.get("channelType").asString == "BANK" }
        // The first 删除 belongs to the ALIPAY row, as its removal shows. The confirm dialog's
        // button is the last 删除 node.
        compose.onAllNodesWithText("删除")[0].performClick()
        waitFor("删除收款账号")
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitToast("已删除")
        gone("支付宝 138****5678")
        assertEquals("6222020200112233445", StubServer.state.accounts.single().get("accountNo").asString)
        click("＋ 添加")
        click("USDT（TRC20）")
        waitFor("USDT 充值地址（TRC20）").performTextInput("TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE")
        waitFor("确认添加").performScrollTo().performClick()
        waitToast("添加成功")
        // The USDT address is shown as its first and last four characters.
        waitFor("USDT TQn9…bLSE")
    }

    @Test
    fun firstWithdrawSetsThePayPasswordThenWithdrawsAndTheBalanceFalls() {
        bankAccount()
        mine("申请提现")
        waitFor("¥ 500.00")
        waitFor("金额（元）").performTextInput("600")
        // Above the balance: refused.
        waitFor("确认提现").assertIsNotEnabled()
        waitFor("金额（元）").performTextReplacement("100")
        // For 100 the screen must show a fee of 1.60 and 98.40 to arrive (100 − 1.60).
        waitFor("手续费 ¥ 1.60 · 预计到账 ¥ 98.40")
        waitFor("确认提现").performScrollTo().performClick()
        // With no pay password set yet, confirming first asks for the login password and a new pay
        // password.
        waitFor("首次提现，请设置支付密码")
        waitFor("登录密码").performTextInput("bad")
        waitFor("设置支付密码").performTextInput("654321")
        click("确认并提现")
        waitToast("登录密码错误")
        waitFor("登录密码").performTextReplacement("123456")
        click("确认并提现")
        waitToast("支付密码已设置")
        // The success toast carries an order number after W, so only its prefix is matched.
        confirmWithdraw("654321", "提现申请已提交，订单号 W")
        waitFor("¥100.00")
        waitFor("审核中")
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("¥ 400.00")
        // 500 less 100 leaves 400 in the stub, matching the ¥ 400.00 shown after going back.
        assertEquals(400.0, me.get("_available").asDouble, 0.001)
    }

    /** Enters the pay password and taps 确认提现, then waits until the request was answered. */
    private fun confirmWithdraw(payPassword: String, answer: String) {
        waitFor("支付密码").performScrollTo().performTextReplacement(payPassword)
        waitFor("确认提现").performScrollTo().performClick()
        // getTextOfLatestToast is null before any toast. startsWith lets a toast with an order
        // number appended still match.
        until("toast $answer") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.startsWith(answer) == true }
    }

    @Test
    fun aReturningUserWithdrawsWithThePayPasswordSetBefore() {
        me["_payPassword"] = "654321"
        // The bank channel's cap of 0 reads 不限 and takes any amount.
        StubServer.state.channels[0]["maxAmount"] = 0.0
        bankAccount()
        mine("申请提现")
        waitFor("单笔 ¥10.00 ~ 不限", substring = true)
        waitFor("金额（元）").performTextInput("100")
        // The wrong pay password takes nothing: only the later 100 is deducted, leaving 400.
        confirmWithdraw("111111", "支付密码错误")
        confirmWithdraw("654321", "提现申请已提交")
        waitFor("¥100.00")
        assertEquals(400.0, me.get("_available").asDouble, 0.001)
    }

    @Test
    fun aUsdtWithdrawalShowsTheQuoteAndIsSubmitted() {
        me["_payPassword"] = "654321"
        StubServer.state.accounts += obj("id" to StubServer.state.nextId("account"), "channelType" to "USDT", "accountName" to "",
            "accountNo" to "TQn9Y2khEsLJW1ChVWFMSMeRDow5KcbLSE", "isDefault" to 1, "status" to 1, "_userId" to 1L)
        mine("申请提现")
        waitFor("金额（元）").performTextInput("200")
        // 200 less a 5.00 fee gives 195.00. At 7.25 yuan per USDT, that comes to 26.896, shown as
        // 26.9 USDT.
        waitFor("手续费 ¥ 5.00 · 预计到账 ¥ 195.00")
        compose.mainClock.advanceTimeBy(300) // the quote's debounce
        waitFor("1 USDT = 7.25 元，预计到账 26.9 USDT")
        confirmWithdraw("654321", "提现申请已提交")
        waitFor("¥200.00")
        waitFor("审核中")
        assertEquals(300.0, me.get("_available").asDouble, 0.001)
    }

    @Test
    fun withdrawRecordsListTheirStatus() {
        // orderNo is W plus the Double amount, for example W80.0, so the two rows differ.
        fun record(amount: Double, status: String) = StubServer.state.withdraws.add(obj("id" to StubServer.state.nextId("withdraw"),
            "orderNo" to "W$amount", "channelName" to "银行卡", "channelType" to "BANK", "amount" to amount, "accountNo" to "6222020200112233445",
            "accountExtra" to "工商银行", "status" to status, "createdTime" to now(), "_userId" to 1L))
        record(80.0, "PAID")
        record(30.0, "REJECTED")
        mine("提现记录")
        // PAID must read 已到账 and REJECTED 已驳回, and each card shows its bank and last four digits.
        waitFor("共 2 条")
        waitFor("¥80.00")
        waitFor("已到账")
        waitFor("已驳回")
        waitFor("工商银行 尾号 3445", substring = true)
    }

    @Test
    fun ledgerFiltersIncomeAndExpense() {
        // Adds a 50 OUT entry beside the +500 adjustment. 收入 must then hide the minus row, and 支出
        // the plus row.
        StubServer.state.ledger(me, "WITHDRAW_PENDING", "OUT", 50.0, "提现申请")
        mine("资金流水")
        waitFor("调账增加")
        waitFor("+¥500.00")
        waitFor("-¥50.00")
        click("收入")
        gone("-¥50.00")
        waitFor("+¥500.00")
        click("支出")
        waitFor("-¥50.00")
        gone("+¥500.00")
    }
}
