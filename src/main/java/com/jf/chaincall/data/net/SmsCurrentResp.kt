package com.jf.chaincall.data.net

/** 当前待处理任务；task==null 表示无待处理 */
data class SmsCurrentResp(val task: SmsWorkbenchTask? = null)
