// In-memory stand-in for the app's HTTP server (api/app/...), used by the tests and by the README's run.
package com.jf.chaincall.stub

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode

private val CARD_NO = Regex("\\d{12,19}")
private val ALIPAY = Regex("1\\d{10}|[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
private val USDT_TRC20 = Regex("T[1-9A-HJ-NP-Za-km-z]{33}")
private val FAILED = listOf("REJECTED", "FAILED", "PAY_FAILED")

/** 钱包、流水、收益、收款账户、支付密码、提现。 */
internal fun StubServer.moneyRoutes() {
    on("GET", "wallet/summary") {
        val (a, f, p) = listOf("_available", "_frozen", "_pending").map { user.d(it) }
        obj("assetCode" to "CNY", "availableAmt" to a, "frozenAmt" to f, "qcHeldAmt" to 0.0, "pendingAmt" to p,
            "totalAmt" to money(a + f + p), "disputeHours" to 24)
    }
    on("GET", "wallet/ledger") { page(st.ledger.mine(uid).filter { e -> q("changeDir")?.let { e.s("changeDir") == it } ?: true }) }
    on("GET", "workbench/income") {
        val all = st.income.mine(uid)
        obj("totalAmt" to money(all.sumOf { it.d("amount") }), "totalCnt" to all.size.toLong(),
            "days" to all.groupBy { it.s("settledTime")!!.take(10) }.toSortedMap(reverseOrder()).map { (day, l) ->
                obj("day" to day, "amount" to money(l.sumOf { it.d("amount") }), "count" to l.size.toLong())
            })
    }
    on("GET", "workbench/income/details") {
        st.income.mine(uid).filter { e -> q("day")?.let { e.s("settledTime")!!.startsWith(it) } ?: true }.reversed()
    }

    // ---- 收款账户与支付密码 ----
    on("GET", "banks") { st.banks }
    on("GET", "withdraw/channels") { st.channels }
    on("GET", "withdraw/accounts") { st.accounts.mine(uid) }
    on("POST", "withdraw/accounts") {
        // 带 bankId 的是银行卡，否则按 channelType 绑定支付宝 / USDT。
        val type = if (body.has("bankId")) "BANK" else body.s("channelType")?.uppercase() ?: fail("请选择收款方式")
        // 只有银行卡要求收款人姓名；支付宝 / USDT 的绑定页不填姓名。
        val name = body.s("accountName")?.trim()?.ifEmpty { null } ?: if (type == "BANK") fail("请填写收款人姓名") else ""
        var no = body.s("accountNo")?.trim().orEmpty()
        var extra = body.s("accountExtra")
        var bankId: Long? = null
        when (type) {
            "BANK" -> {
                no = no.filterNot(Char::isWhitespace)
                if (!CARD_NO.matches(no)) fail("银行卡号格式不正确（12-19位数字）")
                val bank = st.banks.byId(body.l("bankId"), "开户银行")
                bankId = bank.l("id")
                extra = bank.s("bankName")
            }
            "ALIPAY" -> if (!ALIPAY.matches(no)) fail("支付宝账号格式不正确")
            "USDT" -> if (!USDT_TRC20.matches(no)) fail("USDT地址格式不正确（TRC20，T开头34位）")
            else -> fail("不支持的收款方式")
        }
        val mine = st.accounts.mine(uid)
        if (mine.any { it.s("channelType") == type && it.s("accountNo") == no }) fail("该账户已绑定")
        val asDefault = body.b("asDefault") == true || mine.isEmpty()
        if (asDefault) mine.forEach { it["isDefault"] = 0 }
        obj("id" to st.nextId("account"), "channelType" to type, "accountName" to name, "accountNo" to no, "accountExtra" to extra,
            "bankId" to bankId, "isDefault" to if (asDefault) 1 else 0, "status" to 1, "remark" to null, "_userId" to uid)
            .also { st.accounts += it }
    }
    on("POST", "withdraw/accounts/{id}/delete") {
        val acc = st.accounts.mine(uid).byId(id, "收款账户")
        st.accounts.remove(acc)
        if (acc.i("isDefault") == 1) st.accounts.mine(uid).firstOrNull()?.set("isDefault", 1)
        ok()
    }
    on("POST", "withdraw/accounts/{id}/default") {
        val acc = st.accounts.mine(uid).byId(id, "收款账户")
        st.accounts.mine(uid).forEach { it["isDefault"] = 0 }
        acc["isDefault"] = 1
        ok()
    }
    on("POST", "withdraw/set-pay-password") {
        if (body.s("loginPassword") != user.s("_password")) fail("登录密码错误")
        val p = body.s("payPassword").orEmpty()
        if (!Regex("\\d{6}").matches(p)) fail("支付密码需为6位数字")
        user["_payPassword"] = p
        ok()
    }

    // ---- 提现 ----
    fun Req.todayWithdraws() = st.withdraws.mine(uid).filter { it.s("createdTime")!!.startsWith(today()) && it.s("status") !in FAILED }
    fun Req.quote(acc: JsonObject, amountText: String?): JsonObject {
        val amount = amountText?.trim()?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: fail("提现金额无效")
        val ch = st.channels.firstOrNull { it.s("channelType") == acc.s("channelType") } ?: fail("未开通该提现渠道")
        val fee = (amount * BigDecimal.valueOf(ch.d("feeRate")) + BigDecimal.valueOf(ch.d("feeFixed"))).setScale(2, RoundingMode.HALF_UP)
        val real = amount - fee
        val usdt = acc.s("channelType") == "USDT"
        val rate = if (usdt) BigDecimal.valueOf(st.usdtPrice) + BigDecimal.valueOf(st.usdtOffset) else BigDecimal.ONE
        return obj("fee" to fee.toDouble(), "realAmount" to money(real), "assetCode" to "CNY", "payoutAssetCode" to if (usdt) "USDT" else "CNY",
            "exchangeCode" to "USDT_CNY".takeIf { usdt }, "marketPrice" to st.usdtPrice.takeIf { usdt }, "offsetPrice" to st.usdtOffset.takeIf { usdt },
            "exchangeRate" to rate.toDouble(), "targetAmount" to real.divide(rate, 2, RoundingMode.HALF_UP).toDouble(),
            "_amount" to money(amount), "_channel" to ch)
    }
    on("GET", "withdraw/policy") {
        val mine = st.withdraws.mine(uid)
        obj("weekdayText" to "周一至周日", "windowText" to "00:00-23:59", "dailyCount" to st.dailyWithdrawCount, "usedCount" to todayWithdraws().size.toLong(),
            "inFlight" to mine.any { it.s("status") == "PENDING" }, "open" to true, "closedReason" to null)
    }
    on("GET", "withdraw/quote") { quote(st.accounts.mine(uid).byId(q("accountId")?.toLongOrNull(), "收款账户"), q("amount")) }
    on("POST", "withdraw/apply") {
        val acc = st.accounts.mine(uid).byId(body.l("withdrawAccountId"), "收款账户")
        val pay = user.s("_payPassword") ?: fail("请先设置支付密码")
        if (body.s("payPassword") != pay) fail("支付密码错误")
        val qt = quote(acc, body.s("amount"))
        val amount = qt.d("_amount")
        val ch = qt.getAsJsonObject("_channel")
        val (min, max) = ch.d("minAmount") to ch.d("maxAmount")
        if (amount < min || (max > 0 && amount > max)) fail(if (max > 0) "单笔提现金额需在%.2f-%.2f元之间".format(min, max) else "单笔提现金额不能低于%.2f元".format(min))
        if (amount > user.d("_available")) fail("可用余额不足")
        if (qt.d("realAmount") <= 0) fail("提现金额不足以支付手续费")
        val done = todayWithdraws()
        if (st.dailyWithdrawCount > 0 && done.size >= st.dailyWithdrawCount) fail("今日提现次数已用完")
        if (ch.d("dailyLimit") > 0 && done.filter { it.s("channelType") == acc.s("channelType") }.sumOf { it.d("amount") } + amount > ch.d("dailyLimit")) {
            fail("超过该渠道今日提现限额")
        }
        user["_available"] = money(user.d("_available") - amount)
        user["_pending"] = money(user.d("_pending") + amount)
        st.ledger(user, "WITHDRAW_PENDING", "OUT", amount, "提现申请")
        val id = st.nextId("withdraw")
        obj("id" to id, "orderNo" to "W" + now().filter(Char::isDigit) + "%04d".format(id), "walletCode" to (body.s("walletCode") ?: "MAIN"),
            "channelName" to ch.s("channelName"), "channelType" to acc.s("channelType"), "amount" to amount, "fee" to qt.d("fee"),
            "realAmount" to qt.d("realAmount"), "accountNo" to acc.s("accountNo"), "accountExtra" to acc.s("accountExtra"),
            "status" to "PENDING", "failReason" to null, "createdTime" to now(), "_userId" to uid).also { st.withdraws += it }
    }
    on("GET", "withdraw/records") { page(st.withdraws.mine(uid)) }
}
