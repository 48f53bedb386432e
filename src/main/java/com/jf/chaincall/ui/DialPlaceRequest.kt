package com.jf.chaincall.ui

/** 待拨出的号码及所用的 SIM 订阅 */
data class DialPlaceRequest(val mobile: String, val subscriptionId: Long?)
