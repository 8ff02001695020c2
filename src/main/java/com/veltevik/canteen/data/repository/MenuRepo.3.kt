package com.veltevik.canteen.data.repository

import android.util.Log
import com.veltevik.canteen.data.model.Menu
import com.veltevik.canteen.util.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

object MenuRepo {

    private var lastInsertError: String = ""

    suspend fun insertMenu(m: Menu): Boolean {
        // Ensure id present
        val menu = if (m.id.isBlank()) m.copy(id = "m-${System.currentTimeMillis()}-${(1000..9999).random()}") else m

        // Serialized once; the fallbacks reuse the same request body
        val bodyStr = menuToBody(menu).toString()
        val bodyRb = bodyStr.toRequestBody("application/json".toMediaType())

        // Cleared per call so the error text describes only this insert.
        lastInsertError = ""
        if (isOnline()) {
            // Primary insert, then a simple-insert fallback
            try {
                AppLog.i("MenuRepo", "insertMenu dish=${menu.dish_name} date=${menu.date}")
                val r = withContext(Dispatchers.IO) { getApi().insertMenuBody(bodyRb) }
                if (r.isSuccessful) {
                    r.body()?.let { mergeMenus(it) }
                    return true
                } else {
                    // Reading the error body can itself throw; an empty string keeps the logging
                    // going.
                    val errBody = try { r.errorBody()?.string().orEmpty() } catch (_: Exception) { "" }
                    val msg = "insertMenu HTTP ${r.code()} meal_type=${menu.meal_type}: $errBody"
                    Log.e("MenuRepo", msg); AppLog.e("MenuRepo", msg)
                    // Capped at 200 characters of the server's error text.
                    lastInsertError = "HTTP ${r.code()}: ${errBody.take(200)}"
                    // ── FALLBACK: retry with the simple insert ──
                    try {
                        AppLog.i("MenuRepo", "insertMenu fallback for dish=${menu.dish_name}")
                        withContext(Dispatchers.IO) { getApi().insertMenuSimpleBody(bodyRb) }
                        AppLog.w("insertMenu fallback OK for meal_type=${menu.meal_type}")
                        return true
                    } catch (e2: Exception) {
                        val msg2 = "insertMenu fallback failed: ${e2.message}"
                        Log.e("MenuRepo", msg2); AppLog.e("MenuRepo", msg2, e2)
                        lastInsertError += " | fallback: ${e2.message}"
                    }
                }
            } catch (e: Exception) {
                val msg = "insertMenu error: ${e.message}"
                Log.e("MenuRepo", msg); AppLog.e("MenuRepo", msg, e)
                lastInsertError = e.message ?: "unknown"
                // ── FALLBACK on exception too ──
                try {
                    withContext(Dispatchers.IO) { getApi().insertMenuSimpleBody(bodyRb) }
                    AppLog.w("insertMenu fallback OK after exception for meal_type=${menu.meal_type}")
                    return true
                } catch (e2: Exception) {
                    val msg2 = "insertMenu fallback also failed: ${e2.message}"
                    Log.e("MenuRepo", msg2); AppLog.e("MenuRepo", msg2, e2)
                    lastInsertError += " | fallback: ${e2.message}"
                }
            }
        }
        // Reached only when offline or when every insert attempt failed, so the menu is kept
        // locally and false tells the caller it is not yet in the cloud.
        SharedStore.menus.add(menu)
        SharedStore.saveMenus()
        return false
    }

    // Counts orders not yet picked up, from the cloud when reachable, else from the local store
    suspend fun takeoutCount(date: String): Int {
        if (isOnline()) {
            // The "eq." prefix makes the server filter on the date; a null result falls through to
            // the local count.
            val r = cloud { getApi().getTakeout("eq.$date") }
            // No date check here, since the query already filtered by date.
            if (r != null) { mergeTakeout(r); return r.count { !it.picked_up } }
        }
        return SharedStore.takeout.count { it.date == date && !it.picked_up }
    }

}
