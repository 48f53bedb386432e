// In-memory stand-in for the app's HTTP server (api/app/...), used by the tests and by the README's run.
package com.jf.chaincall.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** 接口错误：回 HTTP [status]，错误体 `{"status","code","message"}`。 */
class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

fun fail(message: String, status: Int = 400, code: String = if (status == 404) "NOT_FOUND" else "BAD_REQUEST"): Nothing =
    throw ApiError(status, code, message)

internal val gson = GsonBuilder().disableHtmlEscaping().create()
private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
internal fun now(): String = LocalDateTime.now().format(TIME)
internal fun daysAgo(n: Long): String = LocalDateTime.now().minusDays(n).format(TIME)
internal fun today(): String = LocalDate.now().toString()
internal fun mask(m: String?) = m?.let { if (it.length >= 7) it.take(3) + "****" + it.takeLast(4) else it }
internal fun norm(m: String?) = m?.filter(Char::isDigit)?.takeLast(11)?.ifEmpty { null }
internal fun money(x: BigDecimal): Double = x.setScale(2, RoundingMode.HALF_UP).toDouble()
internal fun money(x: Double): Double = money(BigDecimal.valueOf(x))
internal fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

internal fun obj(vararg p: Pair<String, Any?>) = JsonObject().apply { p.forEach { (k, v) -> this[k] = v } }
internal operator fun JsonObject.set(k: String, v: Any?) = add(k, v as? JsonElement ?: gson.toJsonTree(v))
private fun JsonObject.v(k: String) = get(k)?.takeUnless { it.isJsonNull }
internal fun JsonObject.s(k: String): String? = v(k)?.asString
internal fun JsonObject.l(k: String): Long? = v(k)?.asLong
internal fun JsonObject.i(k: String): Int? = v(k)?.asInt
internal fun JsonObject.d(k: String): Double = v(k)?.asDouble ?: 0.0
internal fun JsonObject.b(k: String): Boolean? = v(k)?.asBoolean
internal fun ok() = obj("ok" to true)
internal fun List<JsonObject>.mine(uid: Long) = filter { it.l("_userId") == uid }
internal fun List<JsonObject>.byId(id: Long?, what: String) = firstOrNull { it.l("id") == id } ?: fail("${what}不存在", 404)

