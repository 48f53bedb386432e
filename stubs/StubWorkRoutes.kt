// In-memory stand-in for the app's HTTP server (api/app/...), used by the tests and by the README's run.
package com.jf.chaincall.stub

import com.google.gson.JsonObject

private val MOBILE = Regex("1\\d{10}")
private val OPEN_SMS = listOf("PENDING", "FAILED")

internal fun StubState.openTask(uid: Long) = tasks.firstOrNull { it.l("_userId") == uid && it.b("_open") == true }
internal fun StubState.openSms(uid: Long) = smsTasks.firstOrNull { it.l("_userId") == uid && it.b("_open") == true }

/** 可派给 [uid] 的线索：未派出，且不是只派给别人的。 */
internal fun StubState.freeLeads(uid: Long) = leads.filter { it.l("_taskId") == null && (it.l("_userId") ?: uid) == uid }

/** 在线且手上无任务时，从线索池给 [u] 派一单外呼；池空回 null。 */
internal fun StubState.assignTask(u: JsonObject): JsonObject? {
    val uid = u.l("id")!!
    if (shift(u).b("onShift") != true) fail("请先启动接单")
    if (openTask(uid) != null) fail("请先完成当前外呼单")
    if (openSms(uid) != null) fail("请先完成当前短信单")
    if (dailyConnectedLimit > 0 && connected(callsOf(norm(dialLine(u)?.s("lineMobile")))) >= dailyConnectedLimit) {
        fail("本机号码今日成功接通已到平台上限")
    }
    val lead = freeLeads(uid).firstOrNull() ?: return null
    val biz = biz(lead.l("bizTypeId"))
    val t = obj("taskId" to nextId("task"), "leadId" to lead.l("id"), "bizTypeId" to biz.l("id"), "bizTypeName" to biz.s("name"),
        "customerName" to lead.s("customerName"), "mobile" to lead.s("mobile"), "mobileMasked" to mask(lead.s("mobile")), "region" to lead.s("region"),
        "companyId" to lead.l("companyId"), "companyName" to lead.s("companyName"), "taskStatus" to "ASSIGNED",
        "script" to biz["_script"], "_userId" to uid, "_open" to true)
    lead["_taskId"] = t.l("taskId")
    tasks += t
    return t
}

/** 任务的通话记录（首次拨号时建立）。 */
internal fun StubState.callRecord(t: JsonObject): JsonObject = records.firstOrNull { it.l("id") == t.l("_recordId") }
    ?: obj("id" to nextId("record"), "taskId" to t.l("taskId"), "mobileMasked" to t.s("mobileMasked"), "bizTypeName" to t.s("bizTypeName"),
        "companyConfirm" to 0, "createdTime" to now(), "qcStatus" to "PENDING", "settleStatus" to "UNSETTLED",
        "_userId" to t.l("_userId"), "_bizTypeId" to t.l("bizTypeId")).also { records += it; t["_recordId"] = it.l("id") }

/** 结束外呼任务：记结果；接通（3/4）的通话生成 30 分钟内可发的附带短信。 */
internal fun StubState.finish(t: JsonObject, result: Int): JsonObject {
    if (result !in 1..4) fail("结果参数错误")
    val rec = callRecord(t)
    rec["result"] = result
    t["_open"] = false
    t["taskStatus"] = "DONE"
    if (result >= 3) {
        followUps += obj("id" to nextId("followUp"), "status" to "PENDING", "content" to biz(t.l("bizTypeId")).s("_followUp"),
            "mobile" to t.s("mobile"), "_recordId" to rec.l("id"), "_deadline" to System.currentTimeMillis() + 30 * 60_000L)
        rec["smsStatus"] = "PENDING"
    }
    return rec
}

internal fun StubState.followUpView(r: JsonObject): JsonObject {
    val f = followUps.firstOrNull { it.l("_recordId") == r.l("id") }
        ?: return obj("sendable" to false, "reason" to if (r.i("result") == null) "通话尚未结束" else "该通话未接通，无附带短信")
    val remain = (f.l("_deadline")!! - System.currentTimeMillis()) / 1000
    if (remain <= 0 && f.s("status") in OPEN_SMS) { f["status"] = "EXPIRED"; r["smsStatus"] = "EXPIRED" }
    val sendable = f.s("status") in OPEN_SMS
    return obj("sendable" to sendable, "reason" to when (f.s("status")) { "SENT" -> "附带短信已发送"; "EXPIRED" -> "已超过发送时限"; else -> null },
        "content" to f.s("content"), "sendStatus" to f.s("status"), "settleStatus" to f.s("settleStatus"), "mobile" to f.s("mobile"),
        "remainSeconds" to remain.takeIf { sendable }, "logId" to f.l("id"))
}

