/*
 * Runs a suspend block on the IO dispatcher, logging any Exception and returning null instead.
 */
package com.veltevik.canteen.data.repository

import android.util.Log

import com.veltevik.canteen.util.AppLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 云端调用：出错时记录日志并返回 null
internal suspend fun <T> MenuRepo.cloud(block: suspend () -> T?): T? = withContext(Dispatchers.IO) {
    try {
        block()
    } catch(e: Exception) {
        Log.e("Cloud", e.message, e)
        AppLog.e("Cloud", e.message ?: "unknown", e)
        // Callers see a failure and a block that returns null as the same result.
        null
    }
}
