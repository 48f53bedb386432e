// In-memory stand-in for the app's HTTP server (api/app/...), used by the tests and by the README's run.
package com.jf.chaincall.stub

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 服务端内存状态与种子数据。实体都是 JsonObject，字段名即接口字段名；"_" 开头的字段只在服务端可见。
 * 用户、令牌、任务、记录、钱包等全部随请求变化，[StubServer.reset] 换新实例即回到种子状态。
 */
class StubState {
    private val seq = mutableMapOf<String, Long>()
    fun nextId(kind: String): Long = seq.merge(kind, 1L, Long::plus)!!

    // ---- 规则参数（测试可改） ----
    var minShiftSeconds = 2 * 3600L
    var dailyConnectedLimit = 30
    var dailySmsLimit = 50
    var maxDialNumbersPerDay = 2
    var maxLineNumbers = 5
    var dailyWithdrawCount = 3
    var usdtPrice = 7.20
    var usdtOffset = 0.05

    val users = mutableListOf<JsonObject>()
    val tokens = mutableMapOf<String, Long>()
    val revoked = mutableMapOf<String, String>()
    val bizTypes = mutableListOf<JsonObject>()
    val leads = mutableListOf<JsonObject>()
    val smsTargets = mutableListOf<JsonObject>()
    val tasks = mutableListOf<JsonObject>()
    val records = mutableListOf<JsonObject>()
    val feedbacks = mutableListOf<JsonObject>()
    val followUps = mutableListOf<JsonObject>()
    val smsTasks = mutableListOf<JsonObject>()
    val smsRecords = mutableListOf<JsonObject>()
    val claims = mutableListOf<JsonObject>()
    val notices = mutableListOf<JsonObject>()
    val noticeRead = mutableSetOf<String>()
    val noticeDismiss = mutableMapOf<String, String>()
    val messages = mutableListOf<JsonObject>()
    val trainings = mutableListOf<JsonObject>()
    val ledger = mutableListOf<JsonObject>()
    val income = mutableListOf<JsonObject>()
    val banks = mutableListOf<JsonObject>()
    val channels = mutableListOf<JsonObject>()
    val accounts = mutableListOf<JsonObject>()
    val withdraws = mutableListOf<JsonObject>()
    val deviceLines = mutableListOf<JsonObject>()
    val lineNumbers = mutableListOf<JsonObject>()
    val files = mutableMapOf<String, ByteArray>()
    var appVersion = JsonObject()
    val cs = obj("provider" to "url", "url" to "https://cs.example.com/chat?channel=app", "js" to null)

    fun user(id: Long?) = users.firstOrNull { it.l("id") == id }
    fun biz(id: Long?) = bizTypes.byId(id, "业务类型")

