/*
 * Builds shared state once at startup: logging is set up first, then one repository backed by a
 * token store is created.
 */
package com.jf.chaincall

import android.app.Application
import com.jf.chaincall.data.AppRepository
import com.jf.chaincall.data.TokenStore
import com.jf.chaincall.log.AppLog

class CCApplication : Application() {
    /**
     * Read-only from outside; reading it before onCreate assigns it throws.
     */
    lateinit var repository: AppRepository
        private set

    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        AppLog.i("App", "启动 v1.0.12(13)")
        repository = AppRepository(TokenStore(this))
    }
}
