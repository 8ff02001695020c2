package com.veltevik.canteen.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

/** A stable id of this device, used to bind an admin account to one phone. */
object DeviceId {
    @SuppressLint("HardwareIds")
    fun get(ctx: Context?): String {
        if (ctx == null) return ""
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)?.let { if (it.isNotBlank()) return it }
        // Without an ANDROID_ID, an id made once and kept in the app's preferences
        val prefs = ctx.getSharedPreferences("canteen_device", Context.MODE_PRIVATE)
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }
}
