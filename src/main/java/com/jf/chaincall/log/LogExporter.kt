/*
 * Collects diagnostics into a zip in the cache directory and offers it through the system share
 * sheet. buildZip writes device.txt from deviceReport, logcat.txt from a logcat dump, and copies
 * each .log file from AppLog's directory under app/. share wraps the finished file in a
 * FileProvider URI and returns false instead of throwing. Most device probes and the logcat read
 * catch their own errors and put placeholder text in the report, so one failing probe does not
 * abort the export.
 */
package com.jf.chaincall.log

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 导出日志 zip = device.txt + logcat.txt + app/ 下全部 .log 本地日志文件。
 */
object LogExporter {

    private const val TAG = "LogExport"
    private const val LOGCAT_LINES = "8000"

    /**
     * The two API 33 permissions are added only on API 33 and above, so older systems never list
     * them in the report.
     */
    private val PERMISSIONS = buildList {
        add(Manifest.permission.CALL_PHONE)
        add(Manifest.permission.READ_PHONE_STATE)
        add(Manifest.permission.READ_CALL_LOG)
        add(Manifest.permission.SEND_SMS)
        add(Manifest.permission.RECORD_AUDIO)
        add(Manifest.permission.ANSWER_PHONE_CALLS)
        if (Build.VERSION.SDK_INT >= 33) {
            add(Manifest.permission.READ_MEDIA_AUDIO)
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** 生成导出 zip，返回文件（cacheDir/log_export/）。userHint 为用户描述的问题，可空。 */
    fun buildZip(context: Context, userHint: String?): File {
        // Runs before the log directory is read, so the copies below see whatever the flush writes
        // out.
        AppLog.flush()
        val dir = File(context.cacheDir, "log_export").apply { mkdirs() }
        // Deletes every top-level file left from earlier exports; if listFiles returns null,
        // nothing is deleted.
        dir.listFiles()?.forEach { it.delete() } // 只保留最新一份
        // Locale.US keeps the digits ASCII, and the year-first pattern makes names sort in time
        // order.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val out = File(dir, "chaincall-log-1.0.12-$ts.zip")

        // use closes the stream even when an entry fails, but any exception still propagates out
        // of buildZip.
        ZipOutputStream(out.outputStream().buffered()).use { zos ->
            putText(zos, "device.txt", deviceReport(context, userHint))
            putText(zos, "logcat.txt", logcat())
            // A null directory adds no app entries, and subdirectories and non-.log files are
            // skipped. Sorting by name fixes the entry order.
            AppLog.logDir()?.listFiles()
                ?.filter { it.isFile && it.name.endsWith(".log") }
                ?.sortedBy { it.name }
                ?.forEach { f ->
                    zos.putNextEntry(ZipEntry("app/${f.name}"))
                    // The inner use closes only the source file, so the zip stream stays open for
                    // later entries.
                    f.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
        }
        // length() is read after the zip is closed, so it reports the finished size.
        AppLog.i(TAG, "导出日志 ${out.name} size=${out.length()}")
        return out
    }

    fun share(activity: Activity, zip: File): Boolean {
        return try {
            // The authority must match a provider registered as packageName + ".fileprovider" that
            // shares this path. Otherwise getUriForFile throws, and the catch returns false.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", zip)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/zip"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "链呼话务员日志 ${zip.name}")
                // Setting clipData together with the read flag lets the URI grant reach the app
                // picked in the chooser.
                clipData = ClipData.newRawUri(zip.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // true only means the chooser opened, not that anything was sent.
            activity.startActivity(Intent.createChooser(send, "发送日志"))
            true
        } catch (e: Exception) {
            AppLog.e(TAG, "分享日志失败", e)
            false
        }
    }

    // ---------- 内部 ----------

    private fun logcat(): String = try {
        // -d dumps and exits, -t keeps the last 8000 lines, and stderr is merged, so error output
        // lands in the text.
        val proc = ProcessBuilder(
            "logcat", "-d", "-v", "threadtime", "-t", LOGCAT_LINES, "-b", "main", "-b", "system", "-b", "crash",
        ).redirectErrorStream(true).start()
        // readText blocks until the stream ends. waitFor then waits at most 5 seconds, and the
        // exit code is ignored.
        proc.inputStream.bufferedReader().use { it.readText() }.also { proc.waitFor(5, TimeUnit.SECONDS) }
    } catch (e: Exception) {
        "读取 logcat 失败: ${e.message}"
    }

    private fun deviceReport(context: Context, userHint: String?): String = buildString {
        appendLine("导出时间: ${Date()}")
        if (!userHint.isNullOrBlank()) appendLine("问题描述: $userHint")
        appendLine()
        appendLine("应用: ${context.packageName} 1.0.12 (13) release")
        appendLine("品牌/型号: ${Build.BRAND} / ${Build.MANUFACTURER} / ${Build.MODEL}")
        appendLine("系统: Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})  ROM: ${Build.DISPLAY}")
        appendLine("ROM 标识: ${romTag()}")
        appendLine()
        appendLine("默认电话应用: ${defaultDialer(context)}")
        appendLine("悬浮窗/后台弹界面相关(canDrawOverlays): ${Settings.canDrawOverlays(context)}")
        appendLine("忽略电池优化: ${ignoringBatteryOptimizations(context)}")
        appendLine("可用 SIM: ${simSummary(context)}")
        appendLine()
        appendLine("权限:")
        for (perm in PERMISSIONS) {
            // The report prints only the part after the last dot, e.g.
            // android.permission.CALL_PHONE becomes CALL_PHONE.
            val granted = ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
            appendLine("  ${if (granted) "✔" else "✘"} ${perm.substringAfterLast('.')}")
        }
    }

    private fun defaultDialer(context: Context): String = runCatching {
        context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage ?: "-"
    }.getOrDefault("-")

    private fun ignoringBatteryOptimizations(context: Context): String = runCatching {
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName)?.toString() ?: "-"
    }.getOrDefault("-")

    private fun simSummary(context: Context): String {
        // Checking first gives a readable note instead of a caught SecurityException turning into
        // "-".
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) return "无电话权限"
        return runCatching {
            val subs = context.getSystemService(SubscriptionManager::class.java)
                ?.activeSubscriptionInfoList ?: emptyList()
            // simSlotIndex is zero-based, so slot 0 prints as 卡1.
            if (subs.isEmpty()) "无" else subs.joinToString { sub ->
                "卡${sub.simSlotIndex + 1}(sub=${sub.subscriptionId}, ${sub.carrierName})"
            }
        }.getOrDefault("-")
    }

    /** 常见厂商系统标识，仅排障参考。 */
    private fun romTag(): String {
        val keys = listOf(
            "ro.miui.ui.version.name",
            "ro.mi.os.version.name",
            "ro.build.version.emui",
            "ro.build.version.magic",
            "hw_sc.build.platform.version",
            "ro.build.version.opporom",
            "ro.build.version.oplusrom",
            "ro.vivo.os.version",
            "ro.build.version.ota",
        )
        // Non-blank values join as "k=v; k=v", and the result is "-" when none is found.
        return keys.mapNotNull { k -> sysProp(k)?.takeIf { it.isNotBlank() }?.let { "$k=$it" } }
            .joinToString("; ").ifBlank { "-" }
    }

    @Suppress("PrivateApi")
    private fun sysProp(key: String): String? = runCatching {
        // Any reflection failure yields null, which the caller treats as an absent property.
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as? String
    }.getOrNull()

    private fun putText(zos: ZipOutputStream, name: String, text: String) {
        zos.putNextEntry(ZipEntry(name))
        // UTF-8 keeps the Chinese labels intact in the zip.
        zos.write(text.toByteArray(Charsets.UTF_8))
        zos.closeEntry()
    }
}
