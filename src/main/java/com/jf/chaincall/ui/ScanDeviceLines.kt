package com.jf.chaincall.ui

import android.app.Application

import com.jf.chaincall.device.DeviceLineScanner
import com.jf.chaincall.device.ScannedDeviceLine

/** 扫描本机线路。 */
internal suspend fun scanDeviceLines(appCtx: Application): List<ScannedDeviceLine> =
    DeviceLineScanner.scan(appCtx)