    init {
        val scripts = listOf(
            Triple("LOAN", "信贷回访", "您好，我是安信金融的客服，来电是想确认您此前申请的额度是否还需要办理。"),
            Triple("INSURE", "保险邀约", "您好，我是平和保险的顾问，本月有一项免费体检权益可以为您预约。"),
            Triple("EDU", "课程咨询", "您好，我是启明教育的课程顾问，您之前留言咨询过职业技能课程。"),
        )
        val companies = listOf("安信金融", "平和保险", "启明教育")
        val names = listOf("张先生", "李女士", "王先生", "赵女士", "陈先生", "刘女士")
        val regions = listOf("广东 深圳", "浙江 杭州", "江苏 南京", "四川 成都", "湖北 武汉", "山东 济南")
        scripts.forEachIndexed { b, (code, name, opening) ->
            val content = obj(
                "opening" to opening,
                "objections" to listOf(obj("q" to "我现在没空", "a" to "理解的，我只占用您一分钟，或者您方便时我再联系您？"),
                    obj("q" to "你们怎么有我的电话", "a" to "您之前在我们平台留过联系方式，如果不需要我们会登记不再打扰。")),
                "closing" to "感谢您的接听，稍后我会把详细信息通过短信发给您，祝您生活愉快！",
            )
            val biz = obj(
                "id" to nextId("biz"), "code" to code, "name" to name, "defaultAgentFee" to listOf(3.0, 2.5, 2.0)[b],
                "_smsFee" to 0.3, "_followUp" to "【${companies[b]}】您好，刚才与您沟通的${name}资料请查收，详询 4000000000。退订回T",
                "_smsContent" to "【${companies[b]}】尊敬的客户，${name}专属权益已为您保留，详询 4000000000。退订回T",
                "_script" to obj(
                    "title" to "${name}话术", "versionLabel" to "v${b + 2}", "contentJson" to gson.toJson(content),
                    "previewText" to opening,
                    "sensitiveWords" to listOf(obj("word" to "保证", "hint" to "不得承诺结果"), obj("word" to "免费送", "hint" to "不得夸大宣传")),
                ),
            )
            bizTypes += biz
            repeat(6) { n ->
                leads += obj("id" to nextId("lead"), "bizTypeId" to biz.l("id"), "customerName" to names[n],
                    "mobile" to "139%04d%04d".format(b + 1, n + 1), "region" to regions[n],
                    "companyId" to 101L + b, "companyName" to companies[b])
            }
            repeat(4) { n ->
                smsTargets += obj("id" to nextId("smsTarget"), "bizTypeId" to biz.l("id"), "campaignId" to 201L + b,
                    "companyId" to 101L + b, "companyName" to companies[b], "mobile" to "137%04d%04d".format(b + 1, n + 1))
            }
        }
        listOf("工商银行", "建设银行", "农业银行", "中国银行", "招商银行", "交通银行", "邮储银行")
            .forEach { banks += obj("id" to nextId("bank"), "bankName" to it) }
        channels += obj("channelCode" to "BANK", "channelName" to "银行卡", "channelType" to "BANK", "feeRate" to 0.006,
            "feeFixed" to 1.0, "minAmount" to 10.0, "maxAmount" to 50000.0, "dailyLimit" to 100000.0, "applyStart" to "00:00", "applyEnd" to "23:59")
        channels += obj("channelCode" to "ALIPAY", "channelName" to "支付宝", "channelType" to "ALIPAY", "feeRate" to 0.01,
            "feeFixed" to 0.0, "minAmount" to 10.0, "maxAmount" to 20000.0, "dailyLimit" to 50000.0, "applyStart" to "00:00", "applyEnd" to "23:59")
        channels += obj("channelCode" to "USDT_TRC20", "channelName" to "USDT(TRC20)", "channelType" to "USDT", "feeRate" to 0.0,
            "feeFixed" to 5.0, "minAmount" to 100.0, "applyStart" to "00:00", "applyEnd" to "23:59")
        notices += obj("id" to nextId("notice"), "title" to "提现时间调整", "popup" to false, "issuedTime" to daysAgo(6),
            "content" to "<p>自本周起提现<b>全天可申请</b>，审核后到账。</p>")
        notices += obj("id" to nextId("notice"), "title" to "接单规范提醒", "popup" to false, "issuedTime" to daysAgo(3),
            "content" to "<p>通话中请勿使用<b>保证</b>、<b>免费送</b>等敏感词，违者扣除佣金。</p>")
        notices += obj("id" to nextId("notice"), "title" to "系统升级通知", "popup" to true, "issuedTime" to daysAgo(1),
            "content" to "<p>平台将于本周六 02:00-04:00 升级，期间暂停派单。</p>")
        trainings += obj("id" to nextId("training"), "title" to "新人入门：接单与拨号流程", "bizTypeName" to "通用", "issuedTime" to daysAgo(10),
            "content" to "1. 启动接单并启用本机线路。\n2. 点「接下一单」拉取任务，阅读话术后拨号。\n3. 通话结束后确认结果，按提示发送附带短信。")
        trainings += obj("id" to nextId("training"), "title" to "信贷回访话术要点", "bizTypeName" to "信贷回访", "issuedTime" to daysAgo(5),
            "content" to "开场先确认身份，说明来电目的；客户拒绝时礼貌结束，不得承诺放款结果。")
        trainings += obj("id" to nextId("training"), "title" to "合规与敏感词", "bizTypeName" to "通用", "issuedTime" to daysAgo(2),
            "content" to "禁止使用「保证」「免费送」等词语；客户要求不再来电时须登记并结束通话。")
        publishVersion("1.0.12", 13, false, "当前版本")

        val a = newUser("13800000001", "123456", "演示话务员", null)
        val b = newUser("13800000002", "123456", "一级队员", a)
        val c = newUser("13800000003", "123456", "二级队员", b)
        // 二级队员有两个业务号（第一个为当前业务号），并有一条只派给他的香港号线索：拨号前选号。
        listOf("13912340003", "13912340004").forEachIndexed { n, m ->
            lineNumbers += obj("id" to nextId("lineNumber"), "mobile" to m, "status" to 1, "isDefault" to 1 - n, "active" to (n == 0), "_userId" to c.l("id"))
        }
        leads.add(0, obj("id" to nextId("lead"), "bizTypeId" to bizTypes[0].l("id"), "customerName" to "陈先生", "mobile" to "+85291234567",
            "region" to "香港", "companyId" to 101L, "companyName" to "安信金融", "_userId" to c.l("id")))
        credit(a, 500.0, "ADJUST_IN", "开户体验金", null)
    }

    // ---- 用户 ----
    fun newUser(mobile: String, password: String, nickname: String, parent: JsonObject?): JsonObject {
        val id = nextId("user")
        val u = obj("id" to id, "mobile" to mobile, "nickname" to nickname, "inviteCode" to "CC%04d".format(1000 + id),
            "status" to 1, "createdTime" to now(), "_password" to password, "_parentId" to parent?.l("id"),
            "_acceptMode" to "MANUAL", "_available" to 0.0, "_frozen" to 0.0, "_pending" to 0.0)
        users += u
        message(u, "欢迎加入", "欢迎成为平台话务员，请先阅读「培训」中的入门课程。")
        return u
    }

