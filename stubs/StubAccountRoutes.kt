// In-memory stand-in for the app's HTTP server (api/app/...), used by the tests and by the README's run.
package com.jf.chaincall.stub

import com.google.gson.JsonObject

private val MOBILE = Regex("1\\d{10}")

/** 开工状态；跨天时当日累计清零。 */
internal fun StubState.shift(u: JsonObject): JsonObject {
    if (u.s("_shiftDay") != today()) { u["_shiftDay"] = today(); u["_doneSeconds"] = 0L }
    val since = u.l("_onSince")
    val secs = (u.l("_doneSeconds") ?: 0L) + (since?.let { (System.currentTimeMillis() - it) / 1000 } ?: 0L)
    return obj("onShift" to (since != null), "sessionId" to u.l("_sessionId").takeIf { since != null }, "todaySeconds" to secs,
        "minRequiredSeconds" to minShiftSeconds, "reached" to (secs >= minShiftSeconds), "workStart" to "09:00", "workEnd" to "21:00")
}

/** 鉴权、个人信息、团队、通知、消息、培训、客服、版本、开工与心跳。 */
internal fun StubServer.accountRoutes() {
    on("POST", "auth/register", auth = false) {
        val mobile = body.s("mobile")?.trim().orEmpty()
        val password = body.s("password").orEmpty()
        if (!MOBILE.matches(mobile)) fail("手机号格式不正确")
        if (password.length !in 6..32) fail("密码长度需为6-32位")
        if (st.users.any { it.s("mobile") == mobile }) fail("该手机号已注册")
        val code = body.s("inviteCode")?.trim()?.ifEmpty { null }
        val parent = code?.let { c -> st.users.firstOrNull { it.s("inviteCode").equals(c, true) } ?: fail("邀请码无效") }
        val nickname = body.s("nickname")?.trim()?.ifEmpty { null } ?: "话务员${mobile.takeLast(4)}"
        st.login(st.newUser(mobile, password, nickname, parent), body.s("deviceCode"))
    }
    on("POST", "auth/login", auth = false) {
        val u = st.users.firstOrNull { it.s("mobile") == body.s("mobile")?.trim() && it.s("_password") == body.s("password") }
            ?: fail("手机号或密码错误")
        if (u.i("status") == 0) fail("账号已被禁用", 403, "FORBIDDEN")
        st.login(u, body.s("deviceCode"))
    }
    on("POST", "auth/logout", auth = false) {
        header("Authorization")?.removePrefix("Bearer ")?.trim()?.let { st.tokens.remove(it) }
        ok()
    }
    on("GET", "auth/profile") { st.userInfo(user) }
    on("PATCH", "auth/profile") {
        val nickname = body.s("nickname")?.trim()?.ifEmpty { null } ?: fail("昵称不能为空")
        if (nickname.length > 20) fail("昵称不能超过20个字")
        user["nickname"] = nickname
        st.userInfo(user)
    }
    on("POST", "auth/password") {
        if (body.s("oldPassword") != user.s("_password")) fail("原密码错误")
        val p = body.s("newPassword").orEmpty()
        if (p.length !in 6..32) fail("新密码长度需为6-32位")
        if (p == user.s("_password")) fail("新密码不能与原密码相同")
        user["_password"] = p
        st.tokens.filterValues { it == uid }.keys.forEach { st.tokens.remove(it); st.revoked[it] = "密码已修改，请重新登录" }
        ok()
    }

    // ---- 团队 ----
    fun StubState.todayDone(ids: Set<Long?>) =
        records.count { it.l("_userId") in ids && it.i("result") == 4 && it.s("createdTime")!!.startsWith(today()) }.toLong()
    fun StubState.todayApproved(ids: Set<Long?>) =
        claims.filter { it.l("_userId") in ids && it.s("status") == "APPROVED" && it.s("_auditDay") == today() }
    on("GET", "team/summary") {
        val ids = (st.team(uid, 1) + st.team(uid, 2)).map { it.l("id") }.toSet()
        val approved = st.todayApproved(ids)
        obj("memberCnt" to st.team(uid, 1).size.toLong(), "todayCompletedCnt" to st.todayDone(ids), "todayApprovedClaimCnt" to approved.size.toLong(),
            "todayApprovedSelfFee" to money(approved.sumOf { it.d("selfFee") }), "inviteCode" to user.s("inviteCode"), "levelCnt" to 2,
            "levels" to (1..2).map { obj("level" to it, "memberCnt" to st.team(uid, it).size.toLong()) })
    }
    on("GET", "team/members") {
        page(st.team(uid, q("level")?.toIntOrNull() ?: 1).map { m ->
            val ids = setOf(m.l("id"))
            obj("id" to m.l("id"), "nickname" to m.s("nickname"), "mobileMasked" to mask(m.s("mobile")), "status" to m.i("status"),
                "createdTime" to m.s("createdTime"), "todayCompletedCnt" to st.todayDone(ids),
                "todayApprovedClaimCnt" to st.todayApproved(ids).size.toLong())
        })
    }

    // ---- 通知（已读、弹窗今日/永久不再显示按用户记） ----
    fun Req.notice(n: JsonObject) = n.deepCopy().also { it["read"] = "$uid:${n.l("id")}" in st.noticeRead }
    on("GET", "notices") { page(st.notices.map { notice(it) }) }
    on("GET", "notices/popups") {
        st.notices.filter { n -> n.b("popup") == true && st.noticeDismiss["$uid:${n.l("id")}"].let { it != "never" && it != today() } }
            .reversed().map { notice(it) }
    }
    on("POST", "notices/{id}/read") { st.notices.byId(id, "通知"); st.noticeRead += "$uid:$id"; ok() }
    on("POST", "notices/{id}/dismiss") {
        st.notices.byId(id, "通知")
        st.noticeDismiss["$uid:$id"] = when (q("type")) { "never" -> "never"; "today" -> today(); else -> fail("参数错误") }
        ok()
    }

    // ---- 站内消息 ----
    on("GET", "messages") { page(st.messages.mine(uid)) }
    on("POST", "messages/{id}/read") {
        val m = st.messages.mine(uid).byId(id, "消息")
        if (m.s("readTime") == null) m["readTime"] = now()
        ok()
    }
    on("POST", "messages/read-all") { st.messages.mine(uid).filter { it.s("readTime") == null }.forEach { it["readTime"] = now() }; ok() }
    on("GET", "messages/unread-count") { obj("count" to st.messages.mine(uid).count { it.s("readTime") == null }.toLong()) }

    // ---- 培训、客服、版本 ----
    on("GET", "trainings") {
        page(st.trainings.map { obj("id" to it.l("id"), "title" to it.s("title"), "bizTypeName" to it.s("bizTypeName"), "issuedTime" to it.s("issuedTime")) })
    }
    on("GET", "trainings/{id}") { st.trainings.firstOrNull { it.l("id") == id } ?: fail("预培训不存在或已下线", 404) }
    on("GET", "cs") { st.cs }
    on("GET", "app-version", auth = false) {
        val v = st.appVersion
        // 客户端版本不低于发布版本时回空对象（无更新）。
        if ((q("versionCode")?.toIntOrNull() ?: 0) >= v.i("versionCode")!!) return@on JsonObject()
        v.deepCopy().also { it["downloadUrl"] = "http://${header("Host")}/files/${v.s("_file")}" }
    }

    // ---- 开工与心跳 ----
    on("POST", "shift/on") {
        if (st.shift(user).b("onShift") != true) {
            user["_onSince"] = System.currentTimeMillis()
            user["_sessionId"] = st.nextId("session")
        }
        st.shift(user)
    }
    on("POST", "shift/off") {
        val s = st.shift(user)
        if (s.b("onShift") != true) return@on obj("code" to 0, "ended" to true, "message" to "当前未在接单")
        val early = s.b("reached") != true
        if (early && q("force") != "true") {
            return@on obj("code" to 41001, "ended" to false,
                "message" to "今日在线${s.l("todaySeconds")!! / 60}分钟，未达最低工时${st.minShiftSeconds / 60}分钟，确认后将记早退")
        }
        user["_doneSeconds"] = s.l("todaySeconds")
        user["_onSince"] = null
        obj("code" to 0, "ended" to true, "message" to if (early) "已停止接单，今日记早退" else "已停止接单")
    }
    on("GET", "shift/status") { st.shift(user) }
    on("POST", "heartbeat") {
        val online = st.shift(user).b("onShift") == true
        // 自动接单：在线且空闲时由平台派单。
        if (online && user.s("_acceptMode") == "AUTO") runCatching { st.assignTask(user) }
        obj("online" to online, "serverTime" to System.currentTimeMillis())
    }
}