/** 外呼工作台、通话、附带短信、反馈、短信任务、申报、本机线路、号码、接单设置。 */
internal fun StubServer.workRoutes() {
    fun Req.task() = st.tasks.firstOrNull { it.l("taskId") == body.l("taskId") && it.l("_userId") == uid && it.b("_open") == true }
        ?: fail("任务不存在或已结束")
    fun Req.myRecord() = st.records.mine(uid).byId(id, "通话记录")
    fun Req.usedNumbers() = (st.records + st.smsRecords)
        .filter { it.l("_userId") == uid && it.s("createdTime")!!.startsWith(today()) }.mapNotNull { norm(it.s("fromMobile")) }.toSet()

    on("GET", "workbench/biz-types") {
        st.bizTypes.map { b ->
            obj("bizTypeId" to b.l("id"), "code" to b.s("code"), "name" to b.s("name"), "defaultAgentFee" to b.d("defaultAgentFee"),
                "pendingStock" to st.freeLeads(uid).count { it.l("bizTypeId") == b.l("id") }.toLong())
        }
    }
    on("GET", "workbench/current-task") { obj("task" to st.openTask(uid)) }
    on("POST", "workbench/pull-task") { st.assignTask(user) ?: JsonObject() }
    on("GET", "workbench/summary") {
        val day = st.records.mine(uid).filter { it.s("createdTime")!!.startsWith(today()) }
        fun cnt(vararg r: Int) = day.count { r.contains(it.i("result") ?: 0) }.toLong()
        obj("totalCnt" to day.size.toLong(), "hangupCnt" to cnt(1), "noAnswerCnt" to cnt(2), "answeredHangupCnt" to cnt(3),
            "completedCnt" to cnt(4), "answeredCnt" to cnt(3, 4),
            "settledIncome" to money(st.income.mine(uid).filter { it.s("settledTime")!!.startsWith(today()) }.sumOf { it.d("amount") }))
    }

    // ---- 通话 ----
    on("POST", "calls/dial") {
        val t = task()
        val from = norm(body.s("fromMobile"))
        val used = usedNumbers()
        if (from != null && from !in used && st.maxDialNumbersPerDay > 0 && used.size >= st.maxDialNumbersPerDay) fail("今日拨出号码数已达上限")
        val rec = st.callRecord(t)
        rec["fromMobile"] = from
        rec["fromSimSlot"] = body.i("fromSimSlot")
        rec["lineNumberId"] = body.l("lineNumberId")
        t["taskStatus"] = "DIALING"
        obj("taskId" to t.l("taskId"), "recordId" to rec.l("id"), "provider" to "SIM", "providerCallId" to "SIM-${rec.l("id")}",
            "mobileMasked" to t.s("mobileMasked"), "mobile" to t.s("mobile"))
    }
    on("POST", "calls/hangup") { task()["taskStatus"] = "HUNG_UP"; ok() }
    on("POST", "calls/cdr-sync") {
        val t = st.tasks.firstOrNull { it.l("taskId") == body.l("taskId") && it.l("_userId") == uid } ?: fail("任务不存在")
        val rec = body.l("recordId")?.let { st.records.mine(uid).byId(it, "通话记录") } ?: st.callRecord(t)
        body.i("talkSeconds")?.let { rec["talkSeconds"] = it }
        rec["_cdr"] = body
        ok()
    }
    on("POST", "calls/recording/upload") {
        val parts = parts()
        val taskId = parts["taskId"]?.second?.toString(Charsets.UTF_8)?.trim()?.toLongOrNull() ?: fail("缺少任务编号")
        val (name, bytes) = parts["file"] ?: fail("缺少录音文件")
        if (bytes.isEmpty()) fail("录音文件为空")
        val t = st.tasks.firstOrNull { it.l("taskId") == taskId && it.l("_userId") == uid } ?: fail("任务不存在")
        val rec = st.callRecord(t)
        val file = "rec-${rec.l("id")}.${name?.substringAfterLast('.', "")?.ifEmpty { null } ?: "bin"}"
        st.files[file] = bytes
        rec["_recording"] = file
        obj("taskId" to taskId, "recordId" to rec.l("id"), "recordingUrl" to "http://${header("Host")}/files/$file", "recordingHash" to md5(bytes))
    }
    on("POST", "calls/result") { st.finish(task(), body.i("result") ?: fail("结果参数错误")); ok() }
    on("POST", "calls/auto-result") {
        val t = task()
        val answered = body.b("answered") ?: fail("通话证据不足，请手动选择结果")
        val talk = body.i("talkSeconds")
        talk?.let { st.callRecord(t)["talkSeconds"] = it }
        val result = when { !answered -> 2; (talk ?: 0) < 10 -> 3; else -> 4 }
        val rec = st.finish(t, result)
        obj("taskId" to t.l("taskId"), "recordId" to rec.l("id"), "result" to result, "degraded" to false,
            "recordingMissing" to if (rec.s("_recording") == null) 1 else 0)
    }
    on("GET", "calls/records") {
        val range = qs("createdTime")
        page(st.records.mine(uid).filter { r ->
            range.size < 2 || r.s("createdTime")!!.let { it >= range[0] && it.take(range[1].length) <= range[1] }
        })
    }
    on("POST", "calls/{id}/feedback") {
        val r = myRecord()
        val category = body.s("category")?.trim()?.ifEmpty { null } ?: fail("请选择反馈类型")
        val content = body.s("content")?.trim()?.ifEmpty { null } ?: fail("请填写反馈内容")
        obj("id" to st.nextId("feedback"), "callRecordId" to r.l("id"), "category" to category, "content" to content, "createdTime" to now())
            .also { st.feedbacks += it }
    }
    on("GET", "calls/{id}/feedback") { myRecord(); st.feedbacks.filter { it.l("callRecordId") == id }.reversed() }
    on("GET", "calls/{id}/follow-up-sms") { st.followUpView(myRecord()) }
    on("POST", "calls/{id}/follow-up-sms") {
        val r = myRecord()
        val status = body.s("status")
        if (status != "SENT" && status != "FAILED") fail("状态参数错误")
        val f = st.followUps.firstOrNull { it.l("_recordId") == r.l("id") } ?: fail("该通话无附带短信")
        // 同一结果重复回传按已回传处理。
        if (f.s("status") == status) return@on st.followUpView(r)
        if (st.followUpView(r).b("sendable") != true) fail("附带短信已不可发送")
        f["status"] = status
        f["failReason"] = body.s("failReason")
        r["smsStatus"] = status
        if (status == "SENT") {
            val biz = st.biz(r.l("_bizTypeId"))
            st.credit(user, biz.d("_smsFee"), "SMS_COMMISSION", "短信佣金", biz.s("name"))
            f["settleStatus"] = "SETTLED"
        }
        st.followUpView(r)
    }

    // ---- 短信任务 ----
    fun Req.smsTask(taskId: Long?) = st.smsTasks.firstOrNull { it.l("taskId") == taskId && it.l("_userId") == uid && it.b("_open") == true }
        ?: fail("短信任务不存在或已结束")
    on("GET", "sms/stock") {
        st.bizTypes.map { b ->
            obj("bizTypeId" to b.l("id"), "code" to b.s("code"), "name" to b.s("name"),
                "pendingStock" to st.smsTargets.count { it.l("bizTypeId") == b.l("id") && it.l("_taskId") == null }.toLong())
        }
    }
    on("GET", "sms/current") { obj("task" to st.openSms(uid)) }
    on("POST", "sms/pull") {
        if (st.shift(user).b("onShift") != true) fail("请先启动接单")
        if (st.openTask(uid) != null) fail("请先完成当前外呼单")
        if (st.openSms(uid) != null) fail("请先完成当前短信单")
        if (st.dailySmsLimit > 0 && st.smsOf(norm(st.dialLine(user)?.s("lineMobile"))).size >= st.dailySmsLimit) fail("本机号码今日短信已到平台上限")
        val target = st.smsTargets.firstOrNull { it.l("_taskId") == null } ?: return@on JsonObject()
        val biz = st.biz(target.l("bizTypeId"))
        obj("taskId" to st.nextId("smsTask"), "campaignId" to target.l("campaignId"), "bizTypeId" to biz.l("id"), "bizTypeName" to biz.s("name"),
            "companyId" to target.l("companyId"), "companyName" to target.s("companyName"), "mobile" to target.s("mobile"),
            "mobileMasked" to mask(target.s("mobile")), "content" to biz.s("_smsContent"), "status" to "ASSIGNED", "_userId" to uid, "_open" to true)
            .also { target["_taskId"] = it.l("taskId"); st.smsTasks += it }
    }
    on("POST", "sms/send-ack") { smsTask(q("taskId")?.toLongOrNull())["status"] = "SENDING"; ok() }
    on("POST", "sms/result") {
        val t = smsTask(body.l("taskId"))
        val result = body.i("result") ?: fail("结果参数错误")
        val biz = st.biz(t.l("bizTypeId"))
        val status = when (result) { 1 -> "SENT"; 2 -> "FAILED"; else -> "CANCELLED" }
        t["_open"] = false
        t["status"] = status
        st.smsRecords += obj("id" to st.nextId("smsRecord"), "mobileMasked" to t.s("mobileMasked"), "fromMobile" to norm(body.s("fromMobile")),
            "fromSimSlot" to body.i("fromSimSlot"), "bizTypeName" to biz.s("name"), "content" to t.s("content"), "status" to status,
            "result" to result, "failReason" to if (result == 1) null else body.s("failReason") ?: if (result == 2) "发送失败" else "无法发送",
            "commissionAmount" to if (result == 1) biz.d("_smsFee") else 0.0, "settleStatus" to if (result == 1) "SETTLED" else null,
            "sentAt" to now().takeIf { result == 1 }, "finishedAt" to now(), "createdTime" to now(), "_userId" to uid)
        if (result == 1) st.credit(user, biz.d("_smsFee"), "SMS_COMMISSION", "短信佣金", biz.s("name"))
        ok()
    }
    on("GET", "sms/records") {
        page(st.smsRecords.mine(uid).filter { r ->
            val c = r.s("createdTime")!!
            (q("from")?.let { c >= it } ?: true) && (q("to")?.let { c.take(it.length) <= it } ?: true)
        })
    }

    // ---- 申报 ----
    on("GET", "claims") { page(st.claims.mine(uid)) }
    on("POST", "claims") {
        val r = st.records.mine(uid).byId(body.l("callRecordId"), "通话记录")
        if (r.i("result") != 4) fail("仅「接通完毕」的通话可申报")
        if (r.i("companyConfirm") == 2) fail("该通话已被判定无效，不能申报")
        if (st.claims.any { it.l("callRecordId") == r.l("id") }) fail("该通话已申报")
        val fee = st.biz(r.l("_bizTypeId")).d("defaultAgentFee")
        val parentCut = if (user.l("_parentId") != null) money(fee * 0.1) else 0.0
        obj("id" to st.nextId("claim"), "callRecordId" to r.l("id"), "bizTypeName" to r.s("bizTypeName"), "selfFee" to fee,
            "commissionTotal" to parentCut, "totalAmount" to money(fee + parentCut), "status" to "PENDING", "settled" to 0,
            "source" to "APP", "auditRemark" to null, "createdTime" to now(), "_userId" to uid).also { st.claims += it }
    }
    on("POST", "claims/{id}/resubmit") {
        val c = st.claims.mine(uid).byId(id, "申报")
        if (c.s("status") != "REJECTED") fail("仅被驳回的申报可重新提交")
        c["status"] = "PENDING"
        c["auditRemark"] = null
        ok()
    }

    // ---- 本机线路（按设备、SIM 订阅号） ----
    fun Req.lines(code: String?) = st.deviceLines.filter { it.l("_userId") == uid && it.s("deviceCode") == code }
    fun Req.upsertLine(code: String, sub: Long, src: JsonObject): JsonObject {
        val l = lines(code).firstOrNull { it.l("subscriptionId") == sub }
            ?: obj("id" to st.nextId("deviceLine"), "deviceCode" to code, "subscriptionId" to sub, "active" to false, "_userId" to uid)
                .also { st.deviceLines += it }
        listOf("simSlot", "carrierName").forEach { k -> src[k]?.takeUnless { it.isJsonNull }?.let { l[k] = it } }
        // 号码与来源一起记；启用时补填的号码（同步时系统读不到）记为手填。
        src.s("lineMobile")?.let { m ->
            l["lineMobileSource"] = src.s("lineMobileSource") ?: if (l.s("lineMobile") == null) "MANUAL" else l.s("lineMobileSource")
            l["lineMobile"] = m
        }
        l["lineMobileMasked"] = mask(norm(l.s("lineMobile")))
        return l
    }
    on("GET", "device/lines") { lines(q("deviceCode") ?: fail("缺少设备编号")) }
    on("POST", "device/lines/sync") {
        val code = body.s("deviceCode") ?: fail("缺少设备编号")
        body.getAsJsonArray("lines")?.forEach { upsertLine(code, it.asJsonObject.l("subscriptionId") ?: fail("缺少SIM订阅号"), it.asJsonObject) }
        lines(code)
    }
    on("POST", "device/lines/activate") {
        val code = body.s("deviceCode") ?: fail("缺少设备编号")
        val l = upsertLine(code, body.l("subscriptionId") ?: fail("缺少SIM订阅号"), body)
        if (!MOBILE.matches(norm(l.s("lineMobile")).orEmpty())) fail("请填写正确的本机号码")
        lines(code).forEach { it["active"] = false }
        l["active"] = true
        user["_dialLine"] = l.l("id")
        l
    }
    on("GET", "device/lines/current") { obj("line" to lines(q("deviceCode")).firstOrNull { it.b("active") == true }) }

    // ---- 业务号码与接单设置 ----
    fun StubState.lineView(l: JsonObject): JsonObject {
        val m = l.s("mobile")
        val calls = callsOf(m)
        return l.deepCopy().also {
            it["mobileMasked"] = mask(m); it["todayCallCount"] = calls.size; it["todayConnectedCount"] = connected(calls)
            it["todaySmsCount"] = smsOf(m).size; it["dailyConnectedLimit"] = dailyConnectedLimit; it["dailySmsLimit"] = dailySmsLimit
        }
    }
    fun Req.acceptPref(): JsonObject {
        val active = st.lineNumbers.mine(uid).firstOrNull { it.b("active") == true }
        val dial = norm(st.dialLine(user)?.s("lineMobile"))
        val calls = st.callsOf(dial)
        val conn = st.connected(calls)
        val sms = st.smsOf(dial).size
        val used = usedNumbers()
        val max = st.maxDialNumbersPerDay
        return obj("acceptMode" to user.s("_acceptMode"), "activeLineNumberId" to active?.l("id"), "activeMobile" to active?.s("mobile"),
            "activeMobileMasked" to mask(active?.s("mobile")), "dialMobileMasked" to mask(dial), "dialLineReady" to (dial != null),
            "dialNumbersUsedToday" to used.size, "maxDialNumbersPerDay" to max,
            "dialNumberBlockReason" to "今日拨出号码数已达上限，请换回今天用过的号码".takeIf { dial != null && dial !in used && max > 0 && used.size >= max },
            "todayCallCount" to calls.size, "todayConnectedCount" to conn, "dailyConnectedLimit" to st.dailyConnectedLimit,
            "todaySmsCount" to sms, "dailySmsLimit" to st.dailySmsLimit,
            "callQuotaLeft" to (st.dailyConnectedLimit <= 0 || conn < st.dailyConnectedLimit),
            "smsQuotaLeft" to (st.dailySmsLimit <= 0 || sms < st.dailySmsLimit),
            "maxLineNumbers" to st.maxLineNumbers, "lineNumberCount" to st.lineNumbers.mine(uid).size)
    }
    on("GET", "accept-pref") { acceptPref() }
    on("PUT", "accept-pref") {
        body.s("acceptMode")?.let { if (it != "AUTO" && it != "MANUAL") fail("接单模式参数错误"); user["_acceptMode"] = it }
        acceptPref()
    }
    on("GET", "line-numbers") { st.lineNumbers.mine(uid).map { st.lineView(it) } }
}
