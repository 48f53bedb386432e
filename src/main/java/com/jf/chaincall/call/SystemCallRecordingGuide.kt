package com.jf.chaincall.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telecom.TelecomManager
import com.jf.chaincall.log.AppLog

/**
 * 各品牌系统电话「自动录音」的开启指引与跳转。
 */
object SystemCallRecordingGuide {

    private const val TAG = "CallRecording"

    enum class Brand(val label: String) {
        XIAOMI("小米/红米"),
        HUAWEI("华为"),
        HONOR("荣耀"),
        OPPO("OPPO/一加/真我"),
        VIVO("vivo/iQOO"),
        SAMSUNG("三星"),
        OTHER("本机"),
    }

    fun brand(): Brand {
        val b = "${Build.BRAND} ${Build.MANUFACTURER}".lowercase()
        return when {
            listOf("xiaomi", "redmi", "poco").any { b.contains(it) } -> Brand.XIAOMI
            b.contains("honor") -> Brand.HONOR
            b.contains("huawei") -> Brand.HUAWEI
            listOf("oppo", "oneplus", "realme").any { b.contains(it) } -> Brand.OPPO
            listOf("vivo", "iqoo").any { b.contains(it) } -> Brand.VIVO
            b.contains("samsung") -> Brand.SAMSUNG
            else -> Brand.OTHER
        }
    }

    /** 录音写在 Sounds/CallRecord、不进音乐库的品牌：需要「所有文件访问」才读得到。 */
    fun hidesCallRecordings(brand: Brand = brand()): Boolean =
        brand == Brand.HUAWEI || brand == Brand.HONOR

    /** 已知系统电话自带通话录音的品牌。 */
    fun isKnownSupported(): Boolean = brand() != Brand.OTHER

    fun steps(brand: Brand): List<String> = when (brand) {
        Brand.XIAOMI -> listOf(
            "打开系统「电话」，点右上角 ⋮ →「设置」",
            "进入「通话录音」，打开「自动录音」",
            "选择「所有通话」",
        )
        Brand.HUAWEI, Brand.HONOR -> listOf(
            "打开系统「电话」，点右上角 ⋮ →「设置」",
            "打开「通话自动录音」",
            "录音方式选「所有通话」",
        )
        Brand.OPPO -> listOf(
            "打开系统「电话」，点右上角 ⋮ →「设置」",
            "进入「通话录音」，打开「自动录音」",
            "选择「录制所有通话」",
        )
        Brand.VIVO -> listOf(
            "打开系统「电话」，点右上角 ⋮ →「设置」",
            "进入「通话录音」，打开「自动录音所有通话」",
        )
        Brand.SAMSUNG -> listOf(
            "打开系统「电话」，点右上角 ⋮ →「设置」",
            "进入「录制通话」，打开「自动录制通话」",
            "选择「所有号码」",
        )
        Brand.OTHER -> listOf(
            "打开系统「电话」，进入「设置」",
            "找到「通话录音」或「自动录音」并开启，选择录制所有通话",
            "没有此选项时，改用下面的无障碍录音",
        )
    }

    /** 打开系统电话的通话设置；不支持时退回拨号盘。 */
    fun openSettings(context: Context): Boolean =
        start(context, Intent(TelecomManager.ACTION_SHOW_CALL_SETTINGS)) || openDialPad(context)

    /** Android 11+「所有文件访问」授权页。 */
    fun openAllFilesAccess(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val appPage = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}"),
        )
        return start(context, appPage) || start(context, Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
    }

    /** 打开空白拨号盘。 */
    fun openDialPad(context: Context): Boolean = start(context, Intent(Intent.ACTION_DIAL))

    private fun start(context: Context, intent: Intent): Boolean {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            AppLog.w(TAG, "打开 ${intent.action} 失败 ${e.javaClass.simpleName}")
            false
        }
    }
}
