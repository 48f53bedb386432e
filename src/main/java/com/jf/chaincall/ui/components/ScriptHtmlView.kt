package com.jf.chaincall.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.webkit.WebView
import kotlin.math.roundToInt

/**
 * 渲染话术 HTML 的 WebView（不开 JavaScript），每次绘制把内容高度（px）回报给 [onHeight]。
 */
class ScriptHtmlView(context: Context, private val onHeight: (Int) -> Unit) : WebView(context) {
    private var shown: String? = null

    init {
        setBackgroundColor(Color.TRANSPARENT)
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
    }

    /** Called from AndroidView's update on every recomposition, so the same document is not reloaded. */
    fun show(html: String) {
        if (html == shown) return
        shown = html
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // contentHeight is in CSS px; the viewport is device-width, so 1 CSS px = 1 dp.
        onHeight((contentHeight * resources.displayMetrics.density).roundToInt())
    }

    fun release() {
        stopLoading()
        destroy()
    }
}
