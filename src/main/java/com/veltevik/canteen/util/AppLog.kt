/*
 * Appends text lines to a log file in the app's external files directory, or internal storage when
 * that is unavailable, plus a separate error-only file. It also keeps the latest error in memory.
 * init must run after AppContext is set. Until it succeeds the file references stay null and every
 * write is dropped. All file writes swallow exceptions, so logging never throws to callers.
 */
package com.veltevik.canteen.util

import com.veltevik.canteen.AppContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLog {
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault())
    private var file: File? = null
    private var errFile: File? = null
    private var lastError = ""

    val lastErrorMessage: String get() = lastError

    fun init() {
        try {
            val ctx = AppContext.instance
            val dir = ctx?.getExternalFilesDir(null) ?: ctx?.filesDir ?: return
            val f = File(dir, "canteen_log.txt")
            // A log over 500,000 bytes replaces the previous backup, so at most one older log is
            // kept.
            if (f.exists() && f.length() > 500_000) {
                val bak = File(dir, "canteen_log.bak.txt")
                bak.delete(); f.renameTo(bak)
            }
            file = f
            errFile = File(dir, "canteen_errlog.txt")
            // The error-only log is simply deleted above 200,000 bytes, without a backup.
            if (errFile!!.exists() && errFile!!.length() > 200_000) errFile!!.delete()
            w("=== AppLog started to ${f.absolutePath} ===")
        } catch (_: Exception) {}
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        val ts = fmt.format(Date())
        val line = "$ts E/$tag: $msg${if (tr != null) " | ${tr.message}" else ""}"
        // Keeps at most 600 characters of stack trace for lastErrorMessage.
        lastError = line + "\n" + (tr?.stackTraceToString()?.take(600) ?: "")
        w(line)
        // w writes its text as-is, so the trace goes in without a timestamp or tag.
        if (tr != null) w(tr.stackTraceToString().take(600))
        // Also append to error-only log
        try { errFile?.appendText("$line\n") } catch (_: Exception) {}
    }
    fun i(tag: String, msg: String) { val ts = fmt.format(Date()); w("$ts I/$tag: $msg") }

    fun w(msg: String) { try { file?.appendText("$msg\n") } catch (_: Exception) {} }
    fun path(): String = file?.absolutePath ?: "(not initialized)"
    fun errPath(): String = errFile?.absolutePath ?: "(not initialized)"
}
