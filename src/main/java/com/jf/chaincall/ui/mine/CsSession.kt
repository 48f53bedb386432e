package com.jf.chaincall.ui.mine

import com.jf.chaincall.util.CsVendor

/** 客服：待加载的会话（控件模式载 JS，否则载 URL）。 */
internal data class CsSession(
    val widget: Boolean,
    val url: String,
    val js: String,
    val uid: String,
    val phone: String,
    val nickname: String,
) {
    /** loadKey = "w:长度:hash:uid"（控件）/ "u:url"（URL）。 */
    val loadKey: String = if (widget) "w:${js.length}:${js.hashCode()}:$uid" else "u:$url"

    /** [控件] 经 CsVendor.prepareJs 处理后的 JS。 */
    val preparedJs: String get() = CsVendor.prepareJs(js, uid, phone, nickname)
}
