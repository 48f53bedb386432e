/*
 * Mirrors each log call to logcat and, once init has set the directory, hands a formatted line to
 * a single daemon thread that appends it to a per-day file. Calls made before init reach only
 * logcat. init also queues deletion of old files and installs a crash handler that writes
 * directly, then passes the crash on. flush blocks until the lines queued before it are written.
 */
package com.jf.chaincall.log

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 轻量运行日志。
 *
 * 同时落盘到 `filesDir/logs/app-yyyyMMdd.log`，始终开启（不分 debug/release）；
 * 自动清理 [KEEP_DAYS] 天前的日志。
 *
 * - 普通写入在单线程 executor 里串行
 * - 单文件上限 [MAX_FILE_BYTES]，超出后丢弃新写入
 * - 同时打到 logcat
 * - 安装全局未捕获异常处理器，崩溃栈落盘
 * - 手机号脱敏工具 [maskMobile]
 */
object AppLog {

    private const val TAG = "ChainCall"
    private const val KEEP_DAYS = 3
    private const val MAX_FILE_BYTES = 4L * 1024 * 1024

    @Volatile
    private var dir: File? = null

    /**
     * One thread runs appends in the order they were queued; being a daemon, it does not keep the
     * process alive.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "app-log").apply { isDaemon = true }
    }

    /**
     * SimpleDateFormat is not thread-safe, so every format call below synchronizes on the
     * formatter it uses.
     */
    private val dayFmt = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val timeFmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context) {
        val d = File(context.filesDir, "logs").apply { mkdirs() }
        dir = d
        io.execute { prune(d) }
        installCrashHandler()
    }

    fun logDir(): File? = dir

    fun i(tag: String, msg: String) = write("I", tag, msg, null)
    fun w(tag: String, msg: String, t: Throwable? = null) = write("W", tag, msg, t)
    fun e(tag: String, msg: String, t: Throwable? = null) = write("E", tag, msg, t)

    /** 同步刷盘：等待队列中已提交的写入完成。 */
    fun flush() {
        // An empty task on the single-thread executor finishes only after all earlier tasks;
        // runCatching swallows interruption or rejection.
        runCatching { io.submit {}.get() }
    }

    private fun write(level: String, tag: String, msg: String, t: Throwable?) {
        when (level) {
            "E" -> Log.e(TAG, "[$tag] $msg", t)
            "W" -> Log.w(TAG, "[$tag] $msg", t)
            else -> Log.i(TAG, "[$tag] $msg")
        }
        val d = dir ?: return
        val now = Date()
        val thread = Thread.currentThread().name
        val sb = StringBuilder()
        // Both timestamp and day come from the same `now` on the caller's thread, so a line logged
        // at 23:59:59.999 lands in that day's file even if written later.
        synchronized(timeFmt) { sb.append(timeFmt.format(now)) }
        sb.append(' ').append(level).append(" [").append(tag).append("] (")
            .append(thread).append(") ").append(msg)
        if (t != null) sb.append('\n').append(stack(t))
        sb.append('\n')
        val day = synchronized(dayFmt) { dayFmt.format(now) }
        val line = sb.toString()
        io.execute { append(File(d, "app-$day.log"), line) }
    }

    private fun append(file: File, line: String) {
        try {
            // The size is checked before writing, so a file can pass the cap by one line; after
            // that, lines for the rest of that day are dropped.
            if (file.length() > MAX_FILE_BYTES) return
            FileWriter(file, true).use { it.write(line) }
        } catch (_: Exception) {
            // 日志失败绝不影响主流程
        }
    }

    /** 同步写一条未捕获异常栈（不走 executor），再交给原处理器。 */
    private fun installCrashHandler() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val d = dir ?: return@runCatching
                val now = Date()
                val day = synchronized(dayFmt) { dayFmt.format(now) }
                val ts = synchronized(timeFmt) { timeFmt.format(now) }
                val line = "$ts E [Crash] (${thread.name}) 未捕获异常\n" +
                        stack(throwable) + "\n"
                // Written directly rather than through io, since a queued task might never run
                // before the process dies.
                FileWriter(File(d, "app-$day.log"), true).use { it.write(line) }
            }
            // Runs even if writing failed, because runCatching swallowed the error.
            prev?.uncaughtException(thread, throwable)
        }
    }

    private fun prune(d: File) {
        // Three days is 259,200,000 ms, judged by lastModified rather than the date in the name.
        val deadline = System.currentTimeMillis() - KEEP_DAYS * 24L * 3600L * 1000L
        d.listFiles()?.filter { it.isFile && it.lastModified() < deadline }
            ?.forEach { it.delete() }
    }

    private fun stack(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    /** 手机号脱敏：只保留前 3 位和后 4 位。 */
    fun maskMobile(mobile: String?): String {
        val m = mobile?.trim().orEmpty()
        // "13812345678" gives "138****5678", "12345" gives "***", and null or blank gives "-".
        return if (m.length < 7) (if (m.isEmpty()) "-" else "***")
        else m.take(3) + "****" + m.takeLast(4)
    }
}