    fun userInfo(u: JsonObject) = obj("id" to u.l("id"), "mobile" to u.s("mobile"), "nickname" to u.s("nickname"),
        "inviteCode" to u.s("inviteCode"), "parentUserName" to user(u.l("_parentId"))?.s("nickname"),
        "paySet" to if (u.s("_payPassword") != null) 1 else 0, "status" to u.i("status"), "createdTime" to u.s("createdTime"))

    fun login(u: JsonObject, deviceCode: String?): JsonObject {
        val token = java.util.UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u.l("id")!!
        u["_deviceCode"] = deviceCode
        return obj("token" to token, "expireSeconds" to 7 * 86400L, "user" to userInfo(u))
    }

    /** 第 [level] 级下线（1 = 我邀请的，2 = 他们邀请的）。 */
    fun team(uid: Long, level: Int): List<JsonObject> =
        (1 until level).fold(users.filter { it.l("_parentId") == uid }) { acc, _ ->
            val ids = acc.map { it.l("id") }.toSet()
            users.filter { it.l("_parentId") in ids }
        }

    fun message(u: JsonObject, title: String, content: String) {
        messages += obj("id" to nextId("message"), "title" to title, "content" to content, "createdTime" to now(),
            "readTime" to null, "_userId" to u.l("id"))
    }

    // ---- 钱包 ----
    /** 入账到可用余额并记流水；[income] 非空时同时记一笔收益明细（income 为业务类型名）。 */
    fun credit(u: JsonObject, amount: Double, bizType: String, remark: String, income: String?) {
        u["_available"] = money(u.d("_available") + amount)
        ledger(u, bizType, "IN", amount, remark)
        if (income != null) this.income += obj("id" to nextId("income"), "scene" to bizType, "sceneLabel" to remark,
            "bizTypeName" to income, "amount" to money(amount), "settledTime" to now(), "_userId" to u.l("id"))
    }

    fun ledger(u: JsonObject, bizType: String, dir: String, amount: Double, remark: String) {
        ledger += obj("id" to nextId("ledger"), "bizType" to bizType, "changeDir" to dir, "changeAmt" to money(amount),
            "balanceAfter" to u.d("_available"), "remark" to remark, "createdTime" to now(), "_userId" to u.l("id"))
    }

    fun auditClaim(id: Long, approve: Boolean, remark: String?) {
        val c = claims.byId(id, "申报")
        val u = user(c.l("_userId"))!!
        c["status"] = if (approve) "APPROVED" else "REJECTED"
        c["auditRemark"] = remark
        c["_auditDay"] = today()
        if (approve) {
            c["settled"] = 1
            credit(u, c.d("selfFee"), "CLAIM_SELF", "话务佣金", c.s("bizTypeName"))
            user(u.l("_parentId"))?.let { credit(it, c.d("commissionTotal"), "COMMISSION_L1", "直推分润", c.s("bizTypeName")) }
            records.firstOrNull { it.l("id") == c.l("callRecordId") }?.set("settleStatus", "SETTLED")
        }
        message(u, if (approve) "申报审核通过" else "申报被驳回",
            "您对通话 #${c.l("callRecordId")} 的申报" + if (approve) "已通过，佣金已入账。" else "被驳回：${remark ?: "资料不全"}，可修改后重新提交。")
    }

    // ---- 线路与额度 ----
    /** 当前拨出线路：最近一次在本机启用的 SIM 线路。 */
    fun dialLine(u: JsonObject) = deviceLines.firstOrNull { it.l("id") == u.l("_dialLine") && it.b("active") == true }

    fun callsOf(mobile: String?, day: String = today()) =
        records.filter { mobile != null && norm(it.s("fromMobile")) == mobile && it.s("createdTime")!!.startsWith(day) }

    fun smsOf(mobile: String?, day: String = today()) =
        smsRecords.filter { mobile != null && norm(it.s("fromMobile")) == mobile && it.s("status") == "SENT" && it.s("createdTime")!!.startsWith(day) }

    fun connected(list: List<JsonObject>) = list.count { it.i("result") == 3 || it.i("result") == 4 }

    // ---- 版本 ----
    fun publishVersion(version: String, code: Int, force: Boolean, desc: String) {
        val bytes = ByteArrayOutputStream().also { bo ->
            ZipOutputStream(bo).use { z ->
                z.putNextEntry(ZipEntry("assets/version.txt"))
                z.write("chaincall $version ($code)\n".toByteArray() + ByteArray(256 * 1024).also { java.util.Random(code.toLong()).nextBytes(it) })
            }
        }.toByteArray()
        val name = "chaincall-$version.apk"
        files[name] = bytes
        appVersion = obj("appVersion" to version, "versionCode" to code, "force" to force, "updateDesc" to desc,
            "_file" to name, "fileSize" to bytes.size.toLong(),
            "fileMd5" to md5(bytes))
    }
}
