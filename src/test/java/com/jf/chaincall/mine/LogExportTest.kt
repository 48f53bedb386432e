/*
 * Checks log export end to end. After one log line is written, the exporter builds a zip and
 * shares it from the activity. The chooser must then wrap a send intent whose stream URI comes
 * from the app's FileProvider, and the zip must hold a .log file.
 */
package com.jf.chaincall.mine

import android.content.Intent
import android.net.Uri
import com.jf.chaincall.AppTestBase
import com.jf.chaincall.log.AppLog
import com.jf.chaincall.log.LogExporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipInputStream

/**
 * The export dialog's text field hangs Compose under Robolectric, so this drives the dialog's own
 * two steps (pack, then share from the activity) directly.
 */
class LogExportTest : AppTestBase() {
    @Test
    fun logsAreZippedAndSharedThroughTheFileProvider() {
        val scenario = startApp()
        AppLog.i("Test", "一行日志")
        // The second argument carries the text that the dialog's field would supply, and share
        // must report success.
        scenario.onActivity { assertTrue(LogExporter.share(it, LogExporter.buildZip(it, "打不出去"))) }
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.jf.chaincall.fileprovider", uri.authority)
        // The test resolves the URI path against cacheDir, so the file must sit at that path under
        // the cache directory.
        val names = ZipInputStream(File(app.cacheDir, uri.path!!).inputStream()).use { z ->
            generateSequence { z.nextEntry?.name }.toList()
        }
        assertTrue(names.toString(), names.any { it.endsWith(".log") })
    }
}
