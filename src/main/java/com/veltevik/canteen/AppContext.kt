package com.veltevik.canteen

import android.app.Application
import android.content.Context
import com.veltevik.canteen.util.AppLog

/** The Application: holds the app context that the repositories and the log read. */
class AppContext : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        AppLog.init()
    }

    companion object {
        var instance: Context? = null
    }
}