/** 一次请求：路径参数、查询参数、JSON 体、当前用户。 */
class Req(val ex: HttpExchange, val raw: ByteArray, val ids: List<String>, val st: StubState) {
    lateinit var user: JsonObject
    val uid: Long get() = user.l("id")!!
    val id: Long get() = ids[0].toLong()
    private val query: Map<String, List<String>> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .groupBy({ URLDecoder.decode(it.substringBefore('='), "UTF-8") }, { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") })
    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
    }
    fun q(name: String): String? = query[name]?.firstOrNull()?.ifEmpty { null }
    fun qs(name: String): List<String> = query[name].orEmpty()
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    /** 分页 `{content,totalElements}`；page 从 0 起，sort 以 ",desc" 结尾时倒序。 */
    fun page(list: List<Any>, desc: Boolean = q("sort")?.endsWith(",desc") ?: true): JsonObject {
        val p = q("page")?.toIntOrNull() ?: 0
        val s = q("size")?.toIntOrNull() ?: 20
        val l = if (desc) list.reversed() else list
        return obj("content" to l.drop(p * s).take(s), "totalElements" to l.size)
    }

    /** multipart/form-data：字段名 → (文件名, 内容)。 */
    fun parts(): Map<String, Pair<String?, ByteArray>> {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        if (boundary.isEmpty()) return emptyMap()
        return String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { p ->
            val head = p.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            name to (file to p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }
}

private class Route(val method: String, val path: Regex, val auth: Boolean, val fn: Req.() -> Any?)

object StubServer {
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** 当前内存状态；[reset] 换成全新的种子状态。 */
    @Volatile var state = StubState()
        private set

    var port = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** 注册接口；[path] 相对 api/app/，`{id}` 为数字路径参数。 */
    internal fun on(method: String, path: String, auth: Boolean = true, fn: Req.() -> Any?) {
        routes += Route(method, Regex("/api/app/" + path.replace("{id}", "(\\d+)")), auth, fn)
    }

    init {
        accountRoutes()
        workRoutes()
        moneyRoutes()
    }

    /** 在 127.0.0.1 上启动（0 = 任选端口），返回实际端口。 */
    @Synchronized
    fun start(port: Int = 0): Int {
        stop()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        this.port = s.address.port
        return this.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** 测试用：每个请求处理前先调用，可在此按地址挡住请求（模拟慢响应）。 */
    @Volatile var beforeHandle: (java.net.URI) -> Unit = {}

    /** 回到全新种子数据（所有用户、令牌、任务、钱包都重置）。 */
    fun reset() = synchronized(this) { state = StubState(); beforeHandle = {} }

    /** 测试用：发布新版本（安装包由本服务在 /files/ 下提供，MD5 随之计算）。 */
    fun setAppVersion(version: String, versionCode: Int, force: Boolean = false, desc: String = "修复已知问题") =
        synchronized(this) { state.publishVersion(version, versionCode, force, desc) }

    /** 测试用：审核申报（通过则给本人入账佣金、给上级入账分润；驳回后可重新提交）。 */
    fun auditClaim(id: Long, approve: Boolean, remark: String? = null) =
        synchronized(this) { state.auditClaim(id, approve, remark) }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var out: Any?
        var type = "application/json; charset=utf-8"
        try {
            val raw = ex.requestBody.readBytes()
            beforeHandle(ex.requestURI)
            val path = ex.requestURI.path
            out = synchronized(this) {
                val st = state
                if (ex.requestMethod == "GET" && path.startsWith("/files/")) {
                    type = "application/octet-stream"
                    return@synchronized st.files[path.removePrefix("/files/")] ?: fail("文件不存在", 404)
                }
                var found: Pair<Route, List<String>>? = null
                for (r in routes) {
                    val m = r.path.matchEntire(path) ?: continue
                    if (r.method == ex.requestMethod) { found = r to m.groupValues.drop(1); break }
                }
                val (route, ids) = found ?: fail("接口不存在", 404)
                val req = Req(ex, raw, ids, st)
                if (route.auth) {
                    val token = req.header("Authorization")?.removePrefix("Bearer ")?.trim()
                    req.user = st.users.firstOrNull { it.l("id") == st.tokens[token] }
                        ?: fail(st.revoked[token] ?: "登录已失效，请重新登录", 401, "UNAUTHORIZED")
                }
                route.fn(req)
            }
        } catch (e: ApiError) {
            status = e.status
            out = obj("status" to e.status, "code" to e.code, "message" to e.message)
        } catch (e: Exception) {
            status = if (e is IllegalStateException || e is NumberFormatException || e is UnsupportedOperationException ||
                e is NullPointerException) 400 else 500
            out = obj("status" to status, "code" to if (status == 400) "BAD_REQUEST" else "SERVER_ERROR",
                "message" to if (status == 400) "请求参数错误" else "服务器内部错误")
        }
        val bytes = out as? ByteArray ?: gson.toJson(pub(gson.toJsonTree(out ?: ok()))).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(bytes) }
    }

    /** 去掉以 "_" 开头的内部字段（密码、归属用户等），不改动状态本身。 */
    private fun pub(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> if (!k.startsWith("_")) o.add(k, pub(v)) } }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(pub(it)) } }
        else -> e
    }

    /** 单独运行：端口取第一个参数，缺省 8866。 */
    @JvmStatic
    fun main(args: Array<String>) {
        val p = start(args.firstOrNull()?.toIntOrNull() ?: 8866)
        println("stub server on http://127.0.0.1:$p/ (seed login 13800000001 / 123456)")
        Thread.currentThread().join()
    }
}
